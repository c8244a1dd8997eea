/*
 * Turns the engine's decisions into SQL statements and sends them through an Executor, in two
 * roles. As an OuvidorDoMotor it records transitions, sessions with their residence segments,
 * readings, inventory samples and alerts. As a store for form data it writes config rows, with
 * calibration, profile and probe batches kept all-or-nothing. Three maps carry state between
 * callbacks: the rowid of each session by local id, how many segments each session already has in
 * the database, and transitions still waiting for a session row to link to. A transition has to be
 * reported through transicao before the session event that carries it, or its sessao_id is never
 * filled in. Every session event other than sessaoAberta also needs the session to have been
 * opened or restored through this instance, or to carry a persisted id.
 */
package br.com.drateza.eco.dados;

import br.com.drateza.eco.dominio.AceitacaoDeCalibragem;
import br.com.drateza.eco.dominio.Alerta;
import br.com.drateza.eco.dominio.AvaliadorAlerta;
import br.com.drateza.eco.dominio.CalibragemDosRadios;
import br.com.drateza.eco.dominio.CatalogoTags;
import br.com.drateza.eco.dominio.FonteDeCalibragem;
import br.com.drateza.eco.dominio.FormatadorTempo;
import br.com.drateza.eco.dominio.Inventario;
import br.com.drateza.eco.dominio.Leitura;
import br.com.drateza.eco.dominio.OuvidorDoMotor;
import br.com.drateza.eco.dominio.PerfilDeCalibragem;
import br.com.drateza.eco.dominio.PerfilDeSinalUsb;
import br.com.drateza.eco.dominio.PeriodoOperacao;
import br.com.drateza.eco.dominio.PoliticaSessao;
import br.com.drateza.eco.dominio.RegraAlerta;
import br.com.drateza.eco.dominio.SegmentoResidencia;
import br.com.drateza.eco.dominio.Sessao;
import br.com.drateza.eco.dominio.Transicao;
import br.com.drateza.eco.dominio.UnidadeSessao;
import br.com.drateza.eco.dominio.ZonaConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Ouve as decisoes do motor e as espelha no banco.
 *
 * O fuso padrao e o do aparelho, mas pode ser trocado por fusoDeInstalacao().
 * Com o radio cru desligado, as leituras nao sao gravadas e contam como saltos.
 */
public final class ProjetorBanco implements OuvidorDoMotor {

    /**
     * Quantas transicoes guardamos para casar com a sessao depois. Ao estourar,
     * o mapa e esvaziado e as transicoes pendentes ficam sem vinculo.
     */
    private static final int MEMORIA_DE_VINCULO = 256;

    /**
     * Every write goes through escrever or inserir, so the escritas counter matches the statements
     * handed over; lookups go through primeiroLongo, primeiroTexto and contar.
     */
    private final Executor exec;

    /** Quantas escritas foram enviadas ao executor. */
    private long escritas;

    /** Leituras que chegaram sem sinal e ficaram fora do banco. */
    private long leiturasSemSinal;

    /** Eventos contados como pulados. */
    private long saltos;

    /** idLocal -> rowid das sessoes abertas ou restauradas. */
    private final Map<String, Long> rowidPorIdLocal = new HashMap<String, Long>();

    /** Quantos segmentos de cada sessao (por rowid) ja estao no banco. */
    private final Map<Long, Integer> segmentosEscritos = new HashMap<Long, Integer>();

    /**
     * Transicoes gravadas esperando que a sessao que elas moveram se anuncie.
     * Limitado por MEMORIA_DE_VINCULO.
     */
    private final Map<Transicao, Long> rowidPorTransicao = new HashMap<Transicao, Long>();

    /** Fuso usado para interpretar timestamps em hora local; o padrao e o do aparelho. */
    private TimeZone fuso = TimeZone.getDefault();

    /**
     * Read only by gravarLeitura, so switching it affects the readings that arrive afterwards and
     * nothing already written.
     */
    private boolean radioCruLigado = true;

    /**
     * Rejecting a null executor here means every later call can use exec without checking it.
     */
    public ProjetorBanco(Executor exec) {
        if (exec == null) {
            throw new IllegalArgumentException("executor obrigatorio");
        }
        this.exec = exec;
    }

    /**
     * A null zone is ignored and the previous one stays. Only session rows inserted afterwards get
     * dia_local and minuto_entrada in the new zone; rows already written are not recomputed.
     */
    public void fusoDeInstalacao(TimeZone tz) {
        if (tz != null) {
            this.fuso = tz;
        }
    }

    /**
     * Returns the zone used for local day and minute, which starts as the device default.
     */
    public TimeZone fusoAtual() {
        return fuso;
    }

    /**
     * With false, gravarLeitura counts every later reading as a skip and writes nothing, including
     * readings that come through leituraRejeitada and leituraAvulsa.
     */
    public void ligarRadioCru(boolean ligado) {
        this.radioCruLigado = ligado;
    }

    /**
     * Counts statements handed to the executor, not rows changed: an UPDATE or DELETE that matches
     * nothing still adds one, and each statement inside a transaction adds one.
     */
    public long totalDeEscritas() {
        return escritas;
    }

