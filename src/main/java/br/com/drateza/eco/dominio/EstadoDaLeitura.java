/*
 * Maps boolean facts about the reading to a Veredito pairing an Estado with a Motivo, with one
 * decision chain for Bluetooth and one for the local network. Each chain checks its inputs in a
 * fixed order and returns on the first match, so an earlier fact hides every later one. The time
 * helpers produce some of those booleans by comparing elapsed time against the budget constants
 * through one shared check.
 */
package br.com.drateza.eco.dominio;

/**
 * Decide o estado da leitura durante o turno, para o Bluetooth e para a rede
 * local, a partir de perguntas ja respondidas.
 *
 * Nao conhece Android. A checagem de cada radio vem de fora ja respondida,
 * num booleano por vez, e a ORDEM das verificacoes fica aqui, num lugar so.
 */
public final class EstadoDaLeitura {

    /** O estado mostrado ao operador. */
    public enum Estado {
        /** A leitura ainda nao foi iniciada. */
        NAO_INICIADO,
        /** Lendo. */
        ATIVO,
        /** O proprio operador pausou. */
        PAUSADO_PELO_OPERADOR,
        /** Parado por algo que pede uma acao; o motivo diz qual. */
        BLOQUEADO_ACAO_NECESSARIA
    }

    /** Por que a leitura esta bloqueada. */
    public enum Motivo {
        NENHUM,
        PERMISSAO_FALTANDO,
        BLUETOOTH_DESLIGADO,
        AGUARDANDO_ANDROID,
        MOTOR_SEM_CONFIRMACAO,
        MOTOR_SEM_AMOSTRA,
        RADIO_WIFI_DESLIGADO,
        SEM_CONEXAO_WIFI,
        RELOGIO_DO_TURNO_PARADO,
        ESCUTA_RECUSADA
    }

    /** Orcamento do relogio do turno. */
    public static final long ORCAMENTO_RELOGIO_MS = 90_000L;

    /** Orcamento da prova de vida do motor. */
    public static final long ORCAMENTO_PROVA_DE_VIDA_MS = 90_000L;

    /** Orcamento para aguardar a confirmacao do Android. */
    public static final long ORCAMENTO_CONFIRMACAO_MS = 15_000L;

    /**
     * Immutable pair of state and reason; the constructor is package-private, so code outside this
     * package can only read verdicts.
     */
    public static final class Veredito {
        public final Estado estado;
        public final Motivo motivo;

        Veredito(Estado estado, Motivo motivo) {
            this.estado = estado;
            this.motivo = motivo;
        }

        @Override
        public String toString() {
            return estado.name() + "/" + motivo.name();
        }
    }

    private EstadoDaLeitura() {}

    /**
     * @param monitorando         se o usuario ligou a leitura
     * @param pausadoPeloOperador se o usuario pausou a leitura
     * @param motorConfirmado     se o motor confirmou que esta rodando
     * @param motorVivo           se o motor tem amostra recente (prova de vida)
     * @param temPermissao        se a permissao necessaria foi concedida
     * @param btDisponivel        se o Bluetooth esta ligado
     * @param aguardando          se ainda aguarda a resposta do Android
     */
    public static Veredito doBluetooth(boolean monitorando, boolean pausadoPeloOperador,
                                       boolean motorConfirmado, boolean motorVivo,
                                       boolean temPermissao,
                                       boolean btDisponivel, boolean aguardando) {
        // Confirmation is checked before monitorando, so a confirmed motor yields ATIVO or
        // MOTOR_SEM_AMOSTRA even when reading is off or paused.
        if (motorConfirmado) {
            // Motor confirmado: so a prova de vida decide entre ativo e sem amostra.
            return motorVivo ? new Veredito(Estado.ATIVO, Motivo.NENHUM)
                : new Veredito(Estado.BLOQUEADO_ACAO_NECESSARIA, Motivo.MOTOR_SEM_AMOSTRA);
        }
        // pausadoPeloOperador only matters here; with monitoring on, it is ignored.
        if (!monitorando) {
            return new Veredito(
                pausadoPeloOperador ? Estado.PAUSADO_PELO_OPERADOR : Estado.NAO_INICIADO,
                Motivo.NENHUM);
        }
        if (!temPermissao) {
            return new Veredito(Estado.BLOQUEADO_ACAO_NECESSARIA,
                Motivo.PERMISSAO_FALTANDO);
        }
        if (!btDisponivel) {
            return new Veredito(Estado.BLOQUEADO_ACAO_NECESSARIA,
                Motivo.BLUETOOTH_DESLIGADO);
        }

        // Waiting counts only after permission and Bluetooth pass. Example: monitoring on,
        // permission granted, Bluetooth on, not waiting and motor not confirmed falls through to
        // MOTOR_SEM_CONFIRMACAO.
        if (aguardando) {
            return new Veredito(Estado.BLOQUEADO_ACAO_NECESSARIA,
                Motivo.AGUARDANDO_ANDROID);
        }

        return new Veredito(Estado.BLOQUEADO_ACAO_NECESSARIA,
            Motivo.MOTOR_SEM_CONFIRMACAO);
    }

