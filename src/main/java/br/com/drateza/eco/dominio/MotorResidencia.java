/*
 * Turns tag readings per zone into presence sessions for a residence. Each reading must pass
 * sleep, zone and delay checks before it reaches a per-tag, per-zone presence tracker. The
 * tracker's key is the upper-cased tag, '@' and the zone code. The transitions a tracker returns
 * are applied here to open, splice, close, suspend or resume sessions, and each applied fact is
 * reported to the listener. inspecionarTempo drives time: it advances trackers, enforces zone
 * ceilings, prunes recently closed sessions past the splice tolerance and samples inventories.
 * Sleep state and per-session alert pauses live in the operation mode object, which is
 * re-serialized to the listener after each state change.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Motor de permanência de uma residência: recebe leituras de tags por zona,
 * converte-as em transições por meio de rastreadores de presença e mantém as
 * sessões abertas, fechadas e recentes, avisando o ouvidor de cada fato.
 *
 * <p>
 * <strong>Modo dormir:</strong> com a operação dormindo, leituras são
 * recusadas e a vigília não acumula. Ao acordar, o tempo dormido é deslocado
 * dos cronômetros dos rastreadores. O estado da flag está em
 * {@link ModoOperacao} e é entregue serializado ao ouvidor.
 *
 * <p>
 * <strong>Emenda:</strong> sair e voltar a uma área dentro da tolerância não
 * abre uma nova sessão: a mesma é reaberta. Até 64 sessões fechadas ficam
 * guardadas para esse fim.
 */
public final class MotorResidencia {

    /**
     * Cap on recently closed sessions kept for splicing; guardarParaEmenda evicts the
     * earliest-inserted entry once the map reaches this size.
     */
    private static final int MEMORIA_EMENDA = 64;

    /**
     * Zones by code, in registration order; putting an existing code replaces its config but keeps
     * its original position in iteration.
     */
    private final Map<String, ZonaConfig> zonas = new LinkedHashMap<String, ZonaConfig>();
    /**
     * Trackers keyed by upper-cased tag code, '@' and zone code; created on demand by rastreadorDe
     * and dropped per zone by reconfigurarZona.
     */
    private final Map<String, RastreadorPresenca> rastreadores =
            new LinkedHashMap<String, RastreadorPresenca>();
    /**
     * At most one open session per tag code; a session leaves this map when closed or annulled and
     * comes back here when spliced.
     */
    private final Map<String, Sessao> abertasPorTag = new LinkedHashMap<String, Sessao>();
    /**
     * Closed sessions still eligible for splicing, one per tag, kept in insertion order so the
     * first key is the earliest inserted and the first evicted.
     */
    private final Map<String, Sessao> fechadasRecentesPorTag = new LinkedHashMap<String, Sessao>();
    /**
     * Closed sessions in closing order; a spliced session is removed from here while it is open
     * again.
     */
    private final List<Sessao> historico = new ArrayList<Sessao>();

    private final CatalogoTags catalogo;
    private final PoliticaSessao politica;
    private final OuvidorDoMotor ouvidor;

    /**
     * Starts with whatever restaurar yields for null input; restaurarModoSono replaces it as a
     * whole.
     */
    private ModoOperacao modoOperacao = ModoOperacao.restaurar(null);

    /**
     * Counts every call to registrar, including the rejected ones.
     */
    private long contadorLeituras;
    /**
     * Counts readings refused for sleep mode, an unknown zone or excess delivery delay.
     */
    private long contadorRejeitadas;
    /**
     * Counts tags refused for lacking an active catalog record when the policy requires one, and
     * point-zone transitions seen with no open session.
     */
    private long contadorAvulsas;
    /**
     * Counts both reaffirmations of an already open session and reopenings within the splice
     * tolerance.
     */
    private long contadorEmendas;
    /**
     * Counts exits with no open session and annulments of open sessions; annulling a session found
     * in the history does not add to it.
     */
    private long contadorDivergencias;
    /**
     * Next numeric suffix for generated ids 'S<n>'; it only grows, and registrarIdVisto pushes it
     * past any adopted id.
     */
    private long proximoId = 1;

    /**
     * Instante em que o inventário foi amostrado pela última vez. Começa
     * negativo para que a primeira passada apenas marque a referência.
     */
    private long ultimaAmostragemEm = -1;

