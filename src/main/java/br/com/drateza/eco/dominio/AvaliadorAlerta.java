/*
 * Turns each inventory snapshot into newly fired and newly resolved alerts. avaliar runs every
 * active rule by its target kind: sessions over their time limit, area occupancy against the
 * period's seat capacity, and sessions awaiting confirmation that have gone unseen too long. It
 * records every target key it looks at, except an occupancy back at OK. deveDisparar gates each
 * candidate using a per-target level map and a per-rule-and-target last-fire map, and registrar
 * stores each fired alert in the open map and the history. After the pass, open alerts whose
 * target was not recorded are resolved and their level marker cleared, while the last-fire time
 * stays for the rule's silence. State persists between calls, so restaurar belongs before the
 * first avaliar.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Aplica as regras a cada contagem: verifica se alguma sessão estourou tempo, se a área está lotada e se alguma sessão aguardando
 * confirmação precisa de revisão — e devolve só o que é NOVO. Um alerta fica aberto enquanto a condição persiste e volta a disparar se a
 * mesma condição reaparecer.
 */
public final class AvaliadorAlerta {

  /**
   * Outcome of one avaliar pass; both lists are wrapped read-only, so callers cannot change them
   * through this object.
   */
  public static final class Resultado {
    public final List<Alerta> disparados; // alertas novos nesta passada
    public final List<Alerta> resolvidos; // alertas que deixaram de valer

    Resultado(List<Alerta> disparados, List<Alerta> resolvidos) {
      this.disparados = Collections.unmodifiableList(disparados);
      this.resolvidos = Collections.unmodifiableList(resolvidos);
    }

    /**
     * True when the pass fired at least one new alert; resolved alerts alone do not count.
     */
    public boolean precisaDeAtencao() {
      return !disparados.isEmpty();
    }

    /** Os disparados que devem tocar som. */
    public List<Alerta> comSom() {
      // Rebuilt on each call from the fired alerts whose tocaSom is true, returned as a plain new
      // ArrayList.
      List<Alerta> som = new ArrayList<Alerta>();
      for (int i = 0; i < disparados.size(); i++) {
        Alerta a = disparados.get(i);
        if (a.tocaSom()) som.add(a);
      }
      return som;
    }
  }

  /**
   * Copy of the rules taken at construction; rules are evaluated in this order, which sets the
   * order of fired alerts.
   */
  private final List<RegraAlerta> regras;
  private final AgendaPeriodos agenda;
  /**
   * Ceiling applied to session residence limits when no operating period is in force for the zone.
   */
  private final long limiteForaDeTurnoMs;

  /** Nível já disparado por alvo. */
  private final Map<String, NivelAlerta> maiorNivelPorAlvo = new LinkedHashMap<String, NivelAlerta>();
  /** Instante do último disparo por (regra, alvo) — alimenta o silêncio após disparo. */
  private final Map<String, Long> ultimoDisparoPorRegra = new LinkedHashMap<String, Long>();

  /** Mapa "regra|alvo" → alerta aberto. */
  private final Map<String, Alerta> abertos = new LinkedHashMap<String, Alerta>();

  /** Histórico do dia (inclui fechados). */
  private final List<Alerta> historia = new ArrayList<Alerta>();

  public AvaliadorAlerta(List<RegraAlerta> regras, AgendaPeriodos agenda, long limiteForaDeTurnoMs) {
    this.regras = new ArrayList<RegraAlerta>(regras);
    this.agenda = agenda;
    this.limiteForaDeTurnoMs = limiteForaDeTurnoMs;
  }

  public static AvaliadorAlerta padrao() {
    // Default wiring: default rules, the restaurant schedule and an off-shift ceiling of 30 *
    // 60,000 = 1,800,000 ms.
    return new AvaliadorAlerta(RegraAlerta.padrao(), AgendaPeriodos.padraoRestaurante(), 30 * 60_000L);
  }

  /**
   * Reaproveita alertas abertos salvos no estado.
   */
  public void restaurar(List<Alerta> alertasAbertos) {
    // A null list is ignored, and null or closed entries are skipped, so only open alerts reload
    // the gates.
    if (alertasAbertos == null) return;
    for (int i = 0; i < alertasAbertos.size(); i++) {
      Alerta alerta = alertasAbertos.get(i);
      if (alerta == null || !alerta.estaAberto()) continue;
      abertos.put(alertaChave(alerta), alerta);
      // Restoring the fired level and last-fire time keeps the same condition from firing again
      // after a restart until it resolves.
      maiorNivelPorAlvo.put(alerta.identificadorAlvo(), alerta.nivel());
      ultimoDisparoPorRegra.put(alerta.codigoRegra() + "|" + alerta.identificadorAlvo(), alerta.disparadoEm());
    }
  }

