/*
 * Builds the SQL text for the local SQLite database: the statements that create tables, indices,
 * views and triggers, the seed rows, and small builders for the INSERT, UPDATE, DELETE and SELECT
 * statements used on tags, config and radio windows. todasAsOrdens returns the creation statements
 * in an order the database accepts. popularPadroes and popularTags return INSERTs that need those
 * tables to exist first. Every value is joined into the SQL as a literal through texto,
 * textoOpcional or string concatenation of numbers. No state is kept, so every method returns a
 * fresh array or string that the caller runs.
 */
package br.com.drateza.eco.dados;

import br.com.drateza.eco.dominio.CatalogoTags;
import br.com.drateza.eco.dominio.PeriodoOperacao;
import br.com.drateza.eco.dominio.PoliticaSessao;
import br.com.drateza.eco.dominio.RegraAlerta;
import br.com.drateza.eco.dominio.ZonaConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Esquema SQL do banco local.
 * <p>
 * Reúne as ordens de criação (tabelas, índices, visões e gatilhos), os dados
 * iniciais e os comandos de escrita e leitura montados como texto SQL.
 * <p>
 * Convenções
 * <ul>
 *   <li>Todo tempo é {@code INTEGER} em milissegundos.</li>
 *   <li>Textos passam por {@link #texto(String)}, que escapa aspas simples.</li>
 * </ul>
 */
public final class EsquemaBanco {

    /** Nome do arquivo do banco local. */
    public static final String NOME_ARQUIVO = "drateza_eco.db";

    /** Versão do esquema. */
    public static final int VERSAO = 3;

    /** Retenção padrão, em dias, de cada tipo de registro. */
    public static final int RETENCAO_LEITURAS_PADRAO_DIAS = 30;
    /**
     * Sample retention in days. popularPadroes writes it to config under
     * CHAVE_RETENCAO_AMOSTRAS_DIAS.
     */
    public static final int RETENCAO_AMOSTRAS_PADRAO_DIAS = 180;
    /**
     * Radio window retention in days. popularPadroes seeds it under CHAVE_RETENCAO_JANELAS_DIAS.
     */
    public static final int RETENCAO_JANELAS_PADRAO_DIAS = 180;

    // --- Tabelas ---------------------------------------------------------------

    public static final String TABELA_TAG =
            "CREATE TABLE tag (" +
            "  id             INTEGER PRIMARY KEY AUTOINCREMENT," +
            "  codigo         TEXT    NOT NULL UNIQUE," +
            "  unidade        TEXT    NOT NULL CHECK (unidade IN ('MESA','COMANDA','CARTAO','OBJETO'))," +
            "  codigo_objeto  TEXT," +
            "  rotulo         TEXT    NOT NULL," +
            "  ativa          INTEGER NOT NULL DEFAULT 1 CHECK (ativa IN (0,1))," +
            "  cadastrada_em  INTEGER NOT NULL," +
            "  observacao     TEXT" +
            ")";

    /**
     * Signal thresholds are limited to -120..0. The table checks also require piso <= saida <
     * entrada, with entrada at least 6 above saida. For example, entrada -60, saida -70, piso -80
     * passes, but entrada -60, saida -65 fails because the gap is 5. janela_entrada_ms may be 0,
     * but the exit and vote windows must be positive, and janela_perda_ms must exceed
     * janela_saida_ms. The checks run when insertZona's statement executes, so a bad ZonaConfig
     * fails there rather than in Java.
     */
    public static final String TABELA_ZONA =
            "CREATE TABLE zona (" +
            "  id                     INTEGER PRIMARY KEY AUTOINCREMENT," +
            "  codigo                 TEXT    NOT NULL UNIQUE," +
            "  rotulo                 TEXT    NOT NULL," +
            "  tipo                   TEXT    NOT NULL CHECK (tipo IN ('AREA','PONTO'))," +
            "  rssi_entrada           INTEGER NOT NULL CHECK (rssi_entrada BETWEEN -120 AND 0)," +
            "  rssi_saida             INTEGER NOT NULL CHECK (rssi_saida BETWEEN -120 AND 0)," +
            "  rssi_piso              INTEGER NOT NULL CHECK (rssi_piso BETWEEN -120 AND 0)," +
            "  votos_entrada          INTEGER NOT NULL CHECK (votos_entrada >= 1)," +
            "  janela_entrada_ms      INTEGER NOT NULL CHECK (janela_entrada_ms >= 0)," +
            "  votos_saida            INTEGER NOT NULL CHECK (votos_saida >= 1)," +
            "  janela_saida_ms        INTEGER NOT NULL CHECK (janela_saida_ms > 0)," +
            "  janela_voto_ms         INTEGER NOT NULL CHECK (janela_voto_ms > 0)," +
            "  janela_perda_ms        INTEGER NOT NULL," +
            "  fechamento_inferido    INTEGER NOT NULL DEFAULT 0 CHECK (fechamento_inferido IN (0,1))," +
            "  janela_inferido_ms     INTEGER NOT NULL," +
            "  teto_sessao_ms         INTEGER NOT NULL CHECK (teto_sessao_ms > 0)," +
            "  ativo                  INTEGER NOT NULL DEFAULT 1 CHECK (ativo IN (0,1))," +
            "  atualizado_em          INTEGER NOT NULL," +
            "  CHECK (rssi_saida < rssi_entrada)," +
            "  CHECK (rssi_piso <= rssi_saida)," +
            "  CHECK (rssi_entrada - rssi_saida >= 6)," +
            "  CHECK (janela_perda_ms > janela_saida_ms)" +
            ")";

    /**
     * codigo_tag and codigo_zona are plain text with no foreign key. The views join zona by code
     * with LEFT JOIN, so a session whose zone has no row still appears, with a null label.
     * saida_em stays NULL until the session closes, and when set it must not precede entrada_em.
     * updated_at is rewritten by trg_sessao_updated_at after each UPDATE. dia_local and
     * minuto_entrada feed the shift grouping in v_resumo_turno.
     */
    public static final String TABELA_SESSAO =
            "CREATE TABLE sessao (" +
            "  id                INTEGER PRIMARY KEY AUTOINCREMENT," +
            "  id_local          TEXT    NOT NULL UNIQUE," +
            "  codigo_tag        TEXT    NOT NULL," +
            "  codigo_zona       TEXT    NOT NULL," +
            "  unidade           TEXT    NOT NULL," +
            "  codigo_objeto     TEXT," +
            "  entrada_em        INTEGER NOT NULL," +
            "  confianca_entrada TEXT    NOT NULL," +
            "  motivo_entrada    TEXT," +
            "  saida_em          INTEGER," +
            "  confianca_saida   TEXT," +
            "  motivo_saida      TEXT," +
            "  estado            TEXT    NOT NULL CHECK (estado IN " +
            "                           ('EM_CURSO','AGUARDANDO_CONFIRMACAO','FECHADA','INVALIDA'))," +
            "  tempo_cego_ms     INTEGER NOT NULL DEFAULT 0," +
            "  contador_emendas  INTEGER NOT NULL DEFAULT 0," +
            "  ultimo_avistamento_em INTEGER," +
            "  observacao        TEXT," +
            "  dia_local         TEXT    NOT NULL," +
            "  minuto_entrada    INTEGER NOT NULL," +
            "  created_at        INTEGER NOT NULL," +
            "  updated_at        INTEGER NOT NULL," +
            "  CHECK (saida_em IS NULL OR saida_em >= entrada_em)" +
            ")";

    /**
     * ON DELETE CASCADE removes a session's segments together with the session. Like every SQLite
     * foreign key action, this applies only on a connection that enforces foreign keys. An open
     * segment has fim_em NULL. A closed one must end no earlier than it started.
     */
    public static final String TABELA_SEGMENTO =
            "CREATE TABLE segmento (" +
            "  id          INTEGER PRIMARY KEY AUTOINCREMENT," +
            "  sessao_id   INTEGER NOT NULL REFERENCES sessao(id) ON DELETE CASCADE," +
            "  codigo_zona TEXT    NOT NULL," +
            "  rotulo_zona TEXT    NOT NULL," +
            "  inicio_em   INTEGER NOT NULL," +
            "  fim_em      INTEGER," +
            "  CHECK (fim_em IS NULL OR fim_em >= inicio_em)" +
            ")";

    /**
     * sessao_id is nullable and becomes NULL when its session is deleted, so transitions outlive
     * the session they belonged to. instante_fato and instante_decisao are stored separately, and
     * idx_transicao_fato and idx_transicao_tipo index each one. The tipo list includes NENHUMA
     * alongside the real transition kinds.
     */
    public static final String TABELA_TRANSICAO =
            "CREATE TABLE transicao (" +
            "  id                INTEGER PRIMARY KEY AUTOINCREMENT," +
            "  chave_serie       TEXT    NOT NULL," +
            "  codigo_tag        TEXT    NOT NULL," +
            "  codigo_zona       TEXT    NOT NULL," +
            "  tipo              TEXT    NOT NULL CHECK (tipo IN " +
            "                             ('ENTRADA','SAIDA','PERDA','RECUPERACAO','AJUSTE_MANUAL'," +
            "                              'NENHUMA'))," +
            "  instante_fato     INTEGER NOT NULL," +
            "  instante_decisao  INTEGER NOT NULL," +
            "  confianca         TEXT    NOT NULL," +
            "  motivo            TEXT," +
            "  votos_dentro      INTEGER," +
            "  votos_fora        INTEGER," +
            "  rssi_ultimo       INTEGER," +
            "  tecnologia        TEXT    NOT NULL," +
            "  sessao_id         INTEGER REFERENCES sessao(id) ON DELETE SET NULL," +
            "  gravada_em        INTEGER NOT NULL" +
            ")";

    /**
     * rssi uses the same -120..0 range as the zone thresholds. The table check rejects a row
     * received before it was captured. idx_leitura_serie orders readings by tag, zone and capture
     * time.
     */
    public static final String TABELA_LEITURA =
            "CREATE TABLE leitura (" +
            "  id                   INTEGER PRIMARY KEY AUTOINCREMENT," +
            "  codigo_tag           TEXT    NOT NULL," +
            "  codigo_zona          TEXT    NOT NULL," +
            "  leitor               TEXT    NOT NULL," +
            "  rssi                 INTEGER NOT NULL CHECK (rssi BETWEEN -120 AND 0)," +
            "  instante_captura     INTEGER NOT NULL," +
            "  instante_recebimento INTEGER NOT NULL," +
            "  tecnologia           TEXT    NOT NULL," +
            "  CHECK (instante_recebimento >= instante_captura)" +
            ")";

    /**
     * An alert is open while resolvido_em is NULL; idx_alerta_aberto indexes (resolvido_em,
     * disparado_em). It also copies the rule and target labels, so the row still reads on its own
     * after the rule changes.
     */
    public static final String TABELA_ALERTA =
            "CREATE TABLE alerta (" +
            "  id                 INTEGER PRIMARY KEY AUTOINCREMENT," +
            "  codigo_regra       TEXT    NOT NULL," +
            "  rotulo_regra       TEXT    NOT NULL," +
            "  nivel              TEXT    NOT NULL," +
            "  identificador_alvo TEXT    NOT NULL," +
            "  rotulo_alvo        TEXT    NOT NULL," +
            "  limite_ms          INTEGER NOT NULL," +
            "  observado_ms       INTEGER NOT NULL," +
            "  unidade            TEXT    NOT NULL," +
            "  disparado_em       INTEGER NOT NULL," +
            "  som                INTEGER NOT NULL DEFAULT 0 CHECK (som IN (0,1))," +
            "  vibracao           INTEGER NOT NULL DEFAULT 0 CHECK (vibracao IN (0,1))," +
            "  reconhecido_em     INTEGER," +
            "  reconhecido_por    TEXT," +
            "  resolvido_em       INTEGER" +
            ")";

    /**
     * codigo is unique, so seeding the same rule twice fails. codigo_zona may be NULL, and alvo
     * must be one of the three listed targets. Zero is the default for the override, silence and
     * minimum-visit columns.
     */
    public static final String TABELA_REGRA_ALERTA =
            "CREATE TABLE regra_alerta (" +
            "  id                     INTEGER PRIMARY KEY AUTOINCREMENT," +
            "  codigo                 TEXT    NOT NULL UNIQUE," +
            "  rotulo                 TEXT    NOT NULL," +
            "  alvo                   TEXT    NOT NULL CHECK (alvo IN ('SESSAO','OCUPACAO','DETECTACAO'))," +
            "  codigo_zona            TEXT," +
            "  nivel                  TEXT    NOT NULL," +
            "  limite_override_ms     INTEGER NOT NULL DEFAULT 0," +
            "  som                    INTEGER NOT NULL DEFAULT 0 CHECK (som IN (0,1))," +
            "  vibracao               INTEGER NOT NULL DEFAULT 0 CHECK (vibracao IN (0,1))," +
            "  silencio_ms            INTEGER NOT NULL DEFAULT 0," +
            "  minimo_visitas_ocupacao INTEGER NOT NULL DEFAULT 0," +
            "  ativo                  INTEGER NOT NULL DEFAULT 1 CHECK (ativo IN (0,1))" +
            ")";

    /**
     * Start and end are minutes of the day, each checked to lie in 0..1439. limite_ms must be
     * positive. codigo_zona may be NULL, since insertPeriodo writes NULL for an absent or empty
     * zone code.
     */
    public static final String TABELA_PERIODO =
            "CREATE TABLE periodo (" +
            "  id              INTEGER PRIMARY KEY AUTOINCREMENT," +
            "  codigo          TEXT    NOT NULL UNIQUE," +
            "  rotulo          TEXT    NOT NULL," +
            "  minuto_inicio   INTEGER NOT NULL CHECK (minuto_inicio BETWEEN 0 AND 1439)," +
            "  minuto_fim      INTEGER NOT NULL CHECK (minuto_fim BETWEEN 0 AND 1439)," +
            "  limite_ms       INTEGER NOT NULL CHECK (limite_ms > 0)," +
            "  codigo_zona     TEXT," +
            "  capacidade      INTEGER NOT NULL DEFAULT 0," +
            "  ativo           INTEGER NOT NULL DEFAULT 1 CHECK (ativo IN (0,1))" +
            ")";

    /**
     * Each row is one point-in-time count, per zone, of sessions in progress and pending.
     * idx_inventario_amostra_onde indexes (codigo_zona, instante).
     */
    public static final String TABELA_INVENTARIO_AMOSTRA =
            "CREATE TABLE inventario_amostra (" +
            "  id          INTEGER PRIMARY KEY AUTOINCREMENT," +
            "  instante    INTEGER NOT NULL," +
            "  codigo_zona TEXT    NOT NULL," +
            "  em_curso    INTEGER NOT NULL," +
            "  pendentes   INTEGER NOT NULL" +
            ")";

    /**
     * chave is the primary key, so each key holds one value. insertConfig relies on this to
     * replace an existing row instead of adding a second one.
     */
    public static final String TABELA_CONFIG =
            "CREATE TABLE config (" +
            "  chave         TEXT PRIMARY KEY," +
            "  valor         TEXT    NOT NULL," +
            "  atualizado_em INTEGER NOT NULL" +
            ")";

    /**
     * Intervalos de estado de cada rádio (Bluetooth ou Wi-Fi). Linha com
     * {@code fim_em} nulo é o intervalo ainda em curso; existe no máximo uma
     * por rádio (ver {@link #INDICE_JANELA_ABERTA}).
     */
    public static final String TABELA_JANELA_RADIO =
            "CREATE TABLE janela_radio (" +
            "  id         INTEGER PRIMARY KEY AUTOINCREMENT," +
            "  radio      TEXT    NOT NULL CHECK (radio IN ('BLUETOOTH','WIFI'))," +
            "  ligado     INTEGER NOT NULL CHECK (ligado IN (0,1))," +
            "  inicio_em  INTEGER NOT NULL," +
            "  fim_em     INTEGER," +
            "  gravada_em INTEGER NOT NULL," +
            "  CHECK (fim_em IS NULL OR fim_em >= inicio_em)" +
            ")";

    // --- Índices ---------------------------------------------------------------

    public static final String[] INDICES = {
            "CREATE INDEX idx_sessao_estado_em ON sessao(estado, entrada_em)",
            "CREATE INDEX idx_sessao_saida ON sessao(saida_em)",
            "CREATE INDEX idx_sessao_dia_turno ON sessao(dia_local, codigo_zona)",
            "CREATE INDEX idx_sessao_objeto ON sessao(codigo_objeto, entrada_em)",
            "CREATE INDEX idx_sessao_tag ON sessao(codigo_tag, entrada_em)",
            "CREATE INDEX idx_segmento_sessao ON segmento(sessao_id, inicio_em)",
            "CREATE INDEX idx_transicao_fato ON transicao(codigo_tag, instante_fato)",
            "CREATE INDEX idx_transicao_tipo ON transicao(tipo, instante_decisao)",
            "CREATE INDEX idx_transicao_sessao ON transicao(sessao_id)",
            "CREATE INDEX idx_leitura_captura ON leitura(instante_captura)",
            "CREATE INDEX idx_leitura_serie ON leitura(codigo_tag, codigo_zona, instante_captura)",
            "CREATE INDEX idx_alerta_aberto ON alerta(resolvido_em, disparado_em)",
            "CREATE INDEX idx_alerta_alvo ON alerta(identificador_alvo, disparado_em)",
            "CREATE INDEX idx_inventario_amostra_onde ON inventario_amostra(codigo_zona, instante)",
            "CREATE INDEX idx_janela_radio_onde ON janela_radio(radio, inicio_em)",
    };

    /** No máximo uma janela aberta por rádio. */
    public static final String INDICE_JANELA_ABERTA =
            "CREATE UNIQUE INDEX idx_janela_radio_aberta ON janela_radio(radio) " +
            "WHERE fim_em IS NULL";

    /**
     * Fecha janelas abertas duplicadas do mesmo rádio no início da janela
     * seguinte, sem apagar linhas.
     */
    public static final String FECHAR_DUPLICATAS_ABERTAS =
            "UPDATE janela_radio SET fim_em = (" +
            "SELECT MIN(seguinte.inicio_em) FROM janela_radio seguinte " +
            "  WHERE seguinte.radio = janela_radio.radio " +
            "    AND (seguinte.inicio_em > janela_radio.inicio_em " +
            "         OR (seguinte.inicio_em = janela_radio.inicio_em " +
            "             AND seguinte.id > janela_radio.id))) " +
            "WHERE fim_em IS NULL " +
            "  AND EXISTS (SELECT 1 FROM janela_radio seguinte " +
            "  WHERE seguinte.radio = janela_radio.radio " +
            "    AND (seguinte.inicio_em > janela_radio.inicio_em " +
            "         OR (seguinte.inicio_em = janela_radio.inicio_em " +
            "             AND seguinte.id > janela_radio.id)))";

    // --- Gatilhos --------------------------------------------------------------

    /**
     * Mantém {@code sessao.updated_at} coerente. O {@code strftime('%s','now')}
     * do SQLite devolve segundos UTC, multiplicados por 1000 aqui na definição
     * do gatilho.
     */
    public static final String[] GATILHOS = {
            "CREATE TRIGGER trg_sessao_updated_at AFTER UPDATE ON sessao BEGIN " +
            " UPDATE sessao SET updated_at = CAST(strftime('%s','now') AS INTEGER) * 1000 " +
            "  WHERE id = NEW.id; END",
    };

    // --- Views -----------------------------------------------------------------

    /** Sessões abertas (em curso ou aguardando confirmação), com o rótulo da zona. */
    public static final String VISAO_OCUPACAO_ATUAL =
            "CREATE VIEW v_ocupacao_atual AS " +
            "SELECT s.id, s.id_local, s.codigo_tag, s.codigo_zona, s.unidade, s.codigo_objeto, " +
            "       s.entrada_em, s.estado, s.tempo_cego_ms, s.contador_emendas, s.observacao, " +
            "       z.rotulo AS rotulo_zona " +
            "  FROM sessao s LEFT JOIN zona z ON z.codigo = s.codigo_zona " +
            " WHERE s.estado IN ('EM_CURSO','AGUARDANDO_CONFIRMACAO')";

    /**
     * Resumo das sessões fechadas por dia, zona e turno. Turno não tem campo
     * próprio: é derivado de {@code minuto_entrada}. Saídas inferidas ficam de fora.
     */
    public static final String VISAO_RESUMO_TURNO =
            "CREATE VIEW v_resumo_turno AS " +
            "SELECT dia_local, " +
            "       codigo_zona, " +
            "       CASE WHEN minuto_entrada >= 630 AND minuto_entrada < 900 THEN 'ALMOCO' " +
            "            WHEN minuto_entrada >= 1080 AND minuto_entrada < 1380 THEN 'JANTAR' " +
            "            WHEN minuto_entrada >= 0 AND minuto_entrada < 630 THEN 'MADRUGADA' " +
            "            ELSE 'OUTRO' END AS turno, " +
            "       COUNT(*) AS visitas, " +
            "       AVG(saida_em - entrada_em) AS media_ms, " +
            "       MIN(saida_em - entrada_em) AS minima_ms, " +
            "       MAX(saida_em - entrada_em) AS maxima_ms, " +
            "       AVG(tempo_cego_ms) AS cego_medio_ms, " +
            "       SUM(contador_emendas) AS emendas " +
            "  FROM sessao " +
            " WHERE saida_em IS NOT NULL " +
            "   AND estado = 'FECHADA' " +
            "   AND confianca_saida <> 'INFERIDA' " +
            " GROUP BY dia_local, codigo_zona, turno";

    /** Uma linha por sessão, com a duração total e a duração observada. */
    public static final String VISAO_ARQUIVO_SESSOES =
            "CREATE VIEW v_arquivo_sessoes AS " +
            "SELECT s.id_local, s.dia_local, s.codigo_zona, z.rotulo AS rotulo_zona, s.unidade, " +
            "       s.codigo_objeto, s.codigo_tag, s.entrada_em, s.saida_em, " +
            "       (s.saida_em - s.entrada_em) AS duracao_ms, " +
            "       CASE WHEN s.saida_em IS NULL THEN NULL " +
            "            ELSE (s.saida_em - s.entrada_em) - s.tempo_cego_ms END AS duracao_observada_ms, " +
            "       s.confianca_entrada, s.confianca_saida, s.motivo_saida, s.estado, " +
            "       s.tempo_cego_ms, s.contador_emendas, s.observacao " +
            "  FROM sessao s LEFT JOIN zona z ON z.codigo = s.codigo_zona";

    public static final String VISAO_SEGMENTOS =
            "CREATE VIEW v_segmentos AS " +
            "SELECT g.sessao_id, s.id_local, s.dia_local, g.codigo_zona, g.rotulo_zona, " +
            "       g.inicio_em, g.fim_em, " +
            "       CASE WHEN g.fim_em IS NULL THEN NULL ELSE (g.fim_em - g.inicio_em) END AS duracao_ms " +
            "  FROM segmento g JOIN sessao s ON s.id = g.sessao_id";

    /**
     * Sessões que pedem revisão: aguardando confirmação, com saída inferida ou
     * com mais de 30% da duração em tempo cego.
     */
    public static final String VISAO_REVISAO =
            "CREATE VIEW v_revisao AS " +
            "SELECT id_local, codigo_zona, codigo_objeto, estado, confianca_saida, tempo_cego_ms, " +
            "       contador_emendas, observacao " +
            "  FROM sessao " +
            " WHERE estado = 'AGUARDANDO_CONFIRMACAO' " +
            "    OR confianca_saida = 'INFERIDA' " +
            "    OR (saida_em IS NOT NULL AND (saida_em - entrada_em) > 0 " +
            "        AND CAST(tempo_cego_ms AS REAL) / (saida_em - entrada_em) > 0.30)";

    /** Todas as visões, na ordem de criação. */
    public static final String[] VISOES = {
            VISAO_OCUPACAO_ATUAL, VISAO_RESUMO_TURNO, VISAO_ARQUIVO_SESSOES,
            VISAO_SEGMENTOS, VISAO_REVISAO,
    };

    // --- Todas as ordens de criação, na ordem correta --------------------------

    /**
     * Ordem de criação respeitando chaves estrangeiras: as tabelas-filhas
     * referenciam {@code sessao}, que vem antes delas; os índices chegam depois
     * de todas as tabelas; as visões e os gatilhos no fim.
     */
    public static String[] todasAsOrdens() {
        // Zones and tags come before sessao, and sessao comes before segmento and transicao, which
        // reference it. Every table exists before any index, view or trigger names it.
        List<String> lista = new ArrayList<String>();
        lista.add(TABELA_ZONA);
        lista.add(TABELA_TAG);
        lista.add(TABELA_SESSAO);
        lista.add(TABELA_SEGMENTO);
        lista.add(TABELA_TRANSICAO);
        lista.add(TABELA_LEITURA);
        lista.add(TABELA_ALERTA);
        lista.add(TABELA_REGRA_ALERTA);
        lista.add(TABELA_PERIODO);
        lista.add(TABELA_INVENTARIO_AMOSTRA);
        lista.add(TABELA_CONFIG);
        lista.add(TABELA_JANELA_RADIO);
        // Plain indices are added in array order after all twelve tables.
        for (int i = 0; i < INDICES.length; i++) {
            lista.add(INDICES[i]);
        }
        // The partial unique index comes after the plain indices. On a janela_radio table that
        // already holds two open rows for one radio, creating it would fail;
        // FECHAR_DUPLICATAS_ABERTAS closes such extra rows.
        lista.add(INDICE_JANELA_ABERTA);
        // Views are added in the VISOES order, after every table they select from.
        for (int i = 0; i < VISOES.length; i++) {
            lista.add(VISOES[i]);
        }
        // The trigger is added last. Its UPDATE on sessao is itself an UPDATE, which SQLite does
        // not re-fire while recursive triggers are off.
        for (int i = 0; i < GATILHOS.length; i++) {
            lista.add(GATILHOS[i]);
        }
        // The list is copied into a String array of exact size, in the order above.
        return lista.toArray(new String[lista.size()]);
    }

    /**
     * Dados iniciais: três zonas, os períodos de almoço e jantar, as regras de
     * alerta padrão e as configurações padrão.
     */
    public static String[] popularPadroes(long agora) {
        // Seed order is zones, periods, alert rules, then config. zona, periodo and regra_alerta
        // use plain INSERT on unique codes, so running this array a second time fails on the first
        // zone. The config rows alone would be replaced.
        List<String> lista = new ArrayList<String>();
        // SALAO gets area defaults from padraoRecinto, while BUFFET and CAIXA get point defaults.
        // All three rows are stamped with the same agora.
        lista.add(insertZona(ZonaConfig.padraoRecinto("SALAO", "Recinto"), agora));
        lista.add(insertZona(ZonaConfig.padraoPonto("BUFFET", "Buffet"), agora));
        lista.add(insertZona(ZonaConfig.padraoPonto("CAIXA", "Caixa"), agora));
        // Both periods are built from PeriodoOperacao defaults and carry no timestamp.
        lista.add(insertPeriodo(PeriodoOperacao.almocoPadrao()));
        lista.add(insertPeriodo(PeriodoOperacao.jantarPadrao()));
        // One INSERT per rule, in the order RegraAlerta.padrao returns them.
        for (RegraAlerta regra : RegraAlerta.padrao()) {
            lista.add(insertRegra(regra));
        }
        // Numeric policy values are stored as decimal text, because config.valor is TEXT.
        PoliticaSessao p = PoliticaSessao.padrao();
        lista.add(insertConfig(CHAVE_TOLERANCIA_EMENDA_MS, String.valueOf(p.toleranciaEmendaMs()), agora));
        lista.add(insertConfig(CHAVE_AMOSTRAGEM_INVENTARIO_MS, String.valueOf(p.intervaloAmostragemInventarioMs()), agora));
        lista.add(insertConfig(CHAVE_ATRASO_MAXIMO_AMOSTRA_MS, String.valueOf(p.atrasoMaximoAceitoDeAmostraMs()), agora));
        // Boolean policy flags are stored as the text "1" or "0".
        lista.add(insertConfig(CHAVE_EXIGIR_CATALOGO, p.abrirSomenteComCatalogo() ? "1" : "0", agora));
        lista.add(insertConfig(CHAVE_PERMITIR_SOBREPOSICAO, p.permitirSobreposicao() ? "1" : "0", agora));
        // Retention days come from this class's constants, not from PoliticaSessao.
        lista.add(insertConfig(CHAVE_RETENCAO_LEITURAS_DIAS, String.valueOf(RETENCAO_LEITURAS_PADRAO_DIAS), agora));
        lista.add(insertConfig(CHAVE_RETENCAO_AMOSTRAS_DIAS, String.valueOf(RETENCAO_AMOSTRAS_PADRAO_DIAS), agora));
        lista.add(insertConfig(CHAVE_RETENCAO_JANELAS_DIAS, String.valueOf(RETENCAO_JANELAS_PADRAO_DIAS), agora));
        // These four keys get fixed seed values. CHAVE_FONTE_COBERTURA, CHAVE_MODO_SONO,
        // CHAVE_FUSO_INSTALACAO and CHAVE_LEITURA_BLUETOOTH_DESEJADA get no seed row here.
        lista.add(insertConfig(CHAVE_POLITICA_INFERIDO, "0", agora));
        lista.add(insertConfig(CHAVE_WIFI_VIZINHOS_LIGADO, "0", agora));
        lista.add(insertConfig(CHAVE_SOM_ALERTAS_LIGADO, "1", agora));
        lista.add(insertConfig(CHAVE_MODO_ULTRA_ECONOMIA, "0", agora));
        return lista.toArray(new String[lista.size()]);
    }

    // --- DML comum -------------------------------------------------------------

    public static String insertZona(ZonaConfig z, long agora) {
        // Text fields pass through texto, and numbers are concatenated as they are.
        // fechamentoInferido becomes 1 or 0. ativo is always written as 1, and atualizado_em as
        // agora. Duplicate codes and threshold rules are checked only by the table when the
        // statement runs.
        return "INSERT INTO zona (codigo, rotulo, tipo, rssi_entrada, rssi_saida, rssi_piso, "
                + "votos_entrada, janela_entrada_ms, votos_saida, janela_saida_ms, janela_voto_ms, "
                + "janela_perda_ms, fechamento_inferido, janela_inferido_ms, teto_sessao_ms, ativo, "
                + "atualizado_em) VALUES (" + texto(z.codigo()) + ", " + texto(z.rotulo()) + ", "
                + texto(z.tipo()) + ", " + z.rssiEntrada() + ", " + z.rssiSaida() + ", "
                + z.rssiPiso() + ", " + z.votosEntrada() + ", "
                + z.janelaConfirmacaoEntradaMs() + ", " + z.votosSaida() + ", "
                + z.janelaConfirmacaoSaidaMs() + ", " + z.janelaVotoMs() + ", "
                + z.janelaPerdaMs() + ", " + (z.fechamentoInferido() ? 1 : 0) + ", "
                + z.janelaFechamentoInferidoMs() + ", " + z.tetoSessaoMs() + ", 1, " + agora + ")";
    }

    public static String insertPeriodo(PeriodoOperacao p) {
        // codigo_zona uses textoOpcional, so a null or empty zone code is stored as NULL.
        // limiteResidenciaMs must be positive, or the CHECK on limite_ms rejects the row.
        return "INSERT INTO periodo (codigo, rotulo, minuto_inicio, minuto_fim, limite_ms, "
                + "codigo_zona, capacidade, ativo) VALUES (" + texto(p.codigo()) + ", "
                + texto(p.rotulo()) + ", " + p.minutoInicio() + ", " + p.minutoFim() + ", "
                + p.limiteResidenciaMs() + ", " + textoOpcional(p.codigoZona()) + ", "
                + p.capacidadeDeLugares() + ", " + (p.ativo() ? 1 : 0) + ")";
    }

    /**
     * nivel is stored as the enum constant's name(). An absent or empty zone code becomes NULL.
     * The boolean fields become 1 or 0.
     */
    public static String insertRegra(RegraAlerta r) {
        return "INSERT INTO regra_alerta (codigo, rotulo, alvo, codigo_zona, nivel, "
                + "limite_override_ms, som, vibracao, silencio_ms, minimo_visitas_ocupacao, ativo) "
                + "VALUES (" + texto(r.codigo()) + ", " + texto(r.rotulo()) + ", "
                + texto(r.alvo()) + ", " + textoOpcional(r.codigoZona()) + ", "
                + texto(r.nivel().name()) + ", " + r.limiteOverrideMs() + ", "
                + (r.som() ? 1 : 0) + ", " + (r.vibracao() ? 1 : 0) + ", "
                + r.silencioAposDisparoMs() + ", " + r.minimoVisitasParaOcupacao() + ", "
                + (r.ativo() ? 1 : 0) + ")";
    }

    /**
     * A new tag is always inserted as active. codigo is unique, so inserting an existing code
     * fails; atualizarTag changes an existing tag instead.
     */
    public static String insertTag(String codigo, String unidade, String codigoObjeto,
                                   String rotulo, long agora) {
        return "INSERT INTO tag (codigo, unidade, codigo_objeto, rotulo, ativa, cadastrada_em) "
                + "VALUES (" + texto(codigo) + ", " + texto(unidade) + ", "
                + textoOpcional(codigoObjeto) + ", " + texto(rotulo) + ", 1, " + agora + ")";
    }

    /**
     * Matches by codigo and also sets ativa back to 1, leaving cadastrada_em untouched. An unknown
     * code matches no row and changes nothing.
     */
    public static String atualizarTag(String codigo, String unidade, String codigoObjeto,
                                      String rotulo) {
        return "UPDATE tag SET unidade = " + texto(unidade)
                + ", codigo_objeto = " + textoOpcional(codigoObjeto)
                + ", rotulo = " + texto(rotulo)
                + ", ativa = 1 WHERE codigo = " + texto(codigo);
    }

    /** Chaves de {@code config}. */
    public static final String CHAVE_TOLERANCIA_EMENDA_MS = "tolerancia_emenda_ms";
    /**
     * Like the other config keys, these are written by insertConfig and removed by apagarConfig.
     * popularPadroes seeds each key in this group.
     */
    public static final String CHAVE_AMOSTRAGEM_INVENTARIO_MS = "amostragem_inventario_ms";
    public static final String CHAVE_ATRASO_MAXIMO_AMOSTRA_MS = "atraso_maximo_amostra_ms";
    public static final String CHAVE_EXIGIR_CATALOGO = "abrir_somente_com_catalogo";
    public static final String CHAVE_PERMITIR_SOBREPOSICAO = "permitir_sobreposicao";
    public static final String CHAVE_RETENCAO_LEITURAS_DIAS = "retencao_leituras_dias";
    public static final String CHAVE_RETENCAO_AMOSTRAS_DIAS = "retencao_amostras_dias";
    public static final String CHAVE_RETENCAO_JANELAS_DIAS = "retencao_janelas_dias";
    /**
     * The key is seeded as "0" by popularPadroes.
     */
    public static final String CHAVE_POLITICA_INFERIDO = "fechamento_inferido_ligado";

    /** Liga o uso de redes Wi-Fi vizinhas; padrão {@code "0"}. */
    public static final String CHAVE_WIFI_VIZINHOS_LIGADO = "wifi_vizinhos_ligado";

    /** Liga o som dos alertas; padrão {@code "1"}. */
    public static final String CHAVE_SOM_ALERTAS_LIGADO = "som_alertas_ligado";

    /** Modo de ultra economia; padrão {@code "0"}. */
    public static final String CHAVE_MODO_ULTRA_ECONOMIA = "modo_ultra_economia";

    /** Fonte da cobertura. */
    public static final String CHAVE_FONTE_COBERTURA = "fonte_cobertura";

    /** Modo de sono. */
    public static final String CHAVE_MODO_SONO = "modo_sono";

    /** Fuso horário da instalação. */
    public static final String CHAVE_FUSO_INSTALACAO = "fuso_instalacao";

    /** Última escolha de leitura Bluetooth feita no painel. */
    public static final String CHAVE_LEITURA_BLUETOOTH_DESEJADA = "leitura_bluetooth_desejada";

    /** INSERT de uma config; troca o valor se a chave já existe. */
    public static String insertConfig(String chave, String valor, long agora) {
        // INSERT OR REPLACE swaps the row for an existing key and refreshes atualizado_em to
        // agora. A null valor becomes SQL NULL, and the NOT NULL on valor makes the statement
        // fail.
        return "INSERT OR REPLACE INTO config (chave, valor, atualizado_em) "
                + "VALUES (" + texto(chave) + ", " + texto(valor) + ", " + agora + ")";
    }

    /** Apaga uma config. */
    public static String apagarConfig(String chave) {
        // Deletes at most one row, since chave is the primary key. A missing key deletes nothing.
        return "DELETE FROM config WHERE chave = " + texto(chave);
    }

    /**
     * Opens a window with fim_em NULL. The partial unique index rejects a second open window for
     * the same radio, so any open one must be closed first, for example with
     * fecharJanelaAbertaDoRadio. radio must be BLUETOOTH or WIFI.
     */
    public static String insertJanelaRadio(String radio, boolean ligado, long inicioEm,
                                            long gravadaEm) {
        return "INSERT INTO janela_radio (radio, ligado, inicio_em, fim_em, gravada_em) "
                + "VALUES (" + texto(radio) + ", " + (ligado ? 1 : 0) + ", "
                + inicioEm + ", NULL, " + gravadaEm + ")";
    }

    /**
     * Closes one window by id. fimEm must not precede that row's inicio_em, or the table CHECK
     * rejects the update.
     */
    public static String fecharJanelaRadio(long id, long fimEm) {
        return "UPDATE janela_radio SET fim_em = " + fimEm + " WHERE id = " + id;
    }

    /**
     * Closes whatever window of that radio is still open, which the unique index limits to one
     * row. If none is open, nothing changes.
     */
    public static String fecharJanelaAbertaDoRadio(String radio, long fimEm) {
        return "UPDATE janela_radio SET fim_em = " + fimEm
                + " WHERE radio = " + texto(radio) + " AND fim_em IS NULL";
    }

    /**
     * Returns windows that started at or after desde, plus any window still open, sorted by radio
     * and then by start. With desde 1000, a window from 500 to NULL is returned, while one from
     * 500 to 1500 is not, because it started earlier and is already closed.
     */
    public static String consultaJanelasRadio(long desde) {
        return "SELECT id, radio, ligado, inicio_em, fim_em FROM janela_radio "
                + "WHERE (inicio_em >= " + desde + " OR fim_em IS NULL) "
                + "ORDER BY radio, inicio_em";
    }

    /** INSERTs de todas as tags do catálogo. */
    public static String[] popularTags(CatalogoTags tags, long agora) {
        // One insertTag per catalog entry, in listar order, all stamped with agora. unidade is the
        // enum name and must be one of the four values the tag table allows.
        List<String> lista = new ArrayList<String>();
        for (CatalogoTags.Registro r : tags.listar()) {
            lista.add(insertTag(r.codigoTag, r.unidade.name(), r.codigoObjeto, r.rotulo, agora));
        }
        return lista.toArray(new String[lista.size()]);
    }

    /** Escapa aspas simples e devolve o literal SQL (ou {@code NULL} para nulo). */
    public static String texto(String valor) {
        // Null becomes the unquoted keyword NULL rather than a quoted string.
        if (valor == null) {
            return "NULL";
        }
        // Each single quote is doubled inside the quotes, so it's becomes 'it''s'.
        return "'" + valor.replace("'", "''") + "'";
    }

    public static String textoOpcional(String valor) {
        // Unlike texto, an empty string also maps to NULL, so optional columns written through
        // this helper hold either NULL or non-empty text.
        return (valor == null || valor.isEmpty()) ? "NULL" : texto(valor);
    }

    public static String numero(Long valor) {
        // A null Long becomes NULL; otherwise its decimal digits are written unquoted.
        return valor == null ? "NULL" : String.valueOf(valor.longValue());
    }

    public static String numeroOpcional(Integer valor) {
        // Same as numero, for a nullable Integer.
        return valor == null ? "NULL" : String.valueOf(valor.intValue());
    }

    /**
     * The private constructor prevents instances, since every member is static.
     */
    private EsquemaBanco() {
    }
}
