/*
 * Checks a downloaded package in the app's private folder against size and SHA-256 values, either
 * from a signed manifest or from a sha256sum-style line. Every file name goes through
 * abrirDentroDaPasta, which allows only simple names and confirms with canonical paths that the
 * file stays inside the folder. conferirEOuDescartar deletes the file on any size or hash mismatch
 * before throwing RecusaCanal, and returns a PacoteValidado only when both match. lerLinhaDeSoma
 * and lerArquivoDeSomas parse SHA256SUMS.txt text into LinhaDeSoma values, validating each hash on
 * the way in.
 */
package br.com.drateza.eco.atualizacao;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Confere o pacote baixado contra o manifesto ja assinado e, se o tamanho ou a
 * soma nao baterem, o arquivo da pasta privada e apagado na mesma hora.
 *
 * <p>Tambem le a linha de soma no formato do {@code sha256sum}
 * ({@code <hex64>  <nome>}, com o {@code *} opcional do modo binario).</p>
 */
public final class ConferenciaDePacote {
    /**
     * Lowercase only: hexParaBytes rejects uppercase digits, so callers must lowercase first, as
     * lerLinhaDeSoma does.
     */
    private static final String HEX = "0123456789abcdef";
    private static final int BLOCO = 8192;

    private final File pastaPrivada;

    public ConferenciaDePacote(final File pastaPrivada) {
        if (pastaPrivada == null) {
            throw new IllegalArgumentException("diga a pasta privada onde o pacote e conferido");
        }
        this.pastaPrivada = pastaPrivada;
    }

    /**
     * Olha o arquivo anunciado na pasta privada e confere tamanho e SHA-256
     * deles contra o manifesto assinado. Em qualquer desacordo o arquivo e
     * apagado antes de a recusa subir.
     *
     * @throws RecusaCanal na mesma hora, com nada instalado.
     */
    public PacoteValidado conferirEOuDescartar(final String nomeDoArquivo, final ManifestoEco manifesto) {
        final File pacote = abrirDentroDaPasta(nomeDoArquivo);
        // A missing file throws without deleting anything, since there is nothing to discard.
        if (pacote.isFile() == false) {
            throw new RecusaCanal("o pacote anunciado nao esta na pasta privada do aplicativo", nomeDoArquivo);
        }
        final long tamanho = pacote.length();
        final long anunciado = manifesto.sizeBytes();
        // Size is checked before hashing, so a file of the wrong length is discarded without
        // reading it.
        if (tamanho != anunciado) {
            descartar(pacote);
            throw new RecusaCanal("o pacote tem " + tamanho + " bytes e o canal prometeu " + anunciado,
                    "sizeBytes");
        }
        // comparacao em tempo constante, sem curto-circuito por byte
        if (MessageDigest.isEqual(somar(pacote), hexParaBytes(manifesto.sha256(), "sha256")) == false) {
            descartar(pacote);
            throw new RecusaCanal("a soma do pacote nao e a que o manifesto assinado anunciou; o arquivo foi descartado",
                    "sha256");
        }
        // Size and hash passed to PacoteValidado come from the manifest, which at this point equal
        // the file's measured values.
        return new PacoteValidado(pacote, manifesto.sha256(), manifesto.sizeBytes(), manifesto.versionName());
    }

    /** A mesma conferencia pelo lado de uma linha do {@code SHA256SUMS.txt}. */
    public boolean conferirContraLinhaDeSomas(final String nome, final LinhaDeSoma linha) {
        // Name mismatch returns false without touching the file system; unlike
        // conferirEOuDescartar, a hash mismatch here deletes nothing.
        if (nome.equals(linha.nome()) == false) {
            return false;
        }
        final File pacote = abrirDentroDaPasta(nome);
        if (pacote.isFile() == false) {
            return false;
        }
        return MessageDigest.isEqual(somar(pacote), hexParaBytes(linha.sha256(), "SHA256SUMS.txt"));
    }

    public File pasta() {
        return pastaPrivada;
    }

    /** Le uma linha no formato do {@code sha256sum}: HEX64, espaco, {@code *} opcional, nome simples. */
    public static LinhaDeSoma lerLinhaDeSoma(final String linha) {
        if (linha == null) {
            throw new RecusaCanal("linha de soma ausente");
        }
        final String tirada = linha.trim();
        // Splits at the first space: in "<64 hex>  app.apk" the hash is everything before it and
        // the rest, trimmed, is the name.
        final int separador = tirada.indexOf(' ');
        if (separador < 0) {
            throw new RecusaCanal("linha de soma sem o separador do formato sha256sum", tirada);
        }
        final String hex = tirada.substring(0, separador);
        String nome = tirada.substring(separador + 1).trim();
        // A leading * is sha256sum's binary-mode marker; "<hex> *app.apk" gives the name app.apk.
        if (nome.startsWith("*")) {
            nome = nome.substring(1).trim();
        }
        if (nome.length() == 0 || nome.indexOf('/') >= 0 || nome.indexOf('\\') >= 0) {
            throw new RecusaCanal("linha de soma com nome de arquivo que nao e um nome", nome);
        }
        // Called only to validate the 64 lowercase hex characters; the decoded bytes are
        // discarded.
        hexParaBytes(hex.toLowerCase(Locale.ROOT), "SHA256SUMS.txt");
        return new LinhaDeSoma(hex.toLowerCase(Locale.ROOT), nome);
    }

