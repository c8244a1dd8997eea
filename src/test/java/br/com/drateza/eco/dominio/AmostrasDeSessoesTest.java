/*
 * Checks how AmostrasDeSessoes.deSessoes turns coverage sessions into Wi-Fi samples that count the
 * stations present and the new arrivals at each instant.
 */
package br.com.drateza.eco.dominio;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AmostrasDeSessoesTest {

    @Test
    public void contaPresentesEChegadasComAsPontasInclusivasEIgnoraInvalidas() {
        // The null entry and the unconnected session (15 to 40, false) are skipped, leaving
        // samples at 10 and 20. At 20 the session ending there and the one starting there both
        // count: 2 present, 1 new.
        List<RelatorioCobertura.AmostraWifi> amostras = AmostrasDeSessoes.deSessoes(Arrays.asList(
                new SessaoCobertura(20, 30, true),
                null,
                new SessaoCobertura(10, 20, true),
                new SessaoCobertura(15, 40, false)));
        assertEquals(2, amostras.size());
        assertEquals(10L, amostras.get(0).instante);
        assertEquals(1, amostras.get(0).estacoesVistas);
        assertEquals(1, amostras.get(0).novasPassagens);
        assertEquals(20L, amostras.get(1).instante);
        assertEquals(2, amostras.get(1).estacoesVistas);
        assertEquals(1, amostras.get(1).novasPassagens);
        // A null list gives an empty list rather than an exception.
        assertEquals(0, AmostrasDeSessoes.deSessoes(null).size());
    }
}
