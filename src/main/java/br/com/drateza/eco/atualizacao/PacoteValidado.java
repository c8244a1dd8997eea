/*
 * Carries a downloaded package file together with the hash, size and versionName it was announced
 * to have. The constructor is package-private and stores its arguments as given without checking
 * them, so only code in this package can create one. OrdemDeInstalacao reads its file name and
 * version from here.
 */
package br.com.drateza.eco.atualizacao;

import java.io.File;

/**
 * Um pacote baixado cujo tamanho e SHA-256 prometidos acompanham o arquivo.
 *
 * <p>Nao existe construtor publico: so o proprio pacote de atualizacao cria
 * um destes.</p>
 */
public final class PacoteValidado {

    private final File arquivo;
    private final String sha256Prometido;
    private final long tamanhoPrometido;
    private final String versaoAnunciada;

    PacoteValidado(final File arquivo, final String sha256Prometido,
            final long tamanhoPrometido, final String versaoAnunciada) {
        this.arquivo = arquivo;
        this.sha256Prometido = sha256Prometido;
        this.tamanhoPrometido = tamanhoPrometido;
        this.versaoAnunciada = versaoAnunciada;
    }

    public File arquivo() {
        return arquivo;
    }

    public String sha256() {
        return sha256Prometido;
    }

    public long tamanho() {
        return tamanhoPrometido;
    }

    /** versionName anunciado para este pacote. */
    public String versao() {
        return versaoAnunciada;
    }

    @Override
    public String toString() {
        return "PacoteValidado{" + arquivo.getName() + " " + versaoAnunciada
                + " sha=" + sha256Prometido.substring(0, 8) + "...}";
    }
}
