/*
 * Drives the EcoCoverage plugin through the real Capacitor bridge of a launched MainActivity, as
 * the web side would, and checks each call against the shared OperacaoLocal. The calls cover
 * opening the coverage screen, switching the source, refusing missing or unknown input, the
 * report's fields, and resetting and restoring the accumulated count.
 */
package br.com.drateza.eco.aparelho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import br.com.drateza.eco.MainActivity;
import br.com.drateza.eco.dominio.RelatorioCobertura;
import br.com.drateza.eco.dominio.SessaoCobertura;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EcoCoveragePluginTest {

    private MainActivity atividade;
    private Bridge bridge;
    private OperacaoLocal operacao;

    @Before
    public void abrirApp() {
        // Each test gets a freshly built activity, and operacao is the same application instance
        // that the plugin reaches through its context.
        atividade = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = atividade.getBridge();
        operacao = ((EcoAplicacao) atividade.getApplication()).operacao();
    }

    /**
     * callPluginMethod hands back the PluginCall itself, so the tests read its resolved or
     * rejected state and its result directly.
     */
    private PluginCall chamar(String metodo, JSObject dados) {
        return bridge.callPluginMethod("EcoCoverage", metodo, dados);
    }

    private static JSObject fonte(String nome) {
        return new JSObject().put("fonte", nome);
    }

    @Test
    public void abrirCoberturaAbreATelaDeCobertura() {
        // abrirCobertura takes no data and resolves right after startActivity; the shadow records
        // the started intent instead of launching the screen.
        assertTrue(chamar("abrirCobertura", null).isResolved());
        assertEquals(TelaCobertura.class.getName(),
                shadowOf(atividade).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selecionarFonteTrocaAFonteDaOperacao() {
        PluginCall call = chamar("selecionarFonte", fonte("WIFI"));
        assertEquals("WIFI", call.getResult().optString("fonte"));
        assertEquals(RelatorioCobertura.Fonte.WIFI, operacao.fonteCobertura());
    }

    @Test
    public void fonteAusenteOuDesconhecidaERecusada() {
        PluginCall semFonte = chamar("selecionarFonte", new JSObject());
        assertTrue(semFonte.isRejected());
        assertEquals("fonte de cobertura obrigatoria", semFonte.getErrorMessage());
        // An unknown name makes Fonte.valueOf throw IllegalArgumentException, which responder
        // turns into a rejection; ANO fails the same way because it is not a Periodo.
        assertTrue(chamar("relatorio", fonte("RADAR")).isRejected());
        assertTrue(chamar("relatorio", fonte("WIFI").put("periodo", "ANO")).isRejected());
    }

    @Test
    public void relatorioDevolveOResultadoDaOperacao() {
        long agora = System.currentTimeMillis();
        // One session running from 90 s to 30 s ago is written straight to the store, so the DIA
        // report must count exactly one passage. The expected values come from asking the
        // operation directly at the same instant.
        try (BancoSessoesCobertura registro = new BancoSessoesCobertura(atividade)) {
            registro.registrar("BLUETOOTH", Arrays.asList(
                    new SessaoCobertura(agora - 90_000L, agora - 30_000L, true)));
        }
        JSObject resultado = chamar("relatorio", fonte("BLUETOOTH").put("periodo", "DIA")).getResult();
        RelatorioCobertura.Resultado esperado = operacao.relatorioSessoesCobertura(
                RelatorioCobertura.Fonte.BLUETOOTH, RelatorioCobertura.Periodo.DIA, agora);
        assertEquals(esperado.totalPassagens, resultado.optInt("totalPassagens"));
        assertEquals(1, resultado.optInt("totalPassagens"));
        assertEquals(esperado.tempoMedioMs, resultado.optLong("tempoMedioMs"));
    }

    @Test
    public void zerarContagemEContagemERestaurar() {
        long antes = System.currentTimeMillis();
        // After a reset the count is zero and its start is no earlier than the reset time. The
        // first restore reports true, a second finds nothing left to restore and reports false,
        // and the start then reads -1.
        assertTrue(chamar("zerarContagem", fonte("WIFI")).isResolved());
        JSObject contagem = chamar("contagem", fonte("WIFI")).getResult();
        assertEquals(0, contagem.optInt("sessoes"));
        assertTrue(contagem.optLong("inicio") >= antes);
        assertTrue(chamar("restaurarContagem", fonte("WIFI")).getResult().optBoolean("restaurada"));
        assertFalse(chamar("restaurarContagem", fonte("WIFI")).getResult().optBoolean("restaurada"));
        assertEquals(-1L, chamar("contagem", fonte("WIFI")).getResult().optLong("inicio"));
    }
}
