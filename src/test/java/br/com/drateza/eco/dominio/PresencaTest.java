/*
 * Three presence checks. A second manual entry of a tag closes its open session. A confirmed exit
 * after a signal loss is dated at the last sample before the loss. A signal seen while the
 * operation mode sleeps survives serialization.
 */
package br.com.drateza.eco.dominio;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PresencaTest {

    @Test
    public void entradaSobrepostaFechaASessaoAbertaDaTag() {
        MotorResidencia motor = new MotorResidencia(new CatalogoTags(),
                new PoliticaSessao(45_000L, false, true, 30_000L, 120_000L), OuvidorDoMotor.NADA);
        motor.adicionarZona(ZonaConfig.padraoRecinto("SALAO", "Salao"));
        motor.adicionarZona(ZonaConfig.padraoRecinto("VARANDA", "Varanda"));

        motor.marcarEntradaManual("T1", "SALAO", 1_000L);
        // T1 enters VARANDA at 5,000 while still in SALAO. The SALAO session closes at that same
        // 5,000 as the only closed one, and T1's open session is now in VARANDA.
        motor.marcarEntradaManual("T1", "VARANDA", 5_000L);

        assertEquals(1, motor.historicoFechado().size());
        assertEquals(5_000L, motor.historicoFechado().get(0).saidaEm());
        assertEquals("VARANDA", motor.sessaoDaTag("T1").codigoZona());
    }

    @Test
    public void saidaConfirmadaDuranteAPerdaComecaNaUltimaAmostraAntesDela() {
        RastreadorPresenca rastreador = new RastreadorPresenca("T1", ZonaConfig.padraoRecinto("SALAO", "Salao"));
        rastreador.marcarEntradaManual(1_000L);
        // The last sample before the loss is at 10,000 with -60. With nothing after it, inspecting
        // at 60,000 reports PERDA.
        rastreador.registrar(Leitura.ble("T1", "SALAO", -60, 10_000L, "L1"));
        assertEquals(TipoTransicao.PERDA, rastreador.inspecionarTempo(60_000L).get(0).tipo());

        // Two weak -90 samples at 70,000 and 71,000 confirm the exit, dated back to 10,000 rather
        // than to when the weak samples arrived.
        rastreador.registrar(Leitura.ble("T1", "SALAO", -90, 70_000L, "L1"));
        List<Transicao> saida = rastreador.registrar(Leitura.ble("T1", "SALAO", -90, 71_000L, "L1"));

        assertEquals(TipoTransicao.SAIDA, saida.get(0).tipo());
        assertEquals(10_000L, saida.get(0).instanteFato());
    }

    @Test
    public void sinalVistoDormindoSobreviveASerializacao() {
        ModoOperacao modo = ModoOperacao.restaurar(null);
        modo.dormir(1_000L, Collections.<Sessao>emptyList());
        // Asleep since 1,000, S1's signal comes at 5,000. After the restore, the pause at 9,000 is
        // 9,000 − 5,000 = 4,000 ms, so the signal time was kept.
        modo.sinalVisto("S1", 5_000L);

        ModoOperacao restaurado = ModoOperacao.restaurar(modo.serializar());

        assertEquals(4_000L, restaurado.pausaDesdeUltimoSinal("S1", 9_000L));
    }
}
