/*
 * Decodes standard Base64 text, with mandatory '=' padding, into bytes and throws
 * IllegalArgumentException on any malformed input. A static table maps each ASCII character to its
 * 6-bit value, or to -1 if it is outside the alphabet. decodificar walks the text in 4-character
 * groups of up to 3 bytes each, and the padding on the last group cuts that group to 1 or 2 bytes.
 * The helpers reject '=' anywhere but the padding, characters outside the alphabet, and nonzero
 * leftover bits in the last letter before the padding.
 */
package br.com.drateza.eco.atualizacao;

/**
 * Base64 padrão, com preenchimento obrigatório, sem depender de nenhuma classe
 * do Android.
 */
public final class DescodificadorBase64 {

    private static final String ALFABETO =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Indexed by character code, so only ASCII (below 128) can be looked up; -1 marks every code
     * that is not a Base64 letter.
     */
    private static final int[] VALOR = new int[128];

    static {
        for (int i = 0; i < VALOR.length; i++) {
            VALOR[i] = -1;
        }
        for (int i = 0; i < ALFABETO.length(); i++) {
            VALOR[ALFABETO.charAt(i)] = i;
        }
    }

    private DescodificadorBase64() {
    }

    public static byte[] decodificar(String base64) {
        if (base64 == null) {
            throw new IllegalArgumentException("base64 inexistente");
        }
        int n = base64.length();
        if (n == 0) {
            return new byte[0];
        }
        // Unpadded input such as "TQ" (length 2) is refused here instead of being decoded.
        if (n % 4 != 0) {
            throw new IllegalArgumentException("base64 sem preenchimento: " + n + " caracteres");
        }
        int grupos = n / 4;
        int preenchimento = 0;
        if (base64.charAt(n - 1) == '=') {
            // Only the last two characters are checked for padding; an '=' earlier in the text is
            // caught later by letra.
            preenchimento = base64.charAt(n - 2) == '=' ? 2 : 1;
        }
        // Each group gives 3 bytes, less one per '='; for "TQ==", 1*3-2 = 1 byte.
        byte[] saida = new byte[grupos * 3 - preenchimento];
        int o = 0;
        for (int g = 0; g < grupos; g++) {
            int base = g * 4;
            int a = valor(letra(base64, base));
            int b = valor(letra(base64, base + 1));
            // The first byte takes all 6 bits of a and the top 2 of b; for "TQ", T=19 and Q=16
            // give (19<<2)|(16>>4) = 77.
            saida[o++] = (byte) ((a << 2) | (b >> 4));
            boolean ultimo = g == grupos - 1;
            if (ultimo && preenchimento == 2) {
                // With "==", b feeds only its top 2 bits into the output, so its low 4 bits must
                // be zero; Q=16 passes because 16 & 0xF = 0.
                exigirBitsDeSobraZero(b, 4, base64, base + 1);
                break;
            }
            int c = valor(letra(base64, base + 2));
            saida[o++] = (byte) (((b & 0xF) << 4) | (c >> 2));
            if (ultimo && preenchimento == 1) {
                // With a single '=', c feeds only its top 4 bits, so its low 2 bits must be zero.
                exigirBitsDeSobraZero(c, 2, base64, base + 2);
                break;
            }
            int d = valor(letra(base64, base + 3));
            saida[o++] = (byte) (((c & 0x3) << 6) | d);
        }
        return saida;
    }

    private static char letra(String base64, int i) {
        char c = base64.charAt(i);
        if (c == '=') {
            throw new IllegalArgumentException("caractere de preenchimento no meio do base64");
        }
        return c;
    }

    private static int valor(char c) {
        // The length check comes first so that characters at or above 128 are refused instead of
        // indexing past the table.
        if (c >= VALOR.length || VALOR[c] < 0) {
            throw new IllegalArgumentException("caractere que nao e base64: 0x" + Integer.toHexString(c));
        }
        return VALOR[c];
    }

    /** Os bits que o preenchimento deixou sem uso têm de vir zerados. */
    private static void exigirBitsDeSobraZero(int sextetoBase64, int bitsDeSobra, String base64, int i) {
        // The mask keeps the unused low bits; with bitsDeSobra 4 it is 0xF, so a sextet of 17
        // leaves 1 and is refused.
        int sobra = sextetoBase64 & ((1 << bitsDeSobra) - 1);
        if (sobra != 0) {
            throw new IllegalArgumentException(
                    "bits sobrando na ultima letra do base64: 0x" + Integer.toHexString(base64.charAt(i)));
        }
    }
}