    public MotorResidencia(CatalogoTags catalogo, PoliticaSessao politica,
                           OuvidorDoMotor ouvidor) {
        // All three collaborators are used later without further null checks, so they are required
        // here.
        if (catalogo == null || politica == null || ouvidor == null) {
            throw new IllegalArgumentException("catalogo, politica e ouvidor sao obrigatorios");
        }
        this.catalogo = catalogo;
        this.politica = politica;
        this.ouvidor = ouvidor;
    }

    public void adicionarZona(ZonaConfig zona) {
        // Unlike reconfigurarZona, this neither requires the awake state nor discards trackers
        // already built for the zone, so those keep the config they were created with.
        zonas.put(zona.codigo(), zona);
    }

    /**
     * A configuração vigente da zona, ou nulo se não cadastrada.
     */
    public ZonaConfig zona(String codigoZona) {
        return codigoZona == null ? null : zonas.get(codigoZona);
    }

    /**
     * Visão imutável das zonas cadastradas.
     */
    public List<ZonaConfig> zonas() {
        // Copies into a new list so later zone changes do not show through the returned view.
        return Collections.unmodifiableList(new ArrayList<ZonaConfig>(zonas.values()));
    }

    /**
     * O catálogo de tags usado pelo motor.
     */
    public CatalogoTags catalogo() {
        return catalogo;
    }

    public PoliticaSessao politica() {
        return politica;
    }

    /**
     * Substitui a configuração de uma zona e descarta os rastreadores dessa
     * zona. Exige a operação acordada.
     */
    public void reconfigurarZona(ZonaConfig novaConfig) {
        exigeAcordado();
        zonas.put(novaConfig.codigo(), novaConfig);
        // Iterates a copy of the keys because entries are removed inside the loop; a dropped
        // tracker is rebuilt with the new config on the next use for that tag and zone, without
        // its previous state.
        for (String chave : new ArrayList<String>(rastreadores.keySet())) {
            if (chave.endsWith("@" + novaConfig.codigo())) {
                rastreadores.remove(chave);
            }
        }
    }

    /**
     * Re-adota uma sessão restaurada: se ainda aberta, volta ao mapa de
     * abertas; se fechada, fica guardada para emenda.
     */
    public void reAdotar(Sessao sessao, long instanteReferencia) {
        exigeAcordado();
        // Moves the id counter past the adopted id so a new session cannot reuse it.
        registrarIdVisto(sessao.idLocal());
        // The mode is told of the session whether it is open or closed, so its pauses can be
        // tracked or later released.
        modoOperacao.registrarSessao(sessao.idLocal());
        if (sessao.estaFechada()) {
            guardarParaEmenda(sessao.codigoTag(), sessao);
        } else {
            abertasPorTag.put(sessao.codigoTag(), sessao);
        }
    }

    /**
     * Registra o número contido num id local já visto, para que o contador
     * do motor não gere um id igual ou menor.
     */
    public void registrarIdVisto(String idLocal) {
        // Concatenates every decimal digit in the id and skips other characters: 'S12' yields 12,
        // which raises proximoId to 13 if it was 12 or less; an id with no digits yields 0 and
        // changes nothing.
        long numero = 0;
        for (int i = 0; i < idLocal.length(); i++) {
            char c = idLocal.charAt(i);
            if (c >= '0' && c <= '9') {
                numero = numero * 10 + (c - '0');
            }
        }
        if (numero >= proximoId) {
            proximoId = numero + 1;
        }
    }

    // ----------------------------------------------------------- ingestão

