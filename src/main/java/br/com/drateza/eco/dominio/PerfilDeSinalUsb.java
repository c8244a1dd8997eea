/*
 * Reads the three tone keys from a configuration map and computes the tone's 16-bit samples.
 * deConfig checks each key on its own with leInteiro, keeping the value or the house default and
 * recording a reason and whether the key was present. Sample methods then work from the stored
 * frequency, duration and level: amostras gives the length, alturaDePico the peak, and amostra
 * shapes each sample with rampa. The ChaveDoTom enum repeats the same ranges and defaults, so
 * screen rows and validar follow the limits deConfig applies.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * O tom de sinal: frequencia, duracao e nivel lidos das tres chaves do bloco "audio".
 *
 * Cada valor lido so e aceito quando e numero e cabe na faixa da chave; ausente, vazio,
 * lixo ou fora da faixa, fica o padrao da casa e o motivo vai registrado.
 *
 * Esta classe so calcula as amostras do som (48000 Hz, s16le, mono); nao abre
 * dispositivo nenhum.
 */
public final class PerfilDeSinalUsb {

    /** Amostras por segundo. */
    public static final int TAXA_POR_SEGUNDO = 48_000;

    /** Maior valor de uma amostra de 16 bits com sinal. */
    public static final int TOPO_DA_AMOSTRA = 32767;

    /**
     * Key texts looked up in the map by deConfig and matched by deChave; they are also the map
     * keys of motivos and ajustadas.
     */
    public static final String CHAVE_FREQUENCIA = "tom_frequencia_hz";
    public static final String CHAVE_DURACAO = "tom_duracao_ms";
    public static final String CHAVE_NIVEL = "tom_nivel";

    /** Faixas aceitas e padroes de cada chave. */
    public static final int PISO_FREQUENCIA_HZ = 100;
    /**
     * Ranges are inclusive: leInteiro rejects only values below the floor or above the ceiling, so
     * 100 and 4000 are both accepted.
     */
    public static final int TETO_FREQUENCIA_HZ = 4_000;
    private static final int PADRAO_FREQUENCIA_HZ = 440;

    /**
     * Duration is a long so amostras multiplies by 48000 in long arithmetic; at the ceiling of
     * 3000 ms that gives 144000 samples.
     */
    public static final long PISO_DURACAO_MS = 50L;
    public static final long TETO_DURACAO_MS = 3_000L;
    private static final long PADRAO_DURACAO_MS = 300L;

    /**
     * Level 0 is inside the range and means silence: alturaDePico and amostra both return 0 for
     * it.
     */
    public static final int PISO_NIVEL = 0;
    public static final int TETO_NIVEL = 100;
    private static final int PADRAO_NIVEL = 60;

    /** Duracao maxima da rampa de subida e de descida nas pontas do tom. */
    private static final int RAMPA_MS = 10;

    /**
     * With the private constructor reached only from deConfig, these three always hold an in-range
     * value or the default.
     */
    private final int frequenciaHz;
    private final long duracaoMs;
    private final int nivel;
    /**
     * After deConfig every branch of leInteiro has written a reason for each of the three keys, so
     * motivoDe's fallback text is only seen for other keys.
     */
    private final Map<String, String> motivos;
    /**
     * Holds the keys present in the source map, even when their value was rejected and replaced by
     * the default.
     */
    private final Set<String> ajustadas;

    private PerfilDeSinalUsb(int frequenciaHz, long duracaoMs, int nivel,
                             Map<String, String> motivos, Set<String> ajustadas) {
        this.frequenciaHz = frequenciaHz;
        this.duracaoMs = duracaoMs;
        this.nivel = nivel;
        this.motivos = motivos;
        this.ajustadas = ajustadas;
    }

    /**
     * Monta o perfil a partir da configuracao. Cada chave e lida sozinha: valor numerico
     * dentro da faixa e aceito; valor ausente, vazio, que nao e numero ou fora da faixa
     * cai para o padrao da casa, e o motivo fica em {@link #motivoDe(String)}.
     */
    public static PerfilDeSinalUsb deConfig(Map<String, String> config) {
        // A null map fails here with NullPointerException; later reads use this copy, not the
        // caller's map.
        final Map<String, String> origem = new HashMap<>(config);
        final Map<String, String> motivos = new HashMap<>();
        final Set<String> ajustadas = new HashSet<>();
        // Presence alone marks a key as set: a value of "abc" still makes ajustada true, while
        // motivoDe explains that the default was used.
        if (origem.containsKey(CHAVE_FREQUENCIA)) {
            ajustadas.add(CHAVE_FREQUENCIA);
        }
        if (origem.containsKey(CHAVE_DURACAO)) {
            ajustadas.add(CHAVE_DURACAO);
        }
        if (origem.containsKey(CHAVE_NIVEL)) {
            ajustadas.add(CHAVE_NIVEL);
        }
        final long frequencia = leInteiro(origem, CHAVE_FREQUENCIA, PISO_FREQUENCIA_HZ,
                TETO_FREQUENCIA_HZ, PADRAO_FREQUENCIA_HZ, "hz", motivos);
        final long duracao = leInteiro(origem, CHAVE_DURACAO, PISO_DURACAO_MS,
                TETO_DURACAO_MS, PADRAO_DURACAO_MS, "ms", motivos);
        final long nivel = leInteiro(origem, CHAVE_NIVEL, PISO_NIVEL, TETO_NIVEL, PADRAO_NIVEL,
                "por cento", motivos);
        // The int casts cannot lose data because leInteiro only returns values up to 4000 and 100
        // for these keys.
        return new PerfilDeSinalUsb((int) frequencia, duracao, (int) nivel, motivos, ajustadas);
    }

