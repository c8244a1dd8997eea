/*
 * Tracks one presence of a tag in a zone, from entry to an inferred exit, along with how much of
 * that time the system could not observe. Signal loss suspends the session and opens a blind
 * stretch, which is closed on resumption, closing or invalidation. A re-entry splice reopens a
 * closed session and charges the gap between the old exit and the reappearance as blind time. Zone
 * changes are kept as ordered residence segments, and the open one is closed before the next is
 * added. Durations, blind fraction and suspicion are computed on demand from entry, exit (or a
 * caller's "now") and the accumulated blind time.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Uma passagem de um objeto na zona: entrar e, eventualmente, sair.
 *
 * <p>A saída não é um evento que a tag anuncie. Ela é inferida pelo sumiço
 * silencioso, e essa inferência tem confiança baixa por natureza.
 */
public final class Sessao {

    private final String idLocal;
    private final String codigoTag;
    private final String codigoZona;
    private final UnidadeSessao unidade;
    private final String codigoObjeto;
    private final long entradaEm;
    private final Confianca confiancaEntrada;
    private final String motivoEntrada;

    /**
     * SEM_INSTANTE means no exit is recorded. estaFechada and duracaoMs check this sentinel, not
     * the state field.
     */
    private long saidaEm = -1L;
    private Confianca confiancaSaida;
    private String motivoSaida;

    /**
     * Starts EM_CURSO. It becomes AGUARDANDO_CONFIRMACAO on signal loss and FECHADA on fechar,
     * returns to EM_CURSO on resume or splice, and becomes INVALIDA on invalidar.
     */
    private EstadoSessao estado;

    // Quanto desta passagem o sistema não viu.
    private long tempoCegoMs;
    /**
     * Start of the blind stretch that is currently open, or SEM_INSTANTE when none is open.
     * tempoCegoMs grows only when a stretch is closed.
     */
    private long inicioCegoEm = -1L;

    /** Quantas vezes esta janela foi reaberta por emenda de reentrada. */
    private int contadorEmendas;

    /** Quanto tempo cego veio da lacuna entre emendas, e não da perda de sinal. */
    private long tempoEmendaCegoMs;

    /**
     * Latest instant the tag was seen. It never moves backwards, and it becomes the exit when an
     * open session is invalidated.
     */
    private long ultimoAvistamentoEm;
    private Long idPersistida;
    private String observacao;
    private final List<SegmentoResidencia> segmentos = new ArrayList<SegmentoResidencia>();

    /** Sentinela para "sem instante registrado". */
    private static final long SEM_INSTANTE = -1L;

    public Sessao(String idLocal, String codigoTag, String codigoZona,
                  UnidadeSessao unidade, String codigoObjeto,
                  long entradaEm, Confianca confiancaEntrada, String motivoEntrada) {
        this.idLocal = idLocal;
        this.codigoTag = codigoTag;
        this.codigoZona = codigoZona;
        this.unidade = unidade;
        this.codigoObjeto = codigoObjeto;
        this.entradaEm = entradaEm;
        this.confiancaEntrada = confiancaEntrada;
        this.motivoEntrada = motivoEntrada;
        this.estado = EstadoSessao.EM_CURSO;
        // The entry counts as the first sighting.
        this.ultimoAvistamentoEm = entradaEm;
    }

    /** Fecha a sessão; uma saída anterior à entrada é corrigida para a entrada. */
    public void fechar(long em, Confianca confianca, String motivo) {
        long fechamento = em;
        if (fechamento < entradaEm) {
            this.observacao = "inversao de relogio corrigida: saida " + em
                    + " antes da entrada " + entradaEm;
            fechamento = entradaEm;
        }
        this.saidaEm = fechamento;
        this.confiancaSaida = confianca;
        this.motivoSaida = motivo;
        this.estado = EstadoSessao.FECHADA;
        // Both use the clamped instant. A signal-loss stretch still pending is charged up to the
        // exit: for example, blind since 1000 and closed at 4000 adds 3000 ms.
        fecharSegmentoAtualEm(fechamento);
        encerrarCegoEm(fechamento);
    }

    /**
     * Reabre a janela porque a tag reapareceu antes do timeout. O intervalo
     * entre a saída anterior e o reaparecimento conta como tempo cego.
     */
    public void reabrirParaEmenda(long reapareceuEm) {
        // Only a FECHADA session can be spliced, so an open or invalidated session throws.
        if (estado != EstadoSessao.FECHADA) {
            throw new IllegalStateException(
                    "so emenda sessao fechada, estava " + estado);
        }
        // Read before saidaEm is cleared, because the gap is measured from the previous exit.
        // Example: exit 5000 and reappearance 8000 add 3000 ms to both blind counters.
        long saidaAnterior = saidaEm;
        this.saidaEm = SEM_INSTANTE;
        this.confiancaSaida = null;
        this.motivoSaida = "emendada: a tag voltou antes de fechar a janela de reentrada";
        this.estado = EstadoSessao.EM_CURSO;
        this.contadorEmendas++;
        contarBuracoDeEmenda(saidaAnterior, reapareceuEm);
    }

