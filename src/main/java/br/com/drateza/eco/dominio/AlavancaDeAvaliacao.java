/*
 * Holds the on/off state of the two radio levers, Wi-Fi and Bluetooth, each with a text reason;
 * the operator-touch lever has no state and always reads as on. Instances are immutable.
 * deChaveWifi and padraoDaCasa build a starting state, and comAlavanca returns a new instance for
 * each toggle. Queries derive the effective authority from the state and a fixed ceiling per
 * lever: Wi-Fi corroborates, Bluetooth feeds hysteresis and the operator decides. The refusal and
 * console texts are built from those same ceilings.
 */
package br.com.drateza.eco.dominio;

/**
 * Estado das alavancas de coleta (Wi-Fi do local, Bluetooth da zona e toque do operador), com o
 * motivo de cada estado e a autoridade maxima de cada alavanca.
 */
public final class AlavancaDeAvaliacao {

    /**
     * Together with VALOR_LIGADO, the only Wi-Fi key values recognised, compared after trimming.
     */
    public static final String VALOR_DESLIGADO = "0";

    public static final String VALOR_LIGADO = "1";

    /**
     * Valor da chave do Wi-Fi na semente do esquema.
     */
    public static final String VALOR_WIFI_SEMENTE = "0";

    public enum Alavanca {

        /**
         * Wi-Fi do local.
         */
        WIFI_DO_LOCAL,

        /**
         * Bluetooth da zona.
         */
        BLUETOOTH_DA_ZONA,

        /**
         * Toque do operador.
         */
        MANUAL_DO_OPERADOR
    }

    public enum Estado {

        LIGADA,

        DESLIGADA
    }

    /**
     * O que uma alavanca pode fazer com o que colhe.
     */
    public enum Autoridade {

        /**
         * Nada: a alavanca esta desligada.
         */
        NADA,

        /**
         * So corrobora a contagem agregada.
         */
        CORROBORAR,

        /**
         * Alimenta a histerese, sem decidir sozinha.
         */
        ALIMENTAR_HISTERESE,

        /**
         * Firma o fato na hora.
         */
        DECIDIR
    }

    /**
     * Only the two radios have stored state; the operator lever is answered by fixed branches in
     * each query.
     */
    private final boolean wifiLigado;
    private final boolean bleLigado;
    private final String motivoWifi;
    private final String motivoBle;

    /**
     * The parameter order is the Wi-Fi pair, then the Bluetooth pair, which differs from the field
     * order. Swapped pairs would still compile, since both pairs are a boolean and a String.
     */
    private AlavancaDeAvaliacao(boolean wifiLigado, String motivoWifi, boolean bleLigado, String motivoBle) {
        this.wifiLigado = wifiLigado;
        this.bleLigado = bleLigado;
        this.motivoWifi = motivoWifi;
        this.motivoBle = motivoBle;
    }

    
    /**
     * Estado de partida: Wi-Fi desligado conforme a semente do esquema, Bluetooth ligado.
     */
    public static AlavancaDeAvaliacao padraoDaCasa() {
        // Bluetooth is on in every factory result; only comAlavanca can turn it off.
        return new AlavancaDeAvaliacao(
                false,
                "semente do esquema: wifi_vizinhos_ligado = " + VALOR_WIFI_SEMENTE,
                true,
                "fonte primaria do produto, sem chave propria no esquema"
        );
    }

    /**
     * Estado a partir do valor gravado na chave do Wi-Fi; valores nao reconhecidos deixam o Wi-Fi desligado.
     *
     * @param valor valor lido da chave, pode ser {@code null}
     * @return estado das alavancas
     */
    public static AlavancaDeAvaliacao deChaveWifi(String valor) {
        // Null and blank become empty and fall into the unrecognised branch. " 1 " turns Wi-Fi on,
        // while "sim" or "" leaves it off, with a reason quoting the value or "vazio".
        String limpo = valor == null ? "" : valor.trim();
        
        if (VALOR_LIGADO.equals(limpo)) {
            return new AlavancaDeAvaliacao(
                    true,
                    "chave wifi_vizinhos_ligado = " + VALOR_LIGADO,
                    true,
                    "fonte primaria do produto, sem chave propria no esquema"
            );
        }

        if (VALOR_DESLIGADO.equals(limpo)) {
            // "0" yields exactly the house default, including its seed reason text.
            return padraoDaCasa();
        }

        return new AlavancaDeAvaliacao(
                false,
                "valor nao reconhecido na chave wifi_vizinhos_ligado (" + (limpo.isEmpty() ? "vazio" : limpo) + "): trata como desligada",
                true,
                "fonte primaria do produto, sem chave propria no esquema"
        );
    }

    /**
     * Novo estado com a alavanca alternada pelo operador nesta sessao.
     *
     * @param alavanca alavanca alternada
     * @param ligada   novo estado da alavanca
     * @return novo estado, ou este mesmo para o toque do operador
     */
    public AlavancaDeAvaliacao comAlavanca(Alavanca alavanca, boolean ligada) {

        if (alavanca == Alavanca.MANUAL_DO_OPERADOR) {
            // o toque do operador nao pode ser desligado
            return this;
        }

        // A toggle keeps the other radio's state and reason and replaces only the toggled lever's
        // reason, even when the new state equals the old one.
        if (alavanca == Alavanca.WIFI_DO_LOCAL) {
            return new AlavancaDeAvaliacao(ligada, "alternada nesta sessao pelo operador", bleLigado, motivoBle);
        }
        return new AlavancaDeAvaliacao(wifiLigado, motivoWifi, ligada, "alternada nesta sessao pelo operador");
    }

