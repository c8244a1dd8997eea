/*
 * Session lifecycle states, each carrying whether it is open. Open states count as presence, and
 * only FECHADA feeds statistics.
 */
package br.com.drateza.eco.dominio;

/**
 * Estado do ciclo de vida de uma sessão.
 */
public enum EstadoSessao {

    /** Sessão aberta, em andamento. */
    EM_CURSO(true),

    /** Sessão ainda aberta, cujo fim espera confirmação. */
    AGUARDANDO_CONFIRMACAO(true),

    /** Sessão encerrada; a única que entra na estatística. */
    FECHADA(false),

    /** Registro que não vale como sessão. */
    INVALIDA(false);

    /** Se true, a sessão ainda está aberta. */
    private final boolean aberta;

    EstadoSessao(boolean aberta) {
        this.aberta = aberta;
    }

    public boolean estaAberta() {
        return aberta;
    }

    /** Sessões abertas contam como presença. */
    public boolean contaComoPresente() {
        return aberta;
    }

    /** Estatisticas nao podem contar tempo em aberto nem segmento invalido. */
    public boolean contaParaEstatistica() {
        // INVALIDA is also closed but still excluded, so being closed is not the same as being
        // counted.
        return this == FECHADA;
    }
}
