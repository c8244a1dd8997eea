/*
 * Tracks whether one tag is in one zone by turning a stream of signal readings into confirmed
 * presence transitions. registrar orders, classifies and stores each reading in a time-pruned
 * voting window. It then dispatches on the current state to enquantoAusente, enquantoPresente or
 * enquantoPerdido, which update shared run markers and counters and may emit one transition. Drift
 * exits, loss and inferred closing are only detected when inspecionarTempo is called, since they
 * depend on elapsed time rather than on a new reading. Manual entry and exit bypass voting, reset
 * the run markers and advance the ordering cursor. Automatic transitions go through nova, which
 * snapshots the current counts, so they are built before any counter is reset.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Máquina de estados de presença de UMA (tag, zona).
 *
 * <p>Não decide a cada amostra: entradas e saídas são confirmadas por votos numa janela de voto
 * e por tempos mínimos de confirmação da zona. Cada transição carrega a justificativa em texto
 * (contagem de votos, tempo decorrido, rssi).
 *
 * <p>Leituras com instante de captura anterior ao cursor são descartadas e contadas. A janela de
 * voto é medida pelo instante de captura; a perda é medida pelo instante de recebimento da última
 * amostra. Deriva, perda e fechamento inferido são avaliados por {@link #inspecionarTempo(long)}.
 */
public final class RastreadorPresenca {

    /** Marca para "sem instante registrado" nos instantes de estado. */
    private static final int SEM_INSTANTE = -1;

    private final String codigoTag;
    private final ZonaConfig zona;
    private final String chaveSerie;

    /**
     * Samples in capture order, oldest first, holding every class and not only votes. registrar
     * rejects older captures and manual marks clear the list, so pruning and oldest-sample lookups
     * only look at the front.
     */
    private final List<Amostra> janela = new ArrayList<Amostra>();

    private EstadoPresenca estado = EstadoPresenca.AUSENTE;

    /** Captura do último voto forte. Base da decisão de saída. */
    private long ultimoForteEm = SEM_INSTANTE;

    /** Recebimento da última amostra, qualquer classe. Base da detecção de perda. */
    private long ultimoObservadoEm = SEM_INSTANTE;

    /** Recebimento da última amostra antes da perda em curso. Base da recuperação e da saída perdida. */
    private long perdaDesdeEm = SEM_INSTANTE;

    /** Captura da amostra forte que abriu a candidatura a entrada. */
    private long inicioCorridaDentroEm = SEM_INSTANTE;

    /** Captura da primeira fora desta corrida. */
    private long inicioCorridaForaEm = SEM_INSTANTE;

    /**
     * FORA samples counted since the current exit run began. Unlike entry votes, this count is not
     * bounded by the voting window. It is reset only by a DENTRO, a recovery, an entry or a close.
     */
    private int votosForaCorrida;

    /** Uma PERDA por lacuna de silêncio. */
    private boolean perdaEmitida;

    /** Cursor de ordem: o maior instante de captura processado. */
    private long cursorCaptura = Long.MIN_VALUE;

    /**
     * Raw RSSI of the last accepted reading, null until one arrives. It is copied into every
     * transition, manual ones included.
     */
    private Integer rssiUltimo;
    private int contadorLeiturasForaDeOrdem;
    private int contadorEntradas;
    private int contadorSaidas;
    private int contadorPerdas;
    private int contadorRecuperacoes;

    /**
     * Cria rastreador vazio no estado AUSENTE. A chave de série é "tag@zona".
     *
     * @param codigoTag código da tag
     * @param zona configuração da zona
     */
    public RastreadorPresenca(String codigoTag, ZonaConfig zona) {
        this.codigoTag = codigoTag;
        this.zona = zona;
        // Every transition this tracker emits carries this key.
        this.chaveSerie = codigoTag + "@" + zona.codigo();
    }

