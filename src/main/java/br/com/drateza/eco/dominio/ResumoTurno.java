/*
 * Holds an already-computed shift summary and renders it for people. The constructor copies
 * twenty-one values without checking them, and the getters return them unchanged. Only a few
 * methods derive anything: ocupacaoMediaFracao and fracaoInferida are ratios over the stored
 * numbers, and vereditoLittle turns the stored Little factor into a verdict string. paraTexto
 * joins everything into a multi-line report and calls both vereditoLittle and ocupacaoMediaFracao.
 * Nothing here recomputes the factor from throughput and residence: the verdict rests entirely on
 * the value the caller passed.
 */
package br.com.drateza.eco.dominio;

/**
 * Números já consolidados de uma janela de turno, com a conferência de Little
 * (N = vazão x residência) e a série de ocupação que os acompanha.
 */
public final class ResumoTurno {

    /** Desvio relativo do fator de Little ainda aceito como consistente. */
    public static final double TOLERANCIA_LITTLE = 0.10;

    private final int visitas;
    private final double mediaMs;
    private final double desvioMs;
    private final long minimoMs;
    private final long maximoMs;
    private final double p50Ms;
    private final double p85Ms;
    private final double p95Ms;
    private final double vazaoPorHora;
    private final double inventarioMedio;
    private final int picoOcupacao;
    /**
     * vereditoLittle reads this as consistent near 1. A value of zero or below is reported as a
     * blind detector, not as a deviation.
     */
    private final double fatorLittle;
    private final int capacidade;
    private final int abertasNoFim;
    /**
     * fracaoInferida keeps this apart from visitas and adds the two together to form its
     * denominator.
     */
    private final int excluidasInferidas;
    private final int invalidas;
    private final int emendas;
    private final int suspeitas;
    private final double mediaObservadaMs;
    private final double esperaConfirmacaoMs;
    private final SerieOcupacao serie;

    public ResumoTurno(int visitas,
                       double mediaMs,
                       double desvioMs,
                       long minimoMs,
                       long maximoMs,
                       double p50Ms,
                       double p85Ms,
                       double p95Ms,
                       double vazaoPorHora,
                       double inventarioMedio,
                       int picoOcupacao,
                       double fatorLittle,
                       int capacidade,
                       int abertasNoFim,
                       int excluidasInferidas,
                       int invalidas,
                       int emendas,
                       int suspeitas,
                       double mediaObservadaMs,
                       double esperaConfirmacaoMs,
                       SerieOcupacao serie) {
        this.visitas = visitas;
        this.mediaMs = mediaMs;
        this.desvioMs = desvioMs;
        this.minimoMs = minimoMs;
        this.maximoMs = maximoMs;
        this.p50Ms = p50Ms;
        this.p85Ms = p85Ms;
        this.p95Ms = p95Ms;
        this.vazaoPorHora = vazaoPorHora;
        this.inventarioMedio = inventarioMedio;
        this.picoOcupacao = picoOcupacao;
        this.fatorLittle = fatorLittle;
        this.capacidade = capacidade;
        this.abertasNoFim = abertasNoFim;
        this.excluidasInferidas = excluidasInferidas;
        this.invalidas = invalidas;
        this.emendas = emendas;
        this.suspeitas = suspeitas;
        this.mediaObservadaMs = mediaObservadaMs;
        this.esperaConfirmacaoMs = esperaConfirmacaoMs;
        this.serie = serie;
    }

    public int visitas() { return visitas; }
    public double mediaMs() { return mediaMs; }
    public double desvioMs() { return desvioMs; }
    public long minimoMs() { return minimoMs; }
    public long maximoMs() { return maximoMs; }
    public double p50Ms() { return p50Ms; }
    public double p85Ms() { return p85Ms; }
    public double p95Ms() { return p95Ms; }
    public double vazaoPorHora() { return vazaoPorHora; }
    public double inventarioMedio() { return inventarioMedio; }
    public int picoOcupacao() { return picoOcupacao; }
    public double fatorLittle() { return fatorLittle; }
    public int capacidade() { return capacidade; }
    public int abertasNoFim() { return abertasNoFim; }
    public int excluidasInferidas() { return excluidasInferidas; }
    public int invalidas() { return invalidas; }
    public int emendas() { return emendas; }
    public int suspeitas() { return suspeitas; }
    public double mediaObservadaMs() { return mediaObservadaMs; }
    public double esperaConfirmacaoMs() { return esperaConfirmacaoMs; }
    public SerieOcupacao serie() { return serie; }

    /**
     * Mean inventory over capacity; for example, 6.0 over 20 gives 0.30. A capacity of zero or
     * less returns 0 instead of dividing, and paraTexto also hides the occupancy line in that
     * case.
     */
    public double ocupacaoMediaFracao() {
        return capacidade <= 0 ? 0d : inventarioMedio / capacidade;
    }

