/*
 * Keeps one byte envelope in a fixed-name file inside the folder given to the constructor. gravar
 * writes through a ".tmp" sibling and then swaps it in. ler reads the whole file back, and apagar
 * removes both the file and the temporary. Both writing and reading enforce a size between 1 and
 * 64 KiB. An invalid file found on read is deleted, so the next reader sees the cache as empty.
 */
package br.com.drateza.eco.atualizacao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Guarda em disco a ultima resposta do canal, com teto de tamanho, numa pasta
 * privada recebida do host.
 */
public final class CacheDoCanal {

    /** Teto do conteudo guardado. */
    public static final int TETO_BYTES = 64 * 1024;

    /** Nome do arquivo da ultima resposta. */
    public static final String ARQUIVO_DA_ULTIMA_RESPOSTA = "canal-ultima-resposta.bin";

    private final File pasta;

    /** Pasta privada do app. */
    public CacheDoCanal(File pasta) {
        if (pasta == null) {
            throw new IllegalArgumentException("a pasta privada do cache nao pode ser nula");
        }
        this.pasta = pasta;
    }

    /** Arquivo-alvo; existencia diz se ha resposta. */
    public File arquivo() {
        return new File(pasta, ARQUIVO_DA_ULTIMA_RESPOSTA);
    }

    /** Diz se ha algo guardado sem precisar ler o conteudo. */
    public boolean haResposta() {
        return arquivo().isFile();
    }

    /**
     * Substitui a ultima resposta de forma quase atomica: grava em um temporario,
     * apaga o antigo e renomeia. Se o conteudo for vazio, grande demais ou a
     * escrita falhar, devolve {@code false} e o temporario e apagado.
     */
    public boolean gravar(byte[] envelope) {
        // Invalid sizes are refused before any disk access, so an oversized envelope never
        // replaces a good stored response.
        if (envelope == null || envelope.length == 0 || envelope.length > TETO_BYTES) {
            return false;
        }
        File alvo = arquivo();
        File temporario = new File(pasta, ARQUIVO_DA_ULTIMA_RESPOSTA + ".tmp");
        FileOutputStream escrita = null;
        try {
            // The folder is checked again after mkdirs fails, because it may exist by then even
            // though mkdirs did not create it.
            if (!pasta.isDirectory() && !pasta.mkdirs() && !pasta.isDirectory()) {
                return false;
            }
            escrita = new FileOutputStream(temporario);
            escrita.write(envelope);
            // The stream is closed before the rename so all bytes are written, and nulling it
            // keeps the catch block from closing it a second time.
            escrita.close();
            escrita = null;
            // The old file is deleted first because File.renameTo may fail when the target exists
            // on some platforms; a failure after this point leaves no stored response.
            if (alvo.exists() && !alvo.delete()) {
                temporario.delete();
                return false;
            }
            if (!temporario.renameTo(alvo)) {
                temporario.delete();
                return false;
            }
            return alvo.isFile();
        } catch (IOException erroDeEscrita) {
            if (escrita != null) {
                try {
                    escrita.close();
                } catch (IOException ignorado) {
                    // Ja saindo pela falha; o temporario e apagado abaixo.
                }
            }
            temporario.delete();
            return false;
        }
    }

    /**
     * Le a ultima resposta, ou {@code null} quando nao ha nada ou a leitura
     * falha. Arquivo vazio ou acima do teto e apagado.
     */
    public byte[] ler() {
        File alvo = arquivo();
        if (!alvo.isFile()) {
            return null;
        }
        long tamanho = alvo.length();
        // A zero-length or oversized file is deleted rather than only skipped, so later calls do
        // not keep rejecting it.
        if (tamanho <= 0 || tamanho > TETO_BYTES) {
            alvo.delete();
            return null;
        }
        // The cast cannot overflow because the size was just bounded to 65536.
        byte[] conteudo = new byte[(int) tamanho];
        FileInputStream leitura = null;
        try {
            leitura = new FileInputStream(alvo);
            int lidos = 0;
            // read may return fewer bytes than requested, so it loops until the buffer is full or
            // the stream ends.
            while (lidos < conteudo.length) {
                int bytes = leitura.read(conteudo, lidos, conteudo.length - lidos);
                if (bytes < 0) {
                    break;
                }
                lidos += bytes;
            }
            // A file that got shorter after its length was taken gives null rather than a partly
            // filled buffer.
            if (lidos != conteudo.length) {
                return null;
            }
            return conteudo;
        } catch (IOException erroDeLeitura) {
            return null;
        } finally {
            if (leitura != null) {
                try {
                    leitura.close();
                } catch (IOException ignorado) {
                    // Falha ao fechar nao muda o resultado da leitura.
                }
            }
        }
    }

    /** Remove a resposta guardada e o temporario. */
    public void apagar() {
        arquivo().delete();
        new File(pasta, ARQUIVO_DA_ULTIMA_RESPOSTA + ".tmp").delete();
    }

    /** Uma linha para o painel: se ha resposta e o tamanho dela, sem dizer o que ela fala. */
    public String paraExibir() {
        File alvo = arquivo();
        if (!alvo.isFile()) {
            return "cache do canal: vazio";
        }
        return "cache do canal: " + alvo.length() + " bytes guardados";
    }
}
