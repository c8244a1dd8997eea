/*
 * Rebuilds configuration, sessions and alerts by reading the database and never writing it.
 * recompor calls each loader and packs the results into an Acervo. motorRecomposto feeds that
 * Acervo into a new MotorResidencia and reports every restored session to the listener. Each
 * session is rebuilt by reconstruir: it creates the Sessao from its row, then replays zone
 * segments, signal and area transitions, and the count of extra entries up to a given instant, and
 * finally applies invalidation or closing. All SQL is built by string concatenation, and every
 * result row is read by column position.
 */
package br.com.drateza.eco.dados;

import br.com.drateza.eco.dominio.Alerta;
import br.com.drateza.eco.dominio.CatalogoTags;
import br.com.drateza.eco.dominio.Confianca;
import br.com.drateza.eco.dominio.MotorResidencia;
import br.com.drateza.eco.dominio.NivelAlerta;
import br.com.drateza.eco.dominio.OuvidorDoMotor;
import br.com.drateza.eco.dominio.PeriodoOperacao;
import br.com.drateza.eco.dominio.PoliticaSessao;
import br.com.drateza.eco.dominio.RegraAlerta;
import br.com.drateza.eco.dominio.Sessao;
import br.com.drateza.eco.dominio.Tecnologia;
import br.com.drateza.eco.dominio.TipoTransicao;
import br.com.drateza.eco.dominio.Transicao;
import br.com.drateza.eco.dominio.UnidadeSessao;
import br.com.drateza.eco.dominio.ZonaConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reconstroi configuracao, sessoes e alertas a partir do banco, reproduzindo
 * os eventos gravados.
 *
 * <p>Esta classe nao atualiza o banco; aqui e so leitura.
 */
public final class RecomposerBanco {

    /** Resultado da recomposicao: tudo o que foi lido do banco. */
    public static final class Acervo {
        public final List<ZonaConfig> zonas;
        public final List<PeriodoOperacao> periodos;
        public final List<RegraAlerta> regras;
        public final CatalogoTags catalogo;
        public final PoliticaSessao politica;
        public final Map<String, String> config;
        public final List<Sessao> abertas;
        public final List<Sessao> fechadasRecentes;
        public final List<Alerta> alertasAbertos;

        Acervo(List<ZonaConfig> zonas,
               List<PeriodoOperacao> periodos,
               List<RegraAlerta> regras,
               CatalogoTags catalogo,
               PoliticaSessao politica,
               Map<String, String> config,
               List<Sessao> abertas,
               List<Sessao> fechadasRecentes,
               List<Alerta> alertasAbertos) {
            // unmodifiableList and unmodifiableMap wrap the given collections as read-only views
            // without copying them, so changes made through the original references would still
            // show here.
            this.zonas = Collections.unmodifiableList(zonas);
            this.periodos = Collections.unmodifiableList(periodos);
            this.regras = Collections.unmodifiableList(regras);
            this.catalogo = catalogo;
            this.politica = politica;
            this.config = Collections.unmodifiableMap(config);
            this.abertas = Collections.unmodifiableList(abertas);
            this.fechadasRecentes = Collections.unmodifiableList(fechadasRecentes);
            this.alertasAbertos = Collections.unmodifiableList(alertasAbertos);
        }

        /**
         * Builds a single line of counts for each part of the Acervo.
         */
        public String resumo() {
            return "zonas=" + zonas.size()
                    + " turnos=" + periodos.size()
                    + " regras=" + regras.size()
                    + " tags=" + catalogo.tamanho()
                    + " abertas=" + abertas.size()
                    + " fechadasNaJanelaDeEmenda=" + fechadasRecentes.size()
                    + " alertasVivos=" + alertasAbertos.size()
                    + " config=" + config.size();
        }
    }

    private final Executor exec;

    public RecomposerBanco(Executor exec) {
        if (exec == null) {
            throw new IllegalArgumentException("executor obrigatorio");
        }
        this.exec = exec;
    }