    /**
     * Grows on rejected and stray readings, exits with no session, alerts already open, and
     * readings dropped because the raw radio is off.
     */
    public long totalDeSaltos() {
        return saltos;
    }

    /**
     * Only grows while the raw radio is on, because gravarLeitura checks the radio before the
     * signal.
     */
    public long totalDeLeiturasSemSinal() {
        return leiturasSemSinal;
    }

    // ===== proveniencia =======================================================

    /** Escreve o fuso atual como linha de config, com o carimbo do instante. */
    public void registrarFusoDeInstalacao(long agoraMs) {
        // Stores the zone ID string as the value, so the row records which zone local day and
        // minute were computed in from now on.
        escrever(EsquemaBanco.insertConfig("fuso_instalacao", fuso.getID(), agoraMs));
    }

    @Override
    public void modoSonoAlterado(String modoSono, long agoraMs) {
        // The mode text goes into config unchanged, under the fixed key modo_sono.
        escrever(EsquemaBanco.insertConfig("modo_sono", modoSono, agoraMs));
    }

    public void fonteCoberturaAlterada(String fonteCobertura, long agoraMs) {
        // Stores the coverage source text unchanged, with no check that it is a known source.
        escrever(EsquemaBanco.insertConfig("fonte_cobertura", fonteCobertura, agoraMs));
    }

    public void leituraBluetoothAlterada(boolean desejada, long agoraMs) {
        // Encodes the flag as "1" or "0", the same form ligouDesligou gives the policy flags.
        escrever(EsquemaBanco.insertConfig("leitura_bluetooth_desejada", desejada ? "1" : "0", agoraMs));
    }

    // ===== o que o formulario faz, em forma de banco ==========================

    /** As cinco politicas, uma linha cada, numa so transacao. */
    public void registrarPolitica(final PoliticaSessao pol, final long agoraMs) {
        // All five rows share one agoraMs and one transaction. Numbers are stored as decimal text
        // and flags as "1" or "0".
        exec.emTransacao(new Runnable() {
            public void run() {
                escrever(EsquemaBanco.insertConfig("tolerancia_emenda_ms",
                        String.valueOf(pol.toleranciaEmendaMs()), agoraMs));
                escrever(EsquemaBanco.insertConfig("amostragem_inventario_ms",
                        String.valueOf(pol.intervaloAmostragemInventarioMs()), agoraMs));
                escrever(EsquemaBanco.insertConfig("atraso_maximo_amostra_ms",
                        String.valueOf(pol.atrasoMaximoAceitoDeAmostraMs()), agoraMs));
                escrever(EsquemaBanco.insertConfig("abrir_somente_com_catalogo",
                        ligouDesligou(pol.abrirSomenteComCatalogo()), agoraMs));
                escrever(EsquemaBanco.insertConfig("permitir_sobreposicao",
                        ligouDesligou(pol.permitirSobreposicao()), agoraMs));
            }
        });
    }

    /**
     * A calibragem inteira: ou entra toda, ou e toda recusada.
     *
     * @return os motivos de recusa; vazio quando tudo foi gravado
     */
    public List<String> gravarCalibragem(Map<String, String> novos, final long agoraMs) {
        // Errors and statements are collected separately, so nothing reaches the database until
        // every key has been checked.
        final List<String> erros = new ArrayList<String>();
        final List<String> ordens = new ArrayList<String>();

        // A null or empty map returns an empty list and writes nothing, the same answer as a
        // successful save. Copying into a TreeMap sorts the keys, and a null key makes that copy
        // throw NullPointerException.
        if (novos != null && !novos.isEmpty()) {
            // ordem estavel das chaves, para o relato sair sempre igual
            for (Map.Entry<String, String> e : new TreeMap<String, String>(novos).entrySet()) {
                // A null acceptance means neither validator knows the key. It becomes an error
                // naming the key and, like a rejected value, blocks the whole batch.
                AceitacaoDeCalibragem a = aceitar(e.getKey(), e.getValue());
                if (a == null) {
                    erros.add("[" + e.getKey() + "] nao e ajuste da calibragem, nada foi gravado");
                } else if (!a.aceita()) {
                    erros.add(a.motivo());
                } else {
                    // The statement stores the validator's normalised text, not the raw value the
                    // caller sent.
                    ordens.add(EsquemaBanco.insertConfig(e.getKey(), a.valorComoTexto(), agoraMs));
                }
            }
        }

        // Writes only when there are no errors. For example, if key "a" is accepted and key "b" is
        // rejected, the list holds b's reason and the statement for a is dropped.
        if (erros.isEmpty() && !ordens.isEmpty()) {
            exec.emTransacao(new Runnable() {
                public void run() {
                    for (int i = 0; i < ordens.size(); i++) {
                        escrever(ordens.get(i));
                    }
                }
            });
        }
        return erros;
    }

