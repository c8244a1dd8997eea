/*
 * Opens the local operation once when the process creates the application and builds the radio
 * watcher on a projector over that operation's database port. It then starts watching, ignoring
 * any runtime failure. The channel check is created on first request. Each accessor hands out the
 * one instance kept for the process.
 */
package br.com.drateza.eco.aparelho;

import android.app.Application;

import br.com.drateza.eco.dados.ProjetorRadios;

/**
 * Abre a {@link OperacaoLocal} do eco uma vez só, na criação da aplicação, e guarda o vigia dos
 * rádios e a conferência do canal.
 */
public final class EcoAplicacao extends Application
{
    private OperacaoLocal operacao;
    private VigiaDeRadios radios;
    private ConferenciaDoCanal conferenciaDoCanal;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must come first: the radio watcher is built from this operation's database port.
        operacao = OperacaoLocal.abrir(this);
        radios = new VigiaDeRadios(this, new ProjetorRadios(operacao.portaDoBanco()));
        try {
            // If watching fails the field is already set, so radios() still returns the watcher.
            radios.vigiar();
        } catch (RuntimeException naoCaia) {
            // Uma falha ao vigiar os rádios não derruba a aplicação.
        }
    }

    /**
     * A operação local do eco — uma única instância para a vida do processo.
     *
     * @return a operação local aberta na criação da aplicação
     */
    public OperacaoLocal operacao()
    {
        return operacao;
    }

    /**
     * O vigia dos rádios — um único para a vida do processo.
     *
     * @return o vigia criado na criação da aplicação
     */
    public VigiaDeRadios radios()
    {
        return radios;
    }

    /**
     * A conferência do canal ancorada ao contexto da aplicação, criada sob demanda.
     *
     * @return a conferência compartilhada do processo
     */
    public ConferenciaDoCanal conferenciaDoCanal()
    {
        // Created on the first call and reused afterwards; its constructor keeps only the
        // application context.
        if (conferenciaDoCanal == null) conferenciaDoCanal = new ConferenciaDoCanal(this);
        return conferenciaDoCanal;
    }

}
