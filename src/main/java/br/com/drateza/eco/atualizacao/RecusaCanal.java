/*
 * Unchecked exception thrown for every refusal in the update code; it carries a message and the
 * name of the field at fault, which is never null.
 */
package br.com.drateza.eco.atualizacao;

/**
 * Recusa tipada de um anuncio do canal de atualizacao.
 *
 * <p>O campo diz qual item motivou a recusa, quando ha um.</p>
 */
public class RecusaCanal extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String campo;

    public RecusaCanal(final String mensagem) {
        this(mensagem, "");
    }

    public RecusaCanal(final String mensagem, final String campoInformado) {
        super(mensagem);
        // Null becomes empty, so campo() and toString never need a null check.
        this.campo = campoInformado == null ? "" : campoInformado;
    }

    /** Campo/item responsavel pela recusa, quando existe. */
    public String campo() {
        return campo;
    }

    @Override
    public String toString() {
        // For field apkUrl and message m this gives recusa[apkUrl]: m; with no field it gives
        // recusa: m.
        return campo.length() > 0
                ? "recusa[" + campo + "]: " + getMessage()
                : "recusa: " + getMessage();
    }
}