    /**
     * Registra uma leitura e entrega as transições produzidas. Leituras em
     * modo dormir, de zona desconhecida ou entregues com atraso acima do
     * teto da política são recusadas.
     */
    public List<Transicao> registrar(Leitura leitura) {
        // Counted before any check, so rejected readings are included.
        contadorLeituras++;

        // Sleep is checked first, so a reading during sleep is rejected even for an unknown zone,
        // and no tracker or session is touched.
        if (modoOperacao.estaDormindo()) {
            contadorRejeitadas++;
            ouvidor.leituraRejeitada(leitura, "operacao em modo dormir");
            return Collections.emptyList();
        }

        ZonaConfig zona = zonas.get(leitura.codigoZona());
        if (zona == null) {
            contadorRejeitadas++;
            ouvidor.leituraRejeitada(leitura, "zona desconhecida: " + leitura.codigoZona());
            return Collections.emptyList();
        }
        // Example: with a ceiling of 5000 ms, a reading delayed 5000 ms passes and one delayed
        // 5001 ms is rejected.
        if (leitura.atrasoEntregaMs() > politica.atrasoMaximoAceitoDeAmostraMs()) {
            contadorRejeitadas++;
            ouvidor.leituraRejeitada(leitura, "amostra entregue com "
                    + leitura.atrasoEntregaMs() + " ms de atraso, acima do teto de "
                    + politica.atrasoMaximoAceitoDeAmostraMs() + " ms");
            return Collections.emptyList();
        }

        // Refreshes the tag's open session, whatever its zone, before the tracker runs, so the
        // sighting counts even if the tracker produces no transition.
        Sessao aberta = abertasPorTag.get(leitura.codigoTag());
        if (aberta != null) {
            long vistoAntes = aberta.ultimoAvistamentoEm();
            aberta.avistadoEm(leitura.instanteCaptura());
            // Só um avistamento que de fato avançou atualiza o último sinal.
            if (aberta.ultimoAvistamentoEm() != vistoAntes) {
                // The accumulated alert pause is read before sinalVisto records the new signal; if
                // it was positive, the serialized mode is sent to the listener.
                long pausaAcumulada = modoOperacao.pausaAlertasDaSessao(aberta.idLocal(),
                        leitura.instanteCaptura());
                modoOperacao.sinalVisto(aberta.idLocal(), leitura.instanteCaptura());
                if (pausaAcumulada > 0) {
                    ouvidor.modoSonoAlterado(modoOperacao.serializar(),
                            leitura.instanteCaptura());
                }
            }
        }

        // The tracker for this tag and zone is created on its first reading.
        RastreadorPresenca rastreador = rastreadorDe(leitura.codigoTag(), zona);
        List<Transicao> transicoes = rastreador.registrar(leitura);
        // Transitions are applied in the order the tracker returned them; NENHUMA entries are
        // ignored by aplicar but still returned to the caller.
        for (Transicao transicao : transicoes) {
            aplicar(transicao, rastreador);
        }
        return transicoes;
    }

    /**
     * Avança o relógio dos rastreadores e verifica os tetos das sessões;
     * depois poda as sessões recentes vencidas e amostra o inventário. Em
     * modo dormir só a poda e a amostragem acontecem.
     */
    public List<Transicao> inspecionarTempo(long agora) {
        List<Transicao> todas = new ArrayList<Transicao>();

        if (!modoOperacao.estaDormindo()) {
            // Iterates a snapshot of the trackers so the map can change while transitions are
            // applied.
            for (RastreadorPresenca r : new ArrayList<RastreadorPresenca>(
                    rastreadores.values())) {
                List<Transicao> transicoesRastreador = r.inspecionarTempo(agora);
                for (Transicao t : transicoesRastreador) {
                    aplicar(t, r);
                }
                todas.addAll(transicoesRastreador);
            }
            // Ceilings are checked after the tracker transitions, so sessions just closed,
            // suspended or resumed in this pass are judged in their new state.
            checarTetos(agora);
        }

        // Pruning and sampling run even while asleep; in that case the listener gets the cycle
        // with an empty transition list.
        podarFechadasRecentes(agora);
        amostrarInventario(agora);
        ouvidor.cicloProcessado(agora, todas);
        return todas;
    }

    /**
     * Registra uma entrada manual da tag na zona informada.
     */
    public Transicao marcarEntradaManual(String codigoTag, String codigoZona, long instante) {
        exigeAcordado();
        ZonaConfig zona = exigeZona(codigoZona);
        RastreadorPresenca rastreador = rastreadorDe(codigoTag, zona);
        // The tracker decides the transition; if it is NENHUMA, aplicar does nothing and it is
        // still returned.
        Transicao transicao = rastreador.marcarEntradaManual(instante);
        aplicar(transicao, rastreador);
        return transicao;
    }

