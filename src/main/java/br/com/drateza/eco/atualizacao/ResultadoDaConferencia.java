/*
 * Bundles the outcome of one channel check: how it ended, what the signature check said, the
 * accepted manifest if any, whether it came from a local cache, a short reason and the response
 * time. Only package code can build one, and it is immutable. Every accessor that reads the
 * manifest returns an empty string, -1 or false when there is none. The version comparisons
 * delegate to ManifestoEco, so those rules live in one place. PlanejadorDeCanal reads estado to
 * choose the next wait.
 */
package br.com.drateza.eco.atualizacao;

/**
 * O desfecho de uma conferencia com o canal, em um só objeto.
 *
 * <p>Diz se ha versao nova, se o canal nao respondeu, ou se o anuncio foi
 * recusado e nada dele foi aproveitado.</p>
 */
public final class ResultadoDaConferencia {

    /** Como a conferencia terminou. */
    public enum Estado {
        /** O anúncio vale e é mais novo que o que está no aparelho. */
        NOVIDADE,
        /** O anúncio confirma a versão instalada. */
        JA_ATUALIZADO,
        /** O canal não respondeu. */
        SEM_REDE,
        /** O canal respondeu, mas a casa ainda não publicou o manifesto Eco. */
        CANAL_NAO_PUBLICADO,
        /** O transporte entregou algo que nao é um anúncio utilizável. */
        RESPOSTA_INVALIDA,
        /** O manifesto chegou, mas a assinatura foi reprovada. */
        ASSINATURA_RECUSADA
    }

    /** Resultado criptográfico separado da utilidade operacional. */
    public enum Assinatura {
        /** A assinatura conferiu com a chave da casa. */
        CONFERIDA,
        /** A assinatura não conferiu com a chave da casa. */
        RECUSADA,
        /** Não chegou um anúncio que desse para conferir. */
        NAO_CONFERIDA,
        /** O canal não respondeu, não houve assinatura desta vez. */
        SEM_RESPOSTA
    }

    /**
     * Returned by codigoDeVersao when there is no manifest. Stored codes are at least 1, so -1
     * cannot be mistaken for a real one.
     */
    public static final int SEM_ANUNCIO = -1;

    private final Estado estado;
    private final Assinatura assinatura;
    private final ManifestoEco manifesto;
    private final boolean veioDoCache;
    private final String motivo;
    private final long tempoDeRespostaMs;

    ResultadoDaConferencia(final Estado comoTerminou,
            final Assinatura statusCriptografico, final ManifestoEco recebido,
            final boolean deOndeVeio, final String explicacao,
            final long duracao) {
        // State, signature status and manifest are stored without cross-checks between them, which
        // is why each accessor tests the manifest for null itself.
        this.estado = comoTerminou;
        this.assinatura = statusCriptografico;
        this.manifesto = recebido;
        this.veioDoCache = deOndeVeio;
        // A null reason becomes empty, so motivo() never returns null.
        this.motivo = explicacao == null ? "" : explicacao;
        this.tempoDeRespostaMs = duracao;
    }

    public Estado estado() {
        return estado;
    }

    /** Distingue conferência real, recusa e ausência de assinatura testável. */
    public Assinatura statusDaAssinatura() {
        return assinatura;
    }

    /** Texto para a UI sobre a assinatura. */
    public String avisoDeAssinatura() {
        // SEM_RESPOSTA, and a null status, fall through to the last message.
        if (assinatura == Assinatura.CONFERIDA) {
            return veioDoCache
                    ? "assinatura conferida na ultima resposta guardada neste aparelho"
                    : "assinatura conferida com a chave da casa";
        }
        if (assinatura == Assinatura.RECUSADA) {
            return "a assinatura nao confere com a chave da casa: nada deste anuncio foi aproveitado";
        }
        if (assinatura == Assinatura.NAO_CONFERIDA) {
            return "chegou uma resposta do canal, mas nao era um anuncio que desse para conferir";
        }
        return "o canal nao respondeu, entao nao houve o que conferir";
    }

    /** Verdadeiro quando ha um anúncio. */
    public boolean temAnuncio() {
        return manifesto != null;
    }

