/*
 * Records one firing of a rule against a target. The constructor fixes the rule, level, target,
 * limit, observed value and the observed-to-limit fraction. reconhecer and resolver later set the
 * acknowledgement and resolution times, which start at -1 to mean not yet. The same long fields
 * hold milliseconds or, when the unit is UNIDADE_LUGARES, a seat count, and textoCurto picks its
 * wording from the level and unit. The object changes only through those two methods, with no
 * synchronization.
 */
package br.com.drateza.eco.dominio;

/**
 * Alerta disparado por uma regra sobre um alvo, com o limite, o valor observado e o estado de
 * reconhecimento e resolucao.
 */
public final class Alerta {

    /**
     * The unit decides how textoCurto reads limiteMs and observadoMs: time formats them as
     * durations, while seats prints them as plain counts.
     */
    public static final String UNIDADE_TEMPO = "tempo";

    public static final String UNIDADE_LUGARES = "lugares";

    private final String codigoRegra;
    private final String rotuloRegra;
    private final NivelAlerta nivel;
    private final String identificadorAlvo;
    private final String rotuloAlvo;
    private final long limiteMs;
    private final long observadoMs;
    private final double fracao;
    private final long disparadoEm;
    private final boolean som;
    private final boolean vibracao;
    private final String unidade;

    /**
     * -1 marks "not yet" for foiReconhecido and estaAberto, so passing a negative instant leaves
     * the alert looking unacknowledged or open.
     */
    private long reconhecidoEm = -1;
    private String reconhecidoPor;
    private long resolvidoEm = -1;

    /**
     * @param codigoRegra       identificador estavel da regra
     * @param rotuloRegra       rotulo da regra
     * @param nivel             nivel do alerta
     * @param identificadorAlvo identificador do alvo
     * @param rotuloAlvo        rotulo do alvo usado nas mensagens
     * @param limiteMs          limite da regra
     * @param observadoMs       valor observado
     * @param disparadoEm       instante do disparo
     * @param som               se o alerta pode tocar som
     * @param vibracao          se o alerta vibra
     * @param unidade           uma das constantes UNIDADE_*; {@code null} vale como tempo
     */
    public Alerta(String codigoRegra, String rotuloRegra, NivelAlerta nivel, String identificadorAlvo, String rotuloAlvo,
                  long limiteMs, long observadoMs, long disparadoEm, boolean som, boolean vibracao, String unidade) {
        this.codigoRegra = codigoRegra;
        this.rotuloRegra = rotuloRegra;
        this.nivel = nivel;
        this.identificadorAlvo = identificadorAlvo;
        this.rotuloAlvo = rotuloAlvo;
        this.limiteMs = limiteMs;
        this.observadoMs = observadoMs;
        // Computed once here; a zero or negative limit gives 0 instead of dividing. For example,
        // observed 90000 with limit 60000 gives 1.5, shown as 150%.
        this.fracao = limiteMs > 0 ? (double) observadoMs / limiteMs : 0;
        this.disparadoEm = disparadoEm;
        this.som = som;
        this.vibracao = vibracao;
        // Null becomes time, and any other string is kept as is; textoCurto uses time wording for
        // every unit except seats.
        this.unidade = unidade == null ? UNIDADE_TEMPO : unidade;
    }

    
    public Alerta(String codigoRegra, String rotuloRegra, NivelAlerta nivel, String identificadorAlvo, String rotuloAlvo, long limiteMs, long observadoMs, long disparadoEm, boolean som, boolean vibracao) {

        // This shorter form always uses the time unit.
        this(codigoRegra, rotuloRegra, nivel, identificadorAlvo, rotuloAlvo, limiteMs, observadoMs, disparadoEm, som, vibracao, UNIDADE_TEMPO);
    }

    
    /**
     * Marca o alerta como reconhecido.
     *
     * @param reconhecidoEm  instante do reconhecimento
     * @param reconhecidoPor quem reconheceu
     */
    public void reconhecer(long reconhecidoEm, String reconhecidoPor) {
        // There is no check of order or of repeat calls: a second call overwrites both the instant
        // and who acknowledged, and resolution does not require acknowledgement.
        this.reconhecidoEm = reconhecidoEm;
        this.reconhecidoPor = reconhecidoPor;
    }

    /**
     * Marca o alerta como resolvido.
     *
     * @param resolvidoEm instante da resolucao
     */
    public void resolver(long resolvidoEm) {
        // Does not touch the acknowledgement; a repeat call overwrites the earlier instant.
        this.resolvidoEm = resolvidoEm;
    }

    /**
     * {@code true} enquanto o alerta nao foi resolvido.
     */
    public boolean estaAberto() {
        return resolvidoEm < 0;
    }

    /**
     * {@code true} depois de reconhecido.
     */
    public boolean foiReconhecido() {
        return reconhecidoEm >= 0;
    }

    public String codigoRegra() {
        return codigoRegra;
    }

    public String rotuloRegra() {
        return rotuloRegra;
    }

    public NivelAlerta nivel() {
        return nivel;
    }

    public String identificadorAlvo() {
        return identificadorAlvo;
    }

    public String rotuloAlvo() {
        return rotuloAlvo;
    }

    public long limiteMs() {
        return limiteMs;
    }

    public long observadoMs() {
        return observadoMs;
    }

    /**
     * Observado dividido pelo limite; 0 quando o limite nao e positivo.
     */
    public double fracao() {
        return fracao;
    }

    public long disparadoEm() {
        return disparadoEm;
    }

    /**
     * Instante do reconhecimento, ou -1 se ainda nao reconhecido.
     */
    public long reconhecidoEm() {
        return reconhecidoEm;
    }

    public String reconhecidoPor() {
        return reconhecidoPor;
    }

    /**
     * Instante da resolucao, ou -1 se ainda aberto.
     */
    public long resolvidoEm() {
        return resolvidoEm;
    }

    public String unidade() {
        return unidade;
    }

    
    /**
     * Toca som so quando o alerta permite e o nivel pede som.
     */
    public boolean tocaSom() {
        // Both conditions must hold, so an alert built with som false stays silent even at a level
        // that asks for sound.
        return som && nivel.pedeSom();
    }

    public boolean vibracao() {
        return vibracao;
    }

  
    /**
     * Mensagem curta do alerta, conforme o nivel e a unidade.
     */
    public String textoCurto() {
        // REVISAO wording takes precedence over the unit, so a seat alert at this level still
        // formats observadoMs as a duration.
        if (nivel == NivelAlerta.REVISAO) {
            return rotuloAlvo + ": sem sinal ha " + FormatadorTempo.deMs(observadoMs) + ", confirmar saida";
        }
        if (UNIDADE_LUGARES.equals(unidade)) {
            // For example, observed 45 with limit 50 gives "... com 45 de 50 lugares (90%)".
            return rotuloAlvo + " com " + observadoMs + " de " + limiteMs + " lugares (" + Math.round(fracao * 100) + "%)";
        }
        // The percentage is the fraction times 100, rounded to a whole number, and a non-positive
        // limit shows 0%.
        return rotuloAlvo + " ha " + FormatadorTempo.deMs(observadoMs) + " (limite " + FormatadorTempo.deMs(limiteMs) + ", " + Math.round(fracao * 100) + "%)";
    }

    @Override
    public String toString() {
        // Reuses textoCurto and flags resolution only; acknowledgement does not appear.
        return "Alerta{" + codigoRegra + " " + nivel + " alvo=" + identificadorAlvo + " " + textoCurto() + (resolvidoEm >= 0 ? " resolvido" : "") + "}";
    }
}
