/*
 * Turns millisecond durations and epoch instants into short strings for the UI, and converts
 * between instants and minutes of the local day. The duration formatters work only from the
 * SEGUNDO, MINUTO and HORA constants. The instant formatters build a SimpleDateFormat on each call
 * and print in the JVM default time zone. The minute-of-day and civil-day helpers add the zone
 * offset in force at the instant before reducing, and deMinutoDoDia goes the other way by
 * anchoring at the local midnight of a reference instant. Every member is static and no state is
 * kept between calls.
 */
package br.com.drateza.eco.dominio;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formatacao de duracao e de instante para a UI.
 */
public final class FormatadorTempo {

    private static final long SEGUNDO = 1_000L;
    private static final long MINUTO = 60 * SEGUNDO;
    private static final long HORA = 60 * MINUTO;

    private FormatadorTempo() {}

    /**
     * Duracao curta por extenso: "2 s", "8 min", "6h56".
     */
    public static String deMs(long ms) {
        // A negative value is formatted as its magnitude with a leading minus, so -90_000 gives
        // "-1 min".
        if (ms < 0) return "-" + deMs(-ms);
        if (ms < SEGUNDO) return "< 1 s";
        if (ms < MINUTO) return (ms / SEGUNDO) + " s";
        if (ms < HORA) return (ms / MINUTO) + " min";
        // Worked example: 24_960_000 ms is 6 whole hours with 56 minutes left over, giving "6h56".
        // Exactly 25_200_000 ms leaves 0 minutes and takes the "7 h" form, with a space.
        long horas = ms / HORA;
        long minutos = (ms % HORA) / MINUTO;
        if (minutos == 0) return horas + " h";
        return horas + "h" + String.format(Locale.US, "%02d", minutos);
    }

    /** Cronometro H:MM:SS, ou MM:SS abaixo de uma hora. */
    public static String relogioDe(long ms) {
        // Negative input is clamped to 0 and prints "00:00". Example: 3_725_000 ms gives 1 hour, 2
        // minutes and 5 seconds, so "1:02:05". Hours are not zero-padded, while minutes and
        // seconds are.
        long total = Math.max(0, ms);
        long horas = total / HORA;
        long minutos = (total % HORA) / MINUTO;
        long segundos = (total % MINUTO) / SEGUNDO;
        if (horas > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", horas, minutos, segundos);
        }
        return String.format(Locale.US, "%02d:%02d", minutos, segundos);
    }

