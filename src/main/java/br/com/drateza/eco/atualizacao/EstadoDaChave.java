/*
 * Lists the possible states of the update channel's public key, each with a fixed text to display.
 * Of these states, only PRONTA lets a signature be checked, and the other four each name the
 * reason the channel has stopped.
 */
package br.com.drateza.eco.atualizacao;

/**
 * O estado da chave pública do canal de atualização. Cada estado traz um texto
 * simples para exibir; só PRONTA permite conferir.
 */
public enum EstadoDaChave {

    PRONTA("chave do canal: pronta"),
    AUSENTE("canal parado: este pacote nasceu sem chave publica"),
    FORA_DO_BASE64("canal parado: a chave publica colada nao e base64"),
    SEM_ED25519("canal parado: este Android nao fala Ed25519 nativo"),
    INVALIDA("canal parado: a chave publica colada nao e uma chave Ed25519 valida");

    /**
     * Fixed per constant and returned as is by paraExibir.
     */
    private final String texto;

    EstadoDaChave(String texto) {
        this.texto = texto;
    }

    public String paraExibir() {
        return texto;
    }

    /** Só uma chave pronta permite conferir. */
    public boolean permiteConferir() {
        return this == PRONTA;
    }
}
