/*
 * Checks that a tap on the card's header, once it is wired through aoTocarNoControle, rewrites the
 * collapse label to the hide text that ConviteDaCasa defines.
 */
package br.com.drateza.eco.aparelho;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import br.com.drateza.eco.comum.ConviteDaCasa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CartaoDeConviteTest {

    @Test
    public void toqueNoCabecalhoAtualizaORotuloDoRecolher() {
        TextView cabecalho = new TextView(RuntimeEnvironment.getApplication());
        TextView corpo = new TextView(RuntimeEnvironment.getApplication());
        TextView botao = new TextView(RuntimeEnvironment.getApplication());
        TextView rotulo = new TextView(RuntimeEnvironment.getApplication());
        CartaoDeConvite.Controle dono = new CartaoDeConvite.Controle();
        // aplicar paints the four views from the controller's starting state before the tap
        // handling is attached; the header is both the view that takes the tap and one of the
        // views the handler repaints.
        CartaoDeConvite.aplicar(cabecalho, corpo, botao, rotulo, dono.estado());
        CartaoDeConvite.aoTocarNoControle(cabecalho, dono, cabecalho, corpo, botao, rotulo);

        // performClick runs the header's click handling at once on this thread, so the label can
        // be asserted on the next line.
        cabecalho.performClick();

        assertEquals(ConviteDaCasa.ROTULO_PARA_OCULTAR, rotulo.getText().toString());
    }
}