    /** Instante absoluto (dd/MM/yyyy HH:mm:ss). */
    public static String deInstante(long instanteMs) {
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between callers.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)
                .format(new Date(instanteMs));
    }

    /** So a hora (HH:mm:ss). */
    public static String deHora(long instanteMs) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US)
                .format(new Date(instanteMs));
    }

    /** Data-hora curta: "21/07 08:30". */
    public static String deDataHoraCurta(long instanteMs) {
        return new SimpleDateFormat("dd/MM HH:mm", Locale.US)
                .format(new Date(instanteMs));
    }

    // --- minuto do dia (janelas da agenda de operacao) ---

    /**
     * Minuto do dia, de 0 a 1439, no fuso do aparelho. A agenda de
     * operacao descreve janelas como "08:00 a 18:00", que so fazem
     * sentido num relogio de parede; por isso a conta sai em HORA LOCAL.
     *
     * Soma o deslocamento do fuso ao instante e pega o resto da divisao
     * por um dia; {@code floorMod} mantem o resultado nao negativo mesmo
     * para instantes locais anteriores ao EPOCH.
     */
    public static int minutoDoDia(long instanteMs) {
        // getOffset is evaluated at the instant itself, so daylight saving in force at that moment
        // is included.
        long deslocamentoMs = TimeZone.getDefault().getOffset(instanteMs);
        // Worked example: instant 0 with a -3 h offset gives (0 - 10_800_000) / 60_000 = -180.
        // floorMod(-180, 1440) = 1260, which is 21:00 on the previous local day.
        return (int) Math.floorMod((instanteMs + deslocamentoMs) / MINUTO, 1_440L);
    }

    /**
     * Minuto do dia com o deslocamento informado, em minutos a leste do
     * UTC. Versao injetavel de {@link #minutoDoDia(long)}, que nao depende
     * do fuso da JVM.
     */
    public static int minutoDoDia(long instanteMs, int deslocamentoMinutos) {
        // Same arithmetic as the zone-based overload, but the offset is already given in minutes
        // and is added after dividing the instant. Instant 0 with -180 also gives 1260.
        return (int) Math.floorMod(instanteMs / MINUTO + deslocamentoMinutos, 1_440L);
    }

    /**
     * Dia civil local no formato aaaa-MM-dd, no fuso do aparelho.
     */
    public static String diaLocal(long instanteMs) {
        long deslocamentoMs = TimeZone.getDefault().getOffset(instanteMs);
        // The millisecond offset is reduced to whole minutes by integer division before
        // delegating.
        return diaLocal(instanteMs, (int) (deslocamentoMs / MINUTO));
    }

    /** Dia civil local com o deslocamento informado, em minutos. */
    public static String diaLocal(long instanteMs, int deslocamentoMinutos) {
        long instanteLocalMs = instanteMs + deslocamentoMinutos * MINUTO;
        // Conversao de dias desde 1970-01-01 para ano, mes e dia civis.
        int diaDesdeEpoca = (int) Math.floorDiv(instanteLocalMs, DIA_MS);
        // Civil-from-days arithmetic over 400-year eras of 146_097 days, with years starting in
        // March so that the leap day falls at the end. Trace for day 0: dia 719_468, era 4, doEra
        // 135_080, anoDaEra 369, doAno 306, mp 10, diaDoMes 1, mes 1. The year then moves from
        // 1969 to 1970, giving "1970-01-01".
        int dia = diaDesdeEpoca + 719_468; // desloca a ancora para 0000-03-01
        // Subtracting 146_096 for negative days makes the integer division floor rather than
        // truncate, so doEra stays in range.
        int era = (dia >= 0 ? dia : dia - 146_096) / 146_097;
        int doEra = dia - era * 146_097;                            // [0, 146096]
        int anoDaEra = (doEra - doEra / 1_460 + doEra / 36_524 - doEra / 146_096) / 365;
        int ano = anoDaEra + era * 400;
        int doAno = doEra - (365 * anoDaEra + anoDaEra / 4 - anoDaEra / 100);
        int mp = (5 * doAno + 2) / 153;                             // [0, 11], marco=0
        int diaDoMes = doAno - (153 * mp + 2) / 5 + 1;
        int mes = mp < 10 ? mp + 3 : mp - 9;
        // January and February sit at the end of the March-based year, so they belong to the next
        // civil year.
        if (mes <= 2) ano += 1;
        return String.format(Locale.US, "%04d-%02d-%02d", ano, mes, diaDoMes);
    }

    /**
     * One day in milliseconds. It is used by diaLocal above and by deMinutoDoDia below.
     */
    private static final long DIA_MS = 24 * HORA;

    /**
     * Instante absoluto (epoca UTC) de um minuto do dia, no dia local do
     * {@code instanteReferenciaMs}. E a volta de {@link #minutoDoDia}.
     */
    public static long deMinutoDoDia(int minutoDoDia, long instanteReferenciaMs) {
        long deslocamentoMs = TimeZone.getDefault().getOffset(instanteReferenciaMs);
        long instanteLocalMs = instanteReferenciaMs + deslocamentoMs;
        // floorMod strips the time of day from the local clock reading, even for local instants
        // before the epoch, leaving local midnight in shifted time.
        long inicioDoDiaLocalMs = instanteLocalMs - Math.floorMod(instanteLocalMs, DIA_MS);
        // The offset is removed again to return to UTC. Example: with a -3 h offset and minute
        // 480, the result is 08:00 local on the reference instant's local day.
        return inicioDoDiaLocalMs - deslocamentoMs + minutoDoDia * MINUTO;
    }

    /** Rotulo de um minuto do dia como HH:MM. */
    public static String rotuloDeMinuto(int minutoDoDia) {
        // There is no range check. Values from 0 to 1439 give "00:00" through "23:59".
        int hora = minutoDoDia / 60;
        int minuto = minutoDoDia % 60;
        return String.format(Locale.US, "%02d:%02d", hora, minuto);
    }
}
