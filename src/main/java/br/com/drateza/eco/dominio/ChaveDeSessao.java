package br.com.drateza.eco.dominio;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Pseudonimiza um texto calculando o resumo SHA-256 dele, em hexadecimal
 * minusculo.
 *
 * Usa o SHA-256 da plataforma: nao entra biblioteca criptografica extra.
 * Pseudonimiza, nao anonimiza: quem conhece a entrada chega ao mesmo resumo.
 */
public final class ChaveDeSessao {

    private ChaveDeSessao() {}

    public static String pseudonimo(String mac) {
        return hexadecimal(mac.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Duas partes com separador nulo, para que a fronteira entre elas nao se
     * confunda.
     */
    public static String pseudonimo(String mac, String finalMs) {
        return hexadecimal((mac + "\u0000" + finalMs).getBytes(StandardCharsets.UTF_8));
    }

    private static String hexadecimal(byte[] entrada) {
        try {
            byte[] resumo = MessageDigest.getInstance("SHA-256").digest(entrada);
            StringBuilder texto = new StringBuilder(resumo.length * 2);
            for (byte b : resumo) {
                texto.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return texto.toString();
        } catch (NoSuchAlgorithmException ausente) {
            throw new IllegalStateException("SHA-256 indisponivel", ausente);
        }
    }
}