    /**
     * versionName anunciada, vazia sem anúncio.
     */
    public String versaoMaisRecente() {
        return manifesto == null ? "" : manifesto.versionName();
    }

    /** versionCode anunciada ou {@value #SEM_ANUNCIO} sem anúncio. */
    public int codigoDeVersao() {
        return manifesto == null ? SEM_ANUNCIO : manifesto.versionCode();
    }

    /**
     * URL oficial, vazia sem anúncio.
     */
    public String enderecoOficialDeDownload() {
        return manifesto == null ? "" : manifesto.apkUrl();
    }

    /** SHA-256 esperado, vazio sem anúncio. */
    public String sha256Esperado() {
        return manifesto == null ? "" : manifesto.sha256();
    }

    /** Tamanho anunciado em bytes, {@code -1} sem anúncio. */
    public long tamanhoAnunciadoBytes() {
        return manifesto == null ? -1L : manifesto.sizeBytes();
    }

    /** O manifesto, ou {@code null} sem anúncio. */
    public ManifestoEco anuncio() {
        return manifesto;
    }

    /** Verdadeiro quando o anúncio veio do cache local. */
    public boolean veioDoCache() {
        return veioDoCache;
    }

    /** Motivo breve, vazio quando nao ha o que dizer. */
    public String motivo() {
        return motivo;
    }

    /** Tempo de resposta da conferencia em milissegundos. */
    public long tempoDeRespostaMs() {
        return tempoDeRespostaMs;
    }

    /** Verdadeiro quando a versao instalada esta abaixo do minimo anunciado. */
    public boolean exigeAtualizacaoAcimaDoMinimo(final int versionCodeInstalado) {
        // Gives false when there is no manifest, since no minimum is known.
        return manifesto != null && manifesto.estaAbaixoDoMinimo(versionCodeInstalado);
    }

    /**
     * Atalho para a tela sem repetir a decisao.
     *
     * <p>Compara pelo versionCode numerico, evitando comparar "1.9" e "1.10"
     * como texto. O versionName segue para a mensagem ao usuario.</p>
     */
    public boolean anuncioMaisNovoQue(final int versionCodeInstalado) {
        return manifesto != null && manifesto.eMaisNovaQue(versionCodeInstalado);
    }

    /**
     * Mesma pergunta, com a versao instalada ja lida.
     */
    public boolean anuncioMaisNovoQue(final VersaoDoApp versaoInstalada) {
        // An absent installed version gives false, through the ManifestoEco overload.
        return manifesto != null && manifesto.eMaisNovaQue(versaoInstalada);
    }

    public boolean exigeAtualizacaoAcimaDoMinimo(
            final VersaoDoApp versaoInstalada) {
        return manifesto != null && manifesto.estaAbaixoDoMinimo(versaoInstalada);
    }

    /** Uma linha para a UI sem cair em parágrafo. */
    public String paraExibir() {
        // ASSINATURA_RECUSADA, and a null state, fall through to the final line.
        if (estado == Estado.NOVIDADE) {
            return "tem versao nova: DrateZa Eco " + versaoMaisRecente()
                    + (veioDoCache
                    ? " (ultimo anuncio guardado; o canal nao respondeu agora)" : "");
        }
        if (estado == Estado.JA_ATUALIZADO) {
            return "voce ja esta na versao " + versaoMaisRecente()
                    + (veioDoCache ? " (ultimo anuncio guardado)" : "");
        }
        if (estado == Estado.SEM_REDE) {
            return "sem contato com o canal agora; "
                    + "nada do funcionamento local muda por isso";
        }
        if (estado == Estado.CANAL_NAO_PUBLICADO) {
            return "a casa ainda nao publicou anuncio para o Eco neste endereco";
        }
        if (estado == Estado.RESPOSTA_INVALIDA) {
            return "o canal respondeu com algo que nao e um anuncio valido";
        }
        return "o anuncio que chegou nao confere com a assinatura da casa";
    }

    @Override
    public String toString() {
        return "ResultadoDaConferencia{" + estado + " " + assinatura
                + (manifesto == null ? " sem-anuncio"
                : " " + manifesto.versionCode()
                + "/" + manifesto.versionName())
                + (veioDoCache ? " cache" : "")
                + " em " + tempoDeRespostaMs + "ms}";
    }
}