    /**
     * @param turnoAberto    se o turno ja esta aberto
     * @param motorVivo      se a escuta da rede esta viva
     * @param escutaIniciada se ja houve um pedido de escuta
     * @param chegouVida     se o relogio do turno esta vivo
     * @param wifiLigado     se o radio Wi-Fi esta ligado
     * @param wifiDaRede     se ha conexao com a rede Wi-Fi
     */
    public static Veredito daRedeLocal(boolean turnoAberto, boolean motorVivo,
                                       boolean escutaIniciada, boolean chegouVida,
                                       boolean wifiLigado, boolean wifiDaRede) {
        // An open shift is decided by chegouVida alone; the listener, Wi-Fi and connection inputs
        // are not consulted.
        if (turnoAberto) {
            return new Veredito(
                chegouVida ? Estado.ATIVO
                           : Estado.BLOQUEADO_ACAO_NECESSARIA,
                chegouVida ? Motivo.NENHUM : Motivo.RELOGIO_DO_TURNO_PARADO);
        }
        // A live listener means ATIVO even if the Wi-Fi flags are false, since those are checked
        // later.
        if (motorVivo) {
            return new Veredito(Estado.ATIVO, Motivo.NENHUM);
        }
        if (!escutaIniciada) {
            return new Veredito(Estado.NAO_INICIADO, Motivo.NENHUM);
        }
        if (!wifiLigado) {
            return new Veredito(Estado.BLOQUEADO_ACAO_NECESSARIA,
                Motivo.RADIO_WIFI_DESLIGADO);
        }
        if (!wifiDaRede) {
            return new Veredito(Estado.BLOQUEADO_ACAO_NECESSARIA,
                Motivo.SEM_CONEXAO_WIFI);
        }
        // Conectado e com a escuta pedida, mas sem escuta viva.
        return new Veredito(Estado.BLOQUEADO_ACAO_NECESSARIA,
            Motivo.ESCUTA_RECUSADA);
    }

    /** A mesma regua para o relogio, a prova de vida e a espera. */
    public static boolean relogioVivo(long agoraMs, long ultimoRegistroMs) {
        return dentroDoOrcamento(agoraMs, ultimoRegistroMs, ORCAMENTO_RELOGIO_MS);
    }

    public static boolean provaDeVida(long agoraMs, long ultimaVoltaMs) {
        return dentroDoOrcamento(agoraMs, ultimaVoltaMs, ORCAMENTO_PROVA_DE_VIDA_MS);
    }

    /** Se o pedido ao Android ainda esta dentro do prazo de confirmacao. */
    public static boolean aindaAguardando(long agoraMs, long pedidoEmMs) {
        // With the 15000 ms budget, a request made at 100000 is still awaited at 115000 but not at
        // 115001.
        return dentroDoOrcamento(agoraMs, pedidoEmMs, ORCAMENTO_CONFIRMACAO_MS);
    }

    private static boolean dentroDoOrcamento(long agoraMs, long quandoMs,
                                             long orcamentoMs) {
        // A zero or negative timestamp counts as never recorded and always fails.
        if (quandoMs <= 0) {
            return false;
        }
        // The bound is inclusive and a future timestamp fails. With the 90000 ms budget and now at
        // 200000: last 110000 gives 90000 and passes, last 109999 gives 90001 and fails, last
        // 210000 gives -10000 and fails.
        long decorrido = agoraMs - quandoMs;
        return decorrido >= 0 && decorrido <= orcamentoMs;
    }
}
