/*
 * Static helpers that draw the invite card in Android views for a given state, using texts from
 * ConviteDaCasa. They build a VIEW intent for a front's official address anchored on the home
 * page, check whether a browser can handle pages, and open the address. A missing browser comes
 * back as a named failure instead of an exception. Tap handlers either open the address and show
 * the failure text, or toggle the state held in a Controle and redraw the card. Controle is the
 * only holder of state, so callers choose where it lives.
 */
package br.com.drateza.eco.aparelho;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import br.com.drateza.eco.comum.ConviteDaCasa;

import java.util.List;

/**
 * O cartão do convite nas vistas do Android: o cabeçalho, o corpo, o botão e o rótulo do recolher.
 * <p>
 * Os textos do cartão vêm de {@link ConviteDaCasa}. O estado mora no objeto {@link Controle}, não em um
 * campo desta classe, de modo que o chamador pode guardá-lo.
 */
public final class CartaoDeConvite
{
    /**
     * No instances; every member is static.
     */
    private CartaoDeConvite() { }

    /**
     * Vira o cartão para o estado dado: o cabeçalho, o corpo, o botão e o rótulo do recolher.
     * Cada vista que não chega é deixada como veio, para o chamador não testar nulo um por um.
     *
     * @param cabecalho a linha do convite
     * @param corpo     as linhas de dentro; invisível quando o cartão não está aberto
     * @param botao     o botão de ir à casa; invisível quando o estado não oferece ação
     * @param rotulo    o rótulo do recolher
     * @param estado    para onde o cartão vira
     */
    public static void aplicar(
        TextView cabecalho,
        TextView corpo,
        View botao,
        View rotulo,
        ConviteDaCasa.Estado estado)
    {
        // The header is visible with the same line in every state.
        if (cabecalho != null) {
            cabecalho.setVisibility(View.VISIBLE);
            cabecalho.setText(ConviteDaCasa.linhaDoConvite());
        }
        // Only ABERTO shows the body; the text is set even when hidden, so it is ready when the
        // card opens.
        boolean aberto = estado == ConviteDaCasa.Estado.ABERTO;
        if (corpo != null) {
            corpo.setVisibility(aberto ? View.VISIBLE : View.GONE);
            corpo.setText(textoDoCorpo(estado));
        }
        if (botao != null) {
            // Visibility and enabled both follow ofereceAcao, so a hidden button is also disabled.
            botao.setVisibility(ConviteDaCasa.ofereceAcao(estado) ? View.VISIBLE : View.GONE);
            botao.setEnabled(ConviteDaCasa.ofereceAcao(estado));
        }
        if (rotulo != null) {
            rotulo.setVisibility(View.VISIBLE);
            // The label is a plain View: it is always made visible, but gets text only when it is
            // a TextView.
            if (rotulo instanceof TextView) {
                ((TextView) rotulo).setText(ConviteDaCasa.rotuloDoRecolher(estado));
            }
        }
    }

    /**
     * O corpo do cartão: uma linha por vez.
     *
     * @param estado o estado do convite
     * @return o corpo com as linhas juntas por quebra de linha
     */
    public static String textoDoCorpo(ConviteDaCasa.Estado estado)
    {
        // Joins lines with newlines: ["a", "b"] gives "a\nb" and an empty list gives "".
        StringBuilder texto = new StringBuilder();
        for (String linha : ConviteDaCasa.linhasDoCorpo(estado)) {
            if (texto.length() > 0) texto.append('\n');
            texto.append(linha);
        }
        return texto.toString();
    }

    /**
     * O texto do cartão de uma vez: as linhas visíveis no estado dado.
     *
     * @param estado o estado do convite
     * @return as linhas visíveis juntas por quebra de linha
     */
    public static String textoDoCartao(ConviteDaCasa.Estado estado)
    {
        StringBuilder texto = new StringBuilder();
        // Same join as textoDoCorpo, over the lines visible in the state rather than the body
        // lines only.
        for (String linha : ConviteDaCasa.linhasVisiveis(estado)) {
            if (texto.length() > 0) texto.append('\n');
            texto.append(linha);
        }
        return texto.toString();
    }

    /**
     * O intento que abre o endereço oficial da frente dada, ancorado na casa.
     *
     * @param frente qual frente o responsável tocou
     * @return o intento a despachar
     */
    public static Intent intentoDeAbertura(ConviteDaCasa.Frente frente)
    {
        String endereco = ConviteDaCasa.ancorarNaCasa(ConviteDaCasa.enderecoOficial(frente));
        // No package or component is set, so the system picks which app opens the address.
        Intent intento = new Intent(Intent.ACTION_VIEW);
        intento.setData(Uri.parse(endereco));
        return intento;
    }

