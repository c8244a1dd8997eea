/*
 * Checks that a management panel cut to one zone counts only alerts tied to sessions of that zone.
 */
package br.com.drateza.eco.dominio;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.Test;

public class PainelDeGestaoTest {

    @Test
    public void recorteDeZonaContaSoOsAlertasDasSessoesDaZona() {
        Sessao salao = new Sessao("S1", "T1", "SALAO", UnidadeSessao.MESA, "M1", 1_000L, Confianca.ALTA, "entrada");
        Sessao varanda = new Sessao("S2", "T2", "VARANDA", UnidadeSessao.MESA, "M2", 1_000L, Confianca.ALTA, "entrada");
        // The alert's target "sessao:S2" is the VARANDA session, so a panel cut to SALAO must
        // count 0 active alerts.
        Alerta naVaranda = new Alerta("CRITICO_MESA", "Tempo excedido", NivelAlerta.CRITICO, "sessao:S2", "M2",
                1_000L, 2_000L, 3_000L, true, true);

        // The zone list holds a null beside SALAO, and montar must skip it without failing.
        PainelDeGestao painel = PainelDeGestao.montar(Arrays.asList(salao, varanda), null,
                Arrays.asList(null, ZonaConfig.padraoRecinto("SALAO", "Salao")),
                Collections.singletonList(naVaranda), null, "SALAO", TimeZone.getTimeZone("UTC"), 4_000L, 0, 0);

        assertEquals(0, painel.alertasAtivos());
    }
}
