/*
 * Keeps the pace of checks against the update channel in three mutable fields: last attempt time,
 * current wait, and a count of checks without news. Callers ask horaDeConferir or
 * faltaParaConferirMs with the current time, run a check, then report it through
 * registrarResultado. That method sends network failures to one backoff and other outcomes to
 * another. Before anything is recorded the wait is zero, so the first check is always allowed.
 */
package br.com.drateza.eco.atualizacao;

/**
 * Decide quando uma nova consulta ao canal merece acontecer.
 *
 * <p>Recebe o relogio de fora, nao abre conexao, nao decide atualizacao e nao
 * instala nada.</p>
 */
public final class PlanejadorDeCanal {

    /** Primeira espera entre conferencias. */
    public static final long ATRASO_INICIAL_MS = 15L * 60L * 1_000L;

    /** Não conferir mais do que uma vez por minuto, mesmo por pedido manual. */
    public static final long PISO_ENTRE_CHAMADAS_MS = 60L * 1_000L;

    /** Teto da espera depois de falhas de rede. */
    public static final long ATRASO_MAXIMO_FALHA_MS = 60L * 60L * 1_000L;

    /** Mesmo sem novidade, volta ao canal ao menos uma vez por dia. */
    public static final long ATRASO_MAXIMO_MS = 24L * 60L * 60L * 1_000L;

    private int tentativasSemNovidade;
    /**
     * Long.MIN_VALUE marks that no attempt has been recorded yet.
     */
    private long ultimaTentativaMs = Long.MIN_VALUE;
    private long atrasoMs;

    /**
     * @return o endereco do manifesto do Eco; a propriedade eco.canal.endereco o troca (bancada)
     */
    public static String enderecoDoManifesto() {
        return System.getProperty("eco.canal.endereco", "https://github.com/dev-exemplo/eco-app/releases/"
                + "latest/download/latest.json");
    }

    /**
     * O endereco do pacote e lido do proprio manifesto, nao de um literal
     * paralelo.
     */
    public static String enderecoDoPacote(final ManifestoEco manifesto) {
        return manifesto.apkUrl();
    }

    public boolean horaDeConferir(final long agoraMs) {
        // A clock that moved backwards also allows a check at once, instead of waiting out a
        // negative gap.
        if (ultimaTentativaMs == Long.MIN_VALUE || agoraMs < ultimaTentativaMs) {
            return true;
        }
        // The wait is never under one minute. With a 15 min wait and the last try at t, a call at
        // t+14 min gives false and one at t+15 min gives true.
        return agoraMs - ultimaTentativaMs >= Math.max(PISO_ENTRE_CHAMADAS_MS, atrasoMs);
    }

    public long faltaParaConferirMs(final long agoraMs) {
        if (ultimaTentativaMs == Long.MIN_VALUE || agoraMs < ultimaTentativaMs) {
            return 0L;
        }
        final long decorrido = agoraMs - ultimaTentativaMs;
        final long janela = Math.max(PISO_ENTRE_CHAMADAS_MS, atrasoMs);
        // Example: last try at 0 with a 900000 ms wait; at 600000 this returns 300000 ms left.
        return decorrido >= janela ? 0L : janela - decorrido;
    }

    public void registrarConferencia(final long agoraMs, final boolean encontrouAtualizacao) {
        ultimaTentativaMs = agoraMs;
        if (encontrouAtualizacao) {
            tentativasSemNovidade = 0;
            atrasoMs = ATRASO_INICIAL_MS;
            return;
        }
        // No-news checks give waits of 15, 30, 60, 120 min and so on, doubling from the second
        // check and capped at 24 h. News resets both the count and the wait to 15 min.
        tentativasSemNovidade++;
        if (tentativasSemNovidade == 1) {
            atrasoMs = ATRASO_INICIAL_MS;
            return;
        }
        atrasoMs = limita(atrasoMs > 0L ? 2L * atrasoMs : ATRASO_INICIAL_MS,
                ATRASO_MAXIMO_MS);
    }

    public void registrarTentativaSemResposta(final long agoraMs) {
        ultimaTentativaMs = agoraMs;
        // Failures double the current wait, capped at 60 min: 15, 30, 60, 60. A longer wait left
        // by no-news checks drops back to 60 min. The no-news count is left untouched.
        atrasoMs = limita(atrasoMs <= 0L ? ATRASO_INICIAL_MS : atrasoMs * 2L,
                ATRASO_MAXIMO_FALHA_MS);
    }

    /**
     * Traduz o resultado de uma conferencia no proximo passo da cadencia.
     */
    public void registrarResultado(final long agoraMs,
            final ResultadoDaConferencia resultado) {
        if (resultado == null) {
            throw new RecusaCanal("nada ha o que registrar na cadencia sem um "
                    + "resultado de conferencia", "resultado");
        }
        final ResultadoDaConferencia.Estado estado = resultado.estado();
        if (estado == ResultadoDaConferencia.Estado.SEM_REDE) {
            registrarTentativaSemResposta(agoraMs);
            return;
        }
        // Only JA_ATUALIZADO and CANAL_NAO_PUBLICADO are passed as no news. Every other state
        // except SEM_REDE is passed as true, which resets the wait to the initial value.
        registrarConferencia(agoraMs,
                estado != ResultadoDaConferencia.Estado.JA_ATUALIZADO
                && estado != ResultadoDaConferencia.Estado.CANAL_NAO_PUBLICADO);
    }

    /** Usado por "conferir agora": obedece o piso entre chamadas, mas nao a
     *  janela de espera mais longa. */
    public boolean pedidoManualLibera(final long agoraMs) {
        // The same tests as horaDeConferir, but measured against the one-minute floor alone.
        return ultimaTentativaMs == Long.MIN_VALUE || agoraMs < ultimaTentativaMs
                || agoraMs - ultimaTentativaMs >= PISO_ENTRE_CHAMADAS_MS;
    }

    public boolean estaNoTetoDeAtraso() {
        return atrasoMs >= ATRASO_MAXIMO_MS;
    }

    public long atrasoAtualMs() {
        return atrasoMs;
    }

    public int tentativasSemNovidade() {
        return tentativasSemNovidade;
    }

    public String paraExibir() {
        // Integer division truncates the wait to whole minutes.
        return "canal: " + (atrasoMs <= 0L
                ? "ainda nao conferido" : "proximo contato em "
                + (atrasoMs / 60_000L) + " min");
    }

    private static long limita(final long valor, final long maximo) {
        // A zero or negative value is also replaced by the maximum.
        return valor <= 0L || valor > maximo ? maximo : valor;
    }
}
