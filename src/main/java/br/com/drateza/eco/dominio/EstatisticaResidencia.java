/*
 * Static helpers that turn a list of Sessao objects and a shift window into a ResumoTurno. medir
 * makes one pass over the sessions, sorting them into measured durations, observed durations,
 * durations of sessions awaiting confirmation and several counters. It then asks SerieOcupacao for
 * occupancy over the same window and combines arrival rate and mean duration into Little's-law
 * expected occupancy. The public helpers media, desvioAmostra, minimo, maximo, percentil and
 * histograma each return 0 or an empty list on empty input, so an empty shift still yields a
 * summary.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Estatística do tempo de residência calculada sobre as {@link Sessao}s de um
 * turno: média, desvio, mínimo, máximo, percentis, taxa de chegada, ocupação
 * e a razão entre a ocupação observada e a esperada (Little, L = λW).
 *
 * As sessões que não dão medição exata entram na contagem e ficam de FORA das
 * médias.
 */
public final class EstatisticaResidencia {

    private EstatisticaResidencia() { }

    /**
     * O resumo do tempo de residência em {@code fromMs..toMs}, sem as saídas
     * inferidas nas médias.
     *
     * @param sessoes     as sessões a resumir
     * @param fromMs      início do turno, ms
     * @param toMs        fim do turno, ms
     * @param hourOfDay   faixa de hora do turno
     */
    public static ResumoTurno resumo(List<Sessao> sessoes, long fromMs, long toMs,
                                     int hourOfDay) {
        return medir(sessoes, fromMs, toMs, hourOfDay, false);
    }

    /** Mesmo resumo, incluindo as saídas inferidas nas médias. */
    public static ResumoTurno resumoInclusiveInferidas(List<Sessao> sessoes, long fromMs,
                                                       long toMs, int hourOfDay) {
        return medir(sessoes, fromMs, toMs, hourOfDay, true);
    }

    private static ResumoTurno medir(List<Sessao> sessoes, long fromMs, long toMs,
                                     int hourOfDay, boolean incluirInferidas) {
        // Rejects empty or reversed shifts, which also keeps the porHora division from dividing by
        // zero.
        if (toMs <= fromMs) {
            throw new IllegalArgumentException("turno vazio: " + fromMs + ".." + toMs);
        }
        final List<Long> medicoes = new ArrayList<>();
        final List<Long> observadas = new ArrayList<>();
        final List<Long> partida = new ArrayList<>();
        int entrandoNoTurno = 0;
        int exatasExcluidas = 0;
        int paraReconciliacao = 0;
        int saidasComEmenda = 0;
        int penduradas = 0;

        for (final Sessao s : sessoes) {
            // Splice counts are summed over every session passed in, including invalid sessions
            // and those outside the shift, because this runs before any filter.
            saidasComEmenda += s.contadorEmendas();
            if (s.estado() == EstadoSessao.INVALIDA) {
                // Invalid sessions are counted whatever their times and take no further part.
                paraReconciliacao++;
                continue;
            }
            if (s.estado() == EstadoSessao.AGUARDANDO_CONFIRMACAO) {
                // A session awaiting confirmation feeds the departure mean with its duration up to
                // toMs, wherever it started. It then falls into the open-session branch if
                // estaFechada reports it open.
                partida.add(s.duracaoMs(toMs));
            }
            // An open session adds to the entry count only when its entry lies in the half-open
            // range [fromMs, toMs), and it is never measured.
            if (!s.estaFechada()) {
                // Ainda aberta: só conta se entrou neste turno.
                if (s.entradaEm() >= fromMs && s.entradaEm() < toMs) entrandoNoTurno++;
                continue;
            }
            // Fechada: entra no turno em que saiu.
            if (s.saidaEm() < fromMs || s.saidaEm() >= toMs) continue;
            // Saída inferida fica fora das médias, salvo quando pedido.
            if (!incluirInferidas && s.confiancaSaida() == Confianca.INFERIDA) {
                // Only closed sessions whose exit lies in [fromMs, toMs) reach this point, so a
                // session leaving exactly at toMs belongs to the next shift. Inferred exits are
                // counted here instead of measured, unless incluirInferidas is set.
                exatasExcluidas++;
                continue;
            }
            long duracao = s.duracaoMs(toMs);
            // Non-positive durations are dropped without being counted anywhere.
            if (duracao <= 0) continue;
            medicoes.add(duracao);
            observadas.add(s.duracaoObservadaMs(toMs));
            if (s.estaSuspeita(toMs)) penduradas++;
        }

        final SerieOcupacao ocupacao =
                SerieOcupacao.de(sessoes, fromMs, toMs);
        // Measured sessions per hour of shift. Example: 6 measured sessions in a 2-hour shift give
        // 3.0.
        final double porHora = medicoes.size() / ((double) (toMs - fromMs) / 3_600_000d);
        final double media = media(medicoes);
        final double ocupMedia = ocupacao.media();
        // L = λW: a ocupação que esta taxa e este tempo médio implicam; a razão
        // compara com a ocupação observada.
        final double esperada = porHora * (media / 3_600_000d);
        // Continuing the example, a mean of 20 minutes gives expected occupancy 3 × 1/3 = 1.0, so
        // razao equals the observed mean occupancy. With no measured sessions the mean is 0, and
        // razao becomes 0 instead of a division by zero.
        final double razao = esperada > 0 ? ocupMedia / esperada : 0;

        return new ResumoTurno(
                medicoes.size(), media, desvioAmostra(medicoes),
                minimo(medicoes), maximo(medicoes),
                percentil(medicoes, 0.50), percentil(medicoes, 0.85), percentil(medicoes, 0.95),
                porHora, ocupMedia, ocupacao.pico(), razao,
                hourOfDay, entrandoNoTurno, exatasExcluidas, paraReconciliacao, saidasComEmenda,
                penduradas, media(observadas), media(partida), ocupacao);
    }

