/*
 * Maps the switches, the permission, the radio state and whether a session is open to one of five
 * actions. Losing switches or permission stops an open session, and a new session starts only with
 * permission and the radio on.
 */
package br.com.drateza.eco.dominio;

/**
 * A decisao pura de ligar, parar ou esperar a leitura Bluetooth.
 *
 * A leitura so roda com os dois interruptores ativos, a permissao concedida e o radio
 * ligado; fora disso, uma sessao em curso e parada.
 */
public final class PoliticaDeLeituraBluetooth {

    private PoliticaDeLeituraBluetooth() {}

    public enum Decisao {
        /** Nada a mudar. */
        NADA,
        /** Liga o barramento de leitura. */
        INICIAR,
        /** Desliga o barramento de leitura. */
        PARAR,
        /** Ha o que ler, falta a permissao. */
        AGUARDAR_PERMISSAO,
        /** Ha o que ler e a permissao, mas o radio do telefone esta desligado. */
        RADIO_DESLIGADO
    }

    public static Decisao decidir(boolean ativos, boolean pacoteEcoAtivo, boolean sensorSessao,
                                  boolean temPermissao, boolean btLigado) {
        // Either switch off ends the reading: an open session is stopped, otherwise nothing
        // happens.
        if (!ativos || !pacoteEcoAtivo) {
            return sensorSessao ? Decisao.PARAR : Decisao.NADA;
        }
        if (!temPermissao) {
            return sensorSessao ? Decisao.PARAR : Decisao.AGUARDAR_PERMISSAO;
        }
        // Permission granted and a session already open: nothing changes, even if btLigado is
        // false.
        if (sensorSessao) {
            return Decisao.NADA;
        }
        return btLigado ? Decisao.INICIAR : Decisao.RADIO_DESLIGADO;
    }
}