    /**
     * Share of inferred closures among all closures; for example, 90 visits plus 10 inferred gives
     * 10 / 100 = 0.10. An empty total returns 0 instead of dividing by zero.
     */
    public double fracaoInferida() {
        int total = visitas + excluidasInferidas;
        return total <= 0 ? 0d : (double) excluidasInferidas / total;
    }

    /**
     * Conferência de Little na linguagem do operador: fator perto de 1 é
     * consistente; acima sobra gente dentro, abaixo sobra vazão.
     */
    public String vereditoLittle() {
        // With no closed visits the factor carries no meaning, so this check has to come before
        // any test on the factor.
        if (visitas == 0) return "sem visitas fechadas: nada a conferir";
        // Without this guard a factor of 0 would give a deviation of 1 and fall through to the
        // "sobra vazao" branch, so a blind detector would be reported as excess throughput.
        if (fatorLittle <= 0d) return "inconsistente: inventario medio zero com visitas abertas (detector cego)";
        double desvio = Math.abs(fatorLittle - 1d);
        // A factor of 1.07 gives a deviation of 0.07 and reads as consistent with 7.0%. Both 1.25
        // and 0.80 exceed the 0.10 tolerance and go to the branches below.
        if (desvio <= TOLERANCIA_LITTLE) {
            return "consistente (desvio " + porcento(desvio) + ")";
        }
        // The direction of the miss picks the message: above 1 means more inventory than
        // throughput times residence explains, below 1 means less.
        return fatorLittle > 1d
                ? "divergente: sobra gente dentro (provavel saida nao detectada)"
                : "divergente: sobra vazao (provavel saida duplicada ou entrada falsa)";
    }

    private static String porcento(double fracao) {
        // Formats with one decimal in the default locale, so 0.07 prints as 7.0% or 7,0% depending
        // on the machine.
        return String.format("%.1f%%", fracao * 100d);
    }

    public String paraTexto() {
        StringBuilder sb = new StringBuilder();
        sb.append("Visitas fechadas: ").append(visitas).append('\n');
        // Each duration is cast to long before formatting, which drops any fractional millisecond.
        sb.append("Tempo medio de residencia: ").append(FormatadorTempo.deMs((long) mediaMs));
        sb.append(" (dp ").append(FormatadorTempo.deMs((long) desvioMs)).append(")\n");
        sb.append("Mediana p50: ").append(FormatadorTempo.deMs((long) p50Ms)).append('\n');
        sb.append("p85: ").append(FormatadorTempo.deMs((long) p85Ms))
                .append("  p95: ").append(FormatadorTempo.deMs((long) p95Ms)).append('\n');
        sb.append("Min: ").append(FormatadorTempo.deMs(minimoMs))
                .append("  Max: ").append(FormatadorTempo.deMs(maximoMs)).append('\n');
        sb.append("Vazao: ").append(String.format("%.1f", vazaoPorHora)).append(" visitas/h\n");
        sb.append("Inventario medio: ").append(String.format("%.2f", inventarioMedio))
                .append("  pico: ").append(picoOcupacao).append('\n');
        sb.append("Conferencia N = vazao x residencia: ")
                .append(String.format("%.2f", fatorLittle)).append(" -> ").append(vereditoLittle()).append('\n');
        // Leaves out the occupancy line when capacity is zero or negative, the same case in which
        // ocupacaoMediaFracao returns 0.
        if (capacidade > 0) {
            sb.append("Ocupacao media sobre capacidade: ").append(porcento(ocupacaoMediaFracao())).append('\n');
        }
        sb.append("Qualidade: ").append(excluidasInferidas).append(" fechadas por inferencia, ")
                .append(invalidas).append(" invalidadas, ")
                .append(emendas).append(" emendas, ")
                .append(suspeitas).append(" suspeitas, ")
                .append(abertasNoFim).append(" ainda abertas no fim do periodo\n");
        sb.append("Tempo medio observado (sem buraco de sinal): ")
                .append(FormatadorTempo.deMs((long) mediaObservadaMs)).append('\n');
        return sb.toString();
    }

    @Override
    public String toString() {
        // Compact one-line form. The value labelled N is the mean inventory, and the mean
        // residence is truncated to whole milliseconds.
        return "ResumoTurno{visitas=" + visitas
                + " media=" + (long) mediaMs + "ms"
                + " vazao=" + String.format("%.2f", vazaoPorHora)
                + " N=" + String.format("%.2f", inventarioMedio)
                + " little=" + String.format("%.2f", fatorLittle)
                + " inferidas=" + excluidasInferidas
                + '}';
    }
}
