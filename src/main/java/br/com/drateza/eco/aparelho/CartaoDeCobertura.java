/*
 * Static helpers for the coverage card, holding no state. One fills the text views from the
 * coverage line, the action radius and the two evaluation levers. Another builds the same content
 * as one string. A third wires a row so a tap flips one lever and hands the resulting
 * configuration to a listener. The listener, not this class, decides what to do with the new
 * configuration.
 */
package br.com.drateza.eco.aparelho;

import android.view.View;
import android.widget.TextView;

import br.com.drateza.eco.dominio.AlavancaDeAvaliacao;
import br.com.drateza.eco.dominio.AlavancaDeAvaliacao.Alavanca;
import br.com.drateza.eco.dominio.LinhaDeCobertura;
import br.com.drateza.eco.dominio.RaioDeAcao;

/**
 * Os textos e o toque de ligar/desligar do cartão de cobertura: a linha de cobertura, o raio de ação e a
 * leitura das alavancas. Quem decide o que a troca de alavanca significa é quem ouve, não o cartão.
 */
public final class CartaoDeCobertura
{
    /**
     * No instances; every member is static.
     */
    private CartaoDeCobertura() { }

    /**
     * Pinta o cartão: cada pedaço entra na sua vista. Uma vista nula, ou sem o pedaço que lhe cabe, é
     * deixada como veio, para o chamador não precisar testar nulo um por um.
     *
     * @param console        recebe a linha de cobertura
     * @param coberturaView  recebe o raio de ação
     * @param alavancaNome   recebe a alavanca do Wi-Fi do local
     * @param alavancaEstado recebe a alavanca do Bluetooth da zona
     * @param cobertura      a linha de cobertura
     * @param alavancas      as alavancas de avaliação
     * @param acao           o raio de ação
     */
    public static void aplicar(
        TextView console,
        TextView coberturaView,
        TextView alavancaNome,
        TextView alavancaEstado,
        LinhaDeCobertura cobertura,
        AlavancaDeAvaliacao alavancas,
        RaioDeAcao acao)
    {
        // A view is shown only when both it and its piece are present; otherwise its earlier
        // visibility and text stay as they were.
        if (console != null && cobertura != null) {
            console.setVisibility(View.VISIBLE);
            console.setText(cobertura.texto());
        }
        if (coberturaView != null && acao != null) {
            coberturaView.setVisibility(View.VISIBLE);
            coberturaView.setText(acao.paraConsole());
        }
        // Both lever lines read the same object, each asking for a different lever.
        if (alavancaNome != null && alavancas != null) {
            alavancaNome.setVisibility(View.VISIBLE);
            alavancaNome.setText(alavancas.textoParaOConsole(Alavanca.WIFI_DO_LOCAL));
        }
        if (alavancaEstado != null && alavancas != null) {
            alavancaEstado.setVisibility(View.VISIBLE);
            alavancaEstado.setText(alavancas.textoParaOConsole(Alavanca.BLUETOOTH_DA_ZONA));
        }
    }

    /**
     * Faz um toque numa linha de alavanca entregar a alavanca trocada: estava ligada, desliga;
     * estava desligada, liga.
     *
     * @param linha   a linha que abrigará o toque
     * @param alavanca qual alavanca a linha representa
     * @param atual   as alavancas como estão agora
     * @param aoAlternarEssa quem ouve a nova configuração, já com a alavanca tocada virada
     */
    public static void aoTocarEm(
        View linha,
        Alavanca alavanca,
        AlavancaDeAvaliacao atual,
        AoAlternar aoAlternarEssa)
    {
        // With any null argument the row gets no listener, and any listener it already had stays.
        if (linha == null || alavanca == null || atual == null || aoAlternarEssa == null) return;
        linha.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the configuration captured at wiring time, so every tap flips from that
                // same state; wire the row again with the new configuration to flip from it. Any
                // state other than LIGADA counts as off and turns on.
                boolean ligada = atual.estado(alavanca) == AlavancaDeAvaliacao.Estado.LIGADA;
                // The listener gets a new configuration from comAlavanca plus the lever that was
                // tapped.
                aoAlternarEssa.alavancaAlternada(atual.comAlavanca(alavanca, !ligada), alavanca);
            }
        });
    }

    /**
     * O texto do cartão como um todo, para quem o monta de uma vez: cobertura, raio de ação e
     * alavancas. Cada pedaço que não chega fica de fora.
     */
    public static String textoDoCartao(
        LinhaDeCobertura cobertura,
        RaioDeAcao acao,
        AlavancaDeAvaliacao alavancas)
    {
        // A newline goes in only when text already exists: with cobertura null, the result is
        // radius, newline, Wi-Fi lever, newline, Bluetooth lever, with no leading break.
        StringBuilder texto = new StringBuilder();
        if (cobertura != null) texto.append(cobertura.texto());
        if (acao != null) {
            if (texto.length() > 0) texto.append('\n');
            texto.append(acao.paraConsole());
        }
        if (alavancas != null) {
            if (texto.length() > 0) texto.append('\n');
            texto.append(alavancas.textoParaOConsole(Alavanca.WIFI_DO_LOCAL)).append('\n')
                .append(alavancas.textoParaOConsole(Alavanca.BLUETOOTH_DA_ZONA));
        }
        return texto.toString();
    }

    /** Quem ouve a troca de alavanca: recebe a nova configuração e que alavanca foi tocada. */
    public interface AoAlternar
    {
        /**
         * Called on each tap with the flipped configuration and the lever tapped.
         */
        void alavancaAlternada(AlavancaDeAvaliacao novo, Alavanca tocada);
    }
}