    /**
     * Registra uma saída manual da tag. Sem sessão aberta, devolve uma
     * transição nenhuma.
     */
    public Transicao marcarSaidaManual(String codigoTag, long instante) {
        exigeAcordado();
        // Lookup is by tag only, so the exit goes to the tracker of the session's own zone rather
        // than a point zone the tag may be in.
        Sessao sessao = abertasPorTag.get(codigoTag);
        if (sessao == null) {
            return Transicao.nenhuma(codigoTag + "@manual", instante,
                    "sessao desta tag ja estava fechada");
        }
        // exigeZona throws IllegalArgumentException if the session's zone is no longer registered.
        RastreadorPresenca rastreador = rastreadorDe(codigoTag, exigeZona(sessao.codigoZona()));
        Transicao transicao = rastreador.marcarSaidaManualComSessaoAberta(instante);
        aplicar(transicao, rastreador);
        return transicao;
    }

    /**
     * Marca saída manual de todas as sessões abertas do objeto informado.
     */
    public List<Transicao> marcarSaidaPorUnidade(String codigoObjeto, long instante) {
        exigeAcordado();
        List<Transicao> resultado = new ArrayList<Transicao>();
        // Snapshot because each manual exit can remove a session from the open map during the
        // loop.
        for (Sessao s : new ArrayList<Sessao>(abertasPorTag.values())) {
            if (codigoObjeto.equals(s.codigoObjeto())) {
                resultado.add(marcarSaidaManual(s.codigoTag(), instante));
            }
        }
        return resultado;
    }

