/*
 * Holds an immutable record of one decision by the motor: the series key, the transition type,
 * when the fact happened and when it was decided, the confidence, a reason, the sample counts, the
 * last RSSI and the technology. atrasoConfirmacaoMs derives the confirmation delay from the two
 * instants. nenhuma builds the record for a decision that changed nothing.
 */
package br.com.drateza.eco.dominio;

/**
 * Uma transicao decidida pelo motor, com o instante do fato e o da decisao.
 */
public final class Transicao {

    private final String chaveSerie;

    private final TipoTransicao tipo;

    private final long instanteFato;

    private final long instanteDecisao;

    private final Confianca confianca;

    private final String motivo;

    private final int amostrasDentro;

    private final int amostrasFora;

    /**
     * Boxed so it can be null when no reading is attached, as nenhuma does.
     */
    private final Integer rssiUltimo;

    private final Tecnologia tecnologia;

    public Transicao(String chaveSerie, TipoTransicao tipo, long instanteFato,
                     long instanteDecisao, Confianca confianca, String motivo,
                     int amostrasDentro, int amostrasFora, Integer rssiUltimo,
                     Tecnologia tecnologia) {
        this.chaveSerie = chaveSerie;
        this.tipo = tipo;
        this.instanteFato = instanteFato;
        this.instanteDecisao = instanteDecisao;
        this.confianca = confianca;
        this.motivo = motivo;
        this.amostrasDentro = amostrasDentro;
        this.amostrasFora = amostrasFora;
        this.rssiUltimo = rssiUltimo;
        this.tecnologia = tecnologia;
    }

    /**
     * Uses one instant for both fact and decision, so the delay is zero. Counts are zero and no
     * RSSI is set, with ESTREITA confidence and BLE whatever the caller's source.
     */
    public static Transicao nenhuma(String chaveSerie, long instante, String motivo) {
        return new Transicao(chaveSerie, TipoTransicao.NENHUMA, instante, instante,
                Confianca.ESTREITA, motivo, 0, 0, null, Tecnologia.BLE);
    }

    /** Quanto tempo passou entre o fato e a decisao. */
    public long atrasoConfirmacaoMs() {
        // A fact at 1000 decided at 4500 gives 3500 ms; nothing stops the result from being
        // negative.
        return instanteDecisao - instanteFato;
    }

    public String chaveSerie() {
        return chaveSerie;
    }

    public TipoTransicao tipo() {
        return tipo;
    }

    public long instanteFato() {
        return instanteFato;
    }

    public long instanteDecisao() {
        return instanteDecisao;
    }

    public Confianca confianca() {
        return confianca;
    }

    public String motivo() {
        return motivo;
    }

    public int amostrasDentro() {
        return amostrasDentro;
    }

    public int amostrasFora() {
        return amostrasFora;
    }

    public Integer rssiUltimo() {
        return rssiUltimo;
    }

    public Tecnologia tecnologia() {
        return tecnologia;
    }

    @Override
    public String toString() {
        return tipo + " " + chaveSerie + " em " + instanteFato
                + " (dito em " + instanteDecisao + ", atraso "
                + atrasoConfirmacaoMs() + " ms, " + confianca + ", " + motivo + ")";
    }
}
