/*
 * Holds the embedded Ed25519 public key text and turns it, or any pasted base64 or PEM text, into
 * a PublicKey. Each path first cleans the text with normalizar, then decodes the base64, then
 * builds an X.509 key through KeyFactory. estado runs those steps without throwing and maps each
 * failure to a distinct EstadoDaChave. chavePublicaDoApp and deBase64 report the same failures as
 * RecusaCanal exceptions.
 */
package br.com.drateza.eco.atualizacao;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Chave publica Ed25519 embutida no app para conferir o canal de atualizacao,
 * e o leitor que a converte de base64 ou PEM.
 */
public final class ChaveDoCanal {

    /** Algoritmo da chave publica do canal. */
    public static final String ALGORITMO = "Ed25519";

    /** Chave publica do canal, em base64 (SPKI). */
    public static final String CHAVE_PUBLICA_BASE64 =
            "MCowBQYDK2VwAyEAv68HAImJisMxehn8H9phSPxXa9GZ1cfp0TfDkiqwXMY=";

    /**
     * Only static members exist, so no instances are made.
     */
    private ChaveDoCanal() {
    }

    /** Diz se o APK carrega uma chave utilizavel. */
    public static boolean haChaveEmbutida() {
        return estado() == EstadoDaChave.PRONTA;
    }

    /**
     * Classifica a chave embutida sem devolver o texto dela, para a tela
     * conseguir explicar um bloqueio.
     */
    public static EstadoDaChave estado() {
        // The checks run in order (characters, emptiness, base64 decoding, key building), and the
        // first failure decides the state.
        String base64;
        try {
            base64 = normalizar(CHAVE_PUBLICA_BASE64);
        } catch (RecusaCanal naoEBase64) {
            return EstadoDaChave.FORA_DO_BASE64;
        }
        if (base64.length() == 0) {
            return EstadoDaChave.AUSENTE;
        }
        byte[] spki;
        try {
            spki = DescodificadorBase64.decodificar(base64);
        } catch (IllegalArgumentException naoEBase64) {
            return EstadoDaChave.FORA_DO_BASE64;
        }
        try {
            // The key is built only to test it and is then thrown away; the text of the key is
            // never returned.
            KeyFactory.getInstance(ALGORITMO).generatePublic(new X509EncodedKeySpec(spki));
        } catch (NoSuchAlgorithmException semEd25519) {
            // Aparelho sem o algoritmo: separado da chave invalida.
            return EstadoDaChave.SEM_ED25519;
        } catch (InvalidKeySpecException outraChave) {
            return EstadoDaChave.INVALIDA;
        }
        return EstadoDaChave.PRONTA;
    }

    /** A chave publica que o app embute, ja no formato do motor. */
    public static PublicKey chavePublicaDoApp() {
        // This only checks that text is present; text that is present but invalid goes on to
        // deBase64, which throws the specific refusal.
        if (!haTextoColado()) {
            throw new RecusaCanal("o canal de atualizacao do Aurora ainda nao tem chave publica embutida; "
                    + "criar a chave e publicar a publica e pedido do dono");
        }
        return deBase64(CHAVE_PUBLICA_BASE64);
    }

    private static boolean haTextoColado() {
        try {
            return normalizar(CHAVE_PUBLICA_BASE64).length() > 0;
        } catch (RecusaCanal invalida) {
            return true; // colocar lixo e "ter algo", nao "nao ter nada"
        }
    }

    /**
     * Converte a publica colada em base64 (puro, PEM ou PEM indentado) numa
     * {@link PublicKey}.
     */
    public static PublicKey deBase64(String base64PublicaColada) {
        // A null or fully stripped input normalizes to an empty string and is refused as an empty
        // key.
        String base64 = normalizar(base64PublicaColada);
        if (base64.length() == 0) {
            throw new RecusaCanal("chave publica vazia");
        }
        byte[] spki;
        try {
            spki = DescodificadorBase64.decodificar(base64);
        } catch (IllegalArgumentException naoEBase64) {
            throw new RecusaCanal("chave publica nao e base64", "chave");
        }
        try {
            return KeyFactory.getInstance(ALGORITMO)
                    .generatePublic(new X509EncodedKeySpec(spki));
        } catch (NoSuchAlgorithmException semEd25519) {
            throw new RecusaCanal("este android ainda nao fala " + ALGORITMO
                    + " na caixa de seguranca; veja docs/01, secao 8", "Ed25519");
        } catch (InvalidKeySpecException outraChave) {
            throw new RecusaCanal("chave publica nao e uma chave " + ALGORITMO + " valida", "chave");
        }
    }

    /**
     * Fica so com a raiz: tira as linhas PEM ({@code -----BEGIN ...}) e espacos,
     * e recusa qualquer caractere que nao seja base64 antes de gerar a chave.
     */
    private static String normalizar(String pemOuBase64) {
        if (pemOuBase64 == null) {
            return "";
        }
        StringBuilder so = new StringBuilder(pemOuBase64.length());
        int inicio = 0;
        while (inicio < pemOuBase64.length()) {
            // The input is split only on '\n'; a trailing '\r' from CRLF text is removed by the
            // trim below.
            int fim = pemOuBase64.indexOf('\n', inicio);
            if (fim < 0) {
                fim = pemOuBase64.length();
            }
            String linha = pemOuBase64.substring(inicio, fim).trim();
            inicio = fim + 1;
            // Any line starting with five dashes is dropped whole, whatever follows it.
            if (linha.startsWith("-----")) {
                continue; // BEGIN/END PUBLIC KEY: cabecalhos, nao conteudo
            }
            for (int i = 0; i < linha.length(); i++) {
                char c = linha.charAt(i);
                // Dashes, colons and whitespace inside a content line are dropped silently rather
                // than refused.
                if (c == '-' || c == ':' || Character.isWhitespace(c)) {
                    continue;
                }
                // Any other character outside A-Z, a-z, 0-9, '+', '/' and '=' aborts the whole
                // conversion; for example "ab#c" throws, and estado reports that as
                // FORA_DO_BASE64.
                if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c < '0' || c > '9')
                        && c != '+' && c != '/' && c != '=') {
                    throw new RecusaCanal("chave publica com caractere que nao e base64", "chave");
                }
                so.append(c);
            }
        }
        return so.toString();
    }
}
