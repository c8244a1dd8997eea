/*
 * Defines four signal classes and sorts a received RSSI into one of them using two dBm thresholds;
 * de never returns RUIDO.
 */
package br.com.drateza.eco.dominio;

/**
 * Classe de um sinal recebido, decidida pela intensidade (RSSI) contra os
 * limiares cadastrados.
 *
 * Esta classe nao depende do Android: eh testavel em JVM pura.
 */
public enum ClasseSinal {

    /** Sinal no limiar saudavel ou acima: o dispositivo esta presente. */
    DENTRO,

    /** Sinal fraco mas nao abaixo do piso: observacao fragil. */
    FAIXA,

    /** Sinal abaixo do piso: dispositivo perto do limite de cobertura. */
    FORA,

    /** Leitura espuria. */
    RUIDO;

    /** FORA ou FAIXA corroboram a ausencia. */
    public boolean corroboraAusencia() {
        return this == FORA || this == FAIXA;
    }

    /**
     * Classifica um RSSI (dBm) pelos limiares de cadastro (em dBm, ja negativos).
     *
     * @param rssi         intensidade recebida
     * @param limiarDentro piso da zona DENTRO (saudavel)
     * @param limiarFora   abaixo deste valor o sinal e FORA
     */
    public static ClasseSinal de(int rssi, int limiarDentro, int limiarFora) {
        // At or above limiarDentro is DENTRO, strictly below limiarFora is FORA, and anything else
        // is FAIXA. With -70 and -85: -70 gives DENTRO, -85 gives FAIXA and -86 gives FORA.
        if (rssi >= limiarDentro) return DENTRO;
        if (rssi < limiarFora)    return FORA;
        return FAIXA;
    }
}
