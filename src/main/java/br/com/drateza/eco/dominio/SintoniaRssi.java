/*
 * Derives a zone's entry and exit RSSI thresholds from two sample sets and grades the result.
 * sugerir sorts both sets and takes the entry threshold from a low percentile of the inside
 * samples, capped near their weakest value. It takes the exit threshold from a high percentile of
 * the outside samples. It then classifies the gap between the two against the two margin
 * constants. Helpers count samples lying between the thresholds and replay a sample trail through
 * a presence tracker to report the transitions it fires.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Sintonia: os dois limiares RSSI de uma zona, tirados de amostras colhidas
 * num marcador dentro e num marcador fora.
 */
public final class SintoniaRssi {

    /** Margem mínima entre os limiares de entrada e de saída, em dB. */
    public static final int MARGEM_MINIMA_DB = 6;

    /** Margem abaixo da qual a zona é útil, porém sem folga para o ruído. */
    public static final int MARGEM_CONFORTAVEL_DB = 12;

    private SintoniaRssi() {
    }

    /**
     * Result of sugerir, with thresholds in dBm. utilizavel depends only on the margin, so a
     * usable suggestion can still carry a warning in motivo.
     */
    public static final class Sugestao {
        public final int rssiEntrada;
        public final int rssiSaida;
        public final int margemDb;
        public final int amostrasDentro;
        public final int amostrasFora;
        public final boolean utilizavel;
        public final String motivo;

        Sugestao(int rssiEntrada, int rssiSaida, int margemDb,
                 int amostrasDentro, int amostrasFora,
                 boolean utilizavel, String motivo) {
            this.rssiEntrada = rssiEntrada;
            this.rssiSaida = rssiSaida;
            this.margemDb = margemDb;
            this.amostrasDentro = amostrasDentro;
            this.amostrasFora = amostrasFora;
            this.utilizavel = utilizavel;
            this.motivo = motivo;
        }

        @Override
        public String toString() {
            return "Sugestao{entrada=" + rssiEntrada + " saida=" + rssiSaida
                    + " margem=" + margemDb + "dB"
                    + " dentro=" + amostrasDentro + " fora=" + amostrasFora
                    + (utilizavel ? " ok" : " REPROVADA: " + motivo) + "}";
        }
    }

    /**
     * Sugere os limiares de uma zona a partir das amostras de dentro e de fora.
     * Exige pelo menos 5 amostras em cada marcador.
     */
    public static Sugestao sugerir(int[] rssiDentro, int[] rssiFora) {
        // With missing or too few samples, the result is an unusable suggestion with zero
        // thresholds and margin that still reports each side's sample count.
        if (rssiDentro == null || rssiDentro.length < 5
                || rssiFora == null || rssiFora.length < 5) {
            return new Sugestao(0, 0, 0,
                    rssiDentro == null ? 0 : rssiDentro.length,
                    rssiFora == null ? 0 : rssiFora.length,
                    false,
                    "menos de 5 amostras em algum dos marcadores; rode a sintonia de novo");
        }

        List<Integer> dentro = ordenar(rssiDentro);
        List<Integer> fora = ordenar(rssiFora);

        // Example: inside samples -70,-68,-66,-65,-64 give position 0.4 and -70 + 0.4·2 = -69.2,
        // which rounds to -69. Math.round rounds halves upward, so -81.5 would become -81.
        int entradaMin = (int) Math.round(percentil(dentro, 0.10d));

        // O limiar de saída fica no quantil 90% das amostras de fora.
        int saidaMin = (int) Math.round(percentil(fora, 0.90d));

        // O limiar de entrada não passa de 1 dB acima da amostra mais fraca de dentro.
        int picoDentro = Collections.min(dentro);
        // In the example the weakest inside sample is -70, so the cap is -69 and entradaMax stays
        // -69. The cap only takes effect when the 10th percentile rounds more than 1 dB above the
        // weakest sample.
        int entradaMax = Math.min(entradaMin, picoDentro + 1);

        // Example continued: outside samples -90,-88,-86,-84,-80 give -84 + 0.6·4 = -81.6, which
        // rounds to -82. The margin is -69 - (-82) = 13 dB, the clouds do not overlap (-80 < -70),
        // and motivo stays empty.
        int margem = entradaMax - saidaMin;
        boolean inverso = saidaMin >= entradaMax;
        boolean cruzamento = Collections.max(fora) >= Collections.min(dentro);

        String motivo;
        // Checks run from most to least severe, and the first match sets motivo. An inverted pair
        // always has a margin of 0 or less, so it never reaches the small-margin message.
        if (inverso) {
            // Saída mais forte que a entrada: os marcadores provavelmente estão trocados.
            motivo = "histerese invertida: o ponto de saida mede mais forte ("
                    + saidaMin + " dBm) que o de entrada (" + entradaMax
                    + " dBm). Confira qual dos dois marcadores e qual";
        } else if (margem < MARGEM_MINIMA_DB) {
            motivo = "as duas posicoes tem o mesmo sinal (" + margem
                    + " dB de margem): nem histerese que segure. Aumente a distancia do marcador FORA"
                    + " ou troque o ponto de leitura";
        } else if (cruzamento) {
            // As amostras de dentro e de fora se sobrepõem.
            motivo = "nuvens se cruzam (" + margem + " dB de margem): "
                    + "funciona, mas com saidas lentas";
        } else if (margem < MARGEM_CONFORTAVEL_DB) {
            motivo = "margem apertada (" + margem + " dB): funciona, "
                    + "mas sem folga para o ruido do recinto";
        } else {
            motivo = "";
        }

        // Usable exactly when the margin reaches MARGEM_MINIMA_DB. Overlapping clouds and tight
        // margins stay usable, only with a warning.
        return new Sugestao(entradaMax, saidaMin, margem,
                rssiDentro.length, rssiFora.length,
                margem >= MARGEM_MINIMA_DB, motivo);
    }

