/*
 * Holds the immutable tuning of one zone: RSSI hysteresis thresholds, noise floor, entry and exit
 * vote counts with their confirmation windows, signal-loss window, optional inferred close and
 * session cap. It rejects inconsistent combinations when built. The two preset factories and the
 * three com* copy methods all go through the single constructor, so every rule it checks also
 * applies to derived copies. Callers read values through plain accessors, classify a reading with
 * classificar, and derive a drift window from the loss and exit-confirmation windows.
 */
package br.com.drateza.eco.dominio;

/**
 * Configuração de UMA zona: histerese de RSSI, votos e janelas de confirmação,
 * perda de sinal, fechamento inferido e teto de sessão.
 */
public final class ZonaConfig {

    public static final String TIPO_PONTO = "PONTO";
    public static final String TIPO_AREA = "AREA";

    private final String codigo;
    private final String rotulo;
    private final String tipo;

    // Histerese de intensidade. rssiEntrada > rssiSaida SEMPRE: a banda é a
    // histerese. Largura mínima 6 dB.
    private final int rssiEntrada;
    private final int rssiSaida;

    // RSSI piso: leitura abaixo disso é RUÍDO.
    private final int rssiPiso;

    // Janelas de confirmação de entrada e de saída.
    private final int votosEntrada;
    private final long janelaConfirmacaoEntradaMs;
    private final int votosSaida;
    private final long janelaConfirmacaoSaidaMs;

    // Janela de voto.
    private final long janelaVotoMs;

    // Janela de perda de sinal. Precisa ser maior que a confirmação de saída.
    private final long janelaPerdaMs;

    // Fechamento INFERIDO da sessão por tempo; quando ligado, precisa vir
    // depois da janela de perda.
    private final boolean fechamentoInferido;
    private final long janelaFechamentoInferidoMs;

    // Teto de duração de sessão.
    private final long tetoSessaoMs;

    public ZonaConfig(
            String codigo,
            String rotulo,
            String tipo,
            int rssiEntrada,
            int rssiSaida,
            int rssiPiso,
            int votosEntrada,
            long janelaConfirmacaoEntradaMs,
            int votosSaida,
            long janelaConfirmacaoSaidaMs,
            long janelaVotoMs,
            long janelaPerdaMs,
            boolean fechamentoInferido,
            long janelaFechamentoInferidoMs,
            long tetoSessaoMs) {
        this.codigo = exigeTexto(codigo, "codigo");
        // A null or blank label falls back to the already trimmed code, so rotulo is never empty;
        // codigo " sala1 " with rotulo " " gives rotulo "sala1".
        this.rotulo = (rotulo == null || rotulo.trim().isEmpty()) ? this.codigo : rotulo.trim();
        // Any tipo other than the exact string PONTO, including null, "ponto" or " PONTO ", is
        // stored as AREA, so ehArea is true for everything not exactly PONTO.
        this.tipo = TIPO_PONTO.equals(tipo) ? TIPO_PONTO : TIPO_AREA;

        // Checks run in this order before any field is assigned, so the first broken rule decides
        // the message; equal values such as -80 and -80 fail here rather than in the width check.
        if (rssiEntrada <= rssiSaida) {
            throw new IllegalArgumentException(
                    "banda de histerese invertida: entrada (" + rssiEntrada + ") precisa ser maior que saida (" + rssiSaida + ")");
        }
        // Width example: -68 and -84 give 16 dB and pass; -80 and -84 give 4 dB and are rejected.
        int banda = rssiEntrada - rssiSaida;
        if (banda < 6) {
            throw new IllegalArgumentException(
                    "banda de histerese estreita demais (" + banda + " dB): abaixo de 6 dB o ruido vira saida falsa");
        }
        // A floor equal to rssiSaida is allowed; only a floor strictly above the exit threshold
        // fails.
        if (rssiPiso > rssiSaida) {
            throw new IllegalArgumentException(
                    "rssiPiso (" + rssiPiso + ") nao pode ficar acima de rssiSaida (" + rssiSaida + ")"
                            + ", senao amostra de ruido vira evidencia de ausencia");
        }
        if (votosEntrada < 1 || votosSaida < 1) {
            throw new IllegalArgumentException("votos minimos precisam ser >= 1");
        }
        // Confirmation windows may be zero, but the vote and loss windows must be strictly
        // positive.
        if (janelaConfirmacaoEntradaMs < 0 || janelaConfirmacaoSaidaMs < 0
                || janelaVotoMs <= 0 || janelaPerdaMs <= 0) {
            throw new IllegalArgumentException("janelas invalidas");
        }
        // Strict comparison: a loss window equal to exit confirmation is rejected; the presets use
        // 45000 ms against 16000 ms and 12000 ms.
        if (janelaPerdaMs <= janelaConfirmacaoSaidaMs) {
            throw new IllegalArgumentException(
                    "janelaPerda (" + janelaPerdaMs + ") precisa ser maior que janelaConfirmacaoSaida ("
                            + janelaConfirmacaoSaidaMs + "), senao a perda atropela a histerese de saida");
        }
        // This window is only checked while the feature is on, so with fechamentoInferido false
        // any value, even zero or negative, is accepted.
        if (fechamentoInferido && janelaFechamentoInferidoMs <= janelaPerdaMs) {
            throw new IllegalArgumentException(
                    "fechamento inferido precisa vir depois da perda de sinal");
        }
        if (tetoSessaoMs <= 0) {
            throw new IllegalArgumentException("tetoSessaoMs precisa ser positivo");
        }

        this.rssiEntrada = rssiEntrada;
        this.rssiSaida = rssiSaida;
        this.rssiPiso = rssiPiso;
        this.votosEntrada = votosEntrada;
        this.janelaConfirmacaoEntradaMs = janelaConfirmacaoEntradaMs;
        this.votosSaida = votosSaida;
        this.janelaConfirmacaoSaidaMs = janelaConfirmacaoSaidaMs;
        this.janelaVotoMs = janelaVotoMs;
        this.janelaPerdaMs = janelaPerdaMs;
        this.fechamentoInferido = fechamentoInferido;
        this.janelaFechamentoInferidoMs = janelaFechamentoInferidoMs;
        this.tetoSessaoMs = tetoSessaoMs;
    }

