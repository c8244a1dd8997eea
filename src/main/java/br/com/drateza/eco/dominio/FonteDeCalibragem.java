/*
 * Routes a calibration can arrive by, each with a short key, a display name and whether it
 * measures signal strength. deChave maps a key back to its route.
 */
package br.com.drateza.eco.dominio;

/**
 * As rotas pelas quais uma calibragem pode chegar, cada uma com a sua chave,
 * o seu nome de loja e se mede força de sinal.
 */
public enum FonteDeCalibragem {

    /** A única rota que mede força de sinal. */
    BLUETOOTH_BAIXA_ENERGIA("ble", "Bluetooth de baixa energia", true),

    REDE_LOCAL("wifi", "Rede local (Wi-Fi)", false),

    BLUETOOTH_CLASSICO("classico", "Bluetooth classico", false),

    USB_SERIAL("usb", "USB-C / serial", false);

    private final String chave;
    private final String nomeDeLoja;

    /**
     * Only BLUETOOTH_BAIXA_ENERGIA sets this to true.
     */
    private final boolean medeForcaDeSinal;

    FonteDeCalibragem(String chave, String nomeDeLoja, boolean medeForcaDeSinal) {
        this.chave = chave;
        this.nomeDeLoja = nomeDeLoja;
        this.medeForcaDeSinal = medeForcaDeSinal;
    }

    public String chave() { return chave; }

    /** O nome da rota para exibição. */
    public String nomeDeLoja() { return nomeDeLoja; }

    /** TRUE para a rota que mede força de sinal. */
    public boolean medeForcaDeSinal() { return medeForcaDeSinal; }

    /** A rota da chave, sem espaços nas pontas. Null quando a chave é null
     *  ou não é conhecida. */
    public static FonteDeCalibragem deChave(String chave) {
        // Trims and then compares against each key case-sensitively: " wifi " gives REDE_LOCAL,
        // while "WIFI" or an unknown key gives null.
        if (chave == null) return null;
        String t = chave.trim();
        for (FonteDeCalibragem r : values()) {
            if (r.chave.equals(t)) return r;
        }
        return null;
    }
}
