/*
 * Holds the immutable result of a probe: the source, a confidence level, the proposed numbers
 * keyed by the profile's logical keys, the measurements behind them and a reason text. Instances
 * come only from recusada, which forces RECUSADA and an empty proposal, or from de. Readers
 * convert the proposal to disk keys with paraChaves, to probe keys plus instant and confidence
 * with paraChavesDeSondagem, or the measurements to text with medidasComoTexto. utilizavel looks
 * only at the confidence.
 */
package br.com.drateza.eco.dominio;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A proposta de perfil que a sondagem de ruido ambiente monta, com as medicoes
 * que a sustentam e o motivo para mostrar a operadora.
 */
public final class SugestaoDePerfil {

    /** O quanto a sugestao prova. */
    public enum Confiabilidade {
        /**
         * The probe picks ALTA for at least 12 dB of margin with twice the minimum in both lists,
         * and APERTADA when the clouds cross. It picks RECUSADA under 6 dB and RASOADA otherwise.
         */
        ALTA,
        RASOADA,
        APERTADA,
        RECUSADA,
    }

    /** O que a sonda mediu e sustenta a sugestao. */
    public static final class Medicoes {

        private final int amostrasDentro;

        private final int amostrasFora;

        /**
         * The probe fills this with the time elapsed since opening, not with its configured
         * window.
         */
        private final long janelaMs;

        /**
         * The probe puts the largest gap here when the true average is zero.
         */
        private final long intervaloMedioMs;

        private final long maiorIntervaloDentroMs;

        private final int margemDb;

        /**
         * Package-private; code outside the package builds instances through medir.
         */
        Medicoes(int amostrasDentro, int amostrasFora, long janelaMs, long intervaloMedioMs,
                long maiorIntervaloDentroMs, int margemDb) {
            this.amostrasDentro = amostrasDentro;
            this.amostrasFora = amostrasFora;
            this.janelaMs = janelaMs;
            this.intervaloMedioMs = intervaloMedioMs;
            this.maiorIntervaloDentroMs = maiorIntervaloDentroMs;
            this.margemDb = margemDb;
        }

        public int amostrasDentro() {
            return amostrasDentro;
        }

        public int amostrasFora() {
            return amostrasFora;
        }

        public long janelaMs() {
            return janelaMs;
        }

        public long intervaloMedioMs() {
            return intervaloMedioMs;
        }

        public long maiorIntervaloDentroMs() {
            return maiorIntervaloDentroMs;
        }

        public int margemDb() {
            return margemDb;
        }

        @Override
        public String toString() {
            return "Medicoes{dentro=" + amostrasDentro + " fora=" + amostrasFora
                    + " janela=" + janelaMs + "ms medio=" + intervaloMedioMs
                    + "ms buraco=" + maiorIntervaloDentroMs + "ms margem="
                    + margemDb + "dB}";
        }
    }

    private final FonteDeCalibragem fonte;

    private final Confiabilidade confiabilidade;

    /** Numeros sugeridos, na chave logica do perfil. Vazio quando a sugestao e recusada. */
    private final Map<PerfilDeCalibragem.Chave, Long> proposta;

    private final Medicoes medicoes;

    private final String motivo;

    private SugestaoDePerfil(
            FonteDeCalibragem fonte,
            Confiabilidade confiabilidade,
            Map<PerfilDeCalibragem.Chave, Long> proposta,
            Medicoes medicoes,
            String motivo) {
        this.fonte = fonte;
        this.confiabilidade = confiabilidade;
        // Copies into a LinkedHashMap, keeping the caller's iteration order, and wraps it
        // read-only, so later changes to the caller's map do not show here.
        this.proposta = Collections.unmodifiableMap(new LinkedHashMap<>(proposta));
        this.medicoes = medicoes;
        this.motivo = motivo;
    }

    /** Sugestao recusada: sem proposta, so o motivo. */
    public static SugestaoDePerfil recusada(FonteDeCalibragem fonte, String motivo, Medicoes medicoes) {
        // The measurements may be null; the probe passes null when it was not ready.
        return new SugestaoDePerfil(
                fonte, Confiabilidade.RECUSADA, Collections.emptyMap(), medicoes, motivo);
    }

