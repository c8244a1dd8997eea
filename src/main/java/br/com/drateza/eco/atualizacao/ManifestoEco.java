/*
 * Parses the JSON payload of an update announcement into an immutable object and throws a
 * RecusaCanal at the first field that breaks a rule. dePayloadAssinado decodes the bytes as UTF-8
 * and hands the text to LeitorJson. It then passes the resulting map to the private constructor,
 * which reads each field through the static helpers and then checks product, channel and version
 * coherence. Once built, the object only answers comparisons against an installed version code and
 * exposes the validated values, so callers never see a half-read manifest.
 */
package br.com.drateza.eco.atualizacao;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * O manifesto de atualizacao anunciado pela casa para o {@code APP_ID} Eco.
 *
 * <p>Le os campos do payload assinado e confere produto, canal, versao, URL do
 * pacote, hash, tamanho, data de publicacao e versao minima.</p>
 */
public final class ManifestoEco {

    /**
     * Compared with equals against the trimmed payload values, so a manifest must carry exactly
     * these strings, case included.
     */
    public static final String APP_ID = "eco";
    public static final String CANAL = "stable";

    private final String appId;
    private final String canal;
    private final int versionCode;
    private final String versionName;
    private final String apkUrl;
    private final String sha256;
    private final long sizeBytes;
    private final String publicadoEmTexto;
    /**
     * Milliseconds since the epoch for publicadoEmTexto, read as UTC.
     */
    private final long publicadoEmMs;
    private final int minVersionCode;
    private final String releaseNotes;

    private ManifestoEco(final Map<String, Object> campos) {
        // Fields are read in this order and the first bad one throws. versionName must be read
        // before apkUrl because it is passed to urlDoPacote, and the publishedAt text must be read
        // before its instant is parsed.
        this.appId = texto(campos, "appId", true);
        this.canal = texto(campos, "channel", true);
        this.versionCode = inteiro(campos, "versionCode");
        this.versionName = texto(campos, "versionName", true);
        this.apkUrl = urlDoPacote(campos, versionName);
        this.sha256 = hashDoPacote(campos);
        this.sizeBytes = tamanhoDoPacote(campos);
        this.publicadoEmTexto = texto(campos, "publishedAt", true);
        this.publicadoEmMs = instanteUtc(publicadoEmTexto);
        this.minVersionCode = inteiro(campos, "minVersionCode");
        this.releaseNotes = textoOpcional(campos, "releaseNotes");
        // Product and channel are checked only after every field has parsed, so a manifest for
        // another product that also has a malformed field is refused for that field, not for
        // appId.
        conferirProduto();
        conferirCoerencia();
    }

    /**
     * Decodifica o payload assinado do APP_ID Eco.
     *
     * @param bytesDoPayload bytes assinados, lidos como UTF-8
     * @return manifesto com URL, hash, tamanho e versao minima validados
     * @throws RecusaCanal quando o payload nao carrega todos os campos Eco
     */
    public static ManifestoEco dePayloadAssinado(final byte[] bytesDoPayload) {
        final Object lido;
        try {
            // A reader failure is rethrown with a prefixed message but keeps the field name the
            // reader reported.
            lido = LeitorJson.ler(new String(bytesDoPayload, StandardCharsets.UTF_8));
        } catch (final RecusaCanal recusa) {
            throw new RecusaCanal("payload do manifesto ilegivel: "
                    + recusa.getMessage(), recusa.campo());
        }
        // A top-level JSON array, string or number is refused here; only an object can become a
        // manifest.
        if (!(lido instanceof Map)) {
            throw new RecusaCanal("payload do manifesto nao e um objeto JSON");
        }
        // The cast is unchecked, but each value is still type-checked by the helper that reads its
        // field.
        @SuppressWarnings("unchecked")
        final Map<String, Object> campos = (Map<String, Object>) lido;
        return new ManifestoEco(campos);
    }

