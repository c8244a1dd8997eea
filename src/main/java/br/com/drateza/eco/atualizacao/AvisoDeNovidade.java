/*
 * Chooses, once in the constructor, one of three Tipo values from a ResultadoDaConferencia. It
 * then derives every piece of banner text from that choice, and each text method returns an empty
 * string when the type is NADA. The VersaoDoApp constructor also requires the announcement to be
 * newer than the installed version, while the int-counter constructor checks only the banner
 * conditions and the minimum. Two static helpers judge a downloaded package against the result:
 * one by SHA-256 match and signature status, and one that turns that judgement into a panel
 * sentence. The panel and log lines are produced for every type.
 */
package br.com.drateza.eco.atualizacao;

import br.com.drateza.eco.comum.MarcaDrateZa;

/**
 * Decide se a tela mostra uma faixa de novidade a partir do resultado da
 * conferencia do canal, e monta os textos dela.
 *
 * <p>Puro: recebe o {@link ResultadoDaConferencia} e estados simples, e nunca
 * encosta em tela nem em rede.
 */
public final class AvisoDeNovidade {

    public static final String MARCA = "Exemplo Sistemas";
    public static final String PRODUTO = "Aurora";
    public static final String ROTULO_DA_ACAO = "Ver na loja oficial";

    /** Digitos do SHA-256 mostrados na tela. */
    static final int DIGITOS_VISIVEIS_DO_SHA = 12;

    /** Limite de caracteres das notas mostradas na faixa. */
    static final int MAXIMO_CARACTERES_DAS_NOTAS = 160;

    /** O que o aviso pede do operador em cada caso. */
    public enum Tipo {
        /** Nada: a conferencia nao trouxe novidade, ou nao trouxe nada confiavel. */
        NADA,
        /** Tem versao nova; e opcional. */
        NOVIDADE,
        /** Tem versao nova e a conferencia exige atualizar acima do minimo. */
        NOVIDADE_ACIMA_DO_MINIMO
    }

    private final ResultadoDaConferencia resultado;
    private final Tipo tipo;

    /** Monta o aviso a partir de um resultado e do contador da versao instalada. */
    public AvisoDeNovidade(ResultadoDaConferencia resultado, int contadorInstalado) {
        // A null result is refused here, so decidir and every accessor can assume a non-null
        // result.
        if (resultado == null) {
            throw new RecusaCanal("aviso montado sem resultado da conferencia", "resultado");
        }
        this.resultado = resultado;
        this.tipo = decidir(resultado, contadorInstalado);
    }

    /** Monta o aviso a partir de um resultado e da versao instalada. */
    public AvisoDeNovidade(ResultadoDaConferencia resultado, VersaoDoApp versaoAtual) {
        if (resultado == null) {
            throw new RecusaCanal("aviso montado sem resultado da conferencia", "resultado");
        }
        this.resultado = resultado;
        this.tipo = decidir(resultado, versaoAtual);
    }

    /**
     * This variant never calls anuncioMaisNovoQue; only the banner conditions and the minimum
     * decide the type.
     */
    private static Tipo decidir(ResultadoDaConferencia resultado, int contadorInstalado) {
        if (semFaixa(resultado)) {
            return Tipo.NADA;
        }
        return resultado.exigeAtualizacaoAcimaDoMinimo(contadorInstalado)
                ? Tipo.NOVIDADE_ACIMA_DO_MINIMO : Tipo.NOVIDADE;
    }

    /** So ha novidade quando o anuncio e mais novo que a versao instalada. */
    private static Tipo decidir(ResultadoDaConferencia resultado, VersaoDoApp atual) {
        if (semFaixa(resultado) || !resultado.anuncioMaisNovoQue(atual)) {
            return Tipo.NADA;
        }
        return resultado.exigeAtualizacaoAcimaDoMinimo(atual)
                ? Tipo.NOVIDADE_ACIMA_DO_MINIMO : Tipo.NOVIDADE;
    }

    /**
     * Sem novidade, sem assinatura conferida ou sem anuncio nao ha o que
     * pintar: o aviso cala.
     */
    private static boolean semFaixa(ResultadoDaConferencia resultado) {
        // Any one of the three failing gives NADA: a cache result with NOVIDADE but an unconferred
        // signature still stays silent.
        return resultado.estado() != ResultadoDaConferencia.Estado.NOVIDADE
                || resultado.statusDaAssinatura() != ResultadoDaConferencia.Assinatura.CONFERIDA
                || !resultado.temAnuncio();
    }

