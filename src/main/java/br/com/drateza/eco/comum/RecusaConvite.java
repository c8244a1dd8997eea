/*
 * Unchecked refusal that carries an optional field name, which toString folds into the printed
 * message.
 */
package br.com.drateza.eco.comum;

/**
 * Erro previsto do convite: entrada invalida, como frente ou estado nulo ou
 * endereco fora dos dois da casa.
 */
public class RecusaConvite extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** Campo que provocou a recusa, quando houver um (base do {@link #toString()}). */
    private final String campo;

    /**
     * Recusa sem campo identificado.
     *
     * @param mensagem motivo objetivo da recusa.
     */
    public RecusaConvite(String mensagem) {
        // Delegates with "" so that campo is never null and toString can call length on it.
        this(mensagem, "");
    }

    /**
     * Recusa apontando o campo que quebrou.
     *
     * @param mensagem motivo objetivo da recusa.
     * @param campo nome do campo que produziu a recusa; {@code null} vira "".
     */
    public RecusaConvite(String mensagem, String campo) {
        super(mensagem);
        // Null and "" both mean no field; campo() then returns "".
        this.campo = campo == null ? "" : campo;
    }

    /**
     * Campo que provocou a recusa, quando houver um.
     *
     * @return nome do campo, ou "" quando nao ha campo identificado.
     */
    public String campo() {
        return campo;
    }

    @Override
    public String toString() {
        // Example: field "url" with message "x" prints "recusa[url]: x", and with no field it
        // prints "recusa: x".
        return campo.length() > 0
                ? "recusa[" + campo + "]: " + getMessage()
                : "recusa: " + getMessage();
    }
}