    private void conferirProduto() {
        if (!APP_ID.equals(appId)) {
            throw new RecusaCanal("o manifesto e de outro produto, nao do Eco",
                    "appId");
        }
        if (!CANAL.equals(canal)) {
            throw new RecusaCanal("o manifesto e de outro canal", "channel");
        }
    }

    private void conferirCoerencia() {
        // Equal codes pass: version 40 with minimum 40 is accepted, while minimum 41 against
        // version 40 is refused.
        if (minVersionCode > versionCode) {
            throw new RecusaCanal("o manifesto exige uma versao mais nova do "
                    + "que a que ele anuncia", "minVersionCode");
        }
    }

    /**
     * Regra publica para UI e testes: o anuncio traz uma versao realmente mais
     * nova que a instalada.
     */
    public boolean eMaisNovaQue(final int versionCodeInstalado) {
        // Strictly greater: with 40 announced, installed 39 gives true and installed 40 gives
        // false; eAVersaoQueJaExiste covers the equal case.
        return versionCode > versionCodeInstalado;
    }

    /**
     * Mesma pergunta, com a versao instalada ja lida; ausente conta como nao.
     */
    public boolean eMaisNovaQue(final VersaoDoApp versaoInstalada) {
        // A null or absent installed version gives false instead of being treated as code zero.
        return versaoInstalada != null && versaoInstalada.estaPresente()
                && versaoInstalada.codigo() < versionCode;
    }

    /**
     * Regra publica para decidir se a versao instalada ja nao pode funcionar.
     */
    public boolean estaAbaixoDoMinimo(final int versionCodeInstalado) {
        // Strictly less: with minimum 30, installed 29 is below and 30 is not. Because inteiro
        // refuses zero, the minimum is at least 1, so an installed code of 0 or less always counts
        // as below.
        return versionCodeInstalado < minVersionCode;
    }

    /**
     * Sobrecarga com a versao instalada ja lida; ausente conta como nao.
     */
    public boolean estaAbaixoDoMinimo(final VersaoDoApp versaoInstalada) {
        return versaoInstalada != null && versaoInstalada.estaPresente()
                && versaoInstalada.codigo() < minVersionCode;
    }

    /**
     * Um pacote com o mesmo codigo nao e atualizacao.
     */
    public boolean eAVersaoQueJaExiste(final int versionCodeInstalado) {
        return versionCode == versionCodeInstalado;
    }

    /**
     * Pergunta defensiva: o app presente no aparelho e mais novo que o
     * anunciado, entao o canal parece ter voltado a uma versao anterior.
     *
     * <p>E uma pergunta separada, nunca um freio automatico; quem chama
     * decide o que fazer com ela.</p>
     */
    public boolean anunciaVersaoMaisAntigaQue(final VersaoDoApp app) {
        // True only when a present installed code exceeds the announced one, for example installed
        // 42 against announced 41.
        return app != null && app.estaPresente() && app.codigo() > versionCode;
    }

    public String appId() {
        return appId;
    }

    public String canal() {
        return canal;
    }

    public int versionCode() {
        return versionCode;
    }

    public String versionName() {
        return versionName;
    }

    public String apkUrl() {
        return apkUrl;
    }

    public String sha256() {
        return sha256;
    }

    public long sizeBytes() {
        return sizeBytes;
    }

    public long publicadoEmMs() {
        return publicadoEmMs;
    }

    public String publicadoEmTexto() {
        return publicadoEmTexto;
    }

    public int minVersionCode() {
        return minVersionCode;
    }

    public String releaseNotes() {
        return releaseNotes;
    }

    public String paraExibir() {
        return "DrateZa Eco " + versionName + ", anunciado em " + publicadoEmTexto;
    }

    @Override
    public String toString() {
        return "ManifestoEco{" + versionCode + "/" + versionName
                + " min=" + minVersionCode + "}";
    }

