/*
 * Pure static decision functions for scan pacing. planejar validates its inputs and sends them to
 * a BLE or a Wi-Fi rule chain. Either chain returns an immutable Plano that holds the requested
 * interval, the effective interval after any platform budget, the approval and a readable reason.
 * intervaloMaximoDeChegada derives, from a zone's confirmation windows and vote counts, the
 * slowest sample cadence that can still confirm. conflitoDeJanela compares a Plano's effective
 * interval against that ceiling. No state is kept, so each result depends only on the arguments.
 */
package br.com.drateza.eco.dominio;

/**
 * Confere o intervalo de varredura pedido contra o piso da casa e os orçamentos
 * que a plataforma publica para BLE e Wi-Fi, e contra as janelas de confirmação
 * de uma zona. Não agenda varredura nenhuma: só responde com um {@link Plano}.
 */
public final class ScanThrottleGuard {
    /** Sem número de varreduras por janela publicado. */
    public static final int SEM_LIMITE_PUBLICADO = -1;

    /** Sem janela de tempo publicada. */
    public static final long SEM_JANELA_PUBLICADA = -1L;

    /** Menor intervalo entre amostras que a casa aceita para BLE. */
    public static final long PISO_CASA_INTERVALO_MS = 1000L;

    /**
     * Below this API level planejarWifi approves any interval unchanged and publishes no limit.
     */
    public static final int API_LIMITE_WIFI_DESDE = 26;

    /**
     * From this level a foreground app gets the 4-per-2-minutes budget; at API 26 and 27 only the
     * background case gets a number.
     */
    public static final int API_LIMITE_WIFI_APERTADO_DESDE = 28;

    /** A partir desta API o app pode colher pela broadcast as varreduras Wi-Fi alheias. */
    public static final int API_ESCUTA_PASSIVA_WIFI_DESDE = 29;

    /**
     * Budgets turn into minimum spacings by division: 120000 / 4 = 30000 ms in the foreground and
     * 1800000 / 1 = 1800000 ms in the background.
     */
    public static final int WIFI_VARREDURAS_POR_2MIN_PRIMEIRO_PLANO = 4;
    public static final int WIFI_VARREDURAS_POR_30MIN_SEGUNDO_PLANO = 1;

    public static final long JANELA_2_MIN_MS = 120_000L;
    public static final long JANELA_30_MIN_MS = 1_800_000L;

    private ScanThrottleGuard() {
    }

    public enum Radio {
        BLE, WIFI
    }

    /**
     * Only PRIMEIRO_PLANO earns the foreground Wi-Fi budget. Both background values get the
     * 30-minute budget, and SEGUNDO_PLANO_SEM_SERVICO also blocks BLE.
     */
    public enum Atividade {
        PRIMEIRO_PLANO,
        SEGUNDO_PLANO_COM_SERVICO,
        SEGUNDO_PLANO_SEM_SERVICO
    }

    /**
     * intervaloEfetivoMs equals intervaloPedidoMs in every plan except an unapproved Wi-Fi plan
     * under a published budget, where it is raised.
     */
    public static final class Plano {
        public final Radio radio;
        public final int apiNivel;
        public final Atividade atividade;
        public final long intervaloPedidoMs;
        /** O intervalo que de fato vale depois de aplicado o orçamento da plataforma. */
        public final long intervaloEfetivoMs;
        /** {@link #SEM_LIMITE_PUBLICADO} quando não há número publicado. */
        public final int varredurasPorJanela;
        public final long janelaMs;
        /** Falso quando o app só colhe varreduras que outros já rodaram. */
        public final boolean gastaOrcamento;
        public final boolean aprovado;
        public final String motivo;