    /**
     * Reconstroi a configuracao inteira e as sessoes abertas em {@code instante}.
     * O motor nao roda nada aqui, so devolve os objetos.
     */
    public Acervo recompor(long instante) {
        List<ZonaConfig> zonas = carregarZonas();
        List<PeriodoOperacao> periodos = carregarPeriodos();
        List<RegraAlerta> regras = carregarRegras();
        CatalogoTags catalogo = carregarCatalogo();
        Map<String, String> config = carregarConfig();
        // The policy depends on config, and the closed-session query below depends on the policy,
        // so these loads must keep this order.
        PoliticaSessao politica = politicaDeConfig(config);
        // The filter is by state only; instante just limits how far each session's events are
        // replayed.
        List<Sessao> abertas = sessoesComEstado(instante, true);
        // Inclui sessoes fechadas cujas saidas caem na janela de emenda.
        List<Sessao> fechadas = sessoesFechadasNaJanelaDeEmenda(instante, politica);
        List<Alerta> alertas = carregarAlertasAbertos();
        return new Acervo(zonas, periodos, regras, catalogo, politica, config,
                abertas, fechadas, alertas);
    }

    /**
     * Constroi um {@link MotorResidencia} a partir do banco: registra as zonas,
     * re-adota as sessoes abertas e as fechadas na janela de emenda e registra
     * todos os ids locais ja vistos.
     */
    public MotorResidencia motorRecomposto(long instante, OuvidorDoMotor ouvidor) {
        Acervo acervo = recompor(instante);
        PoliticaSessao politica = acervo.politica;
        MotorResidencia motor = new MotorResidencia(acervo.catalogo, politica, ouvidor);
        for (int i = 0; i < acervo.zonas.size(); i++) {
            // All zones are registered before any session is re-adopted.
            motor.adicionarZona(acervo.zonas.get(i));
        }
        for (int i = 0; i < acervo.abertas.size(); i++) {
            Sessao sessao = acervo.abertas.get(i);
            motor.reAdotar(sessao, instante);
            // Open sessions are handed over first, then the recently closed ones, and each is
            // reported to the listener right after re-adoption.
            ouvidor.sessaoRestaurada(sessao);
        }
        for (int i = 0; i < acervo.fechadasRecentes.size(); i++) {
            Sessao jaFechadas = acervo.fechadasRecentes.get(i);
            motor.reAdotar(jaFechadas, instante);
            ouvidor.sessaoRestaurada(jaFechadas);
        }
        // Ids locais ja gravados, para que o motor reconheca duplicatas.
        List<Executor.Fila> linhasIds = exec.consultar("SELECT id_local FROM sessao ORDER BY id");
        for (int i = 0; i < linhasIds.size(); i++) {
            motor.registrarIdVisto(linhasIds.get(i).texto(0));
        }
        return motor;
    }

    // ───────────────────────────────────────────────── Configuracao

    public List<ZonaConfig> carregarZonas() {
        List<Executor.Fila> linhas = exec.consultar("SELECT codigo, rotulo, tipo, "
                + "rssi_entrada, rssi_saida, rssi_piso, "
                + "votos_entrada, janela_entrada_ms, "
                + "votos_saida, janela_saida_ms, janela_voto_ms, "
                + "janela_perda_ms, fechamento_inferido, "
                + "janela_inferido_ms, teto_sessao_ms "
                + "FROM zona WHERE ativo = 1 ORDER BY id");
        List<ZonaConfig> zonas = new ArrayList<ZonaConfig>();
        for (int i = 0; i < linhas.size(); i++) {
            Executor.Fila l = linhas.get(i);
            // Columns map to constructor arguments by position: RSSI and vote counts through
            // inteiro, millisecond windows through longo. A NULL number becomes 0 and a NULL flag
            // becomes false. Only rows with ativo = 1 are loaded.
            zonas.add(new ZonaConfig(
                    l.texto(0), l.texto(1), l.texto(2),
                    l.inteiro(3), l.inteiro(4), l.inteiro(5),
                    l.inteiro(6), l.longo(7),
                    l.inteiro(8), l.longo(9), l.longo(10),
                    l.longo(11),
                    l.booleano(12), l.longo(13), l.longo(14)));
        }
        return zonas;
    }

