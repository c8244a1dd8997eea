/*
 * Decides whether to turn the shift on: a badge already counted always defers, and otherwise both
 * a ready catalogue and still being the same day are needed.
 */
package br.com.drateza.eco.dominio;

public final class PoliticaDeInicioDoTurno {

    private PoliticaDeInicioDoTurno() {}

    public enum Decisao { LIGAR, ADIAR }

    /** Liga so quando o catalogo esta pronto, ainda e hoje e o badge nao foi contado. */
    public static Decisao decidir(boolean hojeAinda, boolean badgeJaContado,
                                  boolean catalogoPronto) {
        if (badgeJaContado) {
            return Decisao.ADIAR;
        }
        return !catalogoPronto || !hojeAinda ? Decisao.ADIAR : Decisao.LIGAR;
    }
}