        private Plano(Radio radio, int apiNivel, Atividade atividade, long intervaloPedidoMs,
                      long intervaloEfetivoMs, int varredurasPorJanela, long janelaMs,
                      boolean gastaOrcamento, boolean aprovado, String motivo) {
            this.radio = radio;
            this.apiNivel = apiNivel;
            this.atividade = atividade;
            this.intervaloPedidoMs = intervaloPedidoMs;
            this.intervaloEfetivoMs = intervaloEfetivoMs;
            this.varredurasPorJanela = varredurasPorJanela;
            this.janelaMs = janelaMs;
            this.gastaOrcamento = gastaOrcamento;
            this.aprovado = aprovado;
            this.motivo = motivo;
        }

        /** Intervalo mínimo entre varreduras imposto pela plataforma; 0 quando não há limite publicado. */
        public long intervaloMinimoDaPlataformaMs() {
            // Same spacing that planejarWifi computes, for example 120000 / 4 = 30000 ms for the
            // foreground budget. Either sentinel yields 0, and this class always sets the two
            // sentinels together.
            return varredurasPorJanela == SEM_LIMITE_PUBLICADO || janelaMs == SEM_JANELA_PUBLICADA
                    ? 0L
                    : janelaMs / varredurasPorJanela;
        }

        @Override
        public String toString() {
            return "Plano{"
                    + radio + " api=" + apiNivel + " " + atividade
                    + " pedido=" + intervaloPedidoMs + "ms efetivo=" + intervaloEfetivoMs + "ms"
                    + " orcamento=" + (gastaOrcamento ? "gasta" : "nao gasta")
                    + " aprovado=" + aprovado + ": " + motivo
                    + '}';
        }
    }

    /**
     * Monta o plano de varredura para o rádio, a API e a atividade informados.
     * {@code colheitaAlheia} só vale para Wi-Fi.
     */
    public static Plano planejar(Radio radio, int apiNivel, Atividade atividade,
                                 long intervaloPedidoMs, boolean colheitaAlheia) {
        // These checks run before dispatch, so neither rule chain has to handle nulls, API levels
        // below 1 or negative intervals. colheitaAlheia is ignored on the BLE path.
        if (radio == null) {
            throw new IllegalArgumentException("radio vazio");
        }
        if (atividade == null) {
            throw new IllegalArgumentException("atividade vazia");
        }
        if (apiNivel < 1) {
            throw new IllegalArgumentException("apiNivel precisa ser >= 1, veio " + apiNivel);
        }
        if (intervaloPedidoMs < 0L) {
            throw new IllegalArgumentException("intervaloPedidoMs negativo: " + intervaloPedidoMs);
        }
        return radio == Radio.BLE
                ? planejarBle(apiNivel, atividade, intervaloPedidoMs)
                : planejarWifi(apiNivel, atividade, intervaloPedidoMs, colheitaAlheia);
    }

    private static Plano planejarBle(int apiNivel, Atividade atividade, long intervaloPedidoMs) {
        // The house floor is tested before the activity, so a 500 ms request in the background
        // without a service is refused for the floor, not for the missing service.
        if (intervaloPedidoMs < PISO_CASA_INTERVALO_MS) {
            return new Plano(Radio.BLE, apiNivel, atividade, intervaloPedidoMs, intervaloPedidoMs,
                    SEM_LIMITE_PUBLICADO, SEM_JANELA_PUBLICADA, true, false,
                    "abaixo do piso da casa de " + PISO_CASA_INTERVALO_MS
                            + " ms por amostra: o radio nao agrega nada nesse ritmo, e a plataforma ainda assim pode adiar a varredura");
        }
        if (atividade == Atividade.SEGUNDO_PLANO_SEM_SERVICO) {
            return new Plano(Radio.BLE, apiNivel, atividade, intervaloPedidoMs, intervaloPedidoMs,
                    SEM_LIMITE_PUBLICADO, SEM_JANELA_PUBLICADA, true, false,
                    "em segundo plano sem servico declarado o processo pode morrer no meio da varredura; "
                            + "ou se declara o servico em primeiro plano, ou se deixa que uma varredura com PendingIntent acorde o app - "
                            + "agendar varredura periodica e desaconselhado");
        }
        // An approved BLE plan has no platform spacing: the effective interval is the request
        // itself.
        return new Plano(Radio.BLE, apiNivel, atividade, intervaloPedidoMs, intervaloPedidoMs,
                SEM_LIMITE_PUBLICADO, SEM_JANELA_PUBLICADA, true, true,
                "a documentacao lida nao publica numero de varreduras BLE por janela; "
                        + "a casa se segura no proprio piso e nas duas regras da plataforma: "
                        + "nunca varrer em laco e sempre dar tempo limitado a varredura");
    }