    /** Defaults de zona de recinto. */
    public static ZonaConfig padraoRecinto(String codigo, String rotulo) {
        // Recinto preset: 16 dB band, floor -95 below exit -84, and loss 45000 ms above exit
        // confirmation 16000 ms, so it passes every constructor check.
        return new ZonaConfig(
                codigo, rotulo, TIPO_AREA,
                -68,           // entrada
                -84,           // saída (banda 16 dB)
                -95,           // piso de ruído
                3,             // votos de entrada
                6_000,         // confirmação de entrada
                2,             // votos de saída
                16_000,        // confirmação de saída
                20_000,        // janela de voto
                45_000,        // janela de perda de sinal
                false,         // sem fechamento inferido por padrão
                10 * 60_000,   // janela de fechamento inferido
                3 * 60 * 60_000L // teto de sessão: 3 h
        );
    }

    /** Defaults de ponto pequeno: confirmação mais curta. */
    public static ZonaConfig padraoPonto(String codigo, String rotulo) {
        // Point preset: same 16 dB band shifted 2 dB lower, fewer votes, shorter confirmations,
        // and a 30-minute (1800000 ms) session cap instead of 3 hours.
        return new ZonaConfig(
                codigo, rotulo, TIPO_PONTO,
                -70,
                -86,
                -95,
                2,
                4_000,
                1,
                12_000,
                20_000,
                45_000,
                false,
                10 * 60_000,
                30 * 60_000L
        );
    }

    private static String exigeTexto(String valor, String nome) {
        // Null and whitespace-only both count as empty; the value returned is the trimmed text.
        if (valor == null || valor.trim().isEmpty()) {
            throw new IllegalArgumentException(nome + " vazio");
        }
        return valor.trim();
    }

    public String codigo() { return codigo; }
    public String rotulo() { return rotulo; }
    public String tipo() { return tipo; }
    public boolean ehArea() { return TIPO_AREA.equals(tipo); }
    public int rssiEntrada() { return rssiEntrada; }
    public int rssiSaida() { return rssiSaida; }
    public int rssiPiso() { return rssiPiso; }
    public int votosEntrada() { return votosEntrada; }
    public long janelaConfirmacaoEntradaMs() { return janelaConfirmacaoEntradaMs; }
    public int votosSaida() { return votosSaida; }
    public long janelaConfirmacaoSaidaMs() { return janelaConfirmacaoSaidaMs; }
    public long janelaVotoMs() { return janelaVotoMs; }
    public long janelaPerdaMs() { return janelaPerdaMs; }
    public boolean fechamentoInferido() { return fechamentoInferido; }
    public long janelaFechamentoInferidoMs() { return janelaFechamentoInferidoMs; }
    public long tetoSessaoMs() { return tetoSessaoMs; }

