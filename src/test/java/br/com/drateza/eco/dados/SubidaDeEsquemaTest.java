/*
 * Tests the schema upgrade statements SubidaDeEsquema.ordensPara returns for a pair of versions,
 * and the text descreverFalha gives for a failed statement.
 */
package br.com.drateza.eco.dados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SubidaDeEsquemaTest {

    @Test
    public void semSubidaQuandoOAlvoNaoEMaior() {
        // An equal or lower target gives an empty array, not null.
        assertEquals(0, SubidaDeEsquema.ordensPara(3, 3).length);
        assertEquals(0, SubidaDeEsquema.ordensPara(4, 2).length);
    }

    @Test
    public void reparoDaJanelaVemLogoAntesDoIndiceUnicoSoAoCruzarAVersao3() {
        // SQLite cannot build a unique index while duplicate rows exist. The fim_em UPDATE must
        // therefore sit right before the index on open windows when crossing from 2 to 3.
        List<String> de2 = Arrays.asList(SubidaDeEsquema.ordensPara(2, 3));
        int indice = de2.indexOf(
                "CREATE UNIQUE INDEX IF NOT EXISTS idx_janela_radio_aberta ON janela_radio(radio) WHERE fim_em IS NULL");
        assertTrue(indice > 0);
        assertTrue(de2.get(indice - 1).startsWith("UPDATE janela_radio SET fim_em"));
        // Statements from 3 to 4 hold no UPDATE, and every CREATE uses IF NOT EXISTS, so they can
        // run over a schema that already has those objects.
        for (String ordem : SubidaDeEsquema.ordensPara(3, 4)) {
            assertTrue(ordem, !ordem.startsWith("UPDATE"));
            assertTrue(ordem, !ordem.startsWith("CREATE") || ordem.contains(" IF NOT EXISTS "));
        }
    }

    @Test
    public void descricaoDaFalhaCortaAOrdemEUsaONomeDaExcecaoSemMensagem() {
        String longa = "CREATE TABLE t (" + "c INTEGER, ".repeat(10) + "d TEXT)";
        // A longer statement is cut to its first 60 characters plus "...". This one is 16 + 10 ×
        // 11 + 7 = 133 characters long.
        assertEquals(longa.substring(0, 60) + "... -> quebrou",
                SubidaDeEsquema.descreverFalha(longa, new IllegalStateException("quebrou")));
        // With no message, the exception's simple class name follows the arrow. A short statement
        // is kept whole.
        assertEquals("DROP TABLE t -> IllegalStateException",
                SubidaDeEsquema.descreverFalha("DROP TABLE t", new IllegalStateException()));
    }
}
