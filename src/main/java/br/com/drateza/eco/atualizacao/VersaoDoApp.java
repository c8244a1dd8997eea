/*
 * Turns a raw snapshot of the installed app version into a comparable value, with NADA standing
 * for "nothing usable". ler calls the injected Fonte and passes its result to de. de picks the
 * numeric code and sets presente only when that code is positive, so callers should check
 * estaPresente before relying on codigo.
 */
package br.com.drateza.eco.atualizacao;

/**
 * Versao instalada do app, lida por uma fonte testavel.
 *
 * <p>O codigo numerico e o que se compara; o nome e so para exibir.</p>
 *
 * <p>A leitura da versao instalada e injetada atras de {@link Fonte}.</p>
 */
public final class VersaoDoApp {

    /** Sentinela de codigo longo ausente. */
    public static final long SEM_CODIGO_LONGO = -1L;

    /**
     * Nada informado: sem codigo numerico valido e sem nome de versao.
     * Diferente de "versao baixa".
     */
    public static final VersaoDoApp NADA = new VersaoDoApp(0, "", false);

    /** Codigo numerico da versao; 0 em {@link #NADA}. */
    private final long codigo;

    /** Nome humano da versao, nunca usado para decidir upgrade. */
    private final String nome;

    /**
     * True only for instances built by de with a positive code; NADA carries false, which
     * separates "no version" from a low one.
     */
    private final boolean presente;

    private VersaoDoApp(long codigo, String nome, boolean presente) {
        this.codigo = codigo;
        this.nome = nome;
        this.presente = presente;
    }

    /**
     * Le a versao instalada atraves da {@link Fonte}. Fonte ausente ou que
     * falha resulta em {@link #NADA}.
     */
    public static VersaoDoApp ler(Fonte fonte) {
        if (fonte == null) {
            return NADA;
        }
        Bruto bruto;
        try {
            // Catches Exception, so both checked and runtime failures of the source become NADA;
            // Errors still propagate.
            bruto = fonte.ler();
        } catch (Exception erro) {
            // Qualquer falha na leitura vira "nada informado", em vez de
            // estourar na coleta.
            return NADA;
        }
        return de(bruto);
    }

    /** Constroi direto do snapshot ja lido. */
    public static VersaoDoApp de(Bruto bruto) {
        if (bruto == null) {
            return NADA;
        }
        // Prioriza o codigo longo e cai para o curto. Valor nao positivo nao
        // e versao comparavel.
        long codigoLongo = bruto.codigoLongo >= 0L
                ? bruto.codigoLongo : (long) bruto.codigoCurto;
        if (codigoLongo <= 0L) {
            return NADA;
        }
        // A null name becomes "" so that nome() and toString never give out null for a present
        // version.
        String nomeSeguro = bruto.nome == null ? "" : bruto.nome;
        return new VersaoDoApp(codigoLongo, nomeSeguro, true);
    }

    public boolean estaPresente() {
        return presente;
    }

    /** Codigo numerico da versao. */
    public long codigo() {
        return codigo;
    }

    /** Nome humano da versao, nunca usado para decidir upgrade. */
    public String nome() {
        return nome;
    }

    @Override
    public String toString() {
        return presente
                ? "VersaoDoApp{" + codigo + "/" + nome + "}"
                : "VersaoDoApp{NADA}";
    }

    /** Origem do snapshot da versao do app instalado. */
    public interface Fonte {

        Bruto ler() throws Exception;
    }

    /** Snapshot bruto da versao instalada, sem processamento. */
    public static final class Bruto {

        /** Codigo curto (int) da versao. */
        public final int codigoCurto;

        /** Codigo longo da versao; negativo quando ausente. */
        public final long codigoLongo;

        /** Nome da versao; pode ser {@code null}. */
        public final String nome;

        public Bruto(int codigoCurto, long codigoLongo, String nome) {
            this.codigoCurto = codigoCurto;
            this.codigoLongo = codigoLongo;
            this.nome = nome;
        }
    }
}
