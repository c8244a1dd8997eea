/*
 * Tracks whether the app is asleep, and for each session id how many milliseconds of alert pause
 * have built up, so alert timing can discount sleep. dormir records when sleep starts. acordar
 * adds the elapsed sleep to each listed session's total. Queries add any sleep still running on
 * the fly, without storing it. sinalVisto snapshots a session's current total, and
 * pausaDesdeUltimoSinal reports only the pause gathered after that snapshot. serializar and
 * restaurar round-trip the whole state as a versioned, pipe-delimited string.
 */
package br.com.drateza.eco.dominio;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Estado operacional do app (acordado ou dormindo) e contabilidade de pausa por sessao.
 */
public final class ModoOperacao {
    private static final String VERSAO = "1";
    private static final String ACORDADO = "A";
    private static final String DORMINDO = "D";

    private boolean dormindo;
    /**
     * Holds -1 while awake; restaurar accepts the awake state only with exactly this value.
     */
    private long dormindoDesde = -1L;
    /**
     * Insertion order is kept, so serializar writes sessions in the order they were first
     * registered.
     */
    private final Map<String, PausaSessao> pausasPorSessao = new LinkedHashMap<>();

    /**
     * Null or empty input yields a fresh awake state. Any malformed part throws
     * IllegalArgumentException instead of being skipped.
     */
    public static ModoOperacao restaurar(String persistido) {
        ModoOperacao modo = new ModoOperacao();
        if (persistido == null || persistido.length() == 0) return modo;

        // The limit of 4 leaves every later '|' inside the sessions part. For example,
        // "1|D|500|3:abc:200:50;" splits into version, state, sleep start and sessions.
        String[] partes = persistido.split("\\|", 4);
        if (partes.length != 4 || !"1".equals(partes[0])) {
            throw new IllegalArgumentException("estado de operacao persistido invalido");
        }

        long inicioPersistido = parseLong(partes[2], "inicio do sono");
        // An asleep state needs a non-negative start.
        if (DORMINDO.equals(partes[1])) {
            if (inicioPersistido < 0L) {
                throw new IllegalArgumentException("inicio do sono persistido invalido");
            }
            modo.dormindo = true;
            modo.dormindoDesde = inicioPersistido;
        } else if (ACORDADO.equals(partes[1]) && inicioPersistido == -1L) {
            modo.dormindo = false;
            modo.dormindoDesde = -1L;
        } else {
            throw new IllegalArgumentException("estado de operacao persistido desconhecido");
        }

        // Cada registro: <tamanho do id>:<id>:<pausa acumulada>:<pausa no ultimo sinal>;
        String sessoes = partes[3];
        int inicio = 0;
        while (inicio < sessoes.length()) {
            int doisPontos = sessoes.indexOf(':', inicio);
            if (doisPontos < 0) {
                throw new IllegalArgumentException("registro de pausa persistido incompleto");
            }
            // The length prefix lets ids contain ':' or ';'. Tracing "3:abc:200:50;": the size is
            // 3, the id spans indexes 2 to 5 ("abc"), the total is 200, the snapshot is 50, and
            // the next record starts at 13.
            int tamanho = inteiro(sessoes.substring(inicio, doisPontos), "tamanho do id");
            int idInicio = doisPontos + 1;
            if (tamanho <= 0 || tamanho > sessoes.length() - idInicio) {
                throw new IllegalArgumentException("id de sessao persistido invalido");
            }
            int idFim = idInicio + tamanho;
            // The id must be followed by a ':', which also rules out an id that runs to the end of
            // the string.
            if (idFim >= sessoes.length() || sessoes.charAt(idFim) != ':') {
                throw new IllegalArgumentException("id de sessao persistido invalido");
            }
            String idSessao = sessoes.substring(idInicio, idFim);
            int acumuladaInicio = idFim + 1;
            int acumuladaFim = sessoes.indexOf(':', acumuladaInicio);
            // If acumuladaFim is -1, this becomes 0, but the check below rejects the record before
            // either index is used.
            int silenciosaInicio = acumuladaFim + 1;
            int silenciosaFim = sessoes.indexOf(';', silenciosaInicio);
            if (acumuladaFim < 0 || silenciosaFim < 0) {
                throw new IllegalArgumentException("registro de pausa persistido incompleto");
            }
            long acumuladaMs = parseLong(sessoes.substring(acumuladaInicio, acumuladaFim), "pausa acumulada");
            long silenciosaMs = parseLong(sessoes.substring(silenciosaInicio, silenciosaFim), "pausa no ultimo sinal");
            // A snapshot larger than its total is rejected while awake, as is a repeated id. While
            // asleep the snapshot may include the ongoing sleep, which the total gets only on waking.
            if (acumuladaMs < 0L || silenciosaMs < 0L || (!modo.dormindo && silenciosaMs > acumuladaMs)
                    || modo.pausasPorSessao.containsKey(idSessao)) {
                throw new IllegalArgumentException("valores de pausa persistidos invalidos");
            }
            modo.pausasPorSessao.put(idSessao, new PausaSessao(acumuladaMs, silenciosaMs));
            inicio = silenciosaFim + 1;
        }
        return modo;
    }

    public boolean dormir(long instante, Iterable<Sessao> sessoesComPacotes) {
        // A second call while asleep changes nothing and keeps the original start.
        if (dormindo) return false;
        if (instante < 0L) throw new IllegalArgumentException("instante do sono invalido");
        // Creates zero entries for sessions not yet tracked, so they already appear in serializar
        // output while asleep.
        for (Sessao sessao : sessoesComPacotes) obterPausaDaSessao(sessao.idLocal());
        dormindo = true;
        dormindoDesde = instante;
        return true;
    }