    /**
     * Contabiliza o trecho de sinal ausente entre uma saída e a reentrada,
     * somando-o ao tempo cego e ao tempo cego de emenda.
     */
    public void contarBuracoDeEmenda(long saidaAnterior, long reapareceuEm) {
        // A negative previous exit (the no-exit sentinel), or a reappearance that is not after it,
        // adds nothing.
        if (saidaAnterior < 0L || reapareceuEm <= saidaAnterior) {
            return;
        }
        long buraco = reapareceuEm - saidaAnterior;
        this.tempoCegoMs += buraco;
        this.tempoEmendaCegoMs += buraco;
    }

    /** Conta uma emenda SEM somar buraco de sinal ao tempo cego. */
    public void contarEmendaDeReafirmacao() {
        this.contadorEmendas++;
    }

    /**
     * A percepção de sinal travou. Suspende o relógio, não a cobertura.
     */
    public void suspenderPorPerdaDeSinal(long em) {
        // Acts only when the state reports itself open; closed or invalid sessions are left
        // untouched.
        if (!estado.estaAberta()) {
            return;
        }
        this.estado = EstadoSessao.AGUARDANDO_CONFIRMACAO;
        // Repeated loss signals keep the earliest start, so later calls do not shorten an ongoing
        // outage.
        if (inicioCegoEm == SEM_INSTANTE) {
            this.inicioCegoEm = em;
        }
    }

    /**
     * O sinal voltou com a tag ainda visível. O trecho entra na fração cega,
     * mas a janela nunca fechou.
     */
    public void retomar(long em) {
        // Ignored unless the session is suspended. In that case the blind stretch is charged up to
        // em.
        if (estado != EstadoSessao.AGUARDANDO_CONFIRMACAO) {
            return;
        }
        this.estado = EstadoSessao.EM_CURSO;
        encerrarCegoEm(em);
    }

    /** Encerra o trecho cego no instante dado, se a sessão ainda está aberta. */
    public void encerrarCegoNaSaidaRegistrada(long em) {
        if (estado.estaAberta()) {
            encerrarCegoEm(em);
        }
    }

    /**
     * Keeps an exit that is already recorded. Otherwise the session closes at the last sighting
     * with an inferred confidence, which makes estaSuspeita true. SerieOcupacao.de skips sessions
     * in this state.
     */
    public void invalidar(String motivo) {
        this.estado = EstadoSessao.INVALIDA;
        this.observacao = motivo;
        if (saidaEm == SEM_INSTANTE) {
            this.saidaEm = ultimoAvistamentoEm;
            this.confiancaSaida = Confianca.INFERIDA;
            this.motivoSaida = "invalidada: " + motivo;
        }
        fecharSegmentoAtualEm(saidaEm);
        encerrarCegoEm(ultimoAvistamentoEm);
    }

    /** Registra uma mudança confirmada entre zonas monitoradas. */
    public void mudarParaZona(String codigoZonaNova,
                              String nomeZonaNova,
                              long em) {
        SegmentoResidencia aberto = segmentoAberto();
        // Repeating the current zone does nothing, so duplicate confirmations do not split the
        // segment.
        if (aberto != null && aberto.codigoZona().equals(codigoZonaNova)) {
            return;
        }
        if (aberto != null) {
            fecharSegmentoAtualEm(em);
        }
        // The new segment never starts before the session's entry.
        segmentos.add(new SegmentoResidencia(
                codigoZonaNova, nomeZonaNova, Math.max(em, entradaEm)));
    }

    /** Devolve o trecho residencial ainda aberto, quando ele existe. */
    public SegmentoResidencia segmentoAberto() {
        for (SegmentoResidencia segmento : segmentos) {
            if (segmento.estaAberto()) {
                return segmento;
            }
        }
        return null;
    }

    /** Encerra o trecho residencial atual de modo tolerante a inversão de relógio. */
    public void fecharSegmentoAtualEm(long em) {
        SegmentoResidencia aberto = segmentoAberto();
        if (aberto != null) {
            // A closing time before the segment's start is clamped to that start, which gives a
            // zero-length segment rather than a negative one.
            aberto.fecharEm(Math.max(em, aberto.inicioEm()));
        }
    }

    /** Histórico imutável das zonas onde a sessão permaneceu. */
    public List<SegmentoResidencia> segmentos() {
        // Read-only view of the live list: callers see later segments but cannot add or remove
        // any.
        return Collections.unmodifiableList(segmentos);
    }