    public List<PeriodoOperacao> carregarPeriodos() {
        List<Executor.Fila> linhas = exec.consultar("SELECT codigo, rotulo, "
                + "minuto_inicio, minuto_fim, limite_ms, codigo_zona, "
                + "capacidade, ativo FROM periodo ORDER BY id");
        List<PeriodoOperacao> periodos = new ArrayList<PeriodoOperacao>();
        for (int i = 0; i < linhas.size(); i++) {
            Executor.Fila l = linhas.get(i);
            // Unlike zones, inactive periods are loaded too, and their ativo flag is passed as the
            // last argument.
            periodos.add(new PeriodoOperacao(
                    l.texto(0), l.texto(1),
                    l.inteiro(2), l.inteiro(3),
                    l.longo(4),
                    l.texto(5),
                    l.inteiro(6),
                    l.booleano(7)));
        }
        return periodos;
    }

    public List<RegraAlerta> carregarRegras() {
        List<Executor.Fila> linhas = exec.consultar("SELECT codigo, rotulo, "
                + "alvo, codigo_zona, nivel, limite_override_ms, "
                + "som, vibracao, silencio_ms, minimo_visitas_ocupacao, ativo "
                + "FROM regra_alerta ORDER BY id");
        List<RegraAlerta> regras = new ArrayList<RegraAlerta>();
        for (int i = 0; i < linhas.size(); i++) {
            Executor.Fila l = linhas.get(i);
            // NivelAlerta.valueOf throws on an unknown or NULL level, which aborts the whole load
            // instead of skipping the row.
            regras.add(new RegraAlerta(
                    l.texto(0), l.texto(1),
                    l.texto(2),
                    l.texto(3),
                    NivelAlerta.valueOf(l.texto(4)),
                    l.longo(5),
                    l.booleano(6),
                    l.booleano(7),
                    l.longo(8),
                    l.inteiro(9),
                    l.booleano(10)));
        }
        return regras;
    }

    public CatalogoTags carregarCatalogo() {
        List<Executor.Fila> linhas = exec.consultar("SELECT codigo, unidade, "
                + "codigo_objeto, rotulo, ativa FROM tag ORDER BY id");
        CatalogoTags catalogo = new CatalogoTags();
        for (int i = 0; i < linhas.size(); i++) {
            Executor.Fila l = linhas.get(i);
            // Tags are loaded whether active or not; ativa goes into the record.
            catalogo.registrar(new CatalogoTags.Registro(
                    l.texto(0),
                    UnidadeSessao.de(l.texto(1)),
                    l.texto(2), l.texto(3),
                    l.booleano(4)));
        }
        return catalogo;
    }

    public Map<String, String> carregarConfig() {
        List<Executor.Fila> linhas = exec.consultar("SELECT chave, valor FROM config ORDER BY chave");
        Map<String, String> config = new LinkedHashMap<String, String>();
        for (int i = 0; i < linhas.size(); i++) {
            Executor.Fila l = linhas.get(i);
            // Rows arrive sorted by key, and LinkedHashMap keeps that order. If a key repeats, the
            // later row wins.
            config.put(l.texto(0), l.texto(1));
        }
        return config;
    }

    /**
     * Monta a {@link PoliticaSessao} a partir do mapa {@code config}. Chaves
     * ausentes ou invalidas caem no padrao.
     */
    public PoliticaSessao politicaDeConfig(Map<String, String> config) {
        PoliticaSessao padrao = PoliticaSessao.padrao();
        // Each field falls back on its own. For example, tolerancia_emenda_ms = "abc" keeps the
        // default tolerance, and permitir_sobreposicao = "0" gives false while any other value
        // gives true.
        return new PoliticaSessao(
                longoDe(config, "tolerancia_emenda_ms", padrao.toleranciaEmendaMs()),
                ligadoDe(config, "abrir_somente_com_catalogo", padrao.abrirSomenteComCatalogo()),
                ligadoDe(config, "permitir_sobreposicao", padrao.permitirSobreposicao()),
                longoDe(config, "amostragem_inventario_ms", padrao.intervaloAmostragemInventarioMs()),
                longoDe(config, "atraso_maximo_amostra_ms", padrao.atrasoMaximoAceitoDeAmostraMs()));
    }

