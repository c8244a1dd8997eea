/*
 * Immutable interval during which the station was covered, with flags for eligibility and for
 * still running, plus optional links to the parent session. Every constructor goes through the
 * full one, which checks the interval. The shorter forms default emAndamento to false and both
 * identifiers to null.
 */
package br.com.drateza.eco.dominio;

/**
 * Prova temporal consolidada de operação da estação.
 *
 * A entrada e a saída devem ser observações efetivas. A validade indica apenas
 * se este trecho residiu em um estado elegível de uma zona elegível.
 */
public final class SessaoCobertura {

    public final long entrada;
    public final long saida;
    public final boolean valida;
    public final boolean emAndamento;

    // Identidade da sessão-pai e chave de persistência, quando conhecidas; null caso contrário.
    public final String idSessao;
    public final String chavePersistencia;

    public SessaoCobertura(long entrada, long saida, boolean valida) {
        this(entrada, saida, valida, false, null, null);
    }

    public SessaoCobertura(long entrada, long saida, boolean valida, boolean emAndamento) {
        this(entrada, saida, valida, emAndamento, null, null);
    }

    public SessaoCobertura(long entrada, long saida, boolean valida, boolean emAndamento,
                           String idSessao, String chavePersistencia) {
        // An entry equal to the exit is accepted and gives a zero duration. A negative entry, or
        // an exit before the entry, throws.
        if (entrada < 0L || saida < entrada) {
            throw new IllegalArgumentException("intervalo de sessao invalido");
        }
        this.entrada = entrada;
        this.saida = saida;
        this.valida = valida;
        this.emAndamento = emAndamento;
        this.idSessao = idSessao;
        this.chavePersistencia = chavePersistencia;
    }

    public long duracaoMs() {
        return saida - entrada;
    }
}