    /** Soma a permanência residencial total, inclusive o trecho aberto. */
    public long somaSegmentosMs(long agora) {
        long total = 0L;
        for (SegmentoResidencia segmento : segmentos) {
            total += segmento.duracaoMs(agora);
        }
        return total;
    }

    private void encerrarCegoEm(long em) {
        // Only a positive span is added. The marker is cleared either way, so the same stretch is
        // never charged twice.
        if (inicioCegoEm != SEM_INSTANTE && em > inicioCegoEm) {
            this.tempoCegoMs += em - inicioCegoEm;
        }
        this.inicioCegoEm = SEM_INSTANTE;
    }

    /** Quanto a passagem durou, do ponto de vista físico. */
    public long duracaoMs(long agoraSeAberto) {
        // An open session is measured up to the caller's instant: entry 1000 and agora 7000 give
        // 6000 ms, and an agora before entry gives 0.
        long fim = saidaEm != SEM_INSTANTE ? saidaEm : agoraSeAberto;
        return Math.max(0L, fim - entradaEm);
    }

    /** Duração da passagem descontada a tolerância de sinal fraco, nunca negativa. */
    public long duracaoAlertaMs(long agora, long ignorarSinalFracoMs) {
        // A negative tolerance counts as 0. Example: 10000 ms with a 3000 ms tolerance gives 7000,
        // and a tolerance longer than the duration gives 0.
        return Math.max(0L, duracaoMs(agora) - Math.max(0L, ignorarSinalFracoMs));
    }

    /**
     * Quanto do tempo foi tempo em que o sistema viu a tag. É isto que a
     * fração cega deve enxergar.
     */
    public long duracaoObservadaMs(long agoraSeAberto) {
        // Floors at 0 if the accumulated blind time exceeds the duration.
        return Math.max(0L, duracaoMs(agoraSeAberto) - tempoCegoMs);
    }

    /**
     * A fração cega da passagem. Acima de 30%, a sessão é considerada
     * suspeita em {@link #estaSuspeita(long)}.
     */
    public double fracaoCega(long agoraSeAberto) {
        // A zero or negative duration reports no blindness instead of dividing by zero. Example:
        // 4000 ms blind in a 10000 ms passage gives 0.4.
        long total = duracaoMs(agoraSeAberto);
        if (total <= 0L) {
            return 0.0d;
        }
        return (double) tempoCegoMs / total;
    }

    public boolean estaSuspeita(long agoraSeAberto) {
        // An inferred exit alone is enough. Otherwise the fraction must strictly exceed 0.30, so
        // 0.4 is suspicious and exactly 0.30 is not.
        return confiancaSaida == Confianca.INFERIDA
                || fracaoCega(agoraSeAberto) > 0.30d;
    }

    public boolean estaFechada() {
        return saidaEm != SEM_INSTANTE;
    }

    public void avistadoEm(long em) {
        // Older or equal instants are ignored, so readings that arrive out of order cannot move
        // the last sighting back.
        if (em > ultimoAvistamentoEm) {
            this.ultimoAvistamentoEm = em;
        }
    }

    // ------------------------------------------------------------------
    // Identidade e leitura
    // ------------------------------------------------------------------

    public String idLocal() { return idLocal; }
    public String codigoTag() { return codigoTag; }
    public String codigoZona() { return codigoZona; }
    public UnidadeSessao unidade() { return unidade; }
    public String codigoObjeto() { return codigoObjeto; }
    public long entradaEm() { return entradaEm; }
    public long saidaEm() { return saidaEm; }
    public Confianca confiancaEntrada() { return confiancaEntrada; }
    public Confianca confiancaSaida() { return confiancaSaida; }
    public String motivoEntrada() { return motivoEntrada; }
    public String motivoSaida() { return motivoSaida; }
    public EstadoSessao estado() { return estado; }
    public Long idPersistida() { return idPersistida; }
    /**
     * Records the id assigned on storage; it stays null until then.
     */
    public void marcarPersistidaEm(Long id) { this.idPersistida = id; }
    public long tempoCegoMs() { return tempoCegoMs; }
    public long tempoEmendaCegoMs() { return tempoEmendaCegoMs; }
    public int contadorEmendas() { return contadorEmendas; }
    public long ultimoAvistamentoEm() { return ultimoAvistamentoEm; }
    public String observacao() { return observacao; }
    public void setObservacao(String observacao) { this.observacao = observacao; }

    @Override
    public String toString() {
        return "Sessao{" + idLocal + " " + unidade + " tag=" + codigoTag
                + " zona=" + codigoZona
                + " entrada=" + entradaEm + " saida=" + saidaEm
                + " " + estado + " cego=" + tempoCegoMs + "ms"
                + " emendas=" + contadorEmendas + "}";
    }
}
