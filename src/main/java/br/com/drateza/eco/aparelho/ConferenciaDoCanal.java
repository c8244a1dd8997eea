/*
 * Runs update-channel checks in the background. bater is the trigger and starts a check only when
 * none is running, an embedded key exists and the planner says it is time. The check runs on a
 * daemon thread, asks ClienteDeCanal using the app's files folder and the device's version, then
 * stores the result and reports it to the planner. The running flag and the last result are
 * volatile because the worker thread writes them while other threads read them through ultima and
 * paraExibir.
 */
package br.com.drateza.eco.aparelho;

import android.content.Context;

import br.com.drateza.eco.atualizacao.ChaveDoCanal;
import br.com.drateza.eco.atualizacao.ClienteDeCanal;
import br.com.drateza.eco.atualizacao.PlanejadorDeCanal;
import br.com.drateza.eco.atualizacao.ResultadoDaConferencia;

/**
 * A conferência do canal de atualização em segundo plano. Fica em voo um contato de cada vez,
 * numa thread à parte, quando o planejador diz que é hora.
 * <p>
 * Guarda o {@link android.content.Context} da aplicação ({@link Context#getApplicationContext()}),
 * nunca o de uma tela, e é compartilhada por {@link EcoAplicacao#conferenciaDoCanal()}.
 */
public final class ConferenciaDoCanal
{
    private final Context contexto;
    private final PlanejadorDeCanal planejador = new PlanejadorDeCanal();
    /**
     * Set in bater before the thread starts and cleared in conferir's finally block.
     */
    private volatile boolean emVoo;
    private volatile ResultadoDaConferencia ultimo;

    /**
     * @param contexto o contexto de onde se tira o da aplicação
     */
    public ConferenciaDoCanal(Context contexto)
    {
        if (contexto == null) {
            throw new IllegalArgumentException(
                "o contexto da conferencia do canal nao pode ser nulo");
        }
        // Keeping only the application context means the worker thread holds no screen.
        this.contexto = contexto.getApplicationContext();
    }

    /**
     * Dispara uma conferência se nenhuma está em voo, se há chave embutida e se o planejador disser que
     * chegou a hora.
     *
     * @param agora o relógio do aparelho, em milissegundos epoch
     */
    public void bater(final long agora)
    {
        if (emVoo || !ChaveDoCanal.haChaveEmbutida()) return;
        if (!planejador.horaDeConferir(agora)) return;
        // Raised before start so a repeat bater returns at once while this check runs.
        emVoo = true;
        Thread vaoDeBaixo = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                conferir(agora);
            }
        }, "eco-canal");
        // A daemon thread does not keep the process alive by itself.
        vaoDeBaixo.setDaemon(true);
        vaoDeBaixo.start();
    }

    /** @return a última conferência concluída, ou nulo */
    public ResultadoDaConferencia ultima()
    {
        return ultimo;
    }

    /**
     * @param agora o relógio do aparelho
     * @return quanto falta para a próxima conferência, segundo o planejador
     */
    public long faltaParaConferirMs(long agora)
    {
        return planejador.faltaParaConferirMs(agora);
    }

    /**
     * O canal numa linha: o estado da chave, o contato em voo ou o planejamento, e a última conferência.
     */
    public String paraExibir()
    {
        StringBuilder linha = new StringBuilder(ChaveDoCanal.estado().paraExibir());
        linha.append("; ").append(emVoo ? "contato em voo" : planejador.paraExibir());
        // Copied to a local so the null test and the append see the same result.
        ResultadoDaConferencia ultima = this.ultimo;
        if (ultima != null) linha.append("; ultima: ").append(ultima.paraExibir());
        return linha.toString();
    }

    private void conferir(long agora)
    {
        try {
            ResultadoDaConferencia res = ClienteDeCanal.doApp(contexto.getFilesDir())
                .conferir(FonteDeVersaoDoAparelho.ler(contexto));
            ultimo = res;
            // The planner is given the trigger time agora, not the time the reply came.
            planejador.registrarResultado(agora, res);
        } catch (RuntimeException falha) {
            // A falha não sai da thread; a tentativa fica registrada no planejador.
            planejador.registrarTentativaSemResposta(agora);
        } finally {
            // Runs for every outcome, including an Error that is not caught, so a later bater can
            // start again.
            emVoo = false;
        }
    }

}