    /** Fuso configurado da instalacao, com fallback no fuso da JVM. */
    public TimeZone fusoDeInstalacao(Map<String, String> config) {
        String id = config.get("fuso_instalacao");
        if (id == null || id.trim().isEmpty()) {
            return TimeZone.getDefault();
        }
        // TimeZone.getTimeZone returns GMT for an id it does not recognise; that falls back on the
        // JVM zone too.
        TimeZone fuso = TimeZone.getTimeZone(id.trim());
        return "GMT".equals(fuso.getID()) && !"GMT".equals(id.trim()) ? TimeZone.getDefault() : fuso;
    }

    // ─────────────────────────────────────────── Eventos persistidos

    /** Transicoes que nao pertencem a nenhuma sessao ({@code sessao_id} nulo). */
    public List<Transicao> transicoesAvulsas() {
        List<Executor.Fila> linhas = exec.consultar("SELECT chave_serie, tipo, "
                + "instante_fato, instante_decisao, confianca, motivo, "
                + "votos_dentro, votos_fora, rssi_ultimo, tecnologia "
                + "FROM transicao WHERE sessao_id IS NULL ORDER BY id");
        List<Transicao> transicoes = new ArrayList<Transicao>();
        for (int i = 0; i < linhas.size(); i++) {
            Executor.Fila l = linhas.get(i);
            // Enum columns go through valueOf and throw on unknown names. The RSSI column uses
            // inteiroOpcional, so a NULL stays null instead of becoming 0.
            transicoes.add(new Transicao(
                    l.texto(0),
                    TipoTransicao.valueOf(l.texto(1)),
                    l.longo(2),
                    l.longo(3),
                    Confianca.valueOf(l.texto(4)),
                    l.texto(5),
                    l.inteiro(6),
                    l.inteiro(7),
                    l.inteiroOpcional(8),
                    Tecnologia.valueOf(l.texto(9))));
        }
        return transicoes;
    }

    /** Alertas ainda nao resolvidos, com o reconhecimento restaurado quando houver. */
    public List<Alerta> carregarAlertasAbertos() {
        List<Executor.Fila> linhas = exec.consultar("SELECT codigo_regra, rotulo_regra, "
                + "nivel, identificador_alvo, rotulo_alvo, limite_ms, "
                + "observado_ms, unidade, disparado_em, som, vibracao, "
                + "reconhecido_em, reconhecido_por "
                + "FROM alerta WHERE resolvido_em IS NULL ORDER BY id");
        List<Alerta> alertas = new ArrayList<Alerta>();
        for (int i = 0; i < linhas.size(); i++) {
            Executor.Fila l = linhas.get(i);
            // The argument order differs from the SELECT: disparado_em (column 8) comes before the
            // sound and vibration flags, and unidade (column 7) is passed last.
            Alerta alerta = new Alerta(
                    l.texto(0), l.texto(1),
                    NivelAlerta.valueOf(l.texto(2)),
                    l.texto(3), l.texto(4),
                    l.longo(5), l.longo(6),
                    l.longo(8),
                    l.booleano(9), l.booleano(10),
                    l.texto(7));
            Long reconhecidoEm = l.longoOpcional(11);
            if (reconhecidoEm != null) {
                // Acknowledgement is applied after construction and only when reconhecido_em is
                // not NULL, together with who acknowledged it.
                alerta.reconhecer(reconhecidoEm.longValue(), l.texto(12));
            }
            alertas.add(alerta);
        }
        return alertas;
    }

    // ────────────────────────────────────────────── Sessoes p/ recomposicao