  /**
   * @param limitesPorZona limite de residência por zona usado quando não há período vigente (nulo = sem limite por zona).
   */
  public Resultado avaliar(Inventario inventario, long agora, Map<String, Long> limitesPorZona) {
    // Delegates with empty adjustment maps, so no slack is subtracted from session or detection
    // times.
    return avaliar(inventario, agora, limitesPorZona, Collections.<String, Long>emptyMap(), Collections.<String, Long>emptyMap());
  }

  /**
   * @param limitesPorZona limite de residência por zona usado quando não há período vigente (nulo = sem limite por zona).
   * @param ajustesAvistamento idLocal → folga descontada da duração da sessão. Vazio = sem folga.
   */
  public Resultado avaliar(Inventario inventario, long agora, Map<String, Long> limitesPorZona, Map<String, Long> ajustesAvistamento,
      Map<String, Long> ajustesDeteccao) {
    List<Alerta> disparados = new ArrayList<Alerta>();
    // Holds every target key examined in this pass, fired or not; fecharAlertasOrfaos uses it to
    // decide which open alerts still hold.
    List<String> chavesAvaliadas = new ArrayList<String>();

    for (int i = 0; i < regras.size(); i++) {
      RegraAlerta regra = regras.get(i);
      if (!regra.ativo()) continue;

      // Targets are compared by exact string; a rule with any other target contributes nothing.
      if ("SESSAO".equals(regra.alvo())) {
        disparados.addAll(avaliarSessoes(regra, inventario, agora, limitesPorZona, chavesAvaliadas, ajustesAvistamento));
      } else if ("OCUPACAO".equals(regra.alvo())) {
        disparados.addAll(avaliarOcupacao(regra, inventario, agora, chavesAvaliadas));
      } else if ("DETECTACAO".equals(regra.alvo())) {
        disparados.addAll(avaliarDeteccao(regra, inventario, agora, chavesAvaliadas, ajustesDeteccao));
      }
    }

    // alertas cuja condição deixou de valer saem da lista (e podem voltar a disparar)
    List<Alerta> resolvidos = fecharAlertasOrfaos(chavesAvaliadas, agora);
    return new Resultado(disparados, resolvidos);
  }

  private List<Alerta> avaliarSessoes(RegraAlerta regra, Inventario inventario, long agora, Map<String, Long> limitesPorZona, List<String> chavesAvaliadas,
      Map<String, Long> ajustesPorLocal) {
    List<Alerta> disparados = new ArrayList<Alerta>();
    List<Sessao> abertas = inventario.abertas();

    for (int i = 0; i < abertas.size(); i++) {
      Sessao sessao = abertas.get(i);
      if (!regra.seAplicaA(sessao.codigoZona())) continue;

      long limiteEfetivo = limiteVigente(sessao, agora, limitesPorZona);
      if (limiteEfetivo <= 0) continue; // sem limite positivo: não avalia

      // a duração considerada desconta a folga informada para a sessão
      long permanencia = sessao.duracaoAlertaMs(agora, valorDe(ajustesPorLocal, sessao.idLocal()));
      // Level comes from the stay-to-limit ratio; for example, 45 minutes against a 30-minute
      // limit passes 2,700,000 / 1,800,000 = 1.5 to NivelAlerta.de.
      NivelAlerta nivel = NivelAlerta.de((double) permanencia / limiteEfetivo);
      String alvo = "sessao:" + sessao.idLocal();
      // Recorded whenever the limit is positive, whatever the level. An open alert here is
      // resolved only once the session leaves the open list, stops matching the rule, or loses its
      // limit.
      chavesAvaliadas.add(chaveDisparo(alvo));
      if (deveDisparar(regra, alvo, nivel, agora)) {
        disparados.add(registrar(regra, alvo, rotuloDaSessao(sessao), limiteEfetivo, permanencia, agora, "tempo"));
      }
    }
    return disparados;
  }

  /**
   * Com período vigente, vale o limite de residência dele. Sem período, usa o padrão da zona limitado ao teto fora de turno
   * (ou o próprio teto, se a zona não tem padrão).
   */
  private long limiteVigente(Sessao sessao, long agora, Map<String, Long> limitesPorZona) {
    // A period in force for the session's zone wins outright, even when it exceeds the off-shift
    // ceiling.
    PeriodoOperacao vigente = agenda.vigenteEm(agora, sessao.codigoZona());
    if (vigente != null) return vigente.limiteResidenciaMs();
    Long padrao = limitesPorZona == null ? null : limitesPorZona.get(sessao.codigoZona());
    if (padrao == null) return limiteForaDeTurnoMs;

    // Example: a 45-minute zone default against the 30-minute ceiling yields 30 minutes, while a
    // 20-minute default stays at 20.
    return Math.min(padrao.longValue(), limiteForaDeTurnoMs);
  }