    /**
     * Always at least 6, because the constructor rejects narrower or inverted bands.
     */
    public int larguraBandaDb() { return rssiEntrada - rssiSaida; }

    /** Classifica um RSSI contra a histerese desta zona. */
    public ClasseSinal classificar(Integer rssiDbm) {
        // A missing reading counts as noise, the same as a reading below the floor.
        if (rssiDbm == null) {
            return ClasseSinal.RUIDO;
        }
        // The floor comparison is strict: a reading exactly at rssiPiso, such as -95 with the
        // presets, goes on to ClasseSinal.de.
        if (rssiDbm.intValue() < rssiPiso) {
            return ClasseSinal.RUIDO;
        }
        return ClasseSinal.de(rssiDbm, rssiEntrada, rssiSaida);
    }

    /**
     * Janela de deriva dos limiares: o maior entre três janelas de perda e duas
     * confirmações de saída.
     */
    public long janelaDerivaMs() {
        // The constructor guarantees janelaPerdaMs > janelaConfirmacaoSaidaMs >= 0, so three loss
        // windows always exceed two exit confirmations and the result equals janelaPerdaMs * 3;
        // for the recinto preset that is 135000 ms against 32000 ms.
        return Math.max(janelaPerdaMs * 3L, janelaConfirmacaoSaidaMs * 2L);
    }

    /** Cópia com limiares deslocados. */
    public ZonaConfig comLimiares(int novaEntrada, int novaSaida) {
        // The copy goes through the constructor, so the shifted thresholds must still keep a band
        // of at least 6 dB with rssiPiso not above the new exit; otherwise
        // IllegalArgumentException is thrown and this instance stays as it was.
        return new ZonaConfig(
                codigo, rotulo, tipo,
                novaEntrada, novaSaida, rssiPiso,
                votosEntrada, janelaConfirmacaoEntradaMs,
                votosSaida, janelaConfirmacaoSaidaMs,
                janelaVotoMs, janelaPerdaMs,
                fechamentoInferido, janelaFechamentoInferidoMs, tetoSessaoMs
        );
    }

    /**
     * Cópia com votos, janelas de confirmação e janela de perda trocados.
     * Histerese intacta.
     */
    public ZonaConfig comJanelas(int novosVotosEntrada, long novaConfirmacaoEntradaMs,
                                 int novosVotosSaida, long novaConfirmacaoSaidaMs,
                                 long novaJanelaPerdaMs) {
        // Revalidated like any new instance: the new loss window must exceed the new exit
        // confirmation, and with inferred close on, the existing janelaFechamentoInferidoMs must
        // still exceed the new loss window.
        return new ZonaConfig(
                codigo, rotulo, tipo,
                rssiEntrada, rssiSaida, rssiPiso,
                novosVotosEntrada, novaConfirmacaoEntradaMs,
                novosVotosSaida, novaConfirmacaoSaidaMs,
                janelaVotoMs, novaJanelaPerdaMs,
                fechamentoInferido, janelaFechamentoInferidoMs, tetoSessaoMs
        );
    }

    /** Cópia com o fechamento INFERIDO e sua janela trocados. */
    public ZonaConfig comFechamentoInferido(boolean novoFechamentoInferido,
                                            long novaJanelaFechamentoInferidoMs) {
        // Turning inferred close on requires a window greater than the current janelaPerdaMs, so
        // more than 45000 ms for either preset.
        return new ZonaConfig(
                codigo, rotulo, tipo,
                rssiEntrada, rssiSaida, rssiPiso,
                votosEntrada, janelaConfirmacaoEntradaMs,
                votosSaida, janelaConfirmacaoSaidaMs,
                janelaVotoMs, janelaPerdaMs,
                novoFechamentoInferido, novaJanelaFechamentoInferidoMs, tetoSessaoMs
        );
    }

    @Override
    public String toString() {
        // Entry and exit use different separators, "@<" and "/<"; rotulo, rssiPiso, janelaVotoMs
        // and the session cap are left out.
        return "ZonaConfig{" + codigo + " " + tipo
                + " in=" + rssiEntrada + " out=" + rssiSaida + " banda=" + larguraBandaDb() + "dB"
                + " entrada=" + votosEntrada + "@<" + janelaConfirmacaoEntradaMs + "ms"
                + " saida=" + votosSaida + "/<" + janelaConfirmacaoSaidaMs + "ms"
                + " perda=" + janelaPerdaMs + "ms"
                + " inferido=" + fechamentoInferido + "}";
    }
}