    /**
     * Se o aparelho tem um navegador capaz de abrir uma página.
     *
     * @param contexto de onde vem a consulta aos pacotes
     * @return se há quem abra uma página
     */
    public static boolean temNavegador(Context contexto)
    {
        if (contexto == null) return false;
        // The address only serves the query; a BROWSABLE VIEW intent for an http URI matches
        // browser activities.
        Intent teste = new Intent(Intent.ACTION_VIEW, Uri.parse("http://eco.example/"));
        teste.addCategory(Intent.CATEGORY_BROWSABLE);
        PackageManager gerenciador = contexto.getPackageManager();
        if (gerenciador == null) return false;
        // Flags 0 means no extra match restrictions; a null or empty list means no browser.
        List<ResolveInfo> candidatos = gerenciador.queryIntentActivities(teste, 0);
        return candidatos != null && !candidatos.isEmpty();
    }

    /**
     * Abre a porta dada no navegador do aparelho sem deixar cair: o {@code try} recolhe o
     * {@link ActivityNotFoundException} quando não há quem abra. O retorno carrega a recusa nomeada.
     *
     * @param contexto  de onde se despacha
     * @param frente    qual frente o responsável tocou
     * @return o que deu errado, ou {@link ConviteDaCasa.Falha#NENHUMA}
     */
    public static ConviteDaCasa.Falha abrirConvite(
        Context contexto,
        ConviteDaCasa.Frente frente)
    {
        // A null context is reported the same way as having no browser.
        if (contexto == null) return ConviteDaCasa.Falha.SEM_NAVEGADOR;
        try {
            // Only ActivityNotFoundException is turned into a failure value; any other exception
            // from startActivity propagates.
            contexto.startActivity(intentoDeAbertura(frente));
            return ConviteDaCasa.Falha.NENHUMA;
        } catch (ActivityNotFoundException naoHa) {
            return ConviteDaCasa.Falha.SEM_NAVEGADOR;
        }
    }

    /**
     * Liga o botão à casa dada. O despacho fica em {@link #abrirConvite}; aqui só o toque acontece, e o aviso
     * é escrito na vista dada, nomeando a recusa.
     *
     * @param botao     o botão de ir à casa
     * @param contexto  de onde o toque se despacha
     * @param frente    qual frente abre quando o responsável toca
     * @param aviso     a linha onde a recusa, se houver, é escrita
     */
    public static void aoTocarNoBotao(
        View botao,
        final Context contexto,
        final ConviteDaCasa.Frente frente,
        final TextView aviso)
    {
        if (botao == null) return;
        botao.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Context and front are the ones captured when the button was wired.
                ConviteDaCasa.Falha falha = abrirConvite(contexto, frente);
                // The notice always receives the failure text but is shown only on failure and
                // hidden on NENHUMA.
                if (aviso != null) {
                    aviso.setText(ConviteDaCasa.textoDaFalha(falha));
                    aviso.setVisibility(falha == ConviteDaCasa.Falha.NENHUMA
                        ? View.GONE
                        : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Faz um toque alternar o estado guardado no dono e redesenhar o cartão no novo estado.
     *
     * @param cabecalho a vista que recebe o toque
     * @param dono      o guardião do estado do convite
     * @param cabecalhoView a vista do cabeçalho
     * @param corpo     as linhas de dentro
     * @param botao     o botão de ir à casa
     * @param rotulo    o rótulo do recolher
     */
    public static void aoTocarNoControle(
        View cabecalho,
        final Controle dono,
        final TextView cabecalhoView,
        final TextView corpo,
        final View botao,
        final View rotulo)
    {
        // The tapped view may differ from the header view that gets redrawn.
        if (cabecalho == null || dono == null) return;
        cabecalho.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // alternar moves the state before the redraw, so the collapse label follows the
                // new state.
                aplicar(cabecalhoView, corpo, botao, rotulo, dono.alternar());
            }
        });
    }

    /**
     * O guardião do estado do convite. Cada leitura dá o estado atual; cada alternância vira para o outro.
     */
    public static final class Controle
    {
        /**
         * Starts from ConviteDaCasa's initial state; each Controle holds its own state.
         */
        private ConviteDaCasa.Estado estado = ConviteDaCasa.estadoInicial();

        /** @return o estado como está agora */
        public ConviteDaCasa.Estado estado()
        {
            return estado;
        }

        /**
         * Vira o estado para o seguinte.
         *
         * @return o novo estado, para o chamador aplicá-lo nas vistas
         */
        public ConviteDaCasa.Estado alternar()
        {
            // ConviteDaCasa.alternar decides which state comes next; the field is updated before
            // returning.
            estado = ConviteDaCasa.alternar(estado);
            return estado;
        }
    }
}
