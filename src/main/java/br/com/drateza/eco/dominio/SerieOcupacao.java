/*
 * Builds an exact step-function count of overlapping sessions over the half-open window [inicio,
 * fim) and answers questions about it. The factory clips each session that is not INVALIDA to the
 * window. It collects every clipped endpoint plus the window edges as sorted, duplicate-free
 * boundaries. It then counts how many clipped intervals cover each step between neighboring
 * boundaries. After construction the arrays are not changed, and the mean, peak, point lookup and
 * plot sampling all read from them.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Série temporal exata: a contagem de objetos presentes ao longo do tempo, como
 * uma função em degraus.
 *
 * <p>Construção: o intervalo observado é fatiado nos instantes em que um objeto
 * entra ou sai; em cada fatia a contagem é constante.
 */
public final class SerieOcupacao {

    private final long inicio;
    private final long fim;
    /**
     * Sorted, duplicate-free boundaries running from inicio to fim. Step d spans [limites[d],
     * limites[d+1]), so there is one more boundary than there are steps.
     */
    private final long[] limites;
    private final int[] contagens;
    /**
     * Area under the step function: the sum of count times step width, in person-milliseconds.
     */
    private final long integralPessoaMs;

    private SerieOcupacao(long inicio, long fim, long[] limites,
                          int[] contagens, long integralPessoaMs) {
        this.inicio = inicio;
        this.fim = fim;
        this.limites = limites;
        this.contagens = contagens;
        this.integralPessoaMs = integralPessoaMs;
    }

    /** Constrói a série. As sessões invalidadas ficam de fora. */
    public static SerieOcupacao de(List<Sessao> sessoes, long inicio, long fim) {
        // A window of zero or negative length would have no steps and nothing to average over, so
        // it is rejected up front.
        if (fim <= inicio) {
            throw new IllegalArgumentException("janela vazia: " + inicio + ".." + fim);
        }

        List<long[]> intervalos = new ArrayList<long[]>();
        List<Long> pontos = new ArrayList<Long>();
        pontos.add(inicio);
        pontos.add(fim);

        for (Sessao sessao : sessoes) {
            if (sessao.estado() == EstadoSessao.INVALIDA) {
                continue;
            }
            // Clips the session to the window, and an open session with no exit yet counts as
            // present until fim. A session that ends at or before inicio, or starts at or after
            // fim, collapses to an empty clip and is skipped below.
            long ini = Math.max(inicio, sessao.entradaEm());
            long fimDaSessao = sessao.estaFechada() ? Math.min(fim, sessao.saidaEm()) : fim;
            if (fimDaSessao <= ini) {
                continue;
            }
            intervalos.add(new long[] {ini, fimDaSessao});
            pontos.add(ini);
            pontos.add(fimDaSessao);
        }

        // Every interval endpoint becomes a boundary, so no interval starts or ends inside a step
        // and each step's count is constant. Example: window 0..100 with clipped intervals [10,50]
        // and [30,100] gives boundaries 0,10,30,50,100.
        Collections.sort(pontos);
        List<Long> limitesUnicos = new ArrayList<Long>();
        for (Long p : pontos) {
            if (limitesUnicos.isEmpty() || !limitesUnicos.get(limitesUnicos.size() - 1).equals(p)) {
                limitesUnicos.add(p);
            }
        }

        long[] limites = new long[limitesUnicos.size()];
        for (int i = 0; i < limites.length; i++) {
            limites[i] = limitesUnicos.get(i);
        }

        // Since fim > inicio, the boundary list holds at least inicio and fim, which gives at
        // least one step.
        int degraus = Math.max(0, limites.length - 1);
        int[] contagens = new int[degraus];
        long integral = 0L;
        for (int d = 0; d < degraus; d++) {
            long inicioDegrau = limites[d];
            long fimDegrau = limites[d + 1];
            // No meio evita falsos zeros em bordas coincidentes.
            long amostra = inicioDegrau + (fimDegrau - inicioDegrau) / 2L;
            int presentes = 0;
            for (long[] iv : intervalos) {
                if (iv[0] <= amostra && amostra < iv[1]) {
                    presentes++;
                }
            }
            contagens[d] = presentes;
            // Continuing the example, the step counts are 0,1,2,1 and the integral is 0·10 + 1·20
            // + 2·20 + 1·50 = 110 person-ms. That gives media() = 1.1 and pico() = 2.
            integral += (long) presentes * (fimDegrau - inicioDegrau);
        }
        return new SerieOcupacao(inicio, fim, limites, contagens, integral);
    }