    /**
     * Sessoes com estado {@code EM_CURSO} ou {@code AGUARDANDO_CONFIRMACAO}
     * quando {@code abertas}; senao, as sessoes {@code FECHADA}.
     */
    public List<Sessao> sessoesComEstado(long instante, boolean abertas) {
        // INVALIDA sessions are never returned, whichever flag is used.
        String filtro = abertas
                ? "estado IN ('EM_CURSO','AGUARDANDO_CONFIRMACAO')"
                : "estado = 'FECHADA'";
        List<Executor.Fila> linhas = exec.consultar(selSessao() + " WHERE " + filtro + " ORDER BY id");
        List<Sessao> sessoes = new ArrayList<Sessao>();
        for (int i = 0; i < linhas.size(); i++) {
            sessoes.add(reconstruir(linhas.get(i), instante));
        }
        return sessoes;
    }

    /**
     * Sessoes fechadas cuja saida caiu dentro da {@code toleranciaEmendaMs}
     * antes de {@code instante}. Sem tolerancia positiva, devolve lista vazia.
     */
    public List<Sessao> sessoesFechadasNaJanelaDeEmenda(long instante, PoliticaSessao politica) {
        if (politica.toleranciaEmendaMs() <= 0) {
            return Collections.emptyList();
        }
        // For example, with instante 1,000,000 and a tolerance of 300,000, the cutoff is 700,000.
        // Sessions whose exit lies between 700,000 and 1,000,000, both ends included, are returned
        // in exit order.
        long corte = instante - politica.toleranciaEmendaMs();
        List<Executor.Fila> linhas = exec.consultar(selSessao()
                + " WHERE estado = 'FECHADA' AND saida_em >= " + corte
                + " AND saida_em <= " + instante
                + " ORDER BY saida_em, id");
        List<Sessao> sessoes = new ArrayList<Sessao>();
        for (int i = 0; i < linhas.size(); i++) {
            sessoes.add(reconstruir(linhas.get(i), instante));
        }
        return sessoes;
    }

    /** Sessoes nao invalidas que estavam abertas em {@code instante} segundo o banco. */
    public List<Sessao> sessoesAbertasEm(long instante) {
        // An exit exactly at instante counts as already closed. With instante 500, a session from
        // 100 to 500 is left out, while one from 100 to 501 is included.
        List<Executor.Fila> linhas = exec.consultar(selSessao()
                + " WHERE entrada_em <= " + instante
                + " AND (saida_em IS NULL OR saida_em > " + instante + ")"
                + " AND estado <> 'INVALIDA'"
                + " ORDER BY id");
        List<Sessao> sessoes = new ArrayList<Sessao>();
        for (int i = 0; i < linhas.size(); i++) {
            sessoes.add(reconstruir(linhas.get(i), instante));
        }
        return sessoes;
    }

    /**
     * Visitas nao invalidas que se sobrepoem ao intervalo entre {@code inicio}
     * e {@code fim}, inclusive as que comecaram antes dele, opcionalmente
     * filtradas por zona.
     */
    public List<Sessao> visitasDoIntervalo(long inicio, long fim, String codigoZona, long instante) {
        // Overlap test: the visit starts at or before fim and has no exit or exits after inicio.
        // With inicio 100 and fim 200, visits 50–150 and 200–300 are included, but 50–100 is not.
        String consulta = " WHERE entrada_em <= " + fim
                + " AND (saida_em IS NULL OR saida_em > " + inicio + ")"
                + " AND estado <> 'INVALIDA'";
        if (codigoZona != null && codigoZona.trim().length() > 0) {
            // A blank zone code is ignored. Otherwise the code is trimmed and quoted through
            // EsquemaBanco.texto before it is placed in the SQL.
            consulta += " AND codigo_zona = " + EsquemaBanco.texto(codigoZona.trim());
        }
        List<Executor.Fila> linhas = exec.consultar(selSessao() + consulta
                + " ORDER BY entrada_em, id");
        List<Sessao> sessoes = new ArrayList<Sessao>();
        for (int i = 0; i < linhas.size(); i++) {
            sessoes.add(reconstruir(linhas.get(i), instante));
        }
        return sessoes;
    }