  // --- Ocupação ---

  private List<Alerta> avaliarOcupacao(RegraAlerta regra, Inventario inventario, long agora, List<String> chavesAvaliadas) {
    List<Alerta> disparados = new ArrayList<Alerta>();
    // o piso mínimo de presentes evita alerta de ocupação com pouquíssimas pessoas
    if (inventario.presentes() < regra.minimoVisitasParaOcupacao()) return disparados;

    PeriodoOperacao vigente = agenda.vigenteEm(agora, inventario.codigoZona());
    // A missing period and a non-positive capacity both collapse to 0, which the next check treats
    // as nothing to evaluate.
    int capacidadeBase = vigente == null || vigente.capacidadeDeLugares() <= 0 ? 0 : vigente.capacidadeDeLugares();

    // só vale se o período vigente declarou capacidade
    if (capacidadeBase <= 0) return disparados;

    String alvo = "ocupacao:" + inventario.codigoZona();
    NivelAlerta nivel = NivelAlerta.de(inventario.ocupacaoFracao(capacidadeBase));
    // Reached only with enough people present and a declared capacity, and kept only while the
    // occupancy is above OK, so failing any of these resolves any open occupancy alert for the
    // zone at the end of the pass.
    if (nivel != NivelAlerta.OK) chavesAvaliadas.add(chaveDisparo(alvo));
    if (deveDisparar(regra, alvo, nivel, agora)) {
      // Capacity is reported as the limit and the head count as the measure, in "lugares" units.
      disparados.add(registrar(regra, alvo, "Area " + inventario.codigoZona(), capacidadeBase, inventario.presentes(), agora, "lugares"));
    }
    return disparados;
  }

  // --- Revisão de avistamento ---

  private List<Alerta> avaliarDeteccao(RegraAlerta regra, Inventario inventario, long agora, List<String> chavesAvaliadas,
      Map<String, Long> ajustesPorLocal) {
    List<Alerta> disparados = new ArrayList<Alerta>();
    List<Sessao> abertas = inventario.abertas();

    for (int i = 0; i < abertas.size(); i++) {
      Sessao sessao = abertas.get(i);
      // Only sessions awaiting confirmation add a review key, so a review alert is resolved once
      // its session leaves that state.
      if (sessao.estado() != EstadoSessao.AGUARDANDO_CONFIRMACAO) continue;
      if (!regra.seAplicaA(sessao.codigoZona())) continue;

      // Time since the last sighting minus the local slack, floored at 0. For example, last seen
      // 90 s ago with 30 s slack gives 60,000 ms, compared with the rule's override limit.
      long tempo = Math.max(0, agora - sessao.ultimoAvistamentoEm() - valorDe(ajustesPorLocal, sessao.idLocal()));
      String alvo = "revisao:" + sessao.idLocal();
      chavesAvaliadas.add(chaveDisparo(alvo));
      // The level is fixed at REVISAO here, so this fires only if the rule's minimum level does
      // not rank above REVISAO.
      if (tempo >= regra.limiteOverrideMs() && deveDisparar(regra, alvo, NivelAlerta.REVISAO, agora)) {
        disparados.add(registrar(regra, alvo, rotuloDaSessao(sessao), regra.limiteOverrideMs(), tempo, agora, "tempo"));
      }
    }
    return disparados;
  }

  // --- Mecânica comum ---

  /**
   * Um alerta só dispara se (a) o nível é no mínimo o da regra, (b) o alvo ainda não teve disparo de nível igual ou acima do mínimo da
   * regra, e (c) passou o tempo de silêncio desde o último disparo da mesma regra para o alvo.
   */
  private boolean deveDisparar(RegraAlerta regra, String alvo, NivelAlerta nivelAtual, long agora) {
    // OK never fires, whatever the rule's minimum.
    if (nivelAtual == NivelAlerta.OK) return false;
    NivelAlerta minimo = regra.nivel();
    boolean aprovadoPeloMinimo = nivelAtual.ordenacao() >= minimo.ordenacao();
    if (!aprovadoPeloMinimo) return false;

    String chaveAlvo = chaveDisparo(alvo);
    NivelAlerta maior = maiorNivelPorAlvo.get(chaveAlvo);
    // The level marker is keyed by target only. A fire by any rule at or above this rule's minimum
    // blocks it, while a rule with a higher minimum can still fire over a lower recorded level.
    if (maior != null && maior.ordenacao() >= minimo.ordenacao()) return false;

    Long ultimo = ultimoDisparoPorRegra.get(regra.codigo() + "|" + chaveAlvo);
    // Silence is tracked per rule and target; inside silencioAposDisparoMs of the previous fire
    // this refuses even when the level gates pass.
    if (ultimo != null && (agora - ultimo.longValue()) < regra.silencioAposDisparoMs()) return false;

    // Stores the rule's minimum, not the measured level, as the target's fired level.
    maiorNivelPorAlvo.put(chaveAlvo, minimo);
    ultimoDisparoPorRegra.put(regra.codigo() + "|" + chaveAlvo, agora);
    return true;
  }