    public boolean acordar(long instante, Iterable<Sessao> sessoesComPacotes) {
        if (!dormindo) return false;
        // This is clamped to 0 when instante is before the recorded start.
        long duracao = duracaoSono(instante);
        for (Sessao sessao : sessoesComPacotes) {
            PausaSessao pausa = obterPausaDaSessao(sessao.idLocal());
            // Each listed session gets the same duration. Sessions not listed get nothing for this
            // sleep.
            pausa.acumuladaMs = somar(pausa.acumuladaMs, duracao);
        }
        dormindo = false;
        dormindoDesde = -1L;
        return true;
    }

    public boolean estaDormindo() { return dormindo; }

    public long duracaoSono(long instante) {
        return dormindo ? Math.max(0L, instante - dormindoDesde) : 0L;
    }

    public long pausaAlertasDaSessao(String idSessao, long instante) {
        PausaSessao pausa = pausasPorSessao.get(idSessao);
        long pausaMs = pausa == null ? 0L : pausa.acumuladaMs;
        // The ongoing sleep is counted only in the returned value, not stored. An instante at or
        // before the start adds nothing.
        if (dormindo && instante > dormindoDesde) {
            pausaMs = somar(pausaMs, instante - dormindoDesde);
        }
        return pausaMs;
    }

    public long pausaDesdeUltimoSinal(String idSessao, long instante) {
        PausaSessao pausa = pausasPorSessao.get(idSessao);
        long acumuladaNoUltimoSinal = pausa == null ? 0L : pausa.acumuladaNoUltimoSinalMs;
        // For example, with a total of 200, a snapshot of 50, and sleep since 500, an instante of
        // 600 gives 300 - 50 = 250.
        return Math.max(0L, pausaAlertasDaSessao(idSessao, instante) - acumuladaNoUltimoSinal);
    }

    public void sinalVisto(String idSessao, long instante) {
        PausaSessao pausa = obterPausaDaSessao(idSessao);
        // The snapshot includes any sleep still running, so only sleep after this point counts as
        // pause since the signal.
        pausa.acumuladaNoUltimoSinalMs = pausaAlertasDaSessao(idSessao, instante);
    }

    public boolean removerSessao(String idSessao) {
        return pausasPorSessao.remove(idSessao) != null;
    }

    public void reterSessoes(Set<String> idsComPacotesDisponiveis) {
        // Drops entries whose ids are missing from the set; the set passed in is not modified.
        pausasPorSessao.keySet().retainAll(idsComPacotesDisponiveis);
    }

    public Map<String, Long> pausasAlertas(long instante, Iterable<Sessao> sessoes) {
        Map<String, Long> valores = new LinkedHashMap<>();
        for (Sessao sessao : sessoes) {
            valores.put(sessao.idLocal(), pausaAlertasDaSessao(sessao.idLocal(), instante));
        }
        // Read-only view. Sessions without an entry still appear, with only the ongoing sleep
        // counted.
        return Collections.unmodifiableMap(valores);
    }

    public Map<String, Long> pausasDesdeUltimoSinal(long instante, Iterable<Sessao> sessoes) {
        Map<String, Long> valores = new LinkedHashMap<>();
        for (Sessao sessao : sessoes) {
            valores.put(sessao.idLocal(), pausaDesdeUltimoSinal(sessao.idLocal(), instante));
        }
        return Collections.unmodifiableMap(valores);
    }

    public String serializar() {
        StringBuilder saida = new StringBuilder(VERSAO).append('|')
                .append(dormindo ? DORMINDO : ACORDADO).append('|')
                .append(dormindo ? dormindoDesde : -1L).append('|');
        for (Map.Entry<String, PausaSessao> item : pausasPorSessao.entrySet()) {
            String id = item.getKey();
            PausaSessao pausa = item.getValue();
            // Uses the same record layout that restaurar parses, with the id length first.
            saida.append(id.length()).append(':').append(id).append(':')
                    .append(pausa.acumuladaMs).append(':')
                    .append(pausa.acumuladaNoUltimoSinalMs).append(';');
        }
        return saida.toString();
    }

    /**
     * Package-private way to register a session with zero pause if it is not yet tracked.
     */
    void registrarSessao(String idSessao) { obterPausaDaSessao(idSessao); }

    /**
     * Lazily creates an entry with both values at zero, so every write path goes through here.
     */
    private PausaSessao obterPausaDaSessao(String idSessao) {
        PausaSessao pausa = pausasPorSessao.get(idSessao);
        if (pausa == null) {
            pausa = new PausaSessao(0L, 0L);
            pausasPorSessao.put(idSessao, pausa);
        }
        return pausa;
    }

    private static int inteiro(String valor, String nome) {
        try { return Integer.parseInt(valor); }
        catch (NumberFormatException erro) {
            throw new IllegalArgumentException(nome + " persistido invalido", erro);
        }
    }

    private static long parseLong(String valor, String nome) {
        try { return Long.parseLong(valor); }
        catch (NumberFormatException erro) {
            throw new IllegalArgumentException(nome + " persistido invalido", erro);
        }
    }

    private static long somar(long atual, long acrescimo) {
        // Saturates at Long.MAX_VALUE instead of wrapping. A zero or negative increment is added
        // as is.
        if (acrescimo > 0L && atual > Long.MAX_VALUE - acrescimo) return Long.MAX_VALUE;
        return atual + acrescimo;
    }

    /**
     * Mutable holder for one session's total pause and its value at the last signal.
     */
    private static final class PausaSessao {
        long acumuladaMs;
        long acumuladaNoUltimoSinalMs;

        PausaSessao(long acumuladaMs, long acumuladaNoUltimoSinalMs) {
            this.acumuladaMs = acumuladaMs;
            this.acumuladaNoUltimoSinalMs = acumuladaNoUltimoSinalMs;
        }
    }
}
