/*
 * Keeps the brand strings as constants so every product text quotes them from one place;
 * assinatura and comecaComNomeDaCasa are small helpers built on them.
 */
package br.com.drateza.eco.comum;

/**
 * Nomes e razao social da casa, guardados em um lugar so para os textos do
 * produto nao divergirem.
 */
public final class MarcaDrateZa {

    /** Razao social completa. */
    public static final String RAZAO_SOCIAL = "Vale Norte Sistemas";

    /** Nome do produto que roda no aparelho. */
    public static final String PRODUTO_ECO = "ValeNorte Eco";

    /** Nome da linha de produtos no navegador. */
    public static final String LINHA_CSO = "ValeNorte CSO";

    /** Nome da frente de gestao de frotas. */
    public static final String CSO_FROTAS = "ValeNorte CSO Gestao de Frotas";

    /** Nome da frente de gestao de transportes. */
    public static final String CSO_TRANSPORTES = "ValeNorte CSO Gestao de Transportes";

    /** Assinatura curta: razao social e produto. */
    public static String assinatura() {
        // Joins the legal name and the product name with " - " between them.
        return RAZAO_SOCIAL + " - " + PRODUTO_ECO;
    }

    /**
     * Diz se o texto comeca com a razao social, o nome do produto ou o nome
     * da linha.
     */
    public static boolean comecaComNomeDaCasa(String texto) {
        if (texto == null) {
            return false;
        }
        // Each prefix match is exact and case-sensitive, and any one match returns true; a null
        // text has already returned false above instead of throwing.
        return texto.startsWith(RAZAO_SOCIAL)
                || texto.startsWith(PRODUTO_ECO)
                || texto.startsWith(LINHA_CSO);
    }

    /**
     * A private constructor keeps this constants holder from being instantiated.
     */
    private MarcaDrateZa() {
    }
}