    /**
     * Quantas amostras estão na banda morta entre os dois limiares
     * (a partir da saída e abaixo da entrada).
     */
    public static int amostrasNaBandaMorta(int[] rssi, int entradaMin, int saidaMin) {
        int n = 0;
        for (int r : rssi) {
            // The band is half-open. With thresholds -69 and -82, the readings -82 and -75 count,
            // while -69 does not.
            if (r < entradaMin && r >= saidaMin) {
                n++;
            }
        }
        return n;
    }

    /**
     * Passa uma sequência de leituras pelo rastreador real da zona, uma a cada
     * {@code mod} ms, e devolve o relatório das transições que ela disparou.
     */
    public static String relatorioDeTrilha(int[] rssi, int mod, ZonaConfig zona) {
        // A fresh tracker on each call keeps reports independent. Readings are stamped from a
        // fixed base instant that advances by mod ms per sample, and time is inspected after every
        // reading so timeouts can fire between readings.
        RastreadorPresenca rastreador = new RastreadorPresenca("TRILHA", zona);
        List<Transicao> saidas = new ArrayList<Transicao>();
        for (int k = 0; k < rssi.length; k++) {
            long agora = 1700000000000L + (long) k * mod;
            saidas.addAll(rastreador.registrar(Leitura.ble(
                    "TRILHA", zona.codigo(), rssi[k], agora, "bancada")));
            saidas.addAll(rastreador.inspecionarTempo(agora));
        }
        StringBuilder contorno = new StringBuilder("trilha: ")
                .append(rssi.length).append(" amostras de ").append(mod)
                .append(" ms, zona ").append(zona.codigo()).append('\n');
        if (saidas.isEmpty()) {
            contorno.append("nenhuma transicao: o detector ficou quieto\n");
        }
        for (Transicao t : saidas) {
            contorno.append("  ")
                    .append(FormatadorTempo.deHora(t.instanteDecisao()))
                    .append(" ").append(t).append('\n');
        }
        return contorno.toString();
    }

    private static List<Integer> ordenar(int[] amostras) {
        // Sorting a clone leaves the caller's array unchanged.
        int[] copia = amostras.clone();
        Arrays.sort(copia);
        List<Integer> lista = new ArrayList<Integer>(copia.length);
        for (int v : copia) {
            lista.add(Integer.valueOf(v));
        }
        return lista;
    }

    /** Percentil por interpolação linear sobre lista já ordenada. */
    private static double percentil(List<Integer> ordenada, double fracao) {
        // A single sample is its own percentile.
        if (ordenada.size() == 1) {
            return ordenada.get(0).intValue();
        }
        // The fraction is scaled to an index position in 0..size-1, and the value is interpolated
        // between the neighboring indexes. The min clamps the upper index when fracao is 1.0.
        double posicao = (ordenada.size() - 1) * fracao;
        int inferior = (int) Math.floor(posicao);
        int superior = Math.min(inferior + 1, ordenada.size() - 1);
        double peso = posicao - inferior;
        return ordenada.get(inferior).intValue()
                + peso * (ordenada.get(superior).intValue()
                        - ordenada.get(inferior).intValue());
    }
}
