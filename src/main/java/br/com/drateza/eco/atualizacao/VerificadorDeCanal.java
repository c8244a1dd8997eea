/*
 * Checks a signed update envelope and returns the manifest only when its Ed25519 signature
 * verifies under the key held by the instance. verificarManifesto runs a fixed sequence: it checks
 * the size of the raw bytes, parses the JSON, checks the envelope's shape, extracts and decodes
 * the payload and signature fields, verifies the signature in confere, and only then hands the
 * payload to ManifestoEco. The checks in this class report failures as RecusaCanal.
 * chaveIdDoEnvelope is a separate read that does not throw on bad JSON and only labels a refusal.
 */
package br.com.drateza.eco.atualizacao;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Map;

/**
 * Verificador de canal da atualizacao: aceita o manifesto da casa so quando a
 * assinatura confere com a chave publica do canal.
 *
 * <pre>
 *   envelope := { "payload":  base64(manifesto assinado),
 *                 "signature": base64(assinatura Ed25519 do payload),
 *                 "key_id": "..." }
 * </pre>
 *
 * <p>O {@code key_id} do envelope serve so para registro; a decisao e sempre
 * tomada com a chave dada ao verificador.</p>
 *
 * <p>O verificador devolve o manifesto autentico, ou recusa com
 * {@link RecusaCanal}. Nunca completa campo faltante: assinatura errada, JSON
 * quebrado ou base64 torto viram recusa.</p>
 */
public final class VerificadorDeCanal {

    /**
     * Teto do corpo do manifesto, em bytes. Um corpo acima disto nunca e a
     * lista da casa, entao o leitor recusa antes de parsear.
     */
    public static final int LIMITE_CORPO_MANIFESTO = 64 * 1024;

    /** Chave publica Ed25519 do canal da casa. */
    private final PublicKey chave;

    /**
     * Constroi o verificador com a chave publica do canal. Sem chave nao ha
     * verificador.
     */
    public VerificadorDeCanal(PublicKey chave) {
        if (chave == null) {
            throw new IllegalArgumentException(
                    "a chave publica do canal nao pode ser nula");
        }
        this.chave = chave;
    }

    /**
     * Constroi o verificador com a chave do app
     * ({@link ChaveDoCanal#chavePublicaDoApp()}).
     */
    public static VerificadorDeCanal doApp() {
        return new VerificadorDeCanal(ChaveDoCanal.chavePublicaDoApp());
    }