    public Estado estado(Alavanca alavanca) {
        // The operator lever is always LIGADA; for the radios the stored flag decides.
        if (alavanca == Alavanca.MANUAL_DO_OPERADOR) {
            return Estado.LIGADA;
        }

        // Any value other than Wi-Fi here reads the Bluetooth flag.
        boolean ligada = alavanca == Alavanca.WIFI_DO_LOCAL
                ? wifiLigado
                : bleLigado;
        return ligada ? Estado.LIGADA : Estado.DESLIGADA;
    }

    /**
     * Motivo do estado atual da alavanca.
     */
    public String motivo(Alavanca alavanca) {
        // Fixed text, since this lever has no stored reason.
        if (alavanca == Alavanca.MANUAL_DO_OPERADOR) {
            return "o fallback manual da secao 6 de docs/00 nao tem chave para desligar";
        }
        return alavanca == Alavanca.WIFI_DO_LOCAL ? motivoWifi : motivoBle;
    }

    /**
     * Autoridade efetiva: {@link Autoridade#NADA} quando desligada, senao o teto da alavanca.
     */
    public Autoridade autoridade(Alavanca alavanca) {
        // For example, Wi-Fi off gives NADA and Wi-Fi on gives CORROBORAR; the operator lever
        // never gives NADA because it always reads as on.
        if (estado(alavanca) == Estado.DESLIGADA) {
            return Autoridade.NADA;
        }
        return tetoDe(alavanca);
    }

    /**
     * Autoridade maxima da alavanca quando ligada.
     */
    public static Autoridade tetoDe(Alavanca alavanca) {
        // Ceilings are fixed and ignore the state; the operator lever, and any value not matched
        // above, gets DECIDIR.
        if (alavanca == Alavanca.WIFI_DO_LOCAL) {
            return Autoridade.CORROBORAR;
        }
        if (alavanca == Alavanca.BLUETOOTH_DA_ZONA) {
            return Autoridade.ALIMENTAR_HISTERESE;
        }
        return Autoridade.DECIDIR;
    }

    /**
     * @return {@code true} quando a alavanca firma o fato sem precisar de janela de votos
     */
    public boolean firmaSemJanela(Alavanca alavanca) {
        // Depends on the ceiling, not on the state, so it is true for the operator lever and false
        // for both radios whether they are on or off.
        return tetoDe(alavanca) == Autoridade.DECIDIR;
    }

    /**
     * Texto que explica por que a alavanca nao atende um pedido acima da sua autoridade.
     *
     * @param alavanca alavanca consultada
     * @param pedido   o que foi pedido, pode ser vazio
     * @return explicacao da recusa
     */
    public String recusaDeAutoridade(Alavanca alavanca, String pedido) {
        // A blank or null request is replaced by a fixed phrase, so the parentheses in the message
        // are never empty.
        String pedidoLimpo = (pedido == null || pedido.trim().isEmpty()) ? "o pedido nao foi dito" : pedido.trim();
        if (alavanca == Alavanca.WIFI_DO_LOCAL) {
            return "o Wi-Fi do local nao faz isso (" + pedidoLimpo + "):" + " ele corrobora a contagem agregada e nunca abre nem fecha sessao";
        }
        if (alavanca == Alavanca.BLUETOOTH_DA_ZONA) {
            return "o Bluetooth da zona nao decide sozinho (" + pedidoLimpo +")"+ ": ele alimenta a histerese, que ainda precisa de votos dentro da janela da zona";
        }
        return "o toque do operador (" + pedidoLimpo + ") vale como fato, e por isso aparece no rastro com confianca MANUAL";
    }

    
    /**
     * @return quantos radios (Wi-Fi e Bluetooth) estao ligados
     */
    public int radiosColhendo() {
        // Counts only the radios, so the result is 0, 1 or 2.
        return (wifiLigado ? 1 : 0) + (bleLigado ? 1 : 0);
    }

    /**
     * @return {@code true} quando nenhum radio esta ligado
     */
    public boolean nadaColhendoDeRadio() {
        return !wifiLigado && !bleLigado;
    }

    /**
     * Linha de estado da alavanca para o console.
     */
    public String textoParaOConsole(Alavanca alavanca) {
        // The middle text describes the ceiling even when the lever is off. With the seed state,
        // for example, Wi-Fi reads "desligada (so soma prova, nunca vira sessao; semente ...)".
        return nomeDe(alavanca) +": "+ (estado(alavanca) == Estado.LIGADA ? "ligada" : "desligada")+" ("+ palavrasDeLoja(alavanca)+ "; " + motivo(alavanca)+ ")";
    }

    public static String nomeDe(Alavanca alavanca) {
        if (alavanca == Alavanca.WIFI_DO_LOCAL) {
            return "Wi-Fi do local";
        }
        if (alavanca == Alavanca.BLUETOOTH_DA_ZONA) {
            return "Bluetooth da zona";
        }
        return "Toque do operador";
    }

    /**
     * O teto da alavanca nas palavras da loja.
     */
    private static String palavrasDeLoja(Alavanca alavanca) {
        // The default case covers NADA, which tetoDe does not return.
        return switch (tetoDe(alavanca)) {
            case DECIDIR -> "firma o fato na hora";
            case ALIMENTAR_HISTERESE -> "entrega amostra, ainda precisa de votos";
            case CORROBORAR -> "so soma prova, nunca vira sessao";
            default -> "sem teto conhecido";
        };
    }

    @Override
    public String toString() {
        return "AlavancaDeAvaliacao{"
                + "wifi=" + (wifiLigado ? "ligada" : "desligada")
                + " bluetooth=" + (bleLigado ? "ligada" : "desligada")
                + " operado=sempre ligada}";
    }
}
