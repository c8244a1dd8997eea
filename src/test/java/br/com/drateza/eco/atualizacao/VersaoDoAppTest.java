/*
 * Checks how VersaoDoApp.de builds a version from a raw Bruto of short code, long code and name,
 * and when it yields the shared NADA value.
 */
package br.com.drateza.eco.atualizacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class VersaoDoAppTest {

    @Test
    public void codigoLongoTemPrioridadeEOCurtoEOReserva() {
        assertEquals(7L, VersaoDoApp.de(new VersaoDoApp.Bruto(5, 7L, "1.7")).codigo());
        // When the long code is SEM_CODIGO_LONGO, the short code 5 is used, and a null name
        // becomes "".
        VersaoDoApp curta = VersaoDoApp.de(new VersaoDoApp.Bruto(5, VersaoDoApp.SEM_CODIGO_LONGO, null));
        assertEquals(5L, curta.codigo());
        assertEquals("", curta.nome());
    }

    @Test
    public void semVersaoUtilDaNada() {
        // Zero codes, a null Bruto and a reader that throws IOException all give no version. The
        // first two must return the NADA instance itself.
        assertSame(VersaoDoApp.NADA, VersaoDoApp.de(new VersaoDoApp.Bruto(0, 0L, "0")));
        assertSame(VersaoDoApp.NADA, VersaoDoApp.de(null));
        assertFalse(VersaoDoApp.ler(() -> {
            throw new java.io.IOException("sem pacote");
        }).estaPresente());
    }
}
