/*
 * Grades how much of a limit has been used into alert levels, each with a threshold fraction, a
 * label and whether it asks for sound; de maps a fraction to the highest threshold it reaches.
 */
package br.com.drateza.eco.dominio;

/**
 * O nível de alerta a partir da fração do limite já consumida.
 */
public enum NivelAlerta {
    OK      (0.0, "normal", false),
    AVISO   (0.8, "aviso", false),
    CRITICO (1.0, "excedido", true),
    EXTREMO (1.3, "muito acima", true),
    /**
     * REVISAO has a NaN threshold, which no comparison satisfies, so de never selects it.
     */
    REVISAO (Double.NaN, "a confirmar", true);

    private final double fracaoDoLimite;
    private final String rotulo;
    private final boolean sonoro;

    NivelAlerta(double fracaoDoLimite, String rotulo, boolean sonoro) {
        this.fracaoDoLimite = fracaoDoLimite;
        this.rotulo = rotulo;
        this.sonoro = sonoro;
    }

    /**
     * A fração do limite a partir da qual o nível vale.
     */
    public double fracaoDoLimite() {
        return fracaoDoLimite;
    }

    public String rotulo() {
        return rotulo;
    }

    /** Se o nível pede alerta sonoro. */
    public boolean pedeSom() {
        return sonoro;
    }

    /**
     * O nível correspondente à fração do limite; nunca devolve REVISAO.
     */
    public static NivelAlerta de(double fracaoDoLimite) {
        // Checks from the highest threshold down: 0.95 gives AVISO, 1.0 CRITICO, 1.5 EXTREMO;
        // anything below 0.8, negatives and NaN give OK, since NaN fails every comparison.
        if (fracaoDoLimite >= EXTREMO.fracaoDoLimite) {
            return EXTREMO;
        }
        if (fracaoDoLimite >= CRITICO.fracaoDoLimite) {
            return CRITICO;
        }
        if (fracaoDoLimite >= AVISO.fracaoDoLimite) {
            return AVISO;
        }
        return OK;
    }

    /** Se este nível é mais severo que o outro. */
    public boolean maisSeveroQue(NivelAlerta outro) {
        // Compares explicit ranks, so REVISAO counts as more severe than every other level.
        return this.ordenacao() > outro.ordenacao();
    }

    public int ordenacao() {
        // Ranks follow the declaration order, from OK as 0 to REVISAO as 4.
        switch (this) {
            case OK: return 0;
            case AVISO: return 1;
            case CRITICO: return 2;
            case EXTREMO: return 3;
            case REVISAO: return 4;
            default: return 0;
        }
    }
}