    /** Sessao identificada por {@code id_local}, ou {@code null} se nao existir. */
    public Sessao sessaoPorIdLocal(String idLocal, long instante) {
        List<Executor.Fila> linhas = exec.consultar(selSessao()
                + " WHERE id_local = " + EsquemaBanco.texto(idLocal));
        if (linhas.isEmpty()) {
            return null;
        }
        // If several rows share the id_local, only the first one the backend returns is used.
        return reconstruir(linhas.get(0), instante);
    }

    // ──────────────────────────────────────────────── Reconstrucao

    /**
     * Monta uma {@link Sessao} reproduzindo os eventos gravados no banco ate
     * {@code instante}. Nao chama o motor, entao nao gera alerta nem efeito
     * colateral.
     */
    private Sessao reconstruir(Executor.Fila s, long instante) {
        // Indexes follow the column order in selSessao: 0 is the database id, 6 the entry time and
        // 10 the nullable exit time.
        long idBanco = s.longo(0);
        long entradaEm = s.longo(6);
        Long saidaEm = s.longoOpcional(10);

        Sessao sessao = new Sessao(
                s.texto(1),
                s.texto(2),
                s.texto(3),
                UnidadeSessao.de(s.texto(4)),
                s.texto(5),
                entradaEm,
                Confianca.valueOf(s.texto(7)),
                s.texto(8));
        // The session is tied to its database row id before any replay.
        sessao.marcarPersistidaEm(idBanco);
        // A NULL last sighting leaves the session's own value untouched.
        Long ultimoAvistamento = s.longoOpcional(11);
        if (ultimoAvistamento != null) {
            sessao.avistadoEm(ultimoAvistamento.longValue());
        }

        // Trechos por zona.
        replayTrechos(sessao, idBanco, instante);

        // Perdas/recuperacoes de sinal e saidas de area.
        replaySilencios(sessao, idBanco, entradaEm, instante);

        // Emendas: cada ENTRADA alem da primeira.
        replayEmendas(sessao, idBanco, instante);

        // Invalidacao tem prioridade sobre o fechamento.
        String estado = s.texto(9);
        // The three replays above run before this point, so invalidation or closing is applied on
        // top of the replayed history. For an INVALIDA session, column 14 (observacao) is passed
        // as the reason, and the exit is ignored even when present.
        if ("INVALIDA".equals(estado)) {
            sessao.invalidar(s.texto(14));
        } else if (saidaEm != null && saidaEm.longValue() <= instante) {
            // An exit later than instante leaves the session open, which reflects its state as of
            // instante. A NULL exit confidence becomes a null Confianca.
            sessao.fechar(saidaEm.longValue(), confianca(s.texto(12)), s.texto(13));
        }
        // Invalid sessions are skipped here because their observation was already passed to
        // invalidar.
        if (s.texto(14) != null && !"INVALIDA".equals(estado)) {
            sessao.setObservacao(s.texto(14));
        }
        return sessao;
    }

    private void replayTrechos(Sessao sessao, long idBanco, long instante) {
        // Only segments starting at or before instante are replayed, in start order. A segment
        // whose end is NULL or after instante stays open as the current segment.
        List<Executor.Fila> segmentos = exec.consultar("SELECT codigo_zona, rotulo_zona, "
                + "inicio_em, fim_em FROM segmento WHERE sessao_id = " + idBanco
                + " AND inicio_em <= " + instante
                + " ORDER BY inicio_em, id");
        for (int i = 0; i < segmentos.size(); i++) {
            Executor.Fila seg = segmentos.get(i);
            sessao.mudarParaZona(seg.texto(0), seg.texto(1), seg.longo(2));
            Long fim = seg.longoOpcional(3);
            if (fim != null && fim.longValue() <= instante) {
                sessao.fecharSegmentoAtualEm(fim.longValue());
            }
        }
    }

