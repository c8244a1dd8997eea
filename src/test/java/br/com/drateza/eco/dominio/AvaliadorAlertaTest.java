/*
 * Walks one occupancy rule through firing, resolving, staying silent and firing again, within a
 * day period that seats 10 in SALAO.
 */
package br.com.drateza.eco.dominio;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class AvaliadorAlertaTest {

    @Test
    public void ocupacaoQueBaixaResolveEORetornoRespeitaOSilencio() {
        // Minute 600 of the day is 10:00, inside the period's minutes 540 to 720, that is 09:00 to
        // 12:00.
        long agora = FormatadorTempo.deMinutoDoDia(600, 1_750_000_000_000L);
        AgendaPeriodos agenda = new AgendaPeriodos()
                .adicionar(new PeriodoOperacao("DIA", "Dia", 540, 720, 3_600_000L, "SALAO", 10, true));
        RegraAlerta cheio = new RegraAlerta("CHEIO", "Cheio", RegraAlerta.ALVO_OCUPACAO, null,
                NivelAlerta.CRITICO, 0, false, false, 900_000L, 4, true);
        AvaliadorAlerta avaliador = new AvaliadorAlerta(Collections.singletonList(cheio), agenda, 1_800_000L);

        // The sequence is 12 people in 10 seats fires, 5 resolves at +60,000 ms, and 12 at
        // +120,000 ms stays silent. At +960,000 ms, past the rule's 900,000 ms after both the fire
        // and the resolve, it fires again.
        assertEquals(1, avaliador.avaliar(salao(agora, 12), agora, null).disparados.size());
        assertEquals("cinco pessoas em dez lugares resolvem o alerta",
                1, avaliador.avaliar(salao(agora + 60_000L, 5), agora + 60_000L, null).resolvidos.size());
        assertEquals("dentro do silencio da regra nao dispara de novo",
                0, avaliador.avaliar(salao(agora + 120_000L, 12), agora + 120_000L, null).disparados.size());
        assertEquals(1, avaliador.avaliar(salao(agora + 960_000L, 12), agora + 960_000L, null).disparados.size());
    }

    /**
     * Builds a SALAO inventory at the given instant with the given number present, zero for the
     * other count and no sessions.
     */
    private static Inventario salao(long instante, int presentes) {
        return new Inventario(instante, "SALAO", presentes, 0, Collections.<Sessao>emptyList());
    }
}