    /**
     * Parametros dos radios sao validados pela CalibragemDosRadios; o resto
     * pelo PerfilDeSinalUsb.
     */
    private static AceitacaoDeCalibragem aceitar(String chave, String valor) {
        // A key that CalibragemDosRadios recognises is judged only by it and never reaches
        // PerfilDeSinalUsb.
        CalibragemDosRadios.Parametro parametro = CalibragemDosRadios.deChave(chave);
        if (parametro != null) {
            return CalibragemDosRadios.validar(parametro, valor);
        }
        return PerfilDeSinalUsb.validar(chave, valor);
    }

    /**
     * Os perfis, inteiros: ou entram todos, ou nada entra.
     *
     * Cada valor e validado sobre a copia dos valores atuais somada aos ja
     * aceitos neste lote, porque os pontos de um perfil dependem uns dos outros.
     */
    public List<String> gravarPerfis(Map<String, String> savana, Map<String, String> novos, final long agoraMs) {
        // savana holds the stored values. It is copied into validos, so the caller's map is not
        // changed when accepted values are added.
        List<String> erros = new ArrayList<String>();
        final List<String> ordens = new ArrayList<String>();

        if (novos != null && !novos.isEmpty()) {
            // o que ja esta gravado e a base da validacao
            Map<String, String> validos = savana == null
                    ? new HashMap<String, String>() : new HashMap<String, String>(savana);

            // Keys are visited in sorted order, which decides which of two dependent points is
            // validated first.
            for (Map.Entry<String, String> e : new TreeMap<String, String>(novos).entrySet()) {
                String chave = e.getKey();
                // Maps a config key to its profile point; null means the key belongs to no
                // profile, which is reported and blocks the batch.
                PerfilDeCalibragem.PontoDePerfil ponto = PerfilDeCalibragem.deChaveDeDisco(chave);
                if (ponto == null) {
                    erros.add("[" + chave + "] nao e chave de perfil, nada foi gravado");
                    continue;
                }
                // The point is checked against validos, the stored values plus every value already
                // accepted in this batch. If key "x.1" is accepted first, "x.2" is judged against
                // the new "x.1", not the stored one.
                AceitacaoDeCalibragem a = PerfilDeCalibragem.validar(
                        ponto.fonte(), ponto.chave(), validos, e.getValue());
                if (!a.aceita()) {
                    erros.add(a.motivo());
                    continue;
                }
                // Only accepted values join the base. A rejected value leaves the stored one in
                // place for the points that follow, and the loop goes on so every problem is
                // reported.
                validos.put(chave, a.valorComoTexto());
                ordens.add(EsquemaBanco.insertConfig(chave, a.valorComoTexto(), agoraMs));
            }
        }

        // Same rule as the calibration batch: one error discards every statement, and the error
        // list goes back to the caller.
        if (erros.isEmpty() && !ordens.isEmpty()) {
            exec.emTransacao(new Runnable() {
                public void run() {
                    for (int i = 0; i < ordens.size(); i++) {
                        escrever(ordens.get(i));
                    }
                }
            });
        }
        return erros;
    }

    /**
     * Grava as fotos de sondagem; uma chave desconhecida recusa o lote inteiro.
     */
    public List<String> gravarSondagem(Map<String, String> fotos, long agoraMs) {
        // Only keys are checked here; values are stored as given, with no validation.
        List<String> recusados = new ArrayList<String>();
        final List<String> ordens = new ArrayList<String>();

        if (fotos != null && !fotos.isEmpty()) {
            for (Map.Entry<String, String> e : new TreeMap<String, String>(fotos).entrySet()) {
                // ehChaveDeSondagem scans the probe keys of every source, so a key is accepted if
                // it belongs to any one of them.
                if (!ehChaveDeSondagem(e.getKey())) {
                    recusados.add("[" + e.getKey() + "] nao e foto de sondagem, nada foi gravado");
                    continue;
                }
                ordens.add(EsquemaBanco.insertConfig(e.getKey(), e.getValue(), agoraMs));
            }
        }

        if (recusados.isEmpty() && !ordens.isEmpty()) {
            exec.emTransacao(new Runnable() {
                public void run() {
                    for (int i = 0; i < ordens.size(); i++) {
                        escrever(ordens.get(i));
                    }
                }
            });
        }
        return recusados;
    }

    /**
     * Apaga as chaves de sondagem da fonte.
     *
     * @return quantas ordens de apagar foram executadas
     */
    public int descartarSondagem(FonteDeCalibragem f) {
        // A null source returns 0 without touching the executor.
        if (f == null) {
            return 0;
        }
        // The count is the number of DELETE statements run, one per key, whether or not a row
        // existed.
        return apagarEmTransacao(ordensDeApagar(PerfilDeCalibragem.chavesDeSondagemDe(f)));
    }

    /**
     * Volta a fonte ao padrao, apagando seus perfis e a sondagem junto.
     *
     * @return quantas ordens de apagar foram executadas
     */
    public int restaurarPadraoDaFonte(FonteDeCalibragem f) {
        if (f == null) {
            return 0;
        }
        // The profile keys go into a new list, so appending the probe keys does not change the
        // list that PerfilDeCalibragem returned.
        List<String> chaves = new ArrayList<String>(PerfilDeCalibragem.chavesDePerfilDe(f));
        chaves.addAll(PerfilDeCalibragem.chavesDeSondagemDe(f));
        // Profile and probe deletions share one transaction, so the source goes back to default in
        // a single step.
        return apagarEmTransacao(ordensDeApagar(chaves));
    }

