/*
 * Builds and checks the APK file names and URLs of the house store from a versionName.
 * nomeDoPacote validates the versionName and wraps it between the fixed prefix and suffix.
 * urlOficial puts the https scheme, host and fixed path in front of that name. ancorarNaLoja uses
 * that URL to require that an APK announced on the store's host be exactly the canonical one, and
 * lets any other host pass. Each refusal throws RecusaCanal with the name of the offending field
 * as its second argument.
 */
package br.com.drateza.eco.atualizacao;

/**
 * A ficha do canal "loja da casa": host, caminho e a receita do nome do APK
 * de cada versão.
 *
 * <p>Compilado em Java puro: não toca Android.
 */
public final class FichaDaLoja {

    /** Host da loja. */
    public static final String HOST_DA_LOJA = "download.loja.example";

    /** Caminho fixo sob o host; o nome do APK muda por versão, o caminho não. */
    public static final String CAMINHO_DA_LOJA = "/eco/";

    public static final String PREFIXO_DO_PACOTE = "exemplo-eco-";
    public static final String SUFIXO_DO_PACOTE = ".apk";

    /** Arquivos fixos ao lado do APK. */
    public static final String ARQUIVO_DE_SOMAS = "SHA256SUMS.txt";
    public static final String ARQUIVO_DE_CERTIFICADO = "CERT-FINGERPRINT.txt";

    /** Teto do versionName que vira nome de arquivo. */
    static final int MAXIMO_VERSION_NAME = 40;

    private FichaDaLoja() {
    }

    /**
     * O nome do APK que esta versão teria na loja: prefixo, versionName e sufixo.
     */
    public static String nomeDoPacote(String versionName) {
        if (versionName == null || versionName.length() == 0) {
            throw new RecusaCanal("versionName vazio nao gera nome de pacote", "versionName");
        }
        // The limit is inclusive: 40 characters pass and 41 are refused.
        if (versionName.length() > MAXIMO_VERSION_NAME) {
            throw new RecusaCanal("versionName grande demais para virar nome de arquivo ("
                    + versionName.length() + " caracteres, limite " + MAXIMO_VERSION_NAME + ")",
                    "versionName");
        }
        for (int i = 0; i < versionName.length(); i++) {
            char c = versionName.charAt(i);
            // espaço, controle, barras, dois-pontos, curingas, sinais de
            // redirecionamento e pipe viram recusa nominal
            if (c <= ' ' || c == '/' || c == '\\' || c == ':' || c == '*' || c == '?'
                    || c == '<' || c == '>' || c == '|') {
                throw new RecusaCanal(
                        "versionName com caractere que nao pode virar nome de arquivo", "versionName");
            }
        }
        // Single dots stay allowed, so "1.2.3" gives "exemplo-eco-1.2.3.apk", but "1..2" is
        // refused.
        if (versionName.indexOf("..") >= 0) {
            throw new RecusaCanal("versionName com salto de pasta nao gera nome de pacote", "versionName");
        }
        return PREFIXO_DO_PACOTE + versionName + SUFIXO_DO_PACOTE;
    }

    /** A URL canônica do APK da versão na loja. */
    public static String urlOficial(String versionName) {
        // Calls nomeDoPacote, so a bad versionName throws here too, before any URL is produced.
        return "https://" + HOST_DA_LOJA + CAMINHO_DA_LOJA + nomeDoPacote(versionName);
    }

    /** Liga quando o host é o da loja da casa. */
    public static boolean ehHostDaLoja(String host) {
        // The match is exact and case-sensitive, and a null host gives false, because
        // String.equals returns false for null.
        return HOST_DA_LOJA.equals(host);
    }

    /**
     * Quando o canal aponta para a loja da casa, a URL do APK tem de ser a
     * canônica da versão; para outros hosts a URL passa como veio.
     */
    public static String ancorarNaLoja(String host, String apkUrl, String versionName) {
        // Any other host, null included, returns apkUrl unchanged, without checking the
        // versionName.
        if (!ehHostDaLoja(host)) {
            return apkUrl;
        }
        // Built first, so on the store host an invalid versionName is refused even before the URLs
        // are compared.
        String esperado = urlOficial(versionName);
        if (!esperado.equals(apkUrl)) {
            throw new RecusaCanal("o pacote anunciado na loja da casa nao e o arquivo canonico da versao; esperado "
                    + esperado, "apkUrl");
        }
        return apkUrl;
    }
}