    /** Média integral em pessoas na janela inteira. */
    public double media() {
        long duracao = fim - inicio;
        // Time-weighted mean: the integral divided by the window length, so a short peak weighs
        // only as much as its duration.
        return duracao <= 0 ? 0.0d : (double) integralPessoaMs / duracao;
    }

    public long integralPessoaMs() {
        return integralPessoaMs;
    }

    /** A ocupação máxima observada. */
    public int pico() {
        // Starts at 0, so a series with nobody present reports a peak of 0.
        int p = 0;
        for (int c : contagens) {
            p = Math.max(p, c);
        }
        return p;
    }

    public long inicio() {
        return inicio;
    }

    public long fim() {
        return fim;
    }

    /** Quantidade de degraus da série (para depuração e teste). */
    public int degraus() {
        return contagens.length;
    }

    /**
     * Pontos para a interface gráfica. Com até {@code n} degraus, devolve o início
     * de cada degrau e um ponto final no último limite; com mais degraus, amostra
     * {@code n+1} instantes igualmente espaçados com {@link #contagemEm(long)}.
     */
    public List<Ponto> paraPlotar(int n) {
        List<Ponto> pontos = new ArrayList<Ponto>();
        // No steps or a non-positive n gives an empty list.
        if (contagens.length == 0 || n <= 0) {
            return pontos;
        }
        if (contagens.length <= n) {
            // Menos degraus que pontos: cada degrau é um ponto exato.
            for (int d = 0; d < contagens.length; d++) {
                pontos.add(new Ponto(limites[d], contagens[d]));
            }
            // A closing point at the last boundary (fim) repeats the last step's count, so a step
            // line reaches the end of the window. This branch returns one more point than there
            // are steps.
            pontos.add(new Ponto(limites[limites.length - 1], contagens[contagens.length - 1]));
            return pontos;
        }
        for (int i = 0; i <= n; i++) {
            // Evenly spaced instants from inicio to fim inclusive. The final one, at fim, lies
            // outside the half-open window, so contagemEm returns 0 for it.
            long instante = inicio + (fim - inicio) * i / n;
            pontos.add(new Ponto(instante, contagemEm(instante)));
        }
        return pontos;
    }

    /** Um ponto amostrado da série para plotar: instante e contagem de presentes nele. */
    public static final class Ponto {
        public final long em;
        public final int presentes;

        Ponto(long em, int presentes) {
            this.em = em;
            this.presentes = presentes;
        }

        @Override
        public String toString() {
            return em + "=" + presentes;
        }
    }

    /** Quantos estavam presentes em um instante específico. */
    public int contagemEm(long instante) {
        // The window is half-open: instants before inicio, and instants at or after fim, count as
        // zero.
        if (instante < inicio || instante >= fim) {
            return 0;
        }
        // Linear scan over the steps, and every instant inside the window falls in exactly one of
        // them.
        for (int d = 0; d < contagens.length; d++) {
            if (instante >= limites[d] && instante < limites[d + 1]) {
                return contagens[d];
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return "SerieOcupacao{" + inicio + ".." + fim
                + " degraus=" + contagens.length
                + " media=" + String.format("%.2f", media())
                + " pico=" + pico() + "}";
    }
}
