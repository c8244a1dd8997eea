/*
 * Five presence states for a device, with predicates telling which states count as inside for
 * statistics and which one waits on the operator.
 */
package br.com.drateza.eco.dominio;

/**
 * Estados possíveis para cada aparelho no detector de presença.
 */
public enum EstadoPresenca {

    /** Aparelho nunca visto ou fora do recinto */
    AUSENTE,

    /** Aparelho acabou de ser detectado; aguarda confirmação antes de contar entrada */
    CANDIDATO_ENTRADA,

    /** Aparelho confirmado como presente no recinto */
    PRESENTE,

    /** Aparelho sumiu temporariamente; aguarda confirmação antes de contar saída */
    CANDIDATO_SAIDA,

    /** Aparelho perdido de vista com presença em aberto: espera uma resposta
     *  do operador em vez de registrar uma saída. */
    PERDIDO;

    /**
     * Retorna true se este estado conta como "dentro do recinto" (para estatísticas).
     *
     * PERDIDO conta como dentro: perder o aparelho de vista não é o mesmo
     * que ele ter saído.
     */
    public boolean contaComoPresente() {
        // Only AUSENTE and CANDIDATO_ENTRADA count as outside, so an entry still awaiting
        // confirmation is not yet counted.
        return this == PRESENTE || this == CANDIDATO_SAIDA || this == PERDIDO;
    }

    /** True quando o estado aguarda uma resposta do operador. */
    public boolean estaEsperandoOperador() { return this == PERDIDO; }
}
