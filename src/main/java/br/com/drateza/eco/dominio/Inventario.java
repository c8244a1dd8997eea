/*
 * Holds an immutable snapshot of one zone at one instant: counts of sessions in progress and
 * pending confirmation, plus a copy of the open sessions. Derived queries measure each session's
 * duration against the snapshot instant, never the current clock, so repeated calls on the same
 * object agree.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fotografia imutavel da zona num instante.
 */
public final class Inventario {

    private final long instante;
    private final String codigoZona;
    private final int emCurso;
    private final int pendentesDeConfirmacao;
    private final List<Sessao> abertas;

    public Inventario(long instante, String codigoZona, int emCurso,
                      int pendentesDeConfirmacao, List<Sessao> abertas) {
        this.instante = instante;
        this.codigoZona = codigoZona;
        this.emCurso = emCurso;
        this.pendentesDeConfirmacao = pendentesDeConfirmacao;
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // reach the snapshot. A null list makes the ArrayList constructor throw.
        this.abertas = Collections.unmodifiableList(new ArrayList<>(abertas));
    }

    /** Inventario de uma zona vazia. */
    public static Inventario vazio(long instante, String codigoZona) {
        return new Inventario(instante, codigoZona, 0, 0, Collections.emptyList());
    }

    /** Em curso mais pendentes de confirmacao. */
    public int presentes() {
        // Pending confirmations count as present, so the occupancy fraction includes them too.
        return emCurso + pendentesDeConfirmacao;
    }

    public int emCurso() {
        return emCurso;
    }

    /** Presencas ainda pendentes de confirmacao. */
    public int pendentesDeConfirmacao() {
        return pendentesDeConfirmacao;
    }

    /** Sessoes abertas no instante da foto. */
    public List<Sessao> abertas() {
        return abertas;
    }

    public long instante() {
        return instante;
    }

    public String codigoZona() {
        return codigoZona;
    }

    /**
     * Fracao de ocupacao contra a capacidade informada; zero quando a
     * capacidade nao e positiva.
     */
    public double ocupacaoFracao(int capacidade) {
        if (capacidade <= 0) return 0.0;
        // Example: 3 in progress plus 1 pending against a capacity of 8 gives 0.5. The result can
        // exceed 1.0 when presence passes capacity.
        return (double) presentes() / capacidade;
    }

    /** Sessao aberta ha mais tempo, ou null sem sessoes abertas. */
    public Sessao maisLonga() {
        Sessao maior = null;
        for (Sessao s : abertas) {
            // Strict comparison keeps the first of equally long sessions in list order.
            if (maior == null || s.duracaoMs(instante) > maior.duracaoMs(instante)) {
                maior = s;
            }
        }
        return maior;
    }

    /** Quantas sessoes abertas duram mais que o limiar. */
    public int acimaDe(long limiarMs) {
        int n = 0;
        for (Sessao s : abertas) {
            // Only durations strictly greater than the threshold count. A session exactly at the
            // threshold is left out.
            if (s.duracaoMs(instante) > limiarMs) n++;
        }
        return n;
    }

    @Override
    public String toString() {
        return "Inventario{" + codigoZona + " t=" + instante
                + " presentes=" + presentes()
                + " (sendo " + pendentesDeConfirmacao + " a confirmar)}";
    }
}
