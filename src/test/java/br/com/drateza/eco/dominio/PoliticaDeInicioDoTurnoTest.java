/*
 * Pins which flag combinations of PoliticaDeInicioDoTurno.decidir start the shift.
 */
package br.com.drateza.eco.dominio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PoliticaDeInicioDoTurnoTest {

    @Test
    public void soLigaNoMesmoDiaComCatalogoEBadgeNaoContado() {
        // Only (true, false, true) gives LIGAR. Flipping any one of its flags gives ADIAR.
        assertEquals(PoliticaDeInicioDoTurno.Decisao.LIGAR, PoliticaDeInicioDoTurno.decidir(true, false, true));
        assertEquals(PoliticaDeInicioDoTurno.Decisao.ADIAR, PoliticaDeInicioDoTurno.decidir(true, true, true));
        assertEquals(PoliticaDeInicioDoTurno.Decisao.ADIAR, PoliticaDeInicioDoTurno.decidir(true, false, false));
        assertEquals(PoliticaDeInicioDoTurno.Decisao.ADIAR, PoliticaDeInicioDoTurno.decidir(false, false, true));
    }
}
