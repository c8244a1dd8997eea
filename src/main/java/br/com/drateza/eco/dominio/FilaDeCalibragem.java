/*
 * Immutable row for a calibration screen. It holds key, name, block, unit, bounds, default,
 * current value, whether an adjustment is stored, an on/off flag and a reason. From these it
 * derives only whether the value equals the default, plus the value text and toString.
 */
package br.com.drateza.eco.dominio;

/**
 * Uma linha da fila de calibragem, já pronta para a tela: o nome, a unidade,
 * os limites, o padrão e o valor atual.
 */
public final class FilaDeCalibragem {

    private final String chave;
    private final String nome;
    private final String bloco;
    private final String unidade;
    private final long minimo;
    private final long maximo;
    private final long padrao;
    private final long valor;
    private final boolean ajustada;
    private final boolean ligado;
    private final String motivo;

    /**
     * Stores every argument as given; the constructor makes no checks or conversions.
     */
    public FilaDeCalibragem(String chave, String nome, String bloco, String unidade,
                     long minimo, long maximo, long padrao, long valor,
                     boolean ajustada, boolean ligado, String motivo) {
        this.chave = chave;
        this.nome = nome;
        this.bloco = bloco;
        this.unidade = unidade;
        this.minimo = minimo;
        this.maximo = maximo;
        this.padrao = padrao;
        this.valor = valor;
        this.ajustada = ajustada;
        this.ligado = ligado;
        this.motivo = motivo;
    }

    /** A identificação da linha. */
    public String chave() { return chave; }

    /** O nome legível da linha. */
    public String nome() { return nome; }

    public String bloco() { return bloco; }

    public String unidade() { return unidade; }

    public long minimo() { return minimo; }
    public long maximo() { return maximo; }
    public long padrao() { return padrao; }

    public long valor() { return valor; }

    /** Há um ajuste guardado para esta chave? */
    public boolean ajustada() { return ajustada; }

    public boolean ehLigado() { return ligado; }

    /**
     * Compares the current value with the default directly, independent of the ajustada flag.
     */
    public boolean ehIgualAoPadrao() { return valor == padrao; }

    /** Porque isto existe, numa frase. */
    public String motivo() { return motivo; }

    /** O valor como texto. */
    public String valorComoTexto() { return String.valueOf(valor); }

    @Override
    public String toString() {
        // Example: key "x", value 30 and unit "s" give "x=30 s".
        return chave + "=" + valor + " " + unidade;
    }
}