    /** Le o arquivo inteiro, uma linha de soma por linha nao vazia que nao comece com {@code #}. */
    public static List<LinhaDeSoma> lerArquivoDeSomas(final String conteudo) {
        final List<LinhaDeSoma> linhas = new ArrayList<LinhaDeSoma>();
        if (conteudo == null) {
            return linhas;
        }
        // The -1 limit keeps trailing empty pieces, which the blank-line check skips; trim also
        // removes the \r of CRLF lines.
        final String[] partes = conteudo.split("\n", -1);
        for (int i = 0; i < partes.length; i++) {
            final String atual = partes[i].trim();
            if (atual.length() == 0 || atual.startsWith("#")) {
                continue;
            }
            // One malformed line throws RecusaCanal and aborts the whole file instead of being
            // skipped.
            linhas.add(lerLinhaDeSoma(atual));
        }
        return linhas;
    }

    private File abrirDentroDaPasta(final String nome) {
        if (nome == null || nome.length() == 0) {
            throw new RecusaCanal("nome de arquivo vazio");
        }
        // Rejects separators and any .. before building a path, so app.apk passes and ../app.apk
        // or a\\app.apk do not.
        if (nome.indexOf('/') >= 0 || nome.indexOf('\\') >= 0 || nome.indexOf(":\\") >= 0
                || nome.contains("..")) {
            throw new RecusaCanal("o nome recebido nao e um nome simples de arquivo", nome);
        }
        final File resolvido = new File(pastaPrivada, nome);
        try {
            final String pastaCanonica = pastaPrivada.getCanonicalPath();
            final String resolvidoCanonico = resolvido.getCanonicalPath();
            // Canonical paths resolve symbolic links; the appended separator keeps a sibling such
            // as /data/app2/x from matching folder /data/app.
            if (resolvidoCanonico.startsWith(pastaCanonica + File.separator) == false) {
                throw new RecusaCanal("o arquivo apontaria para fora da pasta privada", nome);
            }
        } catch (IOException naoDeuParaResolver) {
            throw new RecusaCanal("nao deu para resolver o caminho do pacote ("
                    + naoDeuParaResolver.getMessage() + ")", nome);
        }
        return resolvido;
    }

    private void descartar(final File arquivo) {
        // If the delete fails, this refusal replaces the size or hash refusal, telling the caller
        // the bad file is still present.
        if (arquivo.delete() == false) {
            throw new RecusaCanal("a conferencia falhou e ainda nao deu para apagar o arquivo da pasta privada; nada sera instalado enquanto ele estiver ai");
        }
    }

    private static byte[] somar(final File arquivo) {
        final MessageDigest digestor;
        try {
            digestor = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException caixaFraca) {
            throw new RecusaCanal("este android nao tem SHA-256 na caixa de seguranca", "sha256");
        }
        InputStream entrada = null;
        try {
            entrada = new FileInputStream(arquivo);
            final byte[] bloco = new byte[BLOCO];
            for (;;) {
                final int lido = entrada.read(bloco);
                // read returns -1 at end of file; 0 only happens for an empty buffer, so stopping
                // on either is safe.
                if (lido <= 0) {
                    break;
                }
                digestor.update(bloco, 0, lido);
            }
            return digestor.digest();
        } catch (IOException naoDeuParaLer) {
            throw new RecusaCanal("nao deu para ler o pacote baixado ("
                    + naoDeuParaLer.getMessage() + ")", arquivo.getName());
        } finally {
            if (entrada != null) {
                try {
                    // A close failure after the digest is computed does not change the result.
                    entrada.close();
                } catch (IOException fechou) {
                    // so deixou de fechar um fluxo de leitura
                }
            }
        }
    }

    private static byte[] hexParaBytes(final String hex, final String campo) {
        // A SHA-256 value is always 64 hex characters, two per each of the 32 bytes.
        if (hex == null || hex.length() != 64) {
            throw new RecusaCanal(campo + " precisa ter exatamente 64 caracteres", campo);
        }
        final byte[] bytes = new byte[32];
        for (int i = 0; i < 32; i++) {
            final int alto = HEX.indexOf(hex.charAt(i * 2));
            final int baixo = HEX.indexOf(hex.charAt(i * 2 + 1));
            if (alto < 0 || baixo < 0) {
                throw new RecusaCanal(campo + " com caractere que nao e hexadecimal minusculo", campo);
            }
            // Example: "a0" gives alto 10 and baixo 0, so the byte is (10 << 4) | 0 = 0xA0.
            bytes[i] = (byte) ((alto << 4) | baixo);
        }
        return bytes;
    }

    public static String paraHex(final byte[] valor) {
        final StringBuilder texto = new StringBuilder(valor.length * 2);
        for (int i = 0; i < valor.length; i++) {
            // The & 0x0f undoes sign extension: byte 0xA0 is -96, -96 >> 4 is -6, and -6 & 0x0f is
            // 10, giving "a".
            texto.append(HEX.charAt((valor[i] >> 4) & 0x0f)).append(HEX.charAt(valor[i] & 0x0f));
        }
        return texto.toString();
    }

    /** Uma linha do {@code SHA256SUMS.txt} ja lida. */
    public static final class LinhaDeSoma {
        private final String sha256;
        private final String nome;

        LinhaDeSoma(final String sha256, final String nome) {
            this.sha256 = sha256;
            this.nome = nome;
        }

        public String sha256() {
            return sha256;
        }

        public String nome() {
            return nome;
        }

        @Override
        public String toString() {
            // Rebuilds the sha256sum text form, two spaces between hash and name.
            return sha256 + "  " + nome;
        }
    }
}