    public int frequenciaHz() {
        return frequenciaHz;
    }

    public long duracaoMs() {
        return duracaoMs;
    }

    public int nivel() {
        return nivel;
    }

    /** Quantas amostras o som tem, com a divisao inteira cortando a fracao. */
    public long amostras() {
        // Each millisecond is exactly 48 samples at 48000 Hz, so no fraction remains here; 300 ms
        // gives 300 * 48000 / 1000 = 14400.
        return duracaoMs * TAXA_POR_SEGUNDO / 1000;
    }

    /**
     * At the default 440 Hz this is 48000 / 440, about 109.09 samples per cycle.
     */
    public double periodoEmAmostras() {
        return (double) TAXA_POR_SEGUNDO / frequenciaHz;
    }

    /** Descricao legivel do formato e do tom. */
    public String formatoAberto() {
        return TAXA_POR_SEGUNDO + " Hz, s16le, mono, " + duracaoMs + " ms, tom de "
                + frequenciaHz + " hz";
    }

    /**
     * A amostra de indice dado: seno na frequencia do tom, com a altura de pico e uma
     * rampa curta nas pontas para o som nao comecar nem terminar num degrau.
     */
    public int amostra(int indice) {
        // Recomputed on each call; the int cast holds because the longest sound is 144000 samples.
        final int total = (int) amostras();
        if (indice < 0 || indice >= total) {
            throw new IndexOutOfBoundsException(
                    "amostra " + indice + " fora do som de " + total + " amostras");
        }
        if (nivel == 0) {
            return 0;
        }
        final double altura = alturaDePico();
        final double rampa = rampa(indice, total);
        // The phase comes straight from the index, not from a running sum, so samples can be asked
        // for in any order; at 440 Hz the index 12000 is 110 full cycles in, giving a sine of 0.
        final double valor = altura * rampa * Math.sin(
                2.0 * Math.PI * frequenciaHz * indice / TAXA_POR_SEGUNDO);
        // Since rampa is at most 1.0, the result never exceeds alturaDePico in absolute value.
        return (int) Math.round(valor);
    }

    private static double rampa(int indice, int total) {
        // Distance to the nearer end of the sound; the first and last samples get 0, so they come
        // out as 0.
        final int distanciaDoExtremo = Math.min(indice, total - 1 - indice);
        // Ten ms is 480 samples, capped at half the sound; at the 50 ms floor (2400 samples) the
        // cap is 1199, so 480 still applies. Index 240 then gives 240 / 480 = 0.5.
        final int janela = Math.min(RAMPA_MS * TAXA_POR_SEGUNDO / 1000, (total - 1) / 2);
        // Only a sound of 1 or 2 samples gives a zero window; returning full height avoids
        // dividing by zero.
        if (janela <= 0) {
            return 1.0;
        }
        return Math.min(distanciaDoExtremo, janela) / (double) janela;
    }

    /** De onde veio o valor da chave, ou o padrao da casa quando nao ha motivo registrado. */
    public String motivoDe(String chave) {
        // The fallback is the same text leInteiro writes for a missing key.
        final String motivo = motivos.get(chave);
        return motivo == null ? "padrao da casa: o disco nao tem esta chave" : motivo;
    }

    /** Se a chave estava presente na configuracao lida. */
    public boolean ajustada(String chave) {
        return ajustadas.contains(chave);
    }

    /** Uma linha por chave do tom, na ordem do enum, com valor atual e motivo. */
    public List<FilaDeCalibragem> linhasDaTela() {
        // Rows come out in the enum's order: frequency, duration, level.
        final List<FilaDeCalibragem> filas =
                new ArrayList<>(ChaveDoTom.values().length);
        for (ChaveDoTom tom : ChaveDoTom.values()) {
            filas.add(new FilaDeCalibragem(
                    tom.chave(), tom.nome(), tom.bloco(), tom.unidade(),
                    tom.minimo(), tom.maximo(), tom.padrao(), valorDe(tom),
                    ajustada(tom.chave()), false, motivoDe(tom.chave())));
        }
        return filas;
    }

    /** A chave pelo texto, ou null para uma chave que nao e do tom. */
    public static ChaveDoTom deChave(String chave) {
        if (chave == null) {
            return null;
        }
        // Linear search over the three constants; a match is exact and case-sensitive.
        for (ChaveDoTom tom : ChaveDoTom.values()) {
            if (tom.chave().equals(chave)) {
                return tom;
            }
        }
        return null;
    }

