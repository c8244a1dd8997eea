/*
 * Builds a plain-data description of the Android install request for an already checked package.
 * The constructor refuses any URI that is not a content URI from the provider named in
 * AUTORIDADE_DO_PROVEDOR and that does not mention that package's file. After that, the getters
 * return the fixed view action, package MIME type and flag names alongside the accepted URI, and
 * the announced version is available for a confirmation prompt.
 */
package br.com.drateza.eco.atualizacao;

/**
 * A ordem pura de abrir o instalador do Android.
 *
 * <p>Ela captura apenas dados serializaveis: acao {@code ACTION_VIEW}, URI
 * {@code content://...}, MIME de pacote Android e flags de concessao temporaria
 * de leitura.</p>
 */
public final class OrdemDeInstalacao {

    public static final String ACAO_INSTALAR = "android.intent.action.VIEW";
    public static final String TIPO_PACOTE = "application/vnd.android.package-archive";
    public static final String NOVA_TAREFA = "FLAG_ACTIVITY_NEW_TASK";
    public static final String CONCESSAO_DE_LEITURA =
            "FLAG_GRANT_READ_URI_PERMISSION";
    public static final String AUTORIDADE_DO_PROVEDOR =
            "br.com.drateza.eco.fileprovider";

    private final String uri;
    private final String versaoAnunciada;

    public OrdemDeInstalacao(final String uriDoArquivo,
            final PacoteValidado pacote) {
        // Checks run in order and the first failure throws, so a missing package is reported
        // before any URI problem.
        if (pacote == null) {
            throw new RecusaCanal("a ordem de instalacao precisa de um "
                    + "pacote validado", "pacote");
        }
        if (uriDoArquivo == null || uriDoArquivo.length() == 0) {
            throw new RecusaCanal("o provedor de arquivos nao devolveu "
                    + "um endereco", "uri");
        }
        if (uriDoArquivo.regionMatches(true, 0, "file:", 0, 5)) {
            throw new RecusaCanal("o endereco de um arquivo privado nao "
                    + "pode ser file://; o Android recusa entregar isso a "
                    + "outro app", "uri");
        }
        if (!uriDoArquivo.regionMatches(true, 0, "content://", 0, 10)) {
            throw new RecusaCanal("so um endereco content:// pode abrir "
                    + "o instalador", "uri");
        }
        // The authority must match exactly, case included, unlike the prefix checks above.
        final String autoridade = autoridadeDo(uriDoArquivo);
        if (!AUTORIDADE_DO_PROVEDOR.equals(autoridade)) {
            throw new RecusaCanal("a autoridade do endereco nao e o "
                    + "provedor do Eco: " + autoridade, "uri");
        }
        // Passes when the file name appears anywhere in the URI text.
        if (!uriDoArquivo.contains(pacote.arquivo().getName())) {
            throw new RecusaCanal("o endereco nao aponta para o arquivo "
                    + "que foi conferido", "uri");
        }
        this.uri = uriDoArquivo;
        this.versaoAnunciada = pacote.versao();
    }

    public String acao() {
        return ACAO_INSTALAR;
    }

    public String uri() {
        return uri;
    }

    public String tipoMime() {
        return TIPO_PACOTE;
    }

    public String[] flagsDeConcessao() {
        // A new array is built on each call, so a caller that edits it does not affect later
        // calls.
        return new String[] {CONCESSAO_DE_LEITURA, NOVA_TAREFA};
    }

    public String versaoParaConfirmacao() {
        return versaoAnunciada;
    }

    public String paraExibir() {
        return "instalar a versao " + versaoAnunciada;
    }

    static String autoridadeDo(final String uriDoArquivo) {
        final int inicio = uriDoArquivo.indexOf("//") + 2;
        final int fim = uriDoArquivo.indexOf('/', inicio);
        if (inicio < 2 || fim < 0) {
            return uriDoArquivo.substring(Math.min(inicio, uriDoArquivo.length()));
        }
        return uriDoArquivo.substring(inicio, fim);
    }
}
