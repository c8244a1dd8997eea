/*
 * Exercises the app's SQLite store through OperacaoLocal. It covers the schema and its two zona
 * rows on a fresh open, a tag that survives a reopen, sessions rebuilt at a past instant, and a
 * failing schema upgrade that must show in the panel rather than stop the app.
 */
package br.com.drateza.eco.aparelho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import br.com.drateza.eco.dados.EsquemaBanco;
import br.com.drateza.eco.dados.RecomposerBanco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EcoBancoTest {

    private final Application aplicacao = RuntimeEnvironment.getApplication();

    @Test
    public void abrirCriaOEsquemaEGravaNoArquivo() {
        OperacaoLocal operacao = OperacaoLocal.abrir(aplicacao);
        // The tag written next must be visible to a second OperacaoLocal opened on the same file,
        // both in the tag table and in the engine's catalogue.
        assertEquals(2L, operacao.portaDoBanco().contar("zona"));
        operacao.cadastrarEtiqueta("T9", "", "Mesa 9", System.currentTimeMillis());
        OperacaoLocal reaberta = OperacaoLocal.abrir(aplicacao);
        assertEquals(1L, reaberta.portaDoBanco().contar("tag"));
        assertEquals(1, reaberta.motor().catalogo().tamanho());
    }

    @Test
    public void sessaoRecompostaNumInstantePassadoNaoContaEntradasPosteriores() {
        OperacaoLocal operacao = OperacaoLocal.abrir(aplicacao);
        long entrada = System.currentTimeMillis() - 60_000L;
        operacao.cadastrarEtiqueta("T1", "", "Mesa 1", entrada);
        operacao.marcarEntrada("T1", OperacaoLocal.ZONA_RECINTO, entrada);
        operacao.marcarSaida("T1", entrada + 10_000L);
        // The tag enters at t, leaves at t+10 s and enters again at t+20 s. Sessions open at t+30
        // s therefore expect contadorEmendas 1, while at t+5 s the later entries must not count
        // and it stays 0.
        operacao.marcarEntrada("T1", OperacaoLocal.ZONA_RECINTO, entrada + 20_000L);

        RecomposerBanco recomposer = new RecomposerBanco(operacao.portaDoBanco());
        assertEquals(1, recomposer.sessoesAbertasEm(entrada + 30_000L).get(0).contadorEmendas());
        assertEquals(0, recomposer.sessoesAbertasEm(entrada + 5_000L).get(0).contadorEmendas());
    }

    @Test
    public void subidaQueFalhaApareceNoPainel() {
        // The old file is built by hand at version 2 with only a janela_radio table, so opening it
        // goes through onUpgrade from version 2. An order that fails there is recorded instead of
        // thrown, and the panel must carry it after "subida do esquema: ".
        aplicacao.deleteDatabase(EsquemaBanco.NOME_ARQUIVO);
        try (SQLiteDatabase antigo = SQLiteDatabase.openOrCreateDatabase(
                aplicacao.getDatabasePath(EsquemaBanco.NOME_ARQUIVO), null)) {
            antigo.execSQL("CREATE TABLE janela_radio (radio TEXT, inicio_em INTEGER, fim_em INTEGER)");
            antigo.setVersion(2);
        }
        String painel = OperacaoLocal.abrir(aplicacao).painel(System.currentTimeMillis());
        assertTrue(painel, painel.contains("subida do esquema: "));
    }
}