    private static Plano planejarWifi(int apiNivel, Atividade atividade,
                                      long intervaloPedidoMs, boolean colheitaAlheia) {
        // Harvesting other apps' scans skips every budget check below, so such a plan never has
        // its interval raised.
        if (colheitaAlheia) {
            if (apiNivel < API_ESCUTA_PASSIVA_WIFI_DESDE) {
                return new Plano(Radio.WIFI, apiNivel, atividade, intervaloPedidoMs, intervaloPedidoMs,
                        SEM_LIMITE_PUBLICADO, SEM_JANELA_PUBLICADA, true, false,
                        "colher a varredura alheia pela broadcast so existe do Android 29 para frente; "
                                + "a API informada e " + apiNivel);
            }
            return new Plano(Radio.WIFI, apiNivel, atividade, intervaloPedidoMs, intervaloPedidoMs,
                    SEM_LIMITE_PUBLICADO, SEM_JANELA_PUBLICADA, false, true,
                    "nao gasta orcamento proprio: o app aproveita as varreduras que o sistema "
                            + "ou outro app ja rodaram no aparelho");
        }
        // Below API 26 any interval, even 0 ms, is approved unchanged.
        if (apiNivel < API_LIMITE_WIFI_DESDE) {
            return new Plano(Radio.WIFI, apiNivel, atividade, intervaloPedidoMs, intervaloPedidoMs,
                    SEM_LIMITE_PUBLICADO, SEM_JANELA_PUBLICADA, true, true,
                    "sem limite publicado para a API informada (" + apiNivel + "); a casa planeja "
                            + "como se o aparelho fosse dos que tem restricao, porque um celular velho "
                            + "no recinto nao pode virar dependencia de comportamento");
        }
        boolean primeiroPlano = atividade == Atividade.PRIMEIRO_PLANO;
        int varredurasPorJanela;
        long janelaMs;
        String motivo;
        // Foreground at API 28 and above is the only case that gets the 4-per-2-minutes budget.
        if (primeiroPlano && apiNivel >= API_LIMITE_WIFI_APERTADO_DESDE) {
            varredurasPorJanela = WIFI_VARREDURAS_POR_2MIN_PRIMEIRO_PLANO;
            janelaMs = JANELA_2_MIN_MS;
            motivo = WIFI_VARREDURAS_POR_2MIN_PRIMEIRO_PLANO
                    + " varreduras por janela de 2 minutos, que e o orcamento publicado para app em primeiro plano";
        } else if (primeiroPlano) {
            varredurasPorJanela = SEM_LIMITE_PUBLICADO;
            janelaMs = SEM_JANELA_PUBLICADA;
            motivo = "a pagina lida publica o numero de segundo plano para as API 26 e 27 e "
                    + "nao da um teto para primeiro plano nelas; a casa nao inventa o numero";
        } else {
            // Segundo plano, com ou sem servico: vale o orcamento de segundo plano.
            janelaMs = JANELA_30_MIN_MS;
            if (apiNivel < API_LIMITE_WIFI_APERTADO_DESDE) {
                motivo = "Android 8.0 e 8.1: cada app em segundo plano pode varrer 1 vez em cada janela de "
                        + "30 minutos - o numero publicado para estas API e por app, nao somado entre apps";
            } else {
                motivo = "servico em primeiro plano nao compra orcamento de primeiro plano: para a varredura "
                        + "Wi-Fi o app continua sendo segundo plano, e todos os apps em segundo plano juntos "
                        + "tem 1 varredura por 30 minutos";
            }
            // Both background branches share one budget; only the explanation changes with the API
            // level.
            varredurasPorJanela = WIFI_VARREDURAS_POR_30MIN_SEGUNDO_PLANO;
        }
        long intervaloMinimo = varredurasPorJanela == SEM_LIMITE_PUBLICADO
                ? 0L
                : janelaMs / varredurasPorJanela;
        // A request is approved only if it already meets the spacing. At API 30 in the foreground,
        // 10000 ms is raised to 30000 ms and refused, while 60000 ms stays as it is and is
        // approved.
        long intervaloEfetivo = Math.max(intervaloPedidoMs, intervaloMinimo);
        boolean aprovado = intervaloEfetivo == intervaloPedidoMs;
        if (!aprovado) {
            motivo += "; o pedido de " + intervaloPedidoMs + " ms nao cabe no orcamento, a plataforma cobra "
                    + "no minimo " + intervaloMinimo + " ms entre varreduras, e o silencio que ela causa "
                    + "pode ser lido como ausencia onde nao houve ausencia";
        }
        return new Plano(Radio.WIFI, apiNivel, atividade, intervaloPedidoMs, intervaloEfetivo,
                varredurasPorJanela, janelaMs, true, aprovado, motivo);
    }