    private void replaySilencios(Sessao sessao, long idBanco, long deInicio, long ate) {
        // The subquery fetches the zone type of each transition. When no zone matches, the type is
        // null and the transition is treated as not AREA. Both time bounds are inclusive.
        List<Executor.Fila> silencios = exec.consultar("SELECT tipo, instante_fato, "
                + "(SELECT z.tipo FROM zona z WHERE z.codigo = transicao.codigo_zona) "
                + "FROM transicao WHERE sessao_id = " + idBanco
                + " AND tipo IN ('PERDA','RECUPERACAO','SAIDA','ENTRADA') "
                + "AND instante_fato >= " + deInicio + " AND instante_fato <= " + ate
                + " ORDER BY instante_fato, id");
        // Instante da ultima saida de uma zona AREA ainda sem nova entrada, ou -1.
        long saidaAreaPendente = -1L;
        for (int i = 0; i < silencios.size(); i++) {
            Executor.Fila s = silencios.get(i);
            String tipo = s.texto(0);
            long instanteFato = s.longo(1);
            boolean area = "AREA".equals(s.texto(2));
            if ("PERDA".equals(tipo)) {
                sessao.suspenderPorPerdaDeSinal(instanteFato);
            } else if ("RECUPERACAO".equals(tipo)) {
                sessao.retomar(instanteFato);
            } else if ("ENTRADA".equals(tipo)) {
                // A gap is counted only when an AREA exit is pending and this entry is into an
                // AREA zone as well. For example, an exit at 1000 followed by an entry at 1600
                // calls contarBuracoDeEmenda(1000, 1600). Any entry clears the pending exit.
                if (area && saidaAreaPendente >= 0L) {
                    sessao.contarBuracoDeEmenda(saidaAreaPendente, instanteFato);
                }
                saidaAreaPendente = -1L;
            } else {
                // This branch receives only SAIDA. Exits from non-AREA zones are ignored and leave
                // any pending AREA exit in place.
                if (area) {
                    sessao.encerrarCegoNaSaidaRegistrada(instanteFato);
                    saidaAreaPendente = instanteFato;
                }
            }
        }
    }

    /** Reconta as emendas da sessao a partir das transicoes ENTRADA gravadas. */
    private void replayEmendas(Sessao sessao, long idBanco, long ate) {
        // Like replaySilencios, only entries up to the replay instant count.
        long entradas = exec.primeiroLongo("SELECT COUNT(*) FROM transicao WHERE sessao_id = "
                + idBanco + " AND tipo = 'ENTRADA' AND instante_fato <= " + ate, 0L);
        // A primeira entrada abriu a sessao; as demais foram emendas.
        long emendas = entradas > 1 ? entradas - 1 : 0;
        for (long i = 0; i < emendas; i++) {
            sessao.contarEmendaDeReafirmacao();
        }
    }

    // ───────────────────────────────────────────────────── Support

    private static String selSessao() {
        // reconstruir reads these columns by position, so changing this list means updating every
        // index used there.
        return "SELECT id, id_local, codigo_tag, codigo_zona, unidade, "
                + "codigo_objeto, entrada_em, confianca_entrada, motivo_entrada, "
                + "estado, saida_em, ultimo_avistamento_em, confianca_saida, "
                + "motivo_saida, observacao FROM sessao";
    }

    private static Confianca confianca(String nome) {
        // A NULL name stays null, while an unknown name makes valueOf throw.
        return nome == null ? null : Confianca.valueOf(nome);
    }

    private static boolean ligadoDe(Map<String, String> config, String chave, boolean padrao) {
        String bruto = config.get(chave);
        // A missing key keeps the default. "0" after trimming is false, and any other text is
        // true.
        return bruto == null ? padrao : !"0".equals(bruto.trim());
    }

    private static long longoDe(Map<String, String> config, String chave, long padrao) {
        String bruto = config.get(chave);
        if (bruto == null) {
            return padrao;
        }
        try {
            // Text that does not parse, such as "5 min", falls back to the default instead of
            // failing.
            return Long.parseLong(bruto.trim());
        } catch (NumberFormatException erro) {
            return padrao;
        }
    }
}