    /**
     * Sugestao com proposta.
     *
     * @param proposta na chave logica do perfil ({@link PerfilDeCalibragem.Chave}).
     */
    public static SugestaoDePerfil de(
            FonteDeCalibragem fonte,
            Confiabilidade confiabilidade,
            Map<PerfilDeCalibragem.Chave, Long> proposta,
            Medicoes medicoes,
            String motivo) {
        return new SugestaoDePerfil(fonte, confiabilidade, proposta, medicoes, motivo);
    }

    public static Medicoes medir(int amostrasDentro, int amostrasFora, long janelaMs,
            long intervaloMedioMs, long maiorIntervaloDentroMs, int margemDb) {
        return new Medicoes(amostrasDentro, amostrasFora, janelaMs, intervaloMedioMs,
                maiorIntervaloDentroMs, margemDb);
    }

    public FonteDeCalibragem fonte() {
        return fonte;
    }

    public Confiabilidade confiabilidade() {
        return confiabilidade;
    }

    /**
     * The returned map is read-only, and put on it throws UnsupportedOperationException.
     */
    public Map<PerfilDeCalibragem.Chave, Long> proposta() {
        return proposta;
    }

    public Medicoes medicoes() {
        return medicoes;
    }

    public String motivo() {
        return motivo;
    }

    /**
     * Depends on confidence alone, so a suggestion built through de with RECUSADA is also not
     * usable, even with numbers in it.
     */
    public boolean utilizavel() {
        return confiabilidade != Confiabilidade.RECUSADA;
    }

    /** A {@link #confiabilidade} em texto para o balcao. */
    public String confiancaDeBalcao() {
        // The switch expression covers all four values, so adding a constant without a case stops
        // compilation.
        return switch (confiabilidade) {
            case ALTA -> "folga de sobra entre os dois pontos";
            case RASOADA -> "funciona, mas sem folga para o ruido do recinto";
            case APERTADA -> "os dois pontos se cruzam: as saidas vao demorar";
            case RECUSADA -> "a sonda nao chegou a sugerir";
        };
    }

    /** A proposta nas chaves de gravacao do perfil. */
    public Map<String, String> paraChaves() {
        Map<String, String> chaves = new LinkedHashMap<>();
        // Comes out empty for a refused suggestion, since its proposal is empty.
        for (Map.Entry<PerfilDeCalibragem.Chave, Long> e : proposta.entrySet()) {
            chaves.put(PerfilDeCalibragem.chaveDeDisco(fonte, e.getKey()),
                    String.valueOf(e.getValue()));
        }
        return chaves;
    }

    /**
     * A proposta nas chaves de sondagem, junto do instante e da confiabilidade.
     * Vazia quando a sugestao foi recusada.
     */
    public Map<String, String> paraChavesDeSondagem(long instanteMs) {
        Map<String, String> chaves = new LinkedHashMap<>();
        // A refusal gives an empty map, without even the instant or confidence entries. Otherwise
        // those two entries are appended after the proposal.
        if (confiabilidade == Confiabilidade.RECUSADA) return chaves;
        for (Map.Entry<PerfilDeCalibragem.Chave, Long> e : proposta.entrySet()) {
            chaves.put(PerfilDeCalibragem.chaveDeSondagem(fonte, e.getKey()), String.valueOf(e.getValue()));
        }
        chaves.put(PerfilDeCalibragem.chaveDeSondagem(fonte, "instante_ms"), String.valueOf(instanteMs));
        chaves.put(PerfilDeCalibragem.chaveDeSondagem(fonte, "confiabilidade"), confiabilidade.name());
        return chaves;
    }

    /** As medicoes em texto; vazio quando nao ha medicoes. */
    public Map<String, String> medidasComoTexto() {
        Map<String, String> medidas = new LinkedHashMap<>();
        // Null measurements give an empty map instead of entries with missing values.
        if (medicoes == null) return medidas;
        medidas.put("dentro", String.valueOf(medicoes.amostrasDentro()));
        medidas.put("fora", String.valueOf(medicoes.amostrasFora()));
        medidas.put("janelaMs", String.valueOf(medicoes.janelaMs()));
        medidas.put("intervaloMedioMs", String.valueOf(medicoes.intervaloMedioMs()));
        medidas.put("maiorIntervaloMs", String.valueOf(medicoes.maiorIntervaloDentroMs()));
        medidas.put("margemDb", String.valueOf(medicoes.margemDb()));
        return medidas;
    }

    @Override
    public String toString() {
        return "SugestaoDePerfil{" + fonte.chave() + " " + confiabilidade
                + " " + proposta + " -- " + motivo + "}";
    }
}
