/*
 * Holds a named shift with a daily minute window, a stay limit in ms, an optional zone and a seat
 * count. The constructor checks the window and limit up front, and contem and janelaEm read the
 * window through FormatadorTempo, handling shifts whose end is earlier than their start as
 * crossing midnight. seAplicaA matches zones, with no zone covering all of them.
 */
package br.com.drateza.eco.dominio;

/**
 * Um turno nomeado da casa: janela do dia em minutos, limite de residencia, zona
 * opcional e lotacao.
 *
 * A janela pode atravessar a meia noite (fim antes do inicio). Inicio igual ao fim
 * e recusado em vez de interpretado como o dia inteiro.
 */
public final class PeriodoOperacao {

    private final String codigo;
    private final String rotulo;
    private final int minutoInicio;
    private final int minutoFim;
    private final long limiteResidenciaMs;
    private final String codigoZona;
    private final int capacidadeDeLugares;
    private final boolean ativo;

    public PeriodoOperacao(String codigo, String rotulo, int minutoInicio, int minutoFim,
                           long limiteResidenciaMs, String codigoZona, int capacidadeDeLugares,
                           boolean ativo) {
        // Minutes count from midnight: 0 is 00h00 and 1439 is 23h59.
        if (minutoInicio < 0 || minutoInicio > 1439 || minutoFim < 0 || minutoFim > 1439) {
            throw new IllegalArgumentException("turno fora do dia: " + rotulo);
        }
        if (minutoInicio == minutoFim) {
            throw new IllegalArgumentException("turno com inicio igual ao fim (" + rotulo
                    + ") cobriria o dia inteiro; use dois turnos");
        }
        // Only the limit is checked here; the seat count is stored as given, zero or negative
        // included.
        if (limiteResidenciaMs <= 0) {
            throw new IllegalArgumentException(
                    "limite de residencia precisa ser positivo: " + limiteResidenciaMs);
        }
        this.codigo = codigo;
        this.rotulo = rotulo;
        this.minutoInicio = minutoInicio;
        this.minutoFim = minutoFim;
        this.limiteResidenciaMs = limiteResidenciaMs;
        // A blank or null zone is stored as null, which seAplicaA treats as every zone.
        this.codigoZona = codigoZona == null || codigoZona.trim().isEmpty() ? null : codigoZona.trim();
        this.capacidadeDeLugares = capacidadeDeLugares;
        this.ativo = ativo;
    }

    /** O almoco padrao: 11h-14h30, limite de 45 min. */
    public static PeriodoOperacao almocoPadrao() {
        // 660 minutes is 11h00 and 870 is 14h30; the limit is 45 * 60000 = 2700000 ms.
        return new PeriodoOperacao("ALMOCO", "Almoco", 660, 870, 45L * 60_000L, null, 60, true);
    }

    /** O jantar padrao: 18h30-22h30, limite de 75 min. */
    public static PeriodoOperacao jantarPadrao() {
        // 1110 minutes is 18h30 and 1350 is 22h30; the limit is 75 * 60000 = 4500000 ms.
        return new PeriodoOperacao("JANTAR", "Jantar", 1110, 1350, 75L * 60_000L, null, 60, true);
    }

    public boolean atravessaMeiaNoite() {
        // The constructor rejects equal minutes, so in practice this is true only when the end
        // comes before the start.
        return minutoFim <= minutoInicio;
    }

    /** Se o momento cai dentro da janela deste turno; turno inativo nao contem nada. */
    public boolean contem(long unixMs) {
        if (!ativo) return false;
        final int minuto = FormatadorTempo.minutoDoDia(unixMs);
        if (atravessaMeiaNoite()) {
            // The end minute is excluded. Example for 22h-2h (1320 to 120): minute 30 is inside,
            // minute 120 and minute 600 are not.
            return minuto >= minutoInicio || minuto < minutoFim;
        }
        return minuto >= minutoInicio && minuto < minutoFim;
    }

    /**
     * A janela deste turno no dia de {@code diaReferente}, como {inicio, fim} em unix ms.
     *
     * No turno que atravessa a meia noite, um momento depois do inicio leva o fim para o
     * dia seguinte; um momento antes do inicio traz o inicio da noite anterior.
     */
    public long[] janelaEm(long diaReferente) {
        final long inicioDia = FormatadorTempo.deMinutoDoDia(0, diaReferente);
        // Offsets are added to minute 0 as given by FormatadorTempo.deMinutoDoDia for the
        // reference instant.
        long inicio = inicioDia + minutoInicio * 60_000L;
        long fim = inicioDia + minutoFim * 60_000L;
        if (atravessaMeiaNoite()) {
            final int minutoDoMomento = FormatadorTempo.minutoDoDia(diaReferente);
            // Example for 22h-2h: a reference at 23h gives today 22h to tomorrow 2h; one at 1h
            // gives yesterday 22h to today 2h. A reference at 10h is also before the start, so it
            // gets the previous night's window.
            if (minutoDoMomento >= minutoInicio) {
                // turno desta noite: termina amanha
                fim = inicioDia + MS_NO_DIA + minutoFim * 60_000L;
            } else {
                // depois da meia noite: e o turno que comecou ontem
                inicio = inicioDia - MS_NO_DIA + minutoInicio * 60_000L;
            }
        }
        return new long[]{inicio, fim};
    }

    /** Um turno sem zona cobre qualquer zona; com zona, so ela. */
    public boolean seAplicaA(String codigoZona) {
        // With a zone set, a null argument never matches because equals on null returns false.
        return this.codigoZona == null || this.codigoZona.equals(codigoZona);
    }

    public String codigo() { return codigo; }
    public String rotulo() { return rotulo; }
    public int minutoInicio() { return minutoInicio; }
    public int minutoFim() { return minutoFim; }
    public long limiteResidenciaMs() { return limiteResidenciaMs; }
    public String codigoZona() { return codigoZona; }
    public int capacidadeDeLugares() { return capacidadeDeLugares; }
    public boolean ativo() { return ativo; }

    public String horarioTexto() {
        return FormatadorTempo.rotuloDeMinuto(minutoInicio) + "-"
                + FormatadorTempo.rotuloDeMinuto(minutoFim);
    }

    @Override
    public String toString() {
        final StringBuilder s = new StringBuilder("PeriodoOperacao{")
                .append(codigo).append(" ").append(horarioTexto())
                .append(" limite=").append(FormatadorTempo.deMs(limiteResidenciaMs))
                .append(" zona=").append(codigoZona == null ? "todas" : codigoZona);
        if (!ativo) s.append(" INATIVO");
        return s.append("}").toString();
    }

    /**
     * 24 * 60 * 60000 = 86400000 ms; used by janelaEm to move across midnight.
     */
    private static final long MS_NO_DIA = 24 * 60 * 60_000L;
}