    /** Média, ou 0 quando não há amostra. */
    public static double media(List<Long> valores) {
        if (valores.isEmpty()) return 0;
        long soma = 0;
        // Summed as a long and divided once as a double.
        for (final long v : valores) soma += v;
        return (double) soma / valores.size();
    }

    /**
     * Desvio padrão da amostra (divide por n - 1), ou 0 com menos de dois
     * valores.
     */
    public static double desvioAmostra(List<Long> valores) {
        final int n = valores.size();
        if (n < 2) return 0;
        final double media = media(valores);
        double soma = 0;
        for (final long v : valores) {
            final double d = v - media;
            soma += d * d;
        }
        // Example: 2, 4, 6 have mean 4 and squared deviations summing to 8; 8 divided by 2 is 4,
        // and its square root gives 2.
        return Math.sqrt(soma / (n - 1));
    }

    /** Mínimo, ou 0 quando não há amostra. */
    public static long minimo(List<Long> valores) {
        long m = Long.MAX_VALUE;
        for (final long v : valores) m = Math.min(m, v);
        // An empty list returns 0, so callers never see the Long.MAX_VALUE starting value.
        return valores.isEmpty() ? 0 : m;
    }

    /** Máximo, ou 0 quando não há amostra. */
    public static long maximo(List<Long> valores) {
        long m = Long.MIN_VALUE;
        for (final long v : valores) m = Math.max(m, v);
        return valores.isEmpty() ? 0 : m;
    }

    /**
     * Percentil por interpolação linear entre colocações:
     * rank {@code fração × (n-1)}.
     *
     * @param fracao 0..1 (0,85 = percentil 85), limitada a esse intervalo
     */
    public static double percentil(List<Long> valores, double fracao) {
        if (valores.isEmpty()) return 0;
        if (valores.size() == 1) return valores.get(0);
        final long[] ordenados = new long[valores.size()];
        for (int i = 0; i < ordenados.length; i++) ordenados[i] = valores.get(i);
        Arrays.sort(ordenados);

        // After clamping, the rank runs from 0 to n-1. Example: [10, 20, 30, 40] at 0.5 gives rank
        // 1.5, between indices 1 and 2, so the result is 20 + 0.5 × 10 = 25.
        final double rank = (ordenados.length - 1)
                * clamp(fracao);
        final int abaixo = (int) Math.floor(rank);
        // At fraction 1 the rank lands on the last index and acima is capped to it, so no index
        // goes out of range.
        final int acima = Math.min(abaixo + 1, ordenados.length - 1);
        return ordenados[abaixo] + (rank - abaixo) * (ordenados[acima] - ordenados[abaixo]);
    }

    /**
     * A distribuição em classes de {@code bin} ms:
     * {@code [minimo÷bin + classe, contagem]}, do menor ao maior.
     */
    public static List<int[]> histograma(List<Long> valores, long bin) {
        if (valores.isEmpty() || bin <= 0) return Collections.emptyList();
        final long minimo = minimo(valores);
        // Number of bins of width bin counted from the minimum; the Math.min below keeps every
        // value inside the last bin. Example: 5, 12, 27 with bin 10 give 3 bins, and the values
        // fall in bins 0, 0 and 2.
        final int classes = (int) Math.max(1, (maximo(valores) - minimo) / bin + 1);
        final int[] contagem = new int[classes];
        for (final long v : valores) {
            final int classe = (int) Math.min(classes - 1, (v - minimo) / bin);
            contagem[classe]++;
        }
        final List<int[]> saida = new ArrayList<>();
        for (int i = 0; i < classes; i++) {
            // Each bin is labelled minimo/bin plus its index. Continuing the example, the output
            // is [0,2], [1,0], [2,1].
            saida.add(new int[] {(int) (minimo / bin) + i, contagem[i]});
        }
        return saida;
    }

    /** Limita a fração a 0..1. */
    private static double clamp(double fracao) {
        if (fracao < 0) return 0;
        if (fracao > 1) return 1;
        return fracao;
    }

}
