/*
 * Computes a zone's schedule line for the panel: the nearest strictly future opening or closing of
 * any active period, or a degraded line when there is nothing to compute. Each value is immutable
 * and carries a type, text, reason and instant, with SEM_MOMENTO when the type has no instant.
 * Period boundaries are minutes of the day, turned into instants in the device's zone through
 * FormatadorTempo.deMinutoDoDia. proximaJanela checks its inputs in a fixed order before it scans
 * the periods.
 */
package br.com.drateza.eco.dominio;

/**
 * Linha de operacao da zona no painel: quando a proxima janela da agenda
 * abre ou fecha, ou a confissao do que o Eco nao enxerga. Funcao pura.
 *
 * O Eco monitora presenca de UNIDADE, nunca transacao: volume de venda,
 * pico de faturamento e afins NAO SAO MEDIDOS AQUI.
 */
public final class LinhaDeOperacao {

    /** {@link #momentoMs()} quando o tipo nao tem instante a oferecer. */
    public static final long SEM_MOMENTO = -1L;

    public enum Tipo {
        /** Ha uma janela futura agendada. */
        PROXIMA_JANELA,
        /** A agenda tem periodos, mas todos inativos. */
        NENHUMA_JANELA,
        /** Nada a calcular: agenda ausente ou vazia, ou relogio indisponivel. */
        DADOS_INDISPONIVEIS,
        /** O Eco nao modela transacoes agendadas. */
        TRANSACAO_NAO_MODELIZADA
    }

    private final Tipo tipo;
    private final String texto;
    private final String motivo;
    /**
     * Absolute instant of the chosen boundary, or SEM_MOMENTO for every degraded type.
     */
    private final long momentoMs;

    private LinhaDeOperacao(Tipo tipo, String texto, String motivo, long momentoMs) {
        this.tipo = tipo;
        this.texto = texto;
        this.motivo = motivo;
        this.momentoMs = momentoMs;
    }

    /**
     * Proxima abertura ou fechamento da agenda num horizonte de um dia.
     * Sempre estritamente futuro.
     *
     * Ordem das regras: sem agenda, agenda vazia, sem relogio, janelas
     * futuras, e por fim todos os periodos inativos.
     */
    public static LinhaDeOperacao proximaJanela(AgendaPeriodos agenda, long agoraMs) {
        if (agenda == null) {
            return dadosIndisponiveis("nenhuma agenda de periodos entregue ao painel");
        }
        if (agenda.listar().isEmpty()) {
            return dadosIndisponiveis("a agenda nao tem nenhum periodo cadastrado");
        }
        // Instante zero ou negativo: relogio ainda nao disponivel.
        if (agoraMs <= 0) {
            // The clock check runs after the agenda checks, so a missing agenda is reported even
            // when the clock is also missing.
            return dadosIndisponiveis("o relogio do aparelho nao chegou (instante " + agoraMs + ")");
        }

        // Tomorrow's anchor is now plus 86_400_000 ms, one day.
        final long limiteMs = agoraMs + 86_400_000L;
        PeriodoOperacao melhor = null;
        long melhorMomentoMs = Long.MAX_VALUE;
        boolean melhorAbre = false;
        for (PeriodoOperacao p : agenda.listar()) {
            if (!p.ativo()) continue;
            // Index 0 is the opening and index 1 is the closing. melhorAbre later records which of
            // the two won.
            long[] minutos = {p.minutoInicio(), p.minutoFim()};
            // Ancora hoje e amanha: cobre janelas que cruzam a meia-noite.
            long[] ancoras = {agoraMs, limiteMs};
            // Each boundary is placed on today's and tomorrow's local day, giving four candidates
            // per active period. A candidate must be strictly after now, and the strict less-than
            // keeps the first-seen candidate on ties.
            for (int indice = 0; indice < 2; indice++) {
                for (long ancoraMs : ancoras) {
                    long momentoMs = FormatadorTempo.deMinutoDoDia((int) minutos[indice], ancoraMs);
                    if (momentoMs > agoraMs && momentoMs < melhorMomentoMs) {
                        melhorMomentoMs = momentoMs;
                        melhorAbre = indice == 0;
                        melhor = p;
                    }
                }
            }
        }
        // Reached when no candidate was found after now, which includes a list in which every
        // period is inactive.
        if (melhor == null) {
            return new LinhaDeOperacao(Tipo.NENHUMA_JANELA,
                    "nenhuma janela futura agendada",
                    "a agenda tem periodos, mas todos estao inativos",
                    SEM_MOMENTO);
        }

        // Arredonda para cima, com piso de 1 min.
        long faltaMs = melhorMomentoMs - agoraMs;
        // Rounds up to whole minutes. Example: 90_001 ms gives (90_001 + 59_999) / 60_000 = 2, and
        // 1 ms gives 1.
        long faltaMin = Math.max(1L, (faltaMs + 59_999L) / 60_000L);
        String hora = FormatadorTempo.rotuloDeMinuto(
                melhorAbre ? melhor.minutoInicio() : melhor.minutoFim());
        // Example shapes: "abre em 2 min (rotulo, 11:30)" for an opening, and "fecha em 45 min
        // (rotulo, ate 18:00)" for a closing.
        String texto = (melhorAbre ? "abre em " : "fecha em ")
                + faltaMin + " min (" + melhor.rotulo()
                + (melhorAbre ? ", " : ", ate ") + hora + ")";
        // The justification is the period code with ".inicio" or ".fim" appended.
        return new LinhaDeOperacao(Tipo.PROXIMA_JANELA, texto,
                melhor.codigo() + (melhorAbre ? ".inicio" : ".fim"),
                melhorMomentoMs);
    }

    /** Linha de dados indisponiveis com o motivo informado. */
    public static LinhaDeOperacao dadosIndisponiveis(String porque) {
        // A null or blank reason becomes "motivo nao informado", and any other reason is trimmed.
        String motivo = porque == null || porque.trim().isEmpty()
                ? "motivo nao informado" : porque.trim();
        return new LinhaDeOperacao(Tipo.DADOS_INDISPONIVEIS,
                "dados indisponiveis (" + motivo + ")", motivo, SEM_MOMENTO);
    }

    /**
     * A recusa do que nao cabe no Eco: transacoes agendadas.
     */
    public static LinhaDeOperacao semAgendaDeTransacoes() {
        return new LinhaDeOperacao(Tipo.TRANSACAO_NAO_MODELIZADA,
                "o Eco nao modela transacoes agendadas",
                "nenhuma tabela de transacao, pedido, reserva ou evento no esquema local",
                SEM_MOMENTO);
    }

    public String texto() {
        return texto;
    }

    public String motivo() {
        return motivo;
    }

    public Tipo tipo() {
        return tipo;
    }

    /**
     * Instante absoluto da abertura ou fechamento (ms desde o epoch), ou
     * {@link #SEM_MOMENTO} quando o tipo nao tem instante a oferecer.
     */
    public long momentoMs() {
        return momentoMs;
    }

    /** True para todo tipo que nao e PROXIMA_JANELA. */
    public boolean ehDegradacao() {
        // Every type except PROXIMA_JANELA counts as degraded, including TRANSACAO_NAO_MODELIZADA.
        return tipo != Tipo.PROXIMA_JANELA;
    }

    @Override
    public String toString() {
        // SEM_MOMENTO prints as "-". Any other instant prints as a short local date and time.
        return "LinhaDeOperacao{" + tipo + " \"" + texto + "\" momento="
                + (momentoMs == SEM_MOMENTO ? "-" : FormatadorTempo.deDataHoraCurta(momentoMs))
                + "}";
    }
}