    /** Valida o texto para a chave dada; null se a chave nao e do tom. */
    public static AceitacaoDeCalibragem validar(String chave, String texto) {
        final ChaveDoTom tom = deChave(chave);
        // An unknown or null key gives null instead of an exception, so callers must check the
        // result.
        return tom == null ? null : validar(tom, texto);
    }

    /** Valida o texto contra a faixa e o padrao da chave. */
    public static AceitacaoDeCalibragem validar(ChaveDoTom tom, String texto) {
        // Passes the enum's name, unit, range and default, the same limits deConfig uses for the
        // key.
        return AceitacaoDeCalibragem.lerNumero(tom.nome(), tom.unidade(), texto,
                tom.minimo(), tom.maximo(), tom.padrao());
    }

    /**
     * A altura de pico: 0 em silencio, senao o nivel em por cento de
     * {@link #TOPO_DA_AMOSTRA}, arredondado.
     */
    public int alturaDePico() {
        if (nivel == 0) {
            return 0;
        }
        // Example: level 60 gives 32767 * 60 / 100 = 19660.2, rounded to 19660; level 100 gives
        // the full 32767.
        final double bruto = (double) TOPO_DA_AMOSTRA * nivel / TETO_NIVEL;
        return (int) Math.round(bruto);
    }

    private long valorDe(ChaveDoTom tom) {
        if (tom == ChaveDoTom.FREQUENCIA) {
            return frequenciaHz;
        }
        if (tom == ChaveDoTom.DURACAO) {
            return duracaoMs;
        }
        // NIVEL is the only constant left, so it is handled by falling through.
        return nivel;
    }

    private static long leInteiro(Map<String, String> origem, String chave,
                                  long piso, long teto, long padrao, String unidade,
                                  Map<String, String> motivos) {
        // Checks run in order: missing, blank, not a number, below the floor, above the ceiling;
        // each case writes a reason and returns the default, and only a value passing all of them
        // is kept.
        final String bruto = origem.get(chave);
        if (bruto == null) {
            motivos.put(chave, "padrao da casa: o disco nao tem esta chave");
            return padrao;
        }
        // Surrounding spaces are dropped, so " 440 " is accepted and the reason shows the trimmed
        // text.
        final String texto = bruto.trim();
        if (texto.isEmpty()) {
            motivos.put(chave, "valor vazio no disco: ficou o padrao da casa "
                    + padrao + " " + unidade);
            return padrao;
        }
        final long valor;
        try {
            // Decimals such as "440.5" and numbers beyond the long range throw here and fall back
            // to the default.
            valor = Long.parseLong(texto);
        } catch (NumberFormatException lixo) {
            motivos.put(chave, "[" + texto + "] nao e um numero: ficou o padrao da casa "
                    + padrao + " " + unidade);
            return padrao;
        }
        // Example: "50" for frequency is below the floor of 100, so the default 440 is kept and
        // the reason names the floor.
        if (valor < piso) {
            motivos.put(chave, "[" + texto + "] abaixo do piso de " + piso + " "
                    + unidade + ": ficou o padrao da casa " + padrao);
            return padrao;
        }
        if (valor > teto) {
            motivos.put(chave, "[" + texto + "] acima do teto de " + teto + " "
                    + unidade + ": ficou o padrao da casa " + padrao);
            return padrao;
        }
        // The reason keeps the text as written, so "0440" is stored as 440 but reported as "0440".
        motivos.put(chave, "ajuste da loja: " + texto + " " + unidade);
        return valor;
    }

    /** As chaves do bloco "audio", com a faixa e o padrao de cada uma. */
    public enum ChaveDoTom {
        /**
         * Each constant reuses the class constants, so screen rows and validar share the limits
         * deConfig applies.
         */
        FREQUENCIA(CHAVE_FREQUENCIA, "frequencia do tom", "hz",
                PISO_FREQUENCIA_HZ, TETO_FREQUENCIA_HZ, PADRAO_FREQUENCIA_HZ),
        DURACAO(CHAVE_DURACAO, "duracao do toque", "ms",
                PISO_DURACAO_MS, TETO_DURACAO_MS, PADRAO_DURACAO_MS),
        NIVEL(CHAVE_NIVEL, "altura do som", "por cento",
                PISO_NIVEL, TETO_NIVEL, PADRAO_NIVEL);

        private final String chave;
        private final String nome;
        private final String unidade;
        private final long minimo;
        private final long maximo;
        private final long padrao;

        ChaveDoTom(String chave, String nome, String unidade,
                   long minimo, long maximo, long padrao) {
            this.chave = chave;
            this.nome = nome;
            this.unidade = unidade;
            this.minimo = minimo;
            this.maximo = maximo;
            this.padrao = padrao;
        }

        /** O texto da chave na configuracao. */
        public String chave() {
            return chave;
        }

        public String nome() {
            return nome;
        }

        /** O bloco da configuracao em que a chave mora: as tres sao do som. */
        public String bloco() {
            return "audio";
        }

        public String unidade() {
            return unidade;
        }

        public long minimo() {
            return minimo;
        }

        public long maximo() {
            return maximo;
        }

        public long padrao() {
            return padrao;
        }
    }
}