    private static String texto(final Map<String, Object> campos,
            final String campo, final boolean obrigatorio) {
        final Object valor = campos.get(campo);
        // A missing required field throws, while a missing optional one returns an empty string. A
        // non-string value such as a number or boolean is refused either way.
        if (valor == null) {
            if (obrigatorio) {
                throw new RecusaCanal("campo obrigatorio ausente no manifesto",
                        campo);
            }
            return "";
        }
        if (!(valor instanceof String)) {
            throw new RecusaCanal("campo do manifesto nao e texto", campo);
        }
        // Whitespace is trimmed before the emptiness check, so a required value of only spaces
        // counts as empty.
        final String texto = ((String) valor).trim();
        if (obrigatorio && texto.length() == 0) {
            throw new RecusaCanal("campo obrigatorio vazio no manifesto",
                    campo);
        }
        return texto;
    }

    private static String textoOpcional(final Map<String, Object> campos,
            final String campo) {
        // Unlike texto, the value comes back untrimmed, and an empty string is never refused.
        final Object valor = campos.get(campo);
        if (valor == null) {
            return "";
        }
        if (!(valor instanceof String)) {
            throw new RecusaCanal("campo opcional do manifesto nao e texto",
                    campo);
        }
        return (String) valor;
    }

    private static int inteiro(final Map<String, Object> campos,
            final String campo) {
        final Object valor = campos.get(campo);
        if (valor == null) {
            throw new RecusaCanal("campo obrigatorio ausente no manifesto",
                    campo);
        }
        // Numbers arrive as LeitorJson.Numero, so a quoted "40" is refused here rather than
        // converted.
        if (!(valor instanceof LeitorJson.Numero)) {
            throw new RecusaCanal("campo do manifesto nao e numero inteiro",
                    campo);
        }
        final int codigo;
        try {
            // Whatever comoCodigo refuses is rethrown with this field's name attached, so the
            // caller learns which field held the number.
            codigo = ((LeitorJson.Numero) valor).comoCodigo();
        } catch (final RecusaCanal recusa) {
            throw new RecusaCanal("campo do manifesto com numero que o Eco "
                    + "nao guarda (" + recusa.getMessage() + ")", campo);
        }
        // Zero and negative values are refused, so every stored version code is at least 1.
        if (codigo <= 0) {
            throw new RecusaCanal("campo do manifesto precisa ser maior que "
                    + "zero", campo);
        }
        return codigo;
    }

    private static long tamanhoDoPacote(final Map<String, Object> campos) {
        final Object valor = campos.get("sizeBytes");
        if (valor == null) {
            throw new RecusaCanal("campo obrigatorio ausente no manifesto",
                    "sizeBytes");
        }
        if (!(valor instanceof LeitorJson.Numero)) {
            throw new RecusaCanal("campo do manifesto nao e numero inteiro",
                    "sizeBytes");
        }
        long tamanho;
        try {
            // Read through comoInteiro into a long, unlike version codes, which go through
            // comoCodigo into an int.
            tamanho = ((LeitorJson.Numero) valor).comoInteiro();
        } catch (final RecusaCanal recusa) {
            throw new RecusaCanal("campo do manifesto com numero que o Eco "
                    + "nao guarda (" + recusa.getMessage() + ")", "sizeBytes");
        }
        // An empty package is refused, as is any negative size.
        if (tamanho <= 0L) {
            throw new RecusaCanal("tamanho do pacote precisa ser maior que zero",
                    "sizeBytes");
        }
        return tamanho;
    }

    private static String hashDoPacote(final Map<String, Object> campos) {
        final String hash = texto(campos, "sha256", true);
        // Exactly 64 characters, each found in HEX, so a digest written in uppercase is refused
        // even though it names the same bytes.
        if (hash.length() != DIGITOS_SHA256) {
            throw new RecusaCanal("sha256 precisa ter exatamente "
                    + DIGITOS_SHA256 + " caracteres", "sha256");
        }
        for (int indice = 0; indice < hash.length(); indice++) {
            if (HEX.indexOf(hash.charAt(indice)) < 0) {
                throw new RecusaCanal("sha256 com caractere que nao e "
                        + "hexadecimal minusculo", "sha256");
            }
        }
        return hash;
    }

