/*
 * Immutable set of per-counter session settings: merge tolerance, whether a catalogue is required,
 * overlap, inventory sampling interval and the maximum accepted sample delay. The constructor
 * checks the numeric bounds, and padrao, semEmenda and the com... methods all build through it, so
 * every instance keeps those bounds.
 */
package br.com.drateza.eco.dominio;

/**
 * Parametros da regra de sessao que variam por balcao.
 */
public final class PoliticaSessao {

    /** Quantos ms de silencio entre duas leituras ainda as emendam numa sessao so. */
    private final long toleranciaEmendaMs;

    /** Se uma sessao so abre com idioma no catalogo. */
    private final boolean abrirSomenteComCatalogo;

    /** Se uma sessao pode comecar antes da anterior fechar. */
    private final boolean permitirSobreposicao;

    /** Intervalo de amostragem do inventario, em ms (no minimo 1 s). */
    private final long intervaloAmostragemInventarioMs;

    /** O maior atraso de amostra aceito, em ms. */
    private final long atrasoMaximoAceitoDeAmostraMs;

    public PoliticaSessao(long toleranciaEmendaMs, boolean abrirSomenteComCatalogo,
                          boolean permitirSobreposicao, long intervaloAmostragemInventarioMs,
                          long atrasoMaximoAceitoDeAmostraMs) {
        // Zero is allowed and means no merging, as semEmenda uses.
        if (toleranciaEmendaMs < 0) {
            throw new IllegalArgumentException("toleranciaEmendaMs negativo");
        }
        // The floor is 1000 ms; 999 throws, while 1000 is accepted.
        if (intervaloAmostragemInventarioMs < 1000) {
            throw new IllegalArgumentException("amostragem do inventario abaixo de 1 s nao agrega nada");
        }
        // Zero is accepted as the maximum delay.
        if (atrasoMaximoAceitoDeAmostraMs < 0) {
            throw new IllegalArgumentException("atraso maximo negativo");
        }
        this.toleranciaEmendaMs = toleranciaEmendaMs;
        this.abrirSomenteComCatalogo = abrirSomenteComCatalogo;
        this.permitirSobreposicao = permitirSobreposicao;
        this.intervaloAmostragemInventarioMs = intervaloAmostragemInventarioMs;
        this.atrasoMaximoAceitoDeAmostraMs = atrasoMaximoAceitoDeAmostraMs;
    }

    /**
     * Os valores padrao: emenda de 45 s, catalogo obrigatorio, sem sobreposicao,
     * inventario a cada 30 s e atraso maximo de 2 min.
     */
    public static PoliticaSessao padrao() {
        // 45000 ms of merge, 30000 ms of inventory interval and 120000 ms of maximum delay, all
        // above the constructor's floors.
        return new PoliticaSessao(45_000L, true, false, 30_000L, 120_000L);
    }

    /** Igual ao padrao, sem emenda: qualquer silencio fecha. */
    public static PoliticaSessao semEmenda() {
        return new PoliticaSessao(0L, true, false, 30_000L, 120_000L);
    }

    public long toleranciaEmendaMs() {
        return toleranciaEmendaMs;
    }

    public boolean abrirSomenteComCatalogo() {
        return abrirSomenteComCatalogo;
    }

    public boolean permitirSobreposicao() {
        return permitirSobreposicao;
    }

    public long intervaloAmostragemInventarioMs() {
        return intervaloAmostragemInventarioMs;
    }

    public long atrasoMaximoAceitoDeAmostraMs() {
        return atrasoMaximoAceitoDeAmostraMs;
    }

    /**
     * Builds a new instance through the constructor, so a negative value throws and the current
     * object stays unchanged.
     */
    public PoliticaSessao comToleranciaEmenda(long ms) {
        return new PoliticaSessao(
                ms, abrirSomenteComCatalogo, permitirSobreposicao,
                intervaloAmostragemInventarioMs, atrasoMaximoAceitoDeAmostraMs);
    }

    /**
     * The 1000 ms floor is checked again in the constructor, so comAmostragemInventario(500)
     * throws.
     */
    public PoliticaSessao comAmostragemInventario(long ms) {
        return new PoliticaSessao(
                toleranciaEmendaMs, abrirSomenteComCatalogo, permitirSobreposicao,
                ms, atrasoMaximoAceitoDeAmostraMs);
    }

    @Override
    public String toString() {
        // Prints every setting in one line, with units in ms.
        return "PoliticaSessao{emenda=" + toleranciaEmendaMs + "ms"
                + " catalogoObrigatorio=" + abrirSomenteComCatalogo
                + " sobreposicao=" + permitirSobreposicao
                + " amostra=" + intervaloAmostragemInventarioMs + "ms"
                + " atrasoMax=" + atrasoMaximoAceitoDeAmostraMs + "ms}";
    }
}
