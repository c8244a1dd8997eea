/*
 * Robolectric tests of the local shift on the device: the installed version, the brand footer on
 * the operation screen, when opening that screen starts ServicoTurnoLocal, and an alert for a tag
 * left in the room. Each test takes the EcoAplicacao from RuntimeEnvironment. The test code and
 * the screens it builds act on the same operacao() of that application, so data registered first
 * is what the screen then shows or decides on.
 */
package br.com.drateza.eco.aparelho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import br.com.drateza.eco.atualizacao.VersaoDoApp;
import br.com.drateza.eco.comum.MarcaDrateZa;
import br.com.drateza.eco.dominio.PoliticaDeInicioDoTurno;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TurnoLocalTest {

    private final EcoAplicacao aplicacao = (EcoAplicacao) RuntimeEnvironment.getApplication();

    @Test
    public void versaoInstaladaVemDoManifesto() {
        VersaoDoApp versao = FonteDeVersaoDoAparelho.ler(aplicacao);
        assertTrue(versao.estaPresente());
        // Code 1 and name "1.0" are what FonteDeVersaoDoAparelho must read from the package the
        // tests run as.
        assertEquals(1L, versao.codigo());
        assertEquals("1.0", versao.nome());
    }

    @Test
    public void rodapeDaOperacaoMostraAMarca() {
        String tela = Telas.textos(Robolectric.buildActivity(TelaOperacaoLocal.class).setup().get());
        assertTrue(tela, tela.contains(MarcaDrateZa.assinatura()));
    }

    @Test
    public void turnoSoLigaComCatalogoProntoEUmaVezSo() throws Exception {
        // The tick also starts the channel check; it goes to a closed port on this machine.
        try (java.net.ServerSocket livre = new java.net.ServerSocket(0)) {
            // Binding port 0 picks a free port, and closing the socket right away leaves nothing
            // listening there. The channel request then fails at once and never leaves this
            // machine.
            System.setProperty("eco.canal.endereco", "http://127.0.0.1:" + livre.getLocalPort() + "/latest.json");
        }
        Robolectric.buildActivity(TelaOperacaoLocal.class).setup();
        // With no tag registered, opening the screen starts no service.
        assertNull("catalogo vazio adia o turno", shadowOf(aplicacao).getNextStartedService());

        // One registered tag is enough for the next screen to ask for ServicoTurnoLocal.
        aplicacao.operacao().cadastrarEtiqueta("T1", "", "Mesa 1", System.currentTimeMillis());
        ActivityController<TelaOperacaoLocal> tela = Robolectric.buildActivity(TelaOperacaoLocal.class).setup();
        Intent pedido = shadowOf(aplicacao).getNextStartedService();
        assertEquals(ServicoTurnoLocal.class.getName(), pedido.getComponent().getClassName());

        ServiceController<ServicoTurnoLocal> servico =
                Robolectric.buildService(ServicoTurnoLocal.class, pedido).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1L, aplicacao.operacao().ticks());
        // Asking again while the service is running gives ADIAR, so the shift starts only once.
        assertEquals(PoliticaDeInicioDoTurno.Decisao.ADIAR,
                ServicoTurnoLocal.ligarSePermitido(aplicacao, tela.get()));
        servico.destroy();
        // Cleared so later tests do not aim the channel check at this closed port.
        System.clearProperty("eco.canal.endereco");
    }

    @Test
    public void etiquetaEsquecidaNoSalaoAbreAlertaComAsRegrasPadrao() {
        OperacaoLocal operacao = aplicacao.operacao();
        long agora = System.currentTimeMillis();
        // The entry is four hours back (4 × 3,600,000 = 14,400,000 ms). That is long enough for
        // inspecionarTempo at the current time to raise at least one active alert under the
        // default rules.
        long entrada = agora - 4 * 3_600_000L;
        operacao.cadastrarEtiqueta("T-1", "", "Mesa 1", entrada);
        operacao.marcarEntrada("T-1", OperacaoLocal.ZONA_RECINTO, entrada);
        operacao.inspecionarTempo(agora);

        assertTrue(operacao.painelDeGestao("", agora).alertasAtivos() >= 1);
        // The panel text must report the default set: 2 shifts and 5 rules.
        assertTrue(operacao.painel(agora), operacao.painel(agora).contains("turnos=2 regras=5"));
        TelaOperacaoLocal tela = Robolectric.buildActivity(TelaOperacaoLocal.class).setup().get();
        // The screen's alert counter is found by its view tag and parsed as an integer, so it must
        // show only digits.
        android.widget.TextView alertas = tela.getWindow().getDecorView().findViewWithTag("eco:valor:alertas");
        assertTrue(Integer.parseInt(alertas.getText().toString()) >= 1);
    }
}