  private Alerta registrar(RegraAlerta regra, String alvo, String rotulo, long limite, long medida, long agora, String unidade) {
    // The alert carries the rule's level rather than the measured one; the limit and measure are
    // whatever the caller passes.
    Alerta alerta = new Alerta(regra.codigo(), regra.rotulo(), regra.nivel(), alvo, rotulo, limite, medida, agora,
        regra.som(), regra.vibracao(), unidade);
    String chave = alertaChave(alerta);
    // The key is codigoRegra|alvo, so a new fire for the same rule and target replaces the earlier
    // open alert in the map, while history keeps both.
    abertos.put(chave, alerta);
    historia.add(alerta);
    return alerta;
  }

  /** Fecha alertas abertos cuja condição não apareceu nesta passada. */
  private List<Alerta> fecharAlertasOrfaos(List<String> chavesAvaliadas, long agora) {
    List<Alerta> resolvidos = new ArrayList<Alerta>();
    List<String> chaves = new ArrayList<String>();
    Iterator<Map.Entry<String, Alerta>> it = abertos.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Alerta> e = it.next();
      Alerta a = e.getValue();
      // Matched by target only, so alerts of every rule on an examined target stay open, and all
      // alerts on an unexamined target close together.
      if (!chavesAvaliadas.contains(a.identificadorAlvo())) chaves.add(e.getKey());
    }
    // Keys are collected first and removed in a second loop, so the map is not modified while its
    // entry iterator is in use.
    for (int i = 0; i < chaves.size(); i++) {
      Alerta a = abertos.remove(chaves.get(i));
      a.resolver(agora);
      resolvidos.add(a);
      // ao voltar ao normal, zera o marcador de nível para a mesma condição poder disparar de novo depois;
      // o último disparo fica, para o silêncio da regra valer se ela reaparecer logo
      maiorNivelPorAlvo.remove(a.identificadorAlvo());
    }
    return resolvidos;
  }

  /** Marca como reconhecidos os alertas abertos do alvo; devolve se algum foi marcado. */
  public boolean reconhecer(String identificadorAlvo, long agora, String humano) {
    boolean algum = false;
    Iterator<Map.Entry<String, Alerta>> it = abertos.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Alerta> e = it.next();
      Alerta a = e.getValue();
      // Alerts already acknowledged are left unchanged and do not make the result true.
      if (a.identificadorAlvo().equals(identificadorAlvo) && !a.foiReconhecido()) {
        a.reconhecer(agora, humano);
        algum = true;
      }
    }
    return algum;
  }

  public List<Alerta> abertos() {
    // A copy in the map's insertion order, so later opens and closes do not show in it.
    return Collections.unmodifiableList(new ArrayList<Alerta>(abertos.values()));
  }

  public List<Alerta> historia() {
    // Read-only view over the live history list, so it reflects alerts fired after it was
    // obtained.
    return Collections.unmodifiableList(historia);
  }

  private static String alertaChave(Alerta alerta) {
    return alerta.codigoRegra() + "|" + alerta.identificadorAlvo();
  }

  private static String rotuloDaSessao(Sessao sessao) {
    // Uses the object code, falling back to the tag code when the object code is null.
    String identificador = sessao.codigoObjeto() != null ? sessao.codigoObjeto() : sessao.codigoTag();
    return sessao.unidade().rotulo() + " " + identificador;
  }

  private static long valorDe(Map<String, Long> mapa, String chave) {
    Long valor = mapa == null ? null : mapa.get(chave);
    // A null map, a missing key or a negative value all give 0, so slack is never negative.
    return valor == null ? 0L : Math.max(0L, valor.longValue());
  }

  // Mantém a mesma chave; o método deixa explícito que o disparo é por alvo.
  private static String chaveDisparo(String identificadorAlvo) {
    return identificadorAlvo;
  }
}