    /**
     * Invalida uma sessão aberta ou do histórico, localizada pelo id local.
     */
    public boolean anularSessao(String idLocal, String motivo) {
        exigeAcordado();
        // The id is first translated to its tag key; if no open session has that id, the raw id is
        // used as the key.
        Sessao aberta = abertasPorTag.remove(idLocalToTag(idLocal));
        if (aberta != null) {
            aberta.invalidar(motivo);
            contadorDivergencias++;
            // Releases the session's alert pause, stamped at its last sighting.
            limparPausaDaSessao(aberta.idLocal(), aberta.ultimoAvistamentoEm());
            return true;
        }
        // Linear scan; a historical session is invalidated in place and stays in the history list.
        for (Sessao s : historico) {
            if (s.idLocal().equals(idLocal)) {
                s.invalidar(motivo);
                limparPausaDaSessao(s.idLocal(), s.ultimoAvistamentoEm());
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------- modo dormir

    /**
     * Coloca a operação no modo dormir a partir de um instante. Retorna falso
     * se o modo de operação recusar. A persistência do estado é do ouvidor,
     * avisado aqui.
     */
    public boolean dormir(long agora) {
        // The mode receives the open sessions along with the instant, and the listener is told
        // only if the mode accepts.
        if (!modoOperacao.dormir(agora, abertasPorTag.values())) {
            return false;
        }
        ouvidor.modoSonoAlterado(modoOperacao.serializar(), agora);
        return true;
    }

    /**
     * Acorda a operação: encerra o sono e desloca os cronômetros dos
     * rastreadores pela duração dormida. Retorna falso se já estava acordada
     * ou se o modo de operação recusar.
     */
    public boolean acordar(long agora) {
        if (!modoOperacao.estaDormindo()) {
            return false;
        }
        // The slept span is measured up to agora before the mode is woken.
        long duracao = modoOperacao.duracaoSono(agora);
        if (!modoOperacao.acordar(agora, abertasPorTag.values())) {
            return false;
        }
        // Each tracker's clock is shifted by the slept span, so sleeping from 1000 to 61000 shifts
        // each by 60000 ms and the time asleep is not seen by their timers.
        for (RastreadorPresenca rastreador : rastreadores.values()) {
            rastreador.deslocarRelogioPausado(duracao);
        }
        ouvidor.modoSonoAlterado(modoOperacao.serializar(), agora);
        return true;
    }

    /**
     * Restaura o modo de operação serializado, retendo apenas as sessões
     * abertas ou recentemente fechadas.
     */
    public void restaurarModoSono(String serializado) {
        ModoOperacao restaurado = ModoOperacao.restaurar(serializado);
        // Gathers ids of open and splice-eligible sessions, so reterSessoes keeps only those from
        // the restored state. No awake check or listener notice happens here.
        Set<String> vivas = new LinkedHashSet<String>();
        for (Sessao s : abertasPorTag.values()) {
            vivas.add(s.idLocal());
        }
        for (Sessao s : fechadasRecentesPorTag.values()) {
            vivas.add(s.idLocal());
        }
        restaurado.reterSessoes(vivas);
        modoOperacao = restaurado;
    }

    public boolean estaDormindo() {
        return modoOperacao.estaDormindo();
    }

    /**
     * Pausas de alerta acumuladas das sessões abertas.
     */
    public java.util.Map<String, Long> pausasAlertas(long agora) {
        return modoOperacao.pausasAlertas(agora, abertasPorTag.values());
    }

    /**
     * Pausas acumuladas desde o último sinal das sessões abertas.
     */
    public java.util.Map<String, Long> pausasDesdeUltimoSinal(long agora) {
        return modoOperacao.pausasDesdeUltimoSinal(agora, abertasPorTag.values());
    }

    // -------------------------------------------------------------- leitura

    /**
     * O inventário das sessões abertas na zona informada, ou em todas se a
     * zona for nula. As sessões aguardando confirmação são contadas à parte.
     */
    public Inventario inventarioAtual(long agora, String codigoZona) {
        // A null zone means every zone and labels the inventory 'TODAS'. Sessions awaiting
        // confirmation are listed but counted only in aguardando: three open sessions with one
        // awaiting gives total 2 and aguardando 1.
        List<Sessao> out = new ArrayList<Sessao>();
        int total = 0;
        int aguardando = 0;
        for (Sessao s : abertasPorTag.values()) {
            if (codigoZona != null && !codigoZona.equals(s.codigoZona())) {
                continue;
            }
            out.add(s);
            if (s.estado() == EstadoSessao.AGUARDANDO_CONFIRMACAO) {
                aguardando++;
            } else {
                total++;
            }
        }
        return new Inventario(agora, (codigoZona == null ? "TODAS" : codigoZona),
                total, aguardando, out);
    }

    public List<Sessao> abertas() {
        return Collections.unmodifiableList(new ArrayList<Sessao>(abertasPorTag.values()));
    }

    public List<Sessao> historicoFechado() {
        // Read-only view over the live history list, so later closings show through it.
        return Collections.unmodifiableList(historico);
    }

    /**
     * A sessão aberta desta tag, ou nulo.
     */
    public Sessao sessaoDaTag(String codigoTag) {
        return abertasPorTag.get(codigoTag);
    }

    /**
     * O rastreador de uma tag em uma zona, ou nulo se a zona é desconhecida
     * ou a tag ainda não tem rastreador nela.
     */
    public RastreadorPresenca rastreador(String codigoTag, String codigoZona) {
        ZonaConfig zona = zonas.get(codigoZona);
        if (zona == null) {
            return null;
        }
        // Upper-cases the tag as rastreadorDe does, so tag case does not matter in lookups while
        // the zone code must match as stored.
        return rastreadores.get(codigoTag.toUpperCase() + "@" + zona.codigo());
    }

    public long contadorLeituras() {
        return contadorLeituras;
    }

    public long contadorRejeitadas() {
        return contadorRejeitadas;
    }

    public long contadorAvulsas() {
        return contadorAvulsas;
    }

    public long contadorEmendas() {
        return contadorEmendas;
    }

    public long contadorDivergencias() {
        return contadorDivergencias;
    }

    // ======================================================== aplicação

    private void aplicar(Transicao t, RastreadorPresenca rastreador) {
        // NENHUMA returns before the listener hears of it; every other transition is reported
        // before its effect on sessions.
        if (t.tipo() == TipoTransicao.NENHUMA) {
            return;
        }
        ouvidor.transicao(t);

        ZonaConfig zona = rastreador.zona();
        String tag = rastreador.codigoTag();

        // Area zones own sessions; point zones only move the segment of an already open session.
        switch (t.tipo()) {
            case ENTRADA:
                if (zona.ehArea()) {
                    abrirOuEmendar(tag, zona, t);
                } else {
                    tratarPonto(t, tag, zona, TipoTransicao.ENTRADA);
                }
                break;

            case SAIDA:
                if (zona.ehArea()) {
                    fechar(tag, t);
                } else {
                    tratarPonto(t, tag, zona, TipoTransicao.SAIDA);
                }
                break;

            // Loss and recovery act on the tag's open session, whichever zone raised them.
            case PERDA:
                suspender(tag, t);
                break;

            case RECUPERACAO:
                retomar(tag, t);
                break;

            default:
                break;
        }
    }

    private void abrirOuEmendar(String codigoTag, ZonaConfig zona, Transicao t) {
        // Order of precedence: reaffirmation of an open session, then the catalog requirement,
        // then closing an overlapped open session, then a splice of a recent close, then a new
        // session.
        if (abertasPorTag.containsKey(codigoTag) && !politica.permitirSobreposicao()) {
            // Sessão já aberta e sobreposição proibida: conta como emenda de
            // reafirmação da mesma sessão.
            Sessao aberta = abertasPorTag.get(codigoTag);
            aberta.contarEmendaDeReafirmacao();
            contadorEmendas++;
            ouvidor.sessaoEmendada(aberta, t);
            return;
        }

        // A missing record blocks the opening only when the policy requires the catalog; otherwise
        // the tag becomes its own object with unit COMANDA.
        CatalogoTags.Registro registro = catalogo.buscarAtiva(codigoTag);
        if (registro == null && politica.abrirSomenteComCatalogo()) {
            contadorAvulsas++;
            ouvidor.leituraAvulsa(
                    Leitura.ble(codigoTag, zona.codigo(), t.rssiUltimo(), t.instanteFato(), "motor"),
                    "tag sem cadastro ativo no catalogo");
            return;
        }

        // Com sobreposição permitida, a sessão ainda aberta da tag fecha na nova entrada: vai
        // para o histórico e solta a pausa, sem ficar guardada para emenda.
        Sessao sobreposta = abertasPorTag.remove(codigoTag);
        if (sobreposta != null) {
            sobreposta.fechar(t.instanteFato(), t.confianca(), t.motivo());
            historico.add(sobreposta);
            limparPausaDaSessao(sobreposta.idLocal(), t.instanteFato());
            ouvidor.sessaoFechada(sobreposta, t);
        }

        // Emenda: a mesma tag volta dentro da tolerância
        Sessao recente = fechadasRecentesPorTag.get(codigoTag);
        // Example: tolerance 30000 ms, closed at 100000 and entering again at 125000 gives 25000 ≤
        // 30000, so the same session reopens in the new zone and leaves the history; a zero or
        // negative tolerance disables splicing.
        if (recente != null && politica.toleranciaEmendaMs() > 0
                && t.instanteFato() - recente.saidaEm() <= politica.toleranciaEmendaMs()) {
            fechadasRecentesPorTag.remove(codigoTag);
            recente.reabrirParaEmenda(t.instanteFato());
            recente.mudarParaZona(zona.codigo(), zona.rotulo(), t.instanteFato());
            modoOperacao.registrarSessao(recente.idLocal());
            abertasPorTag.put(codigoTag, recente);
            historico.remove(recente);
            contadorEmendas++;
            ouvidor.sessaoEmendada(recente, t);
            return;
        }

        String codigoObjeto = registro != null ? registro.codigoObjeto : codigoTag;
        UnidadeSessao unidade = registro != null ? registro.unidade : UnidadeSessao.COMANDA;

        // New ids come from the counter, so consecutive sessions get ids like 'S7' then 'S8'.
        Sessao sessao = new Sessao("S" + (proximoId++), codigoTag, zona.codigo(),
                unidade, codigoObjeto, t.instanteFato(), t.confianca(), t.motivo());
        // Starts the session's first segment in the entered zone.
        sessao.mudarParaZona(zona.codigo(), zona.rotulo(), t.instanteFato());
        modoOperacao.registrarSessao(sessao.idLocal());
        abertasPorTag.put(codigoTag, sessao);
        ouvidor.sessaoAberta(sessao, t);
    }

    private void fechar(String codigoTag, Transicao t) {
        // An exit with no open session is a divergence: counted and reported to the listener.
        Sessao sessao = abertasPorTag.remove(codigoTag);
        if (sessao == null) {
            contadorDivergencias++;
            ouvidor.saidaSemSessao(t);
            return;
        }
        sessao.fechar(t.instanteFato(), t.confianca(), t.motivo());
        // The session goes both to the splice map and to the history; a later splice takes it out
        // of the history again.
        guardarParaEmenda(codigoTag, sessao);
        historico.add(sessao);
        ouvidor.sessaoFechada(sessao, t);
    }

    private void tratarPonto(Transicao t, String codigoTag, ZonaConfig zona, TipoTransicao tipo) {
        // Point zones never open sessions; without an open area session the transition is counted
        // as stray.
        Sessao sessao = abertasPorTag.get(codigoTag);
        if (sessao == null) {
            contadorAvulsas++;
            ouvidor.leituraAvulsa(
                    Leitura.ble(codigoTag, zona.codigo(), t.rssiUltimo(), t.instanteFato(), "motor"),
                    "ponto " + zona.codigo() + " visto sem sessao aberta na area");
            return;
        }
        // Entering a point zone moves the session's current segment there.
        if (tipo == TipoTransicao.ENTRADA) {
            sessao.mudarParaZona(zona.codigo(), zona.rotulo(), t.instanteFato());
        } else {
            sessao.fecharSegmentoAtualEm(t.instanteFato());
            // Ao sair do ponto, a permanência volta para a zona da sessão.
            ZonaConfig retorno = zonas.get(sessao.codigoZona());
            if (retorno != null) {
                sessao.mudarParaZona(retorno.codigo(), retorno.rotulo(), t.instanteFato());
            }
        }
    }

    private void suspender(String codigoTag, Transicao t) {
        // Loss and recovery with no open session are dropped without counting or notice.
        Sessao sessao = abertasPorTag.get(codigoTag);
        if (sessao == null) {
            return;
        }
        sessao.suspenderPorPerdaDeSinal(t.instanteFato());
        ouvidor.sessaoSuspensa(sessao, t);
    }

    private void retomar(String codigoTag, Transicao t) {
        Sessao sessao = abertasPorTag.get(codigoTag);
        if (sessao == null) {
            return;
        }
        sessao.retomar(t.instanteFato());
        ouvidor.sessaoRetomada(sessao, t);
    }

    /**
     * Suspende as sessões em curso cujo tempo de alerta, descontadas as
     * pausas, passou do teto da zona, e avisa o ouvidor.
     */
    private void checarTetos(long agora) {
        // Iterates a snapshot of open sessions; each is measured against its own zone's ceiling
        // and skipped if that zone is no longer registered.
        for (Sessao sessao : new ArrayList<Sessao>(abertasPorTag.values())) {
            ZonaConfig zona = zonas.get(sessao.codigoZona());
            if (zona == null) {
                continue;
            }
            long pausaAlertas = modoOperacao.pausaAlertasDaSessao(
                    sessao.idLocal(), agora);
            // Alert time is measured with the accumulated pauses taken into account, as the
            // method's comment describes; the session passes only while this stays at or below the
            // zone ceiling.
            long emAberto = sessao.duracaoAlertaMs(agora, pausaAlertas);
            if (emAberto <= zona.tetoSessaoMs()) {
                continue;
            }
            // Only sessions in progress are suspended and reported; one already suspended or
            // awaiting confirmation is left as is, so a ceiling crossing is announced once per
            // spell in progress.
            if (sessao.estado() == EstadoSessao.EM_CURSO) {
                sessao.suspenderPorPerdaDeSinal(agora);
                sessao.setObservacao("acima do teto de " + zona.tetoSessaoMs()
                        + " ms da zona " + zona.codigo());
                ouvidor.sessaoAcimaDoTeto(sessao, agora);
            }
        }
    }

    // ======================================================== auxiliares

    private RastreadorPresenca rastreadorDe(String codigoTag, ZonaConfig zona) {
        // The key ignores tag case, while the new tracker keeps the tag as given.
        String chave = codigoTag.toUpperCase() + "@" + zona.codigo();
        RastreadorPresenca r = rastreadores.get(chave);
        if (r == null) {
            r = new RastreadorPresenca(codigoTag, zona);
            rastreadores.put(chave, r);
        }
        return r;
    }

    private ZonaConfig exigeZona(String codigoZona) {
        ZonaConfig zona = zonas.get(codigoZona);
        if (zona == null) {
            throw new IllegalArgumentException("zona nao cadastrada: " + codigoZona);
        }
        return zona;
    }

    private void exigeAcordado() {
        if (modoOperacao.estaDormindo()) {
            throw new IllegalStateException("operacao em modo dormir; acorde antes de continuar");
        }
    }

    private void guardarParaEmenda(String codigoTag, Sessao sessao) {
        // Evicts before inserting so the map stays at 64 entries or fewer; the first key in
        // iteration is the earliest inserted.
        while (fechadasRecentesPorTag.size() >= MEMORIA_EMENDA) {
            String maisAntiga = fechadasRecentesPorTag.keySet().iterator().next();
            Sessao expulsa = fechadasRecentesPorTag.remove(maisAntiga);
            // A mais antiga sai sem emenda e tem a pausa liberada no instante
            // de saída da sessão que a empurrou para fora.
            limparPausaDaSessao(expulsa.idLocal(), sessao.saidaEm());
        }
        fechadasRecentesPorTag.put(codigoTag, sessao);
    }

    private void podarFechadasRecentes(long agora) {
        // With splicing disabled, every recent close is discarded on each cycle and its pause
        // released.
        if (politica.toleranciaEmendaMs() <= 0) {
            for (Sessao sessao : fechadasRecentesPorTag.values()) {
                limparPausaDaSessao(sessao.idLocal(), agora);
            }
            fechadasRecentesPorTag.clear();
            return;
        }
        // Example: tolerance 30000 and agora 200000 give limit 170000; a close at 169999 is pruned
        // while one at 170000 is kept.
        long limite = agora - politica.toleranciaEmendaMs();
        // Keys are collected first and removed afterwards, because removing during iteration over
        // the map would break the loop.
        java.util.List<String> tagsVencidas = new java.util.ArrayList<String>();
        for (java.util.Map.Entry<String, Sessao> e : fechadasRecentesPorTag.entrySet()) {
            if (e.getValue().saidaEm() < limite) {
                tagsVencidas.add(e.getKey());
            }
        }
        for (String tag : tagsVencidas) {
            Sessao vencida = fechadasRecentesPorTag.remove(tag);
            limparPausaDaSessao(vencida.idLocal(), agora);
        }
    }

    /**
     * Amostra o inventário de cada área quando o intervalo da política se
     * completa. A primeira passada apenas marca a referência.
     */
    private void amostrarInventario(long agora) {
        long ultimaAmostra = ultimaAmostragemEm;
        // A negative reference means no sampling yet; this pass only sets it.
        if (ultimaAmostra < 0) {
            ultimaAmostragemEm = agora;
            return;
        }
        // Example: interval 60000 and last sample at 100000; at 159999 nothing happens, and at
        // 160000 each area zone is sampled and the reference moves to 160000.
        if (agora - ultimaAmostra < politica.intervaloAmostragemInventarioMs()) {
            return;
        }
        ultimaAmostragemEm = agora;
        for (ZonaConfig zona : zonasDeAcompanhamento()) {
            ouvidor.inventarioAmostrado(inventarioAtual(agora, zona.codigo()));
        }
    }

    /**
     * As zonas do tipo área.
     */
    private List<ZonaConfig> zonasDeAcompanhamento() {
        List<ZonaConfig> out = new ArrayList<ZonaConfig>();
        for (ZonaConfig z : zonas.values()) {
            if (z.ehArea()) {
                out.add(z);
            }
        }
        return out;
    }

    /**
     * Traduz o id local de uma sessão aberta no código da sua tag; se não
     * houver sessão aberta com esse id, devolve o próprio id.
     */
    private String idLocalToTag(String idLocal) {
        // Linear scan over open sessions, as they are keyed by tag rather than id.
        for (Sessao sessao : abertasPorTag.values()) {
            if (sessao.idLocal().equals(idLocal)) {
                return sessao.codigoTag();
            }
        }
        return idLocal;
    }

    /** Remove a pausa registrada da sessão e avisa o ouvidor se algo mudou. */
    private void limparPausaDaSessao(String idSessao, long agora) {
        // The listener is told only when the mode reports it actually held the session.
        if (modoOperacao.removerSessao(idSessao)) {
            ouvidor.modoSonoAlterado(modoOperacao.serializar(), agora);
        }
    }

}
