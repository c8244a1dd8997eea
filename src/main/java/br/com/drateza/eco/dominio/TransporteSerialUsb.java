/*
 * Wraps a USB serial port. abrir reports through Abertura whether the port opened or why not.
 * escrever and ler move bytes, aindaAberto says whether the port is still usable, and fechar
 * releases it.
 */
package br.com.drateza.eco.dominio;

/**
 * Porta serial USB do aparelho. {@link #NENHUM} e a implementacao para quando
 * nao ha porta.
 */
public interface TransporteSerialUsb {

    enum Abertura {
        PRONTO,

        DESATIVADA_PELA_LOJA,

        SEM_PERMISSAO,

        SEM_PERIFERICO,

        PORTA_OCUPADA,

        NAO_SUPORTADO_PELO_APARELHO
    }

    Abertura abrir();

    int escrever(byte[] quadro);

    int ler(byte[] destino);

    boolean aindaAberto();

    void fechar();

    /**
     * NENHUM refuses every open with NAO_SUPORTADO_PELO_APARELHO. Its writes return -1, its reads
     * return 0 bytes, and it never reports itself open.
     */
    TransporteSerialUsb NENHUM = new TransporteSerialUsb() {
        @Override public Abertura abrir() { return Abertura.NAO_SUPORTADO_PELO_APARELHO; }
        @Override public int escrever(byte[] quadro) { return -1; }
        @Override public int ler(byte[] destino) { return 0; }
        @Override public boolean aindaAberto() { return false; }
        @Override public void fechar() { }
        @Override public String toString() { return "TransporteSerialUsb{nenhum}"; }
    };
}