    public Tipo tipo() {
        return tipo;
    }

    /** Diz se ha faixa de novidade a mostrar. */
    public boolean mostraFaixa() {
        return tipo != Tipo.NADA;
    }

    /** O aviso nunca e modal. */
    public boolean eModal() {
        return false;
    }

    /**
     * Titulo pronto para a tela. Vazio quando nao ha o que anunciar.
     */
    public String titulo() {
        if (!mostraFaixa()) {
            return "";
        }
        String versao = resultado.versaoMaisRecente();
        if (tipo == Tipo.NOVIDADE_ACIMA_DO_MINIMO) {
            // With versaoMaisRecente "2.4" this gives "Aurora 2.4 precisa ser instalado", and
            // otherwise "Novo Aurora 2.4 disponivel".
            return "Aurora " + versao + " precisa ser instalado";
        }
        return "Novo Aurora " + versao + " disponivel";
    }

    /**
     * Detalhe curto da faixa: origem da resposta, tamanho e notas do anuncio.
     */
    public String detalhe() {
        if (!mostraFaixa()) {
            return "";
        }
        StringBuilder saida = new StringBuilder();
        // The first segment depends only on whether the result came from the cache, and it is
        // always present when there is a banner.
        saida.append(resultado.veioDoCache()
                ? "ultimo numero conferido neste aparelho; o canal nao respondeu agora"
                : "anuncio assinado pela casa nesta consulta");
        long tamanho = resultado.tamanhoAnunciadoBytes();
        if (tamanho > 0) {
            // Rounds up to whole megabytes: 1 byte gives 1 MB, 1048576 gives 1 MB and 1048577
            // gives 2 MB; a size of 0 or less omits the segment.
            saida.append(" | cerca de ").append((tamanho + 1024L * 1024L - 1) / (1024L * 1024L)).append(" MB");
        }
        String notas = notasParaTela();
        if (notas.length() > 0) {
            saida.append(" | notas: ").append(notas);
        }
        return saida.toString();
    }

    /** Linha da marca para o rodape de cada tela. */
    public String linhaDaMarca() {
        return MarcaDrateZa.assinatura();
    }

    /** Resumo do hash para a faixa; nunca mostra a soma inteira. */
    public String resumoDeIntegridade() {
        if (!mostraFaixa()) {
            return "";
        }
        return "SHA-256 do pacote anunciado: " + resumoDoHash(resultado.sha256Esperado())
                + " - " + resultado.avisoDeAssinatura();
    }

    /** Diz se ha acao real possivel (endereco oficial presente). */
    public boolean ofereceAcao() {
        // False whenever there is no banner, because enderecoDaAcao then returns an empty string.
        return enderecoDaAcao().length() > 0;
    }

    public String rotuloDaAcao() {
        return ofereceAcao() ? ROTULO_DA_ACAO : "";
    }

    /** Endereco oficial de download do anuncio, so quando ha faixa. */
    public String enderecoDaAcao() {
        return mostraFaixa() ? resultado.enderecoOficialDeDownload() : "";
    }

    /** Uma linha para o painel mostrar o estado da conferencia sem explicar demais. */
    public String linhaDoPainel() {
        // Unlike the banner texts, this is built for every type, including NADA.
        String base = resultado.paraExibir();
        String motivo = resultado.motivo();
        return motivo.length() == 0 ? base : base + " | " + motivo;
    }

    /** Linha curta para o log: estado, assinatura, versao, resumo do SHA e tempo de resposta. */
    public String paraLog() {
        // The log line is produced for every type, and it shows only the shortened hash.
        return "aviso=" + tipo
                + " estado=" + resultado.estado()
                + " assinatura=" + resultado.statusDaAssinatura()
                + " cache=" + resultado.veioDoCache()
                + " versao=" + resultado.versaoMaisRecente()
                + " sha=" + resumoDoHash(resultado.sha256Esperado())
                + " tempo=" + resultado.tempoDeRespostaMs() + "ms";
    }

