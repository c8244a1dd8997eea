/*
 * Lists the confidence levels a state can carry, each with a fixed description text, and says
 * whether each level counts in statistics.
 */
package br.com.drateza.eco.dominio;

/**
 * Grau de confianca carregado dentro de cada estado.
 *
 * A confianca vive EM CADA ESTADO, nao em estados intermediarios entre
 * presenca e ausencia.
 */
public enum Confianca {

    /** Marcado pelo operador: define o estado na mao. */
    MANUAL("marcado pelo operador"),

    /** Confirmado por varias amostras. Conta estatistica. */
    ALTA("confirmado por varias amostras"),

    /** Confirmado no minimo da janela. Conta estatistica. */
    ESTREITA("confirmado no minimo da janela"),

    /** Confirmado com sinal oscilando. Conta estatistica. */
    BAIXA("confirmado com sinal oscilando"),

    /**
     * Estimado apos perda de sinal. Nao conta na estatistica: foi inferencia,
     * nao observacao.
     */
    INFERIDA("estimado apos perda de sinal");

    private final String descricao;

    Confianca(String descricao) {
        this.descricao = descricao;
    }

    public String descricao() {
        return descricao;
    }

    /**
     * Se este estado conta na estatistica. INFERIDA nao conta: eh estimada, nao
     * observada.
     */
    public boolean contaParaEstatistica() {
        // Only INFERIDA is excluded, so MANUAL, though set by hand, also counts, as will any
        // constant added later unless this test changes.
        return this != INFERIDA;
    }
}