    /**
     * A SHA-256 digest is 32 bytes, written as two hex digits each.
     */
    private static final int DIGITOS_SHA256 = 64;
    private static final String HEX = "0123456789abcdef";

    /**
     * Hosts de onde o pacote pode vir; qualquer outro e recusado.
     */
    private static final String[] HOSTS_DO_PACOTE = {
        "download.eco-canal.example",
        "api.eco-canal.example",
        "github.com",
        "objects.githubusercontent.com"
    };

    private static String urlDoPacote(final Map<String, Object> campos,
            final String versaoAnunciada) {
        final String url = texto(campos, "apkUrl", true);
        // Any literal '?' or '#' anywhere in the text refuses the URL before URI parsing is even
        // tried.
        if (url.indexOf('?') >= 0 || url.indexOf('#') >= 0) {
            throw new RecusaCanal("o endereco do pacote nao pode trazer "
                    + "consulta nem fragmento", "apkUrl");
        }
        final URI uri;
        try {
            uri = new URI(url);
        } catch (final URISyntaxException erro) {
            throw new RecusaCanal("o endereco do pacote nao e uma URL "
                    + "valida", "apkUrl");
        }
        // The scheme is lowercased, so HTTPS is accepted. A URL with no scheme yields an empty
        // string and is refused as not https.
        final String esquema = uri.getScheme() == null
                ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"https".equals(esquema)) {
            throw new RecusaCanal("o pacote so pode vir por endereco cifrado "
                    + "(https)", "apkUrl");
        }
        // getHost is null for forms the parser can't split into a server host, and any user-info
        // part before the host is refused too.
        if (uri.getHost() == null || uri.getUserInfo() != null) {
            throw new RecusaCanal("o endereco do pacote esta incompleto",
                    "apkUrl");
        }
        // Hosts match only exactly after lowercasing, so a subdomain of a listed host is refused,
        // and list entries must be lowercase to match at all.
        final String host = uri.getHost().toLowerCase(Locale.ROOT);
        for (int i = 0; i < HOSTS_DO_PACOTE.length; i++) {
            if (host.equals(HOSTS_DO_PACOTE[i])) {
                // The stored apkUrl is whatever ancorarNaLoja returns for the matched host, the
                // original text and the announced versionName.
                return FichaDaLoja.ancorarNaLoja(host, url, versaoAnunciada);
            }
        }
        throw new RecusaCanal("o pacote viria de um endereco que nao e da "
                + "casa", "apkUrl");
    }

    private static long instanteUtc(final String publicadoEm) {
        // A cheap shape check runs first: exactly 20 characters, with 'T' at index 10 and 'Z' at
        // index 19. A numeric offset or fractional seconds fail here before parsing.
        if (publicadoEm.length() != 20
                || publicadoEm.charAt(19) != 'Z'
                || publicadoEm.charAt(10) != 'T') {
            throw new RecusaCanal("publishedAt precisa ter o formato "
                    + "2026-12-01T14:00:00Z", "publishedAt");
        }
        // A new formatter is made on each call because SimpleDateFormat holds mutable parse state.
        // The zone is fixed to UTC so the literal Z is read as UTC, and strict parsing refuses
        // out-of-range parts such as month 13 instead of rolling them over.
        final SimpleDateFormat formato = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        formato.setTimeZone(TimeZone.getTimeZone("UTC"));
        formato.setLenient(false);
        try {
            return formato.parse(publicadoEm).getTime();
        } catch (final ParseException erro) {
            throw new RecusaCanal("publishedAt nao e um instante valido",
                    "publishedAt");
        }
    }
}
