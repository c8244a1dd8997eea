/*
 * Tracks one stay in one zone. The constructor opens it at inicioEm with fimEm set to -1, and
 * fecharEm sets the end; it can be called again to move the end. duracaoMs measures up to that end
 * or, while the stay is open, up to the caller's clock, and toString prints "aberto" for an open
 * stay.
 */
package br.com.drateza.eco.dominio;

/**
 * Um trecho de residência contíguo numa zona só. Enquanto aberto,
 * {@link #fimEm()} vale {@code -1}.
 */
public final class SegmentoResidencia {

    private final String codigoZona;
    private final String rotuloZona;
    private long inicioEm;
    private long fimEm;

    public SegmentoResidencia(String codigoZona, String rotuloZona, long inicioEm) {
        this.codigoZona = codigoZona;
        this.rotuloZona = rotuloZona;
        this.inicioEm = inicioEm;
        this.fimEm = -1L;
    }

    /** Fecha o trecho; recusa um fim anterior ao início. */
    public void fecharEm(long instanteDoUltimoAfiliado) {
        // An equal instant is accepted and gives a zero-length stay. The method does not check
        // whether the segment is still open.
        if (instanteDoUltimoAfiliado < inicioEm) {
            throw new IllegalArgumentException("segmento fechado antes de abrir: "
                    + instanteDoUltimoAfiliado + " < " + inicioEm);
        }
        this.fimEm = instanteDoUltimoAfiliado;
    }

    public boolean estaAberto() {
        return fimEm < 0L;
    }

    /** Duração do trecho; se ainda aberto, conta até {@code agora}. Nunca negativa. */
    public long duracaoMs(long agora) {
        // For example, a start of 1000 that is still open, measured at agora 4000, gives 3000. An
        // agora before the start gives 0 instead of a negative value.
        long fim = fimEm >= 0L ? fimEm : agora;
        return Math.max(0L, fim - inicioEm);
    }

    public String codigoZona() {
        return codigoZona;
    }

    public String rotuloZona() {
        return rotuloZona;
    }

    public long inicioEm() {
        return inicioEm;
    }

    /** {@code -1} enquanto o trecho está aberto. */
    public long fimEm() {
        return fimEm;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(rotuloZona).append("[").append(inicioEm).append("..");
        sb.append(fimEm < 0L ? "aberto" : String.valueOf(fimEm)).append("]");
        return sb.toString();
    }
}