    /**
     * So oferece a instalacao quando a assinatura foi conferida, ha anuncio e o
     * SHA-256 do pacote baixado e o que o anuncio promete.
     */
    public static boolean podeOferecerInstalacao(PacoteValidado pacote, ResultadoDaConferencia resultado) {
        // The null checks come first, so the later calls never see a null. The comparison ignores
        // case, so uppercase and lowercase hex digests match.
        return pacote != null
                && resultado != null
                && resultado.statusDaAssinatura() == ResultadoDaConferencia.Assinatura.CONFERIDA
                && resultado.temAnuncio()
                && pacote.sha256().equalsIgnoreCase(resultado.sha256Esperado());
    }

    /** Frase do painel sobre o pacote baixado em relacao ao anuncio. */
    public static String fraseDoPacote(PacoteValidado pacote, ResultadoDaConferencia resultado) {
        // Cases are checked in order: no announcement, then no package, then a match, an
        // unconfirmed signature or a mismatch.
        if (resultado == null || !resultado.temAnuncio()) {
            return "ainda nao ha anuncio conferido neste aparelho, entao nao ha pacote o que conferir";
        }
        String hashEsperado = resumoDoHash(resultado.sha256Esperado());
        if (pacote == null) {
            return "nenhum pacote baixado ainda; a soma que ele tera de somar e " + hashEsperado;
        }
        if (podeOferecerInstalacao(pacote, resultado)) {
            return "o pacote baixado soma " + hashEsperado
                    + ", igual ao anuncio assinado; a tela do instalador pode abrir";
        }
        if (resultado.statusDaAssinatura() != ResultadoDaConferencia.Assinatura.CONFERIDA) {
            return "a assinatura do anuncio nao foi conferida; nada sera instalado";
        }
        return "o arquivo baixado nao soma " + hashEsperado
                + ", o que o anuncio assinado promete; nada sera instalado";
    }

    /**
     * Junta espacos, quebras e caracteres de controle das notas em um so espaco
     * e corta o texto no limite da faixa.
     */
    private String notasParaTela() {
        // Null or empty release notes give an empty string, and detalhe then leaves out the notes
        // segment.
        String bruto = resultado.anuncio().releaseNotes();
        if (bruto == null || bruto.length() == 0) {
            return "";
        }
        StringBuilder limpo = new StringBuilder(bruto.length());
        boolean emEspaco = false;
        for (int i = 0; i < bruto.length(); i++) {
            char caractere = bruto.charAt(i);
            // A run of spaces, tabs or line breaks becomes one space, and leading ones are dropped
            // because nothing has been appended yet; "a\n\n\tb" becomes "a b".
            if (caractere == ' ' || caractere == '\t' || caractere == '\n' || caractere == '\r') {
                if (!emEspaco && limpo.length() > 0) {
                    limpo.append(' ');
                }
                emEspaco = true;
            } else if (caractere < ' ') {
                if (!emEspaco && limpo.length() > 0) {
                    limpo.append(' ');
                }
                emEspaco = true;
            } else {
                limpo.append(caractere);
                emEspaco = false;
            }
        }
        // The trim removes a single trailing space left by whitespace at the end of the notes.
        String frase = limpo.toString().trim();
        if (frase.length() <= MAXIMO_CARACTERES_DAS_NOTAS) {
            return frase;
        }
        // The cut is made at 160 characters, trimmed again, and then "..." is added, so the result
        // is at most 163 characters.
        return frase.substring(0, MAXIMO_CARACTERES_DAS_NOTAS).trim() + "...";
    }

    private static String resumoDoHash(String hash) {
        // A null or empty hash gives a placeholder. A hash of up to 12 characters is shown whole
        // in lowercase, and a 64-character digest shows its first 12 characters followed by "...".
        if (hash == null || hash.length() == 0) {
            return "sem soma anunciada";
        }
        if (hash.length() <= DIGITOS_VISIVEIS_DO_SHA) {
            return hash.toLowerCase();
        }
        return hash.substring(0, DIGITOS_VISIVEIS_DO_SHA).toLowerCase() + "...";
    }

    @Override
    public String toString() {
        // The version and source are shown only when there is a banner, so a NADA result prints
        // just the type.
        return "AvisoDeNovidade{" + tipo
                + (mostraFaixa() ? " " + resultado.versaoMaisRecente()
                + (resultado.veioDoCache() ? " cache" : " ao vivo") : "")
                + "}";
    }
}