    /**
     * Alimenta o rastreador com uma amostra: descarta amostra fora de ordem, classifica, atualiza
     * estado e emite transições.
     *
     * @param leitura amostra lida
     * @return nenhuma ou uma transição
     * @throws IllegalArgumentException quando a leitura é manual: entrada/saída manual tem outro caminho ({@code marcarEntradaManual}/{@code marcarSaidaManual})
     */
    public List<Transicao> registrar(Leitura leitura) {
        // Rejected before the cursor or window is touched, so a misrouted manual reading leaves
        // the state unchanged.
        if (leitura.tecnologia() == Tecnologia.MANUAL) {
            throw new IllegalArgumentException("leitura manual usa marcarEntradaManual/marcarSaidaManual: " + leitura);
        }
        long instanteCaptura = leitura.instanteCaptura();
        // Equal capture instants pass, so two readings captured in the same millisecond both vote.
        // The cursor starts at Long.MIN_VALUE, so the first reading is always accepted.
        if (instanteCaptura < cursorCaptura) {
            // Leitura fora de ordem ou reentregue: descarta e conta.
            contadorLeiturasForaDeOrdem++;
            return Collections.emptyList();
        }
        cursorCaptura = instanteCaptura;

        ClasseSinal classe = zona.classificar(leitura.rssi());
        janela.add(new Amostra(instanteCaptura, classe, leitura.codigoLeitor()));
        // Pruning happens before any vote is counted, so only samples captured no earlier than
        // janelaVotoMs before this one remain.
        podar(instanteCaptura);
        rssiUltimo = leitura.rssi();
        // Loss is measured from the receive instant, while votes use the capture instant, so a
        // late-delivered reading still resets the silence timer.
        ultimoObservadoEm = leitura.instanteRecebimento();
        perdaEmitida = false; // chegou sinal: arma a próxima lacuna

        // Each branch returns either an empty list or a single transition.
        switch (estado) {
            case AUSENTE:
            case CANDIDATO_ENTRADA:
                return enquantoAusente(classe, instanteCaptura, leitura);
            case PRESENTE:
            case CANDIDATO_SAIDA:
                return enquantoPresente(classe, instanteCaptura, leitura);
            case PERDIDO:
                return enquantoPerdido(classe, instanteCaptura, leitura);
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Reconhecimento que depende do TEMPO, não de uma amostra nova: deriva, perda e fechamento
     * inferido.
     *
     * @param agora instante para avaliar os timers
     * @return transições emitidas por timer
     */
    public List<Transicao> inspecionarTempo(long agora) {
        List<Transicao> out = new ArrayList<Transicao>();

        // Checks run in priority order and give at most one transition per call. Drift comes
        // first, then loss (once per silence gap, guarded by perdaEmitida), then inferred closing,
        // which applies only in PERDIDO. Example: janelaPerdaMs 5000, last receipt at 10000 and
        // agora 15000 give 5000 >= 5000, so PERDA is emitted and the state becomes PERDIDO.
        if (estado.contaComoPresente()) {
            Transicao deriva = avaliaDeriva(agora);
            if (deriva != null) {
                out.add(deriva);
            } else if (!perdaEmitida
                    && ultimoObservadoEm != SEM_INSTANTE
                    && agora - ultimoObservadoEm >= zona.janelaPerdaMs()) {
                estado = EstadoPresenca.PERDIDO;
                perdaEmitida = true;
                perdaDesdeEm = ultimoObservadoEm;
                contadorPerdas++;
                out.add(nova(TipoTransicao.PERDA, ultimoObservadoEm, agora,
                        Confianca.ESTREITA,
                        "sem amostra ha " + (agora - ultimoObservadoEm) + " ms"));
            } else if (estado == EstadoPresenca.PERDIDO) {
                // Reached only on calls where neither drift nor loss fired.
                Transicao inferido = avaliaFechamentoInferido(agora);
                if (inferido != null) {
                    out.add(inferido);
                }
            }
        }

        // Ausente com restos na janela precisa podar mesmo sem amostra nova, para a janela não
        // crescer sem limite.
        if (estado == EstadoPresenca.AUSENTE || estado == EstadoPresenca.CANDIDATO_ENTRADA) {
            podar(agora);
        }
        return out;
    }

    /**
     * Desloca relógios internos após pausa. Não cria presença nem timer novo: apenas preserva a
     * distância entre o agora pausado e as marcas internas.
     */
    public void deslocarRelogioPausado(long duracaoPausaMs) {
        // Zero or negative pauses are ignored, so timestamps never move backwards.
        if (duracaoPausaMs <= 0) {
            return;
        }
        // Every sample is shifted by the same amount, so the window stays in capture order.
        // Amostra is immutable, so each sample is replaced rather than edited.
        for (int i = 0; i < janela.size(); i++) {
            Amostra original = janela.get(i);
            janela.set(i, new Amostra(
                    deslocar(original.instanteCaptura, duracaoPausaMs),
                    original.classe,
                    original.leitor));
        }
        ultimoForteEm = deslocar(ultimoForteEm, duracaoPausaMs);
        ultimoObservadoEm = deslocar(ultimoObservadoEm, duracaoPausaMs);
        perdaDesdeEm = deslocar(perdaDesdeEm, duracaoPausaMs);
        inicioCorridaDentroEm = deslocar(inicioCorridaDentroEm, duracaoPausaMs);
        inicioCorridaForaEm = deslocar(inicioCorridaForaEm, duracaoPausaMs);
        // The MIN_VALUE sentinel is left alone, so an untouched tracker still accepts any first
        // reading. Once shifted, the cursor makes readings captured before the new instant count
        // as out of order.
        if (cursorCaptura != Long.MIN_VALUE) {
            cursorCaptura = deslocar(cursorCaptura, duracaoPausaMs);
        }
    }

    /**
     * Entrada marcada pelo operador.
     *
     * @param instante instante do evento
     * @return transição ENTRADA ou NENHUMA se já presente
     */
    public Transicao marcarEntradaManual(long instante) {
        // When already present, nothing changes and a NENHUMA transition is returned rather than
        // null.
        if (estado.contaComoPresente()) {
            return new Transicao(chaveSerie, TipoTransicao.NENHUMA, instante, instante,
                    Confianca.MANUAL, "ja estava registrado como presente", 0, 0, rssiUltimo,
                    Tecnologia.MANUAL);
        }
        // Stale votes are dropped so they neither count towards a later entry nor appear in this
        // transition, whose vote counts are 0.
        limparaJanelaDeVoto();
        estado = EstadoPresenca.PRESENTE;
        // The manual instant becomes the last strong signal, so exit and drift timing count from
        // it.
        ultimoForteEm = instante;
        ultimoObservadoEm = instante;
        inicioCorridaDentroEm = SEM_INSTANTE;
        inicioCorridaForaEm = SEM_INSTANTE;
        votosForaCorrida = 0;
        perdaEmitida = false;
        // Readings captured before the manual mark are afterwards treated as out of order.
        cursorCaptura = Math.max(cursorCaptura, instante);
        contadorEntradas++;
        return new Transicao(chaveSerie, TipoTransicao.ENTRADA, instante, instante,
                Confianca.MANUAL, "operador marcou entrada", 0, 0, rssiUltimo, Tecnologia.MANUAL);
    }

    /**
     * Saída marcada pelo operador. Se não está presente, devolve NENHUMA.
     *
     * @param instante instante do evento
     * @return transição SAÍDA ou NENHUMA se já ausente
     */
    public Transicao marcarSaidaManual(long instante) {
        return marcarSaidaManual(instante, false);
    }

    /**
     * Fecha explicitamente uma sessão já aberta, mesmo que o rastreador não a conte mais como
     * presente.
     */
    Transicao marcarSaidaManualComSessaoAberta(long instante) {
        // Passes true, so the presence check is skipped and a SAIDA is emitted even in a state
        // that does not count as present.
        return marcarSaidaManual(instante, true);
    }

    private Transicao marcarSaidaManual(long instante, boolean forcarSessaoAberta) {
        if (!forcarSessaoAberta && !estado.contaComoPresente()) {
            return new Transicao(chaveSerie, TipoTransicao.NENHUMA, instante, instante,
                    Confianca.MANUAL, "ja estava registrado como ausente", 0, 0, rssiUltimo,
                    Tecnologia.MANUAL);
        }
        // Built before the window is cleared, so it carries the DENTRO votes present when the
        // operator marked the exit.
        Transicao t = new Transicao(chaveSerie, TipoTransicao.SAIDA, instante, instante,
                Confianca.MANUAL, "operador marcou saida",
                votosDentroNaJanela(), 0, rssiUltimo, Tecnologia.MANUAL);
        limparaJanelaDeVoto();
        estado = EstadoPresenca.AUSENTE;
        ultimoForteEm = SEM_INSTANTE;
        inicioCorridaDentroEm = SEM_INSTANTE;
        inicioCorridaForaEm = SEM_INSTANTE;
        votosForaCorrida = 0;
        perdaEmitida = false;
        // Unlike fecharComoAusente, this clears the window and moves the last-observed instant to
        // the mark, restarting the loss baseline.
        ultimoObservadoEm = instante;
        cursorCaptura = Math.max(cursorCaptura, instante);
        contadorSaidas++;
        return t;
    }

    private List<Transicao> enquantoAusente(ClasseSinal classe, long instante, Leitura leitura) {
        if (classe == ClasseSinal.DENTRO) {
            if (inicioCorridaDentroEm == SEM_INSTANTE) {
                inicioCorridaDentroEm = instante;
            }
            // A corrida começa na amostra DENTRO mais antiga ainda na janela de voto.
            alinharInicioCorrida(instante);
            int votos = votosDentroNaJanela();
            // Entry needs both enough DENTRO votes in the window and a run lasting at least
            // janelaConfirmacaoEntradaMs. Example: votosEntrada 3, confirmation 2000, and DENTRO
            // captured at 1000, 1800 and 3100 all in the window give 3 votes over 2100 ms, so
            // ENTRADA is emitted spanning 1000 to 3100.
            if (votos >= zona.votosEntrada()
                    && instante - inicioCorridaDentroEm >= zona.janelaConfirmacaoEntradaMs()) {
                // Created before the run fields are reset, because the span start and the counts
                // read by nova come from them.
                Transicao entrada = nova(TipoTransicao.ENTRADA, inicioCorridaDentroEm, instante,
                        confiancaEntrada(votos),
                        "dentre=" + votos + " em " + (instante - inicioCorridaDentroEm)
                                + " ms, rssi=" + rssiDe(leitura.rssi()));
                estado = EstadoPresenca.PRESENTE;
                ultimoForteEm = instante;
                inicioCorridaDentroEm = SEM_INSTANTE;
                inicioCorridaForaEm = SEM_INSTANTE;
                votosForaCorrida = 0;
                contadorEntradas++;
                return Collections.singletonList(entrada);
            }
            // Not yet confirmed: the run stays open and each later DENTRO re-evaluates it.
            estado = EstadoPresenca.CANDIDATO_ENTRADA;
            return Collections.emptyList();
        }
        // FORA cancels the run, but a later DENTRO re-aligns the start to the oldest DENTRO still
        // in the window, which may precede this FORA. Any other class leaves the state and the run
        // untouched.
        if (classe == ClasseSinal.FORA) {
            // Fora interrompe a corrida de entrada.
            inicioCorridaDentroEm = SEM_INSTANTE;
            estado = EstadoPresenca.AUSENTE;
        }
        return Collections.emptyList();
    }

    private List<Transicao> enquantoPresente(ClasseSinal classe, long instante, Leitura leitura) {
        // A DENTRO while present closes any exit run: the FORA count restarts from zero and the
        // last-strong instant advances.
        if (classe == ClasseSinal.DENTRO) {
            if (estado == EstadoPresenca.CANDIDATO_SAIDA) {
                // Sinal forte desfaz a candidatura a saída.
                estado = EstadoPresenca.PRESENTE;
            }
            inicioCorridaForaEm = SEM_INSTANTE;
            votosForaCorrida = 0;
            ultimoForteEm = instante;
            return Collections.emptyList();
        }
        if (classe == ClasseSinal.FORA) {
            if (inicioCorridaForaEm == SEM_INSTANTE) {
                inicioCorridaForaEm = instante;
            }
            votosForaCorrida++;
            estado = EstadoPresenca.CANDIDATO_SAIDA;
            // Exit needs both enough FORA votes in this run and enough time since the last DENTRO.
            // Example: votosSaida 2, confirmation 3000, last strong at 10000, and FORA at 12000
            // and 13500. The second FORA gives 2 votes and 3500 ms, so SAIDA is emitted with
            // ESTREITA confidence, since 3500 is below 6000.
            boolean votosSuficientes = votosForaCorrida >= zona.votosSaida();
            // With no strong instant recorded, the capture instant itself is used as the elapsed
            // time.
            long tempoSemForte = ultimoForteEm == SEM_INSTANTE ? instante : instante - ultimoForteEm;
            boolean tempoSuficiente = tempoSemForte >= zona.janelaConfirmacaoSaidaMs();
            if (votosSuficientes && tempoSuficiente) {
                Transicao saida = nova(TipoTransicao.SAIDA, ultimoForteEm, instante,
                        confiancaSaida(tempoSemForte),
                        "fora=" + votosForaCorrida + " sem forte ha " + tempoSemForte
                                + " ms, rssi=" + rssiDe(leitura.rssi()));
                // Closing resets the run fields and prunes only after nova has captured the
                // counts.
                fecharComoAusente();
                return Collections.singletonList(saida);
            }
            return Collections.emptyList();
        }
        // Outras classes não decidem; a corrida fora não se apaga, e com ela aberta o estado
        // volta a candidato a saída.
        if (estado == EstadoPresenca.PRESENTE && inicioCorridaForaEm != SEM_INSTANTE) {
            // Keeps the candidate state in line with an open exit run when a non-deciding class
            // arrives.
            estado = EstadoPresenca.CANDIDATO_SAIDA;
        }
        return Collections.emptyList();
    }

    private List<Transicao> enquantoPerdido(ClasseSinal classe, long instante, Leitura leitura) {
        // DENTRO or FAIXA ends the loss with a RECUPERACAO. Only DENTRO refreshes the last-strong
        // instant, so after a FAIXA recovery, drift and exit timing still count from the earlier
        // strong sample.
        if (classe == ClasseSinal.DENTRO || classe == ClasseSinal.FAIXA) {
            // Sinal voltou, forte ou na faixa: recupera a presença.
            Transicao recuperacao = nova(TipoTransicao.RECUPERACAO, instante, instante,
                    Confianca.ESTREITA,
                    "sinal voltou depois de " + (instante - perdaDesdeEm) + " ms de silencio");
            estado = EstadoPresenca.PRESENTE;
            perdaEmitida = false;
            if (classe == ClasseSinal.DENTRO) {
                ultimoForteEm = instante;
            }
            inicioCorridaForaEm = SEM_INSTANTE;
            votosForaCorrida = 0;
            contadorRecuperacoes++;
            return Collections.singletonList(recuperacao);
        }
        if (classe == ClasseSinal.FORA) {
            // A FORA while lost adds an exit vote without opening an exit run or changing the
            // state. The thresholds are the same as for a normal exit, but confidence is always
            // BAIXA. Any other class leaves the tracker in PERDIDO.
            votosForaCorrida++;
            long tempoSemForte = ultimoForteEm == SEM_INSTANTE ? instante : instante - ultimoForteEm;
            if (votosForaCorrida >= zona.votosSaida()
                    && tempoSemForte >= zona.janelaConfirmacaoSaidaMs()) {
                Transicao saida = nova(TipoTransicao.SAIDA, perdaDesdeEm, instante,
                        Confianca.BAIXA,
                        "tag sumiu e voltou longe: saida entre a ultima amostra e agora");
                fecharComoAusente();
                return Collections.singletonList(saida);
            }
        }
        return Collections.emptyList();
    }

    private Transicao avaliaDeriva(long agora) {
        // Without a strong instant there is nothing to drift from.
        if (ultimoForteEm == SEM_INSTANTE) {
            return null;
        }
        long tempoSemForte = agora - ultimoForteEm;
        if (tempoSemForte < zona.janelaDerivaMs()) {
            return null;
        }
        // Only samples captured strictly after the last strong one and still in the window count.
        // Example: votosSaida 2, janelaDerivaMs 10000, last strong at 5000 and agora 16000, with
        // two corroborating samples after 5000 in the window, give a SAIDA spanning 5000 to 16000.
        if (contarCorroboraAusenciaDesde(ultimoForteEm) < zona.votosSaida()) {
            return null; // poucas amostras corroboram a ausência
        }
        Transicao saida = nova(TipoTransicao.SAIDA, ultimoForteEm, agora, Confianca.BAIXA,
                "deriva: sem sinal forte ha " + tempoSemForte
                        + " ms, so faixa fraca no caminho");
        fecharComoAusente();
        return saida;
    }

    private Transicao avaliaFechamentoInferido(long agora) {
        // Inferred closing is opt-in per zone and is measured from the last receipt, the same
        // baseline as loss.
        if (!zona.fechamentoInferido() || ultimoObservadoEm == SEM_INSTANTE) {
            return null;
        }
        long tempoSemAmostra = agora - ultimoObservadoEm;
        if (tempoSemAmostra < zona.janelaFechamentoInferidoMs()) {
            return null;
        }
        Transicao saida = nova(TipoTransicao.SAIDA, ultimoObservadoEm, agora, Confianca.INFERIDA,
                "fechamento inferido apos " + tempoSemAmostra + " ms sem nenhuma amostra");
        fecharComoAusente();
        return saida;
    }

    /**
     * Shared by the automatic exits. The window is not cleared but pruned against the capture
     * cursor, and the last-observed instant is kept.
     */
    private void fecharComoAusente() {
        estado = EstadoPresenca.AUSENTE;
        ultimoForteEm = SEM_INSTANTE;
        inicioCorridaDentroEm = SEM_INSTANTE;
        inicioCorridaForaEm = SEM_INSTANTE;
        votosForaCorrida = 0;
        perdaEmitida = false;
        contadorSaidas++;
        podar(cursorCaptura);
    }

    private void podar(long instante) {
        // A sample captured exactly at the limit is kept. Example: janelaVotoMs 5000 and instante
        // 12000 give a limit of 7000, so a sample at 6999 is removed and one at 7000 stays.
        // Removing only from the front is enough because the window is in capture order, and an
        // instante earlier than every sample removes nothing.
        long limite = instante - zona.janelaVotoMs();
        while (!janela.isEmpty() && janela.get(0).instanteCaptura < limite) {
            janela.remove(0);
        }
    }

    private void alinharInicioCorrida(long instante) {
        // The first DENTRO found is the oldest, since the window is in capture order. The fallback
        // covers a window with no DENTRO.
        for (Amostra amostra : janela) {
            if (amostra.classe == ClasseSinal.DENTRO) {
                inicioCorridaDentroEm = amostra.instanteCaptura;
                return;
            }
        }
        inicioCorridaDentroEm = instante;
    }

    /** Votos DENTRO na janela de voto. */
    public int votosDentroNaJanela() {
        // Counts whatever the window held after the last pruning. It does not prune, so between
        // readings it can include samples older than the voting window.
        int n = 0;
        for (Amostra a : janela) {
            if (a.classe == ClasseSinal.DENTRO) {
                n++;
            }
        }
        return n;
    }

    private int contarCorroboraAusenciaDesde(long desde) {
        int n = 0;
        for (Amostra a : janela) {
            // The strict comparison excludes the last strong sample itself.
            if (a.instanteCaptura > desde && a.classe.corroboraAusencia()) {
                n++;
            }
        }
        return n;
    }

    private int leitoresDistintosNaJanela() {
        // Only DENTRO samples count towards coverage, and repeated readings from one reader
        // collapse into a single entry.
        Set<String> leitores = new HashSet<String>();
        for (Amostra a : janela) {
            if (a.classe == ClasseSinal.DENTRO) {
                leitores.add(a.leitor);
            }
        }
        return leitores.size();
    }

    private void limparaJanelaDeVoto() {
        janela.clear();
    }

    private Confianca confiancaEntrada(int votos) {
        // Alta com dupla cobertura de leitores ou votação farta; senão estreita, ou baixa com ruído na janela.
        if (leitoresDistintosNaJanela() >= 2 || votos >= zona.votosEntrada() * 2) {
            return Confianca.ALTA;
        }
        int ruido = 0;
        for (Amostra a : janela) {
            if (a.classe == ClasseSinal.RUIDO) {
                ruido++;
            }
        }
        return ruido >= 2 ? Confianca.BAIXA : Confianca.ESTREITA;
    }

    private Confianca confiancaSaida(long tempoSemForte) {
        // ALTA once the silence reaches twice the exit confirmation window, e.g. 6000 ms for a
        // 3000 ms window.
        if (tempoSemForte >= zona.janelaConfirmacaoSaidaMs() * 2L) {
            return Confianca.ALTA;
        }
        return Confianca.ESTREITA;
    }

    private static String rssiDe(Integer rssi) {
        return rssi == null ? "sem sinal" : rssi.toString();
    }

    private Transicao nova(TipoTransicao tipo, long inicio, long fim, Confianca confianca,
            String justificativa) {
        // Counts are read at call time, and every automatic transition is tagged BLE whatever
        // technology the reading used.
        return new Transicao(chaveSerie, tipo, inicio, fim, confianca, justificativa,
                votosDentroNaJanela(), votosForaCorrida, rssiUltimo, Tecnologia.BLE);
    }

    // -- leitura de estado, sem expor a máquina ----------------------------------------

    public String chaveSerie() {
        return chaveSerie;
    }

    public String codigoTag() {
        return codigoTag;
    }

    public ZonaConfig zona() {
        return zona;
    }

    public EstadoPresenca estado() {
        return estado;
    }

    public long ultimoForteEm() {
        return ultimoForteEm;
    }

    public long ultimoObservadoEm() {
        return ultimoObservadoEm;
    }

    public Integer rssiUltimo() {
        return rssiUltimo;
    }

    public int votosForaCorrida() {
        return votosForaCorrida;
    }

    public int leiturasForaDeOrdem() {
        return contadorLeiturasForaDeOrdem;
    }

    public int contadorEntradas() {
        return contadorEntradas;
    }

    public int contadorSaidas() {
        return contadorSaidas;
    }

    public int contadorPerdas() {
        return contadorPerdas;
    }

    public int contadorRecuperacoes() {
        return contadorRecuperacoes;
    }

    /** Idade em ms da amostra mais antiga na janela, 0 se vazia. */
    public long idadeJanelaVotoMs(long agora) {
        if (janela.isEmpty()) {
            return 0;
        }
        // The front sample is the oldest, since the window is in capture order.
        return agora - janela.get(0).instanteCaptura;
    }

    @Override
    public String toString() {
        return chaveSerie + '=' + estado + " rssi=" + rssiDe(rssiUltimo)
                + " dentro=" + votosDentroNaJanela() + " fora=" + votosForaCorrida;
    }

    private static long deslocar(long instante, long duracaoMs) {
        // The unset marker passes through unchanged so it still means no instant.
        if (instante == SEM_INSTANTE) {
            return instante;
        }
        // Saturates at Long.MAX_VALUE instead of wrapping. The bound cannot overflow because
        // duracaoMs is positive when called from deslocarRelogioPausado.
        return instante <= Long.MAX_VALUE - duracaoMs
                ? instante + duracaoMs : Long.MAX_VALUE;
    }

    /** Uma amostra na janela: captura (ordenação/poda), classe (voto) e leitor (cobertura dupla). */
    private static final class Amostra {
        final long instanteCaptura;
        final ClasseSinal classe;
        final String leitor;

        Amostra(long instanteCaptura, ClasseSinal classe, String leitor) {
            this.instanteCaptura = instanteCaptura;
            this.classe = classe;
            this.leitor = leitor;
        }
    }
}