    /**
     * Valida o envelope e devolve o manifesto, so quando a assinatura confere
     * com a chave do canal.
     *
     * @param conteudo bytes crus do envelope (corpo da resposta do servidor).
     * @return o manifesto autentico; <em>nunca</em> {@code null}.
     * @throws RecusaCanal assinatura, JSON ou envelope invalidos.
     */
    public ManifestoEco verificarManifesto(byte[] conteudo) {
        // Null and empty input are refused before any decoding, so the JSON reader never sees an
        // empty string.
        if (conteudo == null || conteudo.length == 0) {
            throw new RecusaCanal("o canal nao devolveu nada");
        }
        // Recusa antes de parsear quando a resposta passa do teto.
        if (conteudo.length > LIMITE_CORPO_MANIFESTO) {
            // The cap counts raw bytes, not characters: a body of 65,537 bytes (64 * 1024 + 1) is
            // refused here.
            throw new RecusaCanal("o manifesto veio grande demais ("
                    + conteudo.length + " bytes, teto "
                    + LIMITE_CORPO_MANIFESTO + ")");
        }
        Object raiz;
        try {
            raiz = LeitorJson.ler(
                    new String(conteudo, StandardCharsets.UTF_8));
        } catch (RecusaCanal jsonQuebrado) {
            // The reader's own refusal is rethrown with a prefix and keeps its field, so the
            // caller still knows which part broke.
            throw new RecusaCanal(
                    "o que o canal devolveu nao e JSON: "
                            + jsonQuebrado.getMessage(),
                    jsonQuebrado.campo());
        }
        // A valid JSON array, string or number is refused here, because only an object can hold
        // the named fields.
        if (!(raiz instanceof Map)) {
            throw new RecusaCanal("o envelope do canal nao e um objeto JSON");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> envelope = (Map<String, Object>) raiz;

        // The payload is extracted and decoded before the signature is looked at, so an envelope
        // missing both fields is refused naming "payload".
        byte[] payload = base64(exigirTexto(envelope, "payload"), "payload");

        // O payload so e autentico se a assinatura Ed25519 bater sob a chave
        // do canal.
        if (!confere(base64(exigirTexto(envelope, "signature"), "signature"), payload)) {
            throw new RecusaCanal(
                    "a assinatura do manifesto nao confere com a chave da casa",
                    "signature");
        }

        // Assinado e autentico: agora sim parsear.
        return ManifestoEco.dePayloadAssinado(payload);
    }

    /**
     * Extrai o {@code key_id} do envelope para o log de recusa.
     *
     * <p>Envelope que nao parseia, que nao e objeto ou sem {@code key_id} em
     * texto volta como "".</p>
     */
    public String chaveIdDoEnvelope(byte[] conteudo) {
        // Starts as the empty string, so a failed parse, a non-object root or a non-text key_id
        // all return the same value.
        String keyId = "";
        try {
            Object raiz = LeitorJson.ler(
                    new String(conteudo, StandardCharsets.UTF_8));
            if (raiz instanceof Map) {
                Object valor = ((Map<?, ?>) raiz).get("key_id");
                if (valor instanceof String) {
                    keyId = (String) valor;
                }
            }
        } catch (RecusaCanal invalido) {
            // Se o envelope nem parseia, o diagnostico do key_id fica vazio;
            // a recusa de verdade fica com verificarManifesto.
        }
        return keyId;
    }

    /** Confere a assinatura Ed25519 do payload sob a chave do canal. */
    private boolean confere(byte[] assinatura, byte[] payload) {
        try {
            // The algorithm is looked up on each call. A missing Ed25519 provider, a non-Ed25519
            // key at initVerify or an unparseable signature at verify all land in the catch below.
            // A well-formed but wrong signature only makes verify return false.
            Signature verificador = Signature.getInstance("Ed25519");
            verificador.initVerify(chave);
            verificador.update(payload);
            return verificador.verify(assinatura);
        } catch (GeneralSecurityException problemaCripto) {
            // A assinatura NAO foi conferida, logo o canal recusa em vez de
            // tratar como autentico.
            throw new RecusaCanal(
                    "nao deu para conferir a assinatura ("
                            + problemaCripto.getClass().getSimpleName() + ": "
                            + problemaCripto.getMessage() + ")",
                    "signature");
        }
    }

    /**
     * Returns the field's text trimmed. A missing key and an explicit JSON null both fail the
     * first check, and numbers, booleans or nested values fail the second; each refusal is tagged
     * with the field name.
     */
    private static String exigirTexto(Map<String, Object> envelope, String campo) {
        Object valor = envelope.get(campo);
        if (valor == null) {
            throw new RecusaCanal(
                    "envelope sem o campo que carrega a promessa", campo);
        }
        if (!(valor instanceof String)) {
            throw new RecusaCanal(
                    "envelope com campo esperado em texto", campo);
        }
        return ((String) valor).trim();
    }

    private static byte[] base64(String texto, String campo) {
        // This runs after the trim in exigirTexto, so a field holding only spaces, such as "   ",
        // is refused here as empty.
        if (texto.length() == 0) {
            throw new RecusaCanal("campo vazio no envelope", campo);
        }
        try {
            return DescodificadorBase64.decodificar(texto);
        } catch (IllegalArgumentException lixo) {
            throw new RecusaCanal(
                    "campo do envelope nao e base64", campo);
        }
    }
}
