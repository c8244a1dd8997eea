/*
 * Kinds of transition a decision can carry; NENHUMA marks no change.
 */
package br.com.drateza.eco.dominio;

public enum TipoTransicao {
    ENTRADA,

    SAIDA,

    PERDA,

    RECUPERACAO,

    AJUSTE_MANUAL,

    NENHUMA
}
