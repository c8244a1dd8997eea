/*
 * Holds one immutable raw sensor observation of a tag in a zone. The constructor validates and
 * normalizes it: it trims the three codes, defaults the technology, bounds the rssi and requires
 * that capture not come after receipt. The ble and manual factories fill in equal capture and
 * receipt instants, and manual fixes the reader code and leaves the rssi empty.
 */
package br.com.drateza.eco.dominio;

/**
 * Uma observacao crua do sensor: a tag foi vista na zona, neste instante, com
 * este rssi. A leitura nao decide nada; so registra o fato.
 *
 * Instantes em epoca em milissegundos (UTC).
 */
public final class Leitura {

    private final String codigoTag;
    private final String codigoZona;
    private final String codigoLeitor;
    /**
     * Never null after construction, because a null argument becomes BLE.
     */
    private final Tecnologia tecnologia;

    /**
     * dBm, tipicamente negativo. Null quando a amostra nao traz sinal.
     */
    private final Integer rssi;

    private final long instanteCaptura;
    private final long instanteRecebimento;

    /** Construtor canonico; tecnologia nula vale BLE. */
    public Leitura(String codigoTag, String codigoZona, Integer rssi,
                   long instanteCaptura, long instanteRecebimento,
                   String codigoLeitor, Tecnologia tecnologia) {
        // Codes are stored trimmed, so " A1 " and "A1" produce the same chaveSerie.
        this.codigoTag = exige(codigoTag, "codigoTag");
        this.codigoZona = exige(codigoZona, "codigoZona");
        this.codigoLeitor = exige(codigoLeitor, "codigoLeitor");
        this.tecnologia = tecnologia == null ? Tecnologia.BLE : tecnologia;

        // A null rssi skips this check. -120 and 0 are accepted, while -121 or 1 throw.
        if (rssi != null && (rssi > 0 || rssi < -120)) {
            // Faixa aceita: de -120 a 0 dBm.
            throw new IllegalArgumentException(
                    "rssi fora do intervalo fisico plausivel: " + rssi);
        }
        // Equal instants are allowed, which keeps atrasoEntregaMs at zero or above.
        if (instanteCaptura > instanteRecebimento) {
            throw new IllegalArgumentException(
                    "captura depois do recebimento: " + instanteCaptura + " > " + instanteRecebimento);
        }
        this.rssi = rssi;
        this.instanteCaptura = instanteCaptura;
        this.instanteRecebimento = instanteRecebimento;
    }

    /** Atalho para leitura Bluetooth capturada e recebida no mesmo instante. */
    public static Leitura ble(String codigoTag, String codigoZona, Integer rssi,
                              long instante, String codigoLeitor) {
        return new Leitura(codigoTag, codigoZona, rssi, instante, instante,
                codigoLeitor, Tecnologia.BLE);
    }

    /** Toque do operador: sem rssi. */
    public static Leitura manual(String codigoTag, String codigoZona, long instante) {
        // The reader code is fixed as "operador" and the rssi is null, so temSinal is false for
        // every manual reading.
        return new Leitura(codigoTag, codigoZona, null, instante, instante,
                "operador", Tecnologia.MANUAL);
    }

    private static String exige(String valor, String campo) {
        // Whitespace-only values are rejected like null. The message names the offending field.
        if (valor == null || valor.trim().isEmpty()) {
            throw new IllegalArgumentException(campo + " vazio");
        }
        return valor.trim();
    }

    public String codigoTag() {
        return codigoTag;
    }

    public String codigoZona() {
        return codigoZona;
    }

    public Integer rssi() {
        return rssi;
    }

    /** True quando a amostra traz rssi. */
    public boolean temSinal() {
        return rssi != null;
    }

    public long instanteCaptura() {
        return instanteCaptura;
    }

    public long instanteRecebimento() {
        return instanteRecebimento;
    }

    public String codigoLeitor() {
        return codigoLeitor;
    }

    public Tecnologia tecnologia() {
        return tecnologia;
    }

    /** Chave tag@zona da serie de leituras. */
    public String chaveSerie() {
        // Example: tag "T1" in zone "Z2" gives "T1@Z2".
        return codigoTag + "@" + codigoZona;
    }

    /** Atraso entre a captura e o recebimento. */
    public long atrasoEntregaMs() {
        // Never negative, because the constructor rejects capture after receipt.
        return instanteRecebimento - instanteCaptura;
    }

    @Override
    public String toString() {
        return codigoTag + '@' + codigoZona + " rssi=" + (rssi == null ? "sem sinal" : rssi)
                + " t=" + instanteCaptura + " leitor=" + codigoLeitor
                + " via=" + tecnologia;
    }
}