    /**
     * Builds one delete statement per key, in the same order as the keys.
     */
    private List<String> ordensDeApagar(List<String> chaves) {
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < chaves.size(); i++) {
            r.add(EsquemaBanco.apagarConfig(chaves.get(i)));
        }
        return r;
    }

    /**
     * An empty list returns 0 and opens no transaction.
     */
    private int apagarEmTransacao(final List<String> ordens) {
        if (ordens.isEmpty()) {
            return 0;
        }
        exec.emTransacao(new Runnable() {
            public void run() {
                for (int i = 0; i < ordens.size(); i++) {
                    escrever(ordens.get(i));
                }
            }
        });
        return ordens.size();
    }

    /** Chave de sondagem e chave conhecida, de uma fonte conhecida. */
    private static boolean ehChaveDeSondagem(String chave) {
        // A null key is not a probe key, so the caller reports it as unknown.
        if (chave == null) {
            return false;
        }
        FonteDeCalibragem[] todas = FonteDeCalibragem.values();
        for (int i = 0; i < todas.length; i++) {
            if (PerfilDeCalibragem.chavesDeSondagemDe(todas[i]).contains(chave)) {
                return true;
            }
        }
        return false;
    }

    // ===== cadastro =============================================================

    public void criarZona(ZonaConfig z, long agoraMs) {
        // A single insert with no validation here; the statement is whatever
        // EsquemaBanco.insertZona builds.
        escrever(EsquemaBanco.insertZona(z, agoraMs));
    }

    public void criarPeriodo(PeriodoOperacao p) {
        // A single insert, built entirely by EsquemaBanco.insertPeriodo.
        escrever(EsquemaBanco.insertPeriodo(p));
    }

    public void criarRegra(RegraAlerta r) {
        // A single insert, built entirely by EsquemaBanco.insertRegra.
        escrever(EsquemaBanco.insertRegra(r));
    }

    /** Grava as ordens que populam o catalogo de tags. */
    public void criarCatalogo(CatalogoTags c, long agoraMs) {
        // The statements are written one at a time without emTransacao, so a failure partway
        // leaves the earlier tags in place.
        String[] ordens = EsquemaBanco.popularTags(c, agoraMs);
        for (int i = 0; i < ordens.length; i++) {
            escrever(ordens[i]);
        }
    }

    /**
     * Registra uma tag pelo codigo, sem deixar duplicada: se ja existir, a ficha
     * e atualizada.
     *
     * @return se a tag ja existia
     */
    public boolean registrarTag(String etiqueta, UnidadeSessao unidade, String codigoObjeto,
                                String observacao, long agoraMs) {
        // The existence check and the write are two separate calls to the executor. A count above
        // zero chooses the update path.
        String onde = "SELECT COUNT(*) FROM tag WHERE codigo = " + EsquemaBanco.texto(etiqueta);
        boolean existia = exec.primeiroLongo(onde, 0) > 0;

        if (existia) {
            // unidade is read through name(), so it must not be null on either path.
            escrever(EsquemaBanco.atualizarTag(etiqueta, unidade.name(), codigoObjeto, observacao));
        } else {
            escrever(EsquemaBanco.insertTag(etiqueta, unidade.name(), codigoObjeto, observacao, agoraMs));
        }
        return existia;
    }

    // ===== OuvidorDoMotor ======================================================

    @Override
    public void transicao(Transicao t) {
        // a chave de serie tem a forma tag@zona
        String chave = t.chaveSerie();
        // Splitting at the last '@' keeps any earlier '@' in the tag: "a@b@Z1" gives tag "a@b" and
        // zone "Z1". A key with no '@' becomes the tag, and the zone is "DESCONHECIDA".
        int arroba = chave.lastIndexOf('@');
        String tag = arroba < 0 ? chave : chave.substring(0, arroba);
        String zona = arroba < 0 ? "DESCONHECIDA" : chave.substring(arroba + 1);

        // inserir returns the new row's id, which is kept so a later session event can set the
        // row's sessao_id. gravada_em comes from the device clock, not from the transition's own
        // instants.
        long rowid = inserir(
                "INSERT INTO transicao (chave_serie, codigo_tag, codigo_zona, tipo, "
                        + "instante_fato, instante_decisao, confianca, motivo, votos_dentro, "
                        + "votos_fora, rssi_ultimo, tecnologia, gravada_em) VALUES ("
                        + EsquemaBanco.texto(chave) + ", "
                        + EsquemaBanco.texto(tag) + ", "
                        + EsquemaBanco.texto(zona) + ", "
                        + EsquemaBanco.texto(t.tipo().name()) + ", "
                        + t.instanteFato() + ", "
                        + t.instanteDecisao() + ", "
                        + EsquemaBanco.texto(t.confianca().name()) + ", "
                        + EsquemaBanco.textoOpcional(t.motivo()) + ", "
                        + t.amostrasDentro() + ", "
                        + t.amostrasFora() + ", "
                        + EsquemaBanco.numeroOpcional(t.rssiUltimo()) + ", "
                        + EsquemaBanco.texto(t.tecnologia().name()) + ", "
                        + relogioDoAparelho() + ")");

        // When the map reaches 256 entries it is emptied before the new one goes in. After that,
        // the 256 earlier transitions can no longer be linked to their sessions, and their rows
        // keep a null sessao_id.
        if (rowidPorTransicao.size() >= MEMORIA_DE_VINCULO) {
            rowidPorTransicao.clear();
        }
        // The key is the Transicao object itself, so a later vincular finds it through Transicao's
        // equals and hashCode.
        rowidPorTransicao.put(t, rowid);
    }

    @Override
    public void sessaoAberta(Sessao s, Transicao que) {
        // dia_local and minuto_entrada come from entradaEm in the current zone. created_at and
        // updated_at come from two separate clock reads.
        long rowid = inserir(
                "INSERT INTO sessao (id_local, codigo_tag, codigo_zona, unidade, "
                        + "codigo_objeto, entrada_em, confianca_entrada, motivo_entrada, "
                        + "estado, tempo_cego_ms, contador_emendas, ultimo_avistamento_em, "
                        + "observacao, dia_local, minuto_entrada, created_at, updated_at) VALUES ("
                        + EsquemaBanco.texto(s.idLocal()) + ", "
                        + EsquemaBanco.texto(s.codigoTag()) + ", "
                        + EsquemaBanco.texto(s.codigoZona()) + ", "
                        + EsquemaBanco.texto(s.unidade().name()) + ", "
                        + EsquemaBanco.textoOpcional(s.codigoObjeto()) + ", "
                        + s.entradaEm() + ", "
                        + EsquemaBanco.texto(s.confiancaEntrada().name()) + ", "
                        + EsquemaBanco.textoOpcional(s.motivoEntrada()) + ", "
                        + EsquemaBanco.texto(s.estado().name()) + ", "
                        + s.tempoCegoMs() + ", "
                        + s.contadorEmendas() + ", "
                        + s.ultimoAvistamentoEm() + ", "
                        + EsquemaBanco.textoOpcional(s.observacao()) + ", "
                        + EsquemaBanco.texto(diaLocal(s.entradaEm())) + ", "
                        + minutoDoDia(s.entradaEm()) + ", "
                        + relogioDoAparelho() + ", "
                        + relogioDoAparelho() + ")");

        // Storing the rowid on the session lets rowid() take the persisted id first. The idLocal
        // entry also lets later events for this session find the row.
        s.marcarPersistidaEm(rowid);
        rowidPorIdLocal.put(s.idLocal(), rowid);
        // The opening transition is linked before the segments are written. Each of these steps
        // depends only on the rowid.
        vincular(que, rowid);
        gravarSegmentos(s, rowid);
    }

    @Override
    public void sessaoRestaurada(Sessao s) {
        // Only a session with a persisted id is registered. Without one, later events for that
        // session reach rowid() and throw.
        if (s.idPersistida() != null) {
            rowidPorIdLocal.put(s.idLocal(), s.idPersistida());
            // Marking every current segment as already written stops them from being inserted
            // again. The next gravarSegmentos still checks whether the last of them has closed.
            segmentosEscritos.put(s.idPersistida(), s.segmentos().size());
        }
    }

    @Override
    public void sessaoFechada(Sessao s, Transicao saida) {
        // Closing rewrites the row, links the exit transition and then adds new segments and the
        // closing time of the last one.
        long rowid = rowid(s);
        atualizarSessao(s, rowid);
        vincular(saida, rowid);
        gravarSegmentos(s, rowid);
    }

    @Override
    public void sessaoEmendada(Sessao s, Transicao que) {
        // A splice changes the row and can add segments, so it takes the same three steps as a
        // close.
        long rowid = rowid(s);
        atualizarSessao(s, rowid);
        vincular(que, rowid);
        gravarSegmentos(s, rowid);
    }

    @Override
    public void sessaoSuspensa(Sessao s, Transicao que) {
        // Suspending only changes the row and links the transition; segments are not touched here.
        long rowid = rowid(s);
        atualizarSessao(s, rowid);
        vincular(que, rowid);
    }

    @Override
    public void sessaoRetomada(Sessao s, Transicao que) {
        // Resuming writes the row and links the transition without writing segments, the same as
        // suspending.
        long rowid = rowid(s);
        atualizarSessao(s, rowid);
        vincular(que, rowid);
    }

    @Override
    public void sessaoAcimaDoTeto(Sessao s, long agoraMs) {
        // Only the row's state is rewritten; no transition is linked and no segment is written.
        atualizarSessao(s, rowid(s));
    }

    @Override
    public void leituraRejeitada(Leitura l, String motivo) {
        // The reading goes through gravarLeitura as usual and is also counted as a skip. With the
        // raw radio off, the call adds two to saltos.
        gravarLeitura(l);
        saltos++;
    }

    @Override
    public void leituraAvulsa(Leitura l, String motivo) {
        // Same handling as a rejected reading: written if the radio and signal allow, and counted
        // once here as a skip.
        gravarLeitura(l);
        saltos++;
    }

    @Override
    public void saidaSemSessao(Transicao t) {
        // nao ha sessao para atualizar
        saltos++;
    }

    @Override
    public void inventarioAmostrado(Inventario inventario) {
        // The engine's inventory is stored as one row holding the zone code and the two counts.
        escrever(
                "INSERT INTO inventario_amostra (instante, codigo_zona, em_curso, pendentes) VALUES ("
                        + inventario.instante() + ", "
                        + EsquemaBanco.texto(inventario.codigoZona()) + ", "
                        + inventario.emCurso() + ", "
                        + inventario.pendentesDeConfirmacao() + ")");
    }

    /**
     * Amostra de cobertura vinda de outra origem, gravada na mesma tabela das
     * amostras de inventario.
     */
    public void registrarAmostraCobertura(String fonte, long instante, int emCurso, int pendentes) {
        // A blank source or a negative count throws before anything is written; zero counts are
        // accepted.
        if (fonte == null || fonte.trim().isEmpty() || emCurso < 0 || pendentes < 0) {
            throw new IllegalArgumentException("origem e contagens validas sao obrigatorias");
        }
        // The trimmed source is stored in codigo_zona, so "  usb " is saved as "usb" in the same
        // table as the inventory samples.
        escrever("INSERT INTO inventario_amostra (instante, codigo_zona, em_curso, pendentes) VALUES ("
                + instante + ", "
                + EsquemaBanco.texto(fonte.trim()) + ", "
                + emCurso + ", "
                + pendentes + ")");
    }

    // ===== leituras ===========================================================

    /**
     * Persiste uma leitura. Com o radio cru desligado conta um salto; sem sinal
     * conta uma leitura sem sinal; em nenhum dos dois casos grava.
     */
    public void gravarLeitura(Leitura leitura) {
        // The radio is checked before the signal, so with the radio off a reading without signal
        // counts as a skip, not as a reading without signal.
        if (!radioCruLigado) {
            saltos++;
            return;
        }
        if (!leitura.temSinal()) {
            leiturasSemSinal++;
            return;
        }
        escrever(
                "INSERT INTO leitura (codigo_tag, codigo_zona, leitor, rssi, "
                        + "instante_captura, instante_recebimento, tecnologia) VALUES ("
                        + EsquemaBanco.texto(leitura.codigoTag()) + ", "
                        + EsquemaBanco.texto(leitura.codigoZona()) + ", "
                        + EsquemaBanco.texto(leitura.codigoLeitor()) + ", "
                        + leitura.rssi() + ", "
                        + leitura.instanteCaptura() + ", "
                        + leitura.instanteRecebimento() + ", "
                        + EsquemaBanco.texto(leitura.tecnologia().name()) + ")");
    }

    // ===== alertas ============================================================

    /**
     * Grava os disparos novos que ainda nao estejam abertos e marca como
     * resolvidos os alertas abertos da mesma regra e do mesmo alvo.
     */
    public void registrarAlertas(AvaliadorAlerta.Resultado r, long agoraMs) {
        // New alerts are handled before resolutions. A rule and target that appear in both lists
        // are inserted first and then closed with agoraMs by the update below.
        for (int i = 0; i < r.disparados.size(); i++) {
            inserirAlertaSeNaoEstiverAberto(r.disparados.get(i));
        }
        for (int i = 0; i < r.resolvidos.size(); i++) {
            Alerta a = r.resolvidos.get(i);
            // Closes every open alert with the same rule and target, whatever its trigger time.
            escrever("UPDATE alerta SET resolvido_em = " + agoraMs
                    + " WHERE codigo_regra = " + EsquemaBanco.texto(a.codigoRegra())
                    + " AND identificador_alvo = " + EsquemaBanco.texto(a.identificadorAlvo())
                    + " AND resolvido_em IS NULL");
        }
    }

    private void inserirAlertaSeNaoEstiverAberto(Alerta a) {
        String onde = "SELECT COUNT(*) FROM alerta"
                + " WHERE codigo_regra = " + EsquemaBanco.texto(a.codigoRegra())
                + " AND identificador_alvo = " + EsquemaBanco.texto(a.identificadorAlvo())
                + " AND resolvido_em IS NULL";
        // An open alert for the same rule and target is counted as a skip, so repeated triggers do
        // not pile up open rows.
        if (exec.primeiroLongo(onde, 0) > 0) {
            saltos++;
            return;
        }

        // The sound and vibration flags are stored as 1 or 0. The returned rowid is not kept.
        inserir("INSERT INTO alerta (codigo_regra, rotulo_regra, nivel, identificador_alvo, "
                + "rotulo_alvo, limite_ms, observado_ms, unidade, disparado_em, som, vibracao) VALUES ("
                + EsquemaBanco.texto(a.codigoRegra()) + ", "
                + EsquemaBanco.texto(a.rotuloRegra()) + ", "
                + EsquemaBanco.texto(a.nivel().name()) + ", "
                + EsquemaBanco.texto(a.identificadorAlvo()) + ", "
                + EsquemaBanco.texto(a.rotuloAlvo()) + ", "
                + a.limiteMs() + ", " + a.observadoMs() + ", "
                + EsquemaBanco.texto(a.unidade()) + ", " + a.disparadoEm() + ", "
                + (a.tocaSom() ? 1 : 0) + ", " + (a.vibracao() ? 1 : 0) + ")");
    }

    /**
     * Marca como reconhecidos os alertas abertos e ainda nao reconhecidos do alvo.
     */
    public void reconhecerAlertas(String tag, long agoraMs, String por) {
        // Matches on the target alone, across all rules. Alerts that are already resolved or
        // already acknowledged keep their earlier values.
        escrever("UPDATE alerta SET reconhecido_em = " + agoraMs
                + ", reconhecido_por = " + EsquemaBanco.texto(por)
                + " WHERE identificador_alvo = " + EsquemaBanco.texto(tag)
                + " AND resolvido_em IS NULL AND reconhecido_em IS NULL");
    }

    // ===== purga ==============================================================

    /**
     * Apaga as linhas vencidas de cada tabela, conforme a retencao em config.
     *
     * @return linhas removidas de leitura, linhas removidas de inventario_amostra,
     *         corte de leitura, corte de inventario_amostra, linhas removidas de
     *         janela_radio e corte de janela_radio
     */
    public long[] purgarVencidas(long agora) {
        // A missing key or non-numeric text uses the default: 30 days for readings, 180 for
        // samples and radio windows.
        long diasLeitura = diasDeConfig(exec, "retencao_leituras_dias", 30);
        long diasInventario = diasDeConfig(exec, "retencao_amostras_dias", 180);
        long diasHistorico = diasDeConfig(exec, "retencao_janelas_dias", 180);

        // Each cutoff is agora minus days times 86,400,000 ms; 30 days moves it back 2,592,000,000
        // ms. Rows strictly older than the cutoff are deleted.
        long estadaLeitura = agora - diasLeitura * 86400000L;
        long estadaInventario = agora - diasInventario * 86400000L;
        long estadaHistorico = agora - diasHistorico * 86400000L;

        // Rows are counted before and after the deletes, and the difference is reported as
        // removed. A row inserted by anything else between the two counts would change that
        // difference.
        long leituras = exec.contar("leitura");
        long inventarios = exec.contar("inventario_amostra");
        long janelas = exec.contar("janela_radio");

        escrever("DELETE FROM leitura WHERE instante_captura < " + estadaLeitura);
        escrever("DELETE FROM inventario_amostra WHERE instante < " + estadaInventario);
        // Radio windows are only deleted when closed; an open one survives however old its start
        // is.
        escrever("DELETE FROM janela_radio WHERE inicio_em < " + estadaHistorico
                + " AND fim_em IS NOT NULL");

        // The order is mixed, not grouped: [0] readings removed, [1] samples removed, [2] reading
        // cutoff, [3] sample cutoff, [4] windows removed, [5] window cutoff.
        return new long[]{
                leituras - exec.contar("leitura"),
                inventarios - exec.contar("inventario_amostra"),
                estadaLeitura, estadaInventario,
                janelas - exec.contar("janela_radio"),
                estadaHistorico
        };
    }

    // ===== invalidacao ========================================================

    /** Regrava a sessao invalidada e seus segmentos. */
    public void registrarInvalidacao(Sessao s) {
        // Needs a session known to this instance or carrying a persisted id; rowid throws
        // otherwise.
        long rowid = rowid(s);
        atualizarSessao(s, rowid);
        gravarSegmentos(s, rowid);
    }

    // ===== escritas ===========================================================

    private void atualizarSessao(Sessao s, long rowid) {
        // A negative saidaEm is written as NULL through ouNull, so a session with no exit keeps a
        // null saida_em. Entry fields, zone and updated_at are left as they are.
        escrever(new StringBuilder("UPDATE sessao SET saida_em = ")
                .append(EsquemaBanco.numero(ouNull(s.saidaEm())))
                .append(", confianca_saida = ")
                .append(EsquemaBanco.textoOpcional(
                        s.confiancaSaida() == null ? null : s.confiancaSaida().name()))
                .append(", motivo_saida = ").append(EsquemaBanco.textoOpcional(s.motivoSaida()))
                .append(", estado = ").append(EsquemaBanco.texto(s.estado().name()))
                .append(", tempo_cego_ms = ").append(s.tempoCegoMs())
                .append(", contador_emendas = ").append(s.contadorEmendas())
                .append(", ultimo_avistamento_em = ").append(s.ultimoAvistamentoEm())
                .append(", observacao = ").append(EsquemaBanco.textoOpcional(s.observacao()))
                .append(" WHERE id = ").append(rowid)
                .toString());
    }

    private void vincular(Transicao t, long rowidSessao) {
        // remove lets a transition link only once. A null transition, or one lost when the map was
        // emptied, is skipped without a write.
        Long rowidTransicao = t == null ? null : rowidPorTransicao.remove(t);
        if (rowidTransicao != null) {
            escrever("UPDATE transicao SET sessao_id = " + rowidSessao
                    + " WHERE id = " + rowidTransicao.longValue());
        }
    }

    private void gravarSegmentos(Sessao s, long rowid) {
        List<SegmentoResidencia> todos = s.segmentos();
        // The saved count marks where new segments start. If 2 were written and the session now
        // has 4, indices 2 and 3 are inserted and index 1 is checked for closure.
        int ja = antesEscritos(rowid);

        for (int i = ja; i < todos.size(); i++) {
            SegmentoResidencia seg = todos.get(i);
            // An open segment gets a NULL fim_em, which the closure update below relies on.
            inserir(new StringBuilder("INSERT INTO segmento (sessao_id, codigo_zona, "
                    + "rotulo_zona, inicio_em, fim_em) VALUES (")
                    .append(rowid).append(", ")
                    .append(EsquemaBanco.texto(seg.codigoZona())).append(", ")
                    .append(EsquemaBanco.texto(seg.rotuloZona())).append(", ")
                    .append(seg.inicioEm()).append(", ")
                    .append(EsquemaBanco.numero(seg.estaAberto() ? null : Long.valueOf(seg.fimEm())))
                    .append(")")
                    .toString());
        }

        // o ultimo segmento ja escrito pode ter sido fechado desde a escrita anterior
        if (ja > 0) {
            // Only the last segment already written is checked. Segments before it are taken as
            // closed when they were written. The list must not shrink below the saved count,
            // because get(ja - 1) would then fail.
            SegmentoResidencia fechado = todos.get(ja - 1);
            if (!fechado.estaAberto()) {
                // The row is found by session and start instant, and only if still open, so
                // running the update again matches nothing.
                escrever("UPDATE segmento SET fim_em = " + fechado.fimEm()
                        + " WHERE sessao_id = " + rowid
                        + " AND inicio_em = " + fechado.inicioEm()
                        + " AND fim_em IS NULL");
            }
        }
        // Saving the current size stops the next call from inserting these segments again.
        segmentosEscritos.put(rowid, todos.size());
    }

    /**
     * A session with no entry starts at 0, so all of its segments are inserted.
     */
    private int antesEscritos(long rowid) {
        Integer ja = segmentosEscritos.get(rowid);
        return ja == null ? 0 : ja.intValue();
    }

    private long rowid(Sessao s) {
        // The persisted id comes first, so a session restored with an id works even if the idLocal
        // map has no entry for it.
        if (s.idPersistida() != null) {
            return s.idPersistida().longValue();
        }
        Long rowid = rowidPorIdLocal.get(s.idLocal());
        // The exception stops a second row from being created for a session this instance never
        // saw opened.
        if (rowid == null) {
            // sessao desconhecida: falha em vez de criar uma segunda linha
            throw new IllegalStateException("sessao " + s.idLocal()
                    + " nunca passou por sessaoAberta: o projector so escreve visita que ele viu nascer");
        }
        return rowid.longValue();
    }

    /** O dia no fuso configurado. */
    private String diaLocal(long instanteMs) {
        // Day and minute come from the offset at that same instant, so each entry uses whatever
        // daylight-saving rule applies on that date.
        return FormatadorTempo.diaLocal(instanteMs, deslocamentoMinutos(instanteMs));
    }

    private int minutoDoDia(long instanteMs) {
        return FormatadorTempo.minutoDoDia(instanteMs, deslocamentoMinutos(instanteMs));
    }

    /**
     * getOffset gives milliseconds, with daylight saving included; an offset of -10,800,000
     * becomes -180 minutes.
     */
    private int deslocamentoMinutos(long instanteMs) {
        return fuso.getOffset(instanteMs) / 60000;
    }

    /**
     * Package-private and static, so it needs only an executor. Surrounding whitespace is trimmed,
     * and zero is accepted, which puts the cutoff at agora itself.
     */
    static long diasDeConfig(Executor exec, String chave, long padrao) {
        String texto = exec.primeiroTexto(
                "SELECT valor FROM config WHERE chave = " + EsquemaBanco.texto(chave));
        if (texto == null) {
            return padrao;
        }
        try {
            return Long.parseLong(texto.trim());
        } catch (NumberFormatException e) {
            return padrao;
        }
    }

    /**
     * Negative means no value: -1 becomes null and is written as NULL, while 0 and above are kept.
     */
    private static Long ouNull(long valor) {
        return valor < 0 ? null : Long.valueOf(valor);
    }

    /**
     * Same encoding as the Bluetooth flag, so every boolean in config is stored as "1" or "0".
     */
    private static String ligouDesligou(boolean b) {
        return b ? "1" : "0";
    }

    /**
     * Device clock for gravada_em, created_at and updated_at, independent of any agoraMs the
     * caller passes.
     */
    private static long relogioDoAparelho() {
        return System.currentTimeMillis();
    }

    /**
     * The counter grows only after executar returns, so a statement that throws is not counted.
     */
    private void escrever(String sql) {
        exec.executar(sql);
        escritas++;
    }

    /**
     * Same counting as escrever, and it also hands back the rowid the executor reports for the new
     * row.
     */
    private long inserir(String sql) {
        long rowid = exec.inserir(sql);
        escritas++;
        return rowid;
    }
}