    /**
     * Maior intervalo entre amostras que ainda deixa a zona confirmar entrada e
     * saída dentro das suas janelas; {@link Long#MAX_VALUE} quando não há teto.
     */
    public static long intervaloMaximoDeChegada(ZonaConfig zona) {
        if (zona == null) {
            throw new IllegalArgumentException("zona vazia");
        }
        // The tighter of the entry and exit ceilings wins. For example, entry 10000 ms with 3
        // votes gives 5000 and exit 20000 ms with 2 votes gives 20000, so the result is 5000.
        return Math.min(tetoParaConfirmar(zona.janelaConfirmacaoEntradaMs(), zona.votosEntrada()),
                tetoParaConfirmar(zona.janelaConfirmacaoSaidaMs(), zona.votosSaida()));
    }

    private static long tetoParaConfirmar(long janelaConfirmacaoMs, int votos) {
        if (votos <= 1) {
            // Um voto so confirma com qualquer intervalo.
            return Long.MAX_VALUE;
        }
        // v votes inside a window need v - 1 gaps between samples, so each gap can be at most
        // window / (v - 1). Integer division rounds down, for example 10000 / 2 = 5000.
        return janelaConfirmacaoMs / (votos - 1);
    }

    /**
     * @return mensagem do conflito entre o intervalo efetivo do plano e as
     *         janelas da zona, ou {@code null} quando não há conflito.
     */
    public static String conflitoDeJanela(ZonaConfig zona, Plano plano) {
        if (plano == null) {
            throw new IllegalArgumentException("plano vazio");
        }
        // A null zone is rejected inside intervaloMaximoDeChegada, after the plan has been
        // checked.
        long teto = intervaloMaximoDeChegada(zona);
        // An effective interval exactly at the ceiling counts as no conflict.
        if (teto == Long.MAX_VALUE || plano.intervaloEfetivoMs <= teto) {
            return null;
        }
        // The message quotes the entry window and entry vote count next to the combined ceiling.
        return "a zona " + zona.codigo() + " exige " + zona.votosEntrada()
                + " amostras dentro de " + zona.janelaConfirmacaoEntradaMs() + " ms e o radio "
                + "entrega a cada " + plano.intervaloEfetivoMs + " ms: o teto seria " + teto
                + " ms. Nenhuma entrada seria confirmada nesse arranjo, e o painel apareceria "
                + "cinza por falta de leitura, nao por lotacao";
    }

    /**
     * Returns fixed explanatory text; nothing is computed.
     */
    public static String motivoParaNaoFiltrarPorEndereco() {
        return "a casa nao guarda endereco fisico de nada: a ancora e o codigo da tag que vai "
                + "dentro do anuncio. O Android moderno rotaciona o endereco do aparelho, entao "
                + "um filtro por endereco so diria que alguem mudou de estrategia de privacidade";
    }
}
