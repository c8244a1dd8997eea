/*
 * Turns text typed by a store into an immutable verdict. lerNumero parses a whole number and
 * checks it against an inclusive range, while lerLigado accepts only "1" or "0" after trimming.
 * Both readers build either an accepted result, holding the value and whether it equals the house
 * default, or a refusal holding the message to show. A refusal always has value 0 and never counts
 * as the default. The private constructor and factory leave the two readers as the only way to
 * build an accepted result.
 */
package br.com.drateza.eco.dominio;

/**
 * Resultado de validar o que a loja escreveu para um ajuste: aceito com o valor lido, ou recusado
 * com o motivo a mostrar.
 */
public final class AceitacaoDeCalibragem {

    /**
     * Decides whether the other fields matter: when false, valor is 0 and padrao is false.
     */
    private final boolean aceita;
   
    /**
     * Valor ja conferido como numero inteiro e dentro da faixa.
     */
    private final long valor;

    /**
     * Indica que o valor aceito e o padrao da casa.
     */
    private final boolean padrao;

    /**
     * Motivo legivel da aceitacao ou da recusa.
     */
    private final String motivo;

    private AceitacaoDeCalibragem(boolean aceita, long valor, boolean padrao, String motivo) {
        this.aceita = aceita;
        this.valor = valor;
        this.padrao = padrao;
        this.motivo = motivo;
    }

    private static AceitacaoDeCalibragem aceita(long valor, boolean padrao, String motivo) {
        return new AceitacaoDeCalibragem(true, valor, padrao, motivo);
    }

    /**
     * Public so callers can build a refusal with their own message; it carries value 0.
     */
    public static AceitacaoDeCalibragem recusa(String motivo) {
        return new AceitacaoDeCalibragem(false, 0, false, motivo);
    }

    /**
     * Le um numero escrito pela loja e confere se cabe na faixa.
     *
     * @param local   onde o ajuste se aplica
     * @param unidade unidade do numero, usada nas mensagens
     * @param texto   texto escrito
     * @param minimo  menor valor aceito
     * @param maximo  maior valor aceito
     * @param padrao  valor padrao da casa
     * @return aceitacao ou recusa com o motivo
     */
    public static AceitacaoDeCalibragem lerNumero(String local, String unidade, String texto, long minimo, long maximo, long padrao) {

        // Built first because all three refusal messages end with the same range hint. For
        // example, minimo 5, maximo 30, unidade "min" and local "salao" give "escreva entre 5 e 30
        // min em salao".
        String mensagemFaixa = "escreva entre " + minimo + " e " + maximo + " " + unidade + " em " + local;
        
        // Null, empty and whitespace-only text are refused before any parsing.
        if (texto == null || texto.trim().isEmpty()) {
            return recusa("falta o numero: " + mensagemFaixa + ", nada foi gravado");
        }

        String limpo = texto.trim();
        long numero;
        try {
            // Long.parseLong accepts an optional sign but no decimals, inner spaces or separators,
            // so "12.5" and "1 000" reach the catch.
            numero = Long.parseLong(limpo);
        } catch (NumberFormatException nao) {
            return recusa("[" + limpo + "] nao e um numero: " + mensagemFaixa + ", nada foi gravado");
        }

        // Both bounds are inclusive: with 5..30, the values 5 and 30 are accepted and 31 is
        // refused.
        if (numero < minimo || numero > maximo) {
            return recusa("[" + limpo + "] fora da faixa: " + mensagemFaixa + ", nada foi gravado");
        }

        // Checked only after the range test, so a default that lies outside the range is never
        // reported as reached.
        if (numero == padrao) {
            return aceita(numero, true, "de volta ao padrao da casa em " + local + ": " + padrao + " " + unidade);
        }
        // The message echoes the trimmed text, not the parsed number, so "07" is stored as 7 but
        // shown as 07.
        return aceita(numero, false,"ajuste da loja em " + local + ": " + limpo + " " + unidade);
    }

    /**
     * Le uma escolha ligado/desligado.
     *
     * @param local      onde o ajuste se aplica
     * @param texto      {@code 1} ou {@code 0}
     * @param valorAtual valor padrao da casa para esta escolha
     * @return aceitacao somente para {@code 1} ou {@code 0}, recusa nos demais casos
     */
    public static AceitacaoDeCalibragem lerLigado(String local, String texto, long valorAtual) {

        // Null counts as empty and is refused, like any text other than exactly "1" or "0" after
        // trimming; "true" and "sim" are refused.
        String textoLimpo = texto == null ? "" : texto.trim();

        if ("1".equals(textoLimpo)) {
            // The default flag compares the chosen value with valorAtual. For example, valorAtual
            // 1 with text "1" yields the "de volta ao padrao" wording.
            return aceita(1, valorAtual == 1, escolha(local, "ligado", valorAtual == 1));
        }

        if ("0".equals(textoLimpo)) {
            return aceita(0, valorAtual == 0, escolha(local, "desligado", valorAtual == 0));
        }

        return recusa("escolha ligado ou desligado em " + local + ", nada foi gravado");
    }

    /**
     * Chooses between the back-to-default wording and the store-adjustment wording.
     */
    private static String escolha(String local, String rotulo, boolean padrao) {
        return padrao ? "de volta ao padrao da casa em " + local + ": " + rotulo : "ajuste da loja em " + local + ": " + rotulo;
    }

    public boolean aceita() {
        return aceita;
    }

    public long valor() {
        return valor;
    }

    /**
     * {@code true} quando aceito e o valor e o padrao da casa.
     */
    public boolean voltouAoPadrao() {
        // Also checks aceita, although recusa already leaves padrao false.
        return aceita && padrao;
    }

    public String motivo() {
        return motivo;
    }

    /**
     * Decimal text of valor, which is "0" for every refusal.
     */
    public String valorComoTexto() {
        return String.valueOf(valor);
    }

    @Override
    public String toString() {
        return (aceita ? "aceito " : "recusa ") + motivo;
    }
}
