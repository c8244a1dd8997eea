/*
 * Feeds RSSI samples, one at a time or as an evenly spaced array, through a
 * FORA/CANDIDATO/DENTRO/PERDIDO state machine and keeps each judged sample as a Passo. registrar
 * classifies the sample against the floor and the entry/exit band and hands the class to julgar,
 * which moves the state and counters. Timing fields shared by both methods drive the vote, dwell,
 * silence and loss windows: first and last strong sample, last useful sample and last step.
 * Samples must arrive in non-decreasing time, and reiniciar clears all run state while keeping the
 * thresholds.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Avalia uma trilha de RSSI e decide entrada, saída e perda de rastro. A entrada exige um número mínimo de amostras fortes
 * mantidas por uma janela de permanência; a histerese entre os limiares de entrada e saída evita a troca de estado com o ruído;
 * a saída só é afirmada depois de um silêncio sem amostra forte; e um silêncio total acima do prazo de perda marca o rastro
 * como perdido.
 *
 * <p>Além do estado, contabiliza as ENTRADAS e SAÍDAS afirmadas, o tempo passado DENTRO e as OSCILAÇÕES — entradas
 * afirmadas logo depois de uma saída, dentro do prazo de silêncio.
 */
public final class AvaliadorDeEstabilidade {

  public enum Estado {
    FORA,
    CANDIDATO,
    DENTRO,
    PERDIDO
  }

  public enum Veredicto {
    RUIDO,
    CANDIDATO,
    FAIXA,
    FIRME,
    AUSENTE,
    ENTRADA,
    SAIDA,
    PERDA
  }

  /**
   * Immutable record of one judged sample, including the strong-sample count and the time since
   * the series' first strong sample at that moment.
   */
  public static final class Passo {
    private final long instanteMs;
    private final int rssi;
    private final ClasseSinal classe;
    private final Veredicto veredicto;
    private final int amostrasFortes;
    private final long firmeHaMs;

    Passo(long instanteMs, int rssi, ClasseSinal classe, Veredicto veredicto, int amostrasFortes, long firmeHaMs) {
      this.instanteMs = instanteMs;
      this.rssi = rssi;
      this.classe = classe;
      this.veredicto = veredicto;
      this.amostrasFortes = amostrasFortes;
      this.firmeHaMs = firmeHaMs;
    }

    public long instanteMs() {
      return instanteMs;
    }

    public int rssi() {
      return rssi;
    }

    public ClasseSinal classe() {
      return classe;
    }

    public Veredicto veredicto() {
      return veredicto;
    }

    public int amostrasFortes() {
      return amostrasFortes;
    }

    public long firmeHaMs() {
      return firmeHaMs;
    }

    @Override
    public String toString() {
      return "+" + instanteMs + " " + rssi + "dBm " + classe + " -> " + veredicto
        + " (" + amostrasFortes + " fortes, " + firmeHaMs + " ms firmes)";
    }
  }

  /**
   * Thresholds and windows are final and checked in the constructor: entry at least 6 dB above
   * exit, floor at or below exit, at least one vote, and loss longer than silence.
   */
  private final int rssiEntrada;
  private final int rssiSaida;
  private final int rssiPiso;
  private final int votos;
  private final long permanenciaMs;
  private final long silencioMs;
  private final long perdaMs;

  private final List<Passo> passos = new ArrayList<Passo>();

  private Estado estado = Estado.FORA;
  private int amostrasFortes;
  /**
   * Start of the current strong series, or -1 when none; dwell and firmeHaMs are measured from it.
   */
  private long primeiroForteMs = -1L;
  private long ultimoForteMs = -1L;
  /**
   * Time of the last sample not classed as RUIDO, whatever its class; loss is measured from it.
   */
  private long ultimoVistoMs = -1L;
  private long ultimoPassoMs = -1L;

  private long entradaAfirmadaMs = -1L;
  private long saidaAfirmadaMs = -1L;
  private int entradas;
  private int saidas;
  private int oscilacoes;
  private boolean rastroPerdidoAlgumaVez;
  /**
   * Sum of gaps between consecutive samples where the state was DENTRO both before and after
   * judging.
   */
  private long tempoFirmeMs;

  /**
   * @param rssiEntrada   RSSI mínimo de uma amostra forte
   * @param rssiSaida     limiar inferior da banda de histerese
   * @param rssiPiso      amostra abaixo disto é RUÍDO descartado
   * @param votos         amostras fortes necessárias para confirmar a entrada
   * @param permanenciaMs tempo mínimo entre a primeira amostra forte e a ENTRADA afirmada
   * @param silencioMs    tempo sem amostra forte, estando dentro, para afirmar a SAÍDA
   * @param perdaMs       tempo sem nenhuma amostra útil para marcar o rastro como perdido
   */
  public AvaliadorDeEstabilidade(int rssiEntrada, int rssiSaida, int rssiPiso, int votos, long permanenciaMs, long silencioMs, long perdaMs) {
    // Example: entry -60 with exit -70 is a 10 dB band and passes, while exit -64 leaves 4 dB and
    // is rejected below.
    if (rssiEntrada <= rssiSaida) {
      throw new IllegalArgumentException(
        "banda de histerese invertida: entrada (" + rssiEntrada + ") precisa ser maior que saida (" + rssiSaida + ")");
    }
    int banda = rssiEntrada - rssiSaida;
    if (banda < 6) {
      throw new IllegalArgumentException(
        "banda de histerese estreita demais (" + banda + " dB): abaixo de 6 dB o ruido vira saida falsa");
    }
    if (rssiPiso > rssiSaida) {
      throw new IllegalArgumentException(
        "rssiPiso (" + rssiPiso + ") nao pode ficar acima de rssiSaida (" + rssiSaida + ")");
    }
    if (votos < 1) {
      throw new IllegalArgumentException("votos minimos precisam ser >= 1");
    }
    // Dwell may be 0, letting entry fire as soon as the votes are in; silence must be positive and
    // loss strictly longer than silence.
    if (permanenciaMs < 0 || silencioMs <= 0 || perdaMs <= silencioMs) {
      throw new IllegalArgumentException(
        "janelas invalidas: permanencia " + permanenciaMs + ", silencio " + silencioMs + ", perda " + perdaMs
          + " (a perda precisa vir depois do silencio)");
    }
    this.rssiEntrada = rssiEntrada;
    this.rssiSaida = rssiSaida;
    this.rssiPiso = rssiPiso;
    this.votos = votos;
    this.permanenciaMs = permanenciaMs;
    this.silencioMs = silencioMs;
    this.perdaMs = perdaMs;
  }

  /** Monta o avaliador com os limiares e janelas do perfil de calibragem. */
  public static AvaliadorDeEstabilidade doPerfil(PerfilDeCalibragem perfil) {
    if (perfil == null) {
      throw new IllegalArgumentException("sem perfil nao ha o que avaliar");
    }
    return new AvaliadorDeEstabilidade(
      perfil.rssiEntrada(), perfil.rssiSaida(), perfil.rssiPiso(),
      perfil.votosDeEntrada(), perfil.permanenciaMs(), perfil.silencioMs(), perfil.perdaMs());
  }

  /**
   * Monta o avaliador com os limiares da zona: a janela de confirmação de entrada vira a permanência, a de saída o silêncio,
   * e a janela de perda o prazo de RASTRO PERDIDO.
   */
  public static AvaliadorDeEstabilidade daZona(ZonaConfig zona) {
    if (zona == null) {
      throw new IllegalArgumentException("sem zona nao ha o que avaliar");
    }
    return new AvaliadorDeEstabilidade(
      zona.rssiEntrada(), zona.rssiSaida(), zona.rssiPiso(),
      zona.votosEntrada(), zona.janelaConfirmacaoEntradaMs(), zona.janelaConfirmacaoSaidaMs(),
      zona.janelaPerdaMs());
  }

  /**
   * Registra uma amostra e devolve o passo julgado. Os instantes não podem voltar no tempo.
   */
  public Passo registrar(int rssi, long instanteMs) {
    // Equal timestamps are accepted; only a step back in time throws, and it does so before any
    // state changes.
    if (ultimoPassoMs >= 0 && instanteMs < ultimoPassoMs) {
      throw new IllegalArgumentException(
        "a trilha voltou no tempo: " + instanteMs + " < " + ultimoPassoMs);
    }
    Estado anterior = estado;
    // Taken before judging so a gap is credited only if DENTRO holds on both sides. For example,
    // samples at 1000 and 1500 ms, both inside, add 500 ms, while the gap ending in SAIDA adds
    // nothing.
    long dentroDesdeAnterior = (anterior == Estado.DENTRO && ultimoPassoMs >= 0)
      ? (instanteMs - ultimoPassoMs) : 0L;

    // Anything below the floor is noise whatever the band; other values are placed against entry
    // and exit by ClasseSinal.de.
    ClasseSinal classe = rssi < rssiPiso ? ClasseSinal.RUIDO : ClasseSinal.de(rssi, rssiEntrada, rssiSaida);
    Veredicto veredicto = julgar(classe, instanteMs);

    if (anterior == Estado.DENTRO && estado == Estado.DENTRO) {
      tempoFirmeMs += dentroDesdeAnterior;
    }
    // Built after julgar, so an ENTRADA step shows the vote count that confirmed it.
    Passo passo = new Passo(instanteMs, rssi, classe, veredicto, amostrasFortes, firmeHaMs(instanteMs));
    passos.add(passo);
    ultimoPassoMs = instanteMs;
    // Noise never refreshes the last-seen time, and julgar checks loss only for non-noise samples,
    // so loss is declared on the first useful sample after a long gap.
    if (classe != ClasseSinal.RUIDO) {
      ultimoVistoMs = instanteMs;
    }
    return passo;
  }

  /** Registra uma leitura; leituras sem medida de sinal são recusadas. */
  public Passo registrar(Leitura leitura) {
    if (leitura == null) {
      throw new IllegalArgumentException("nenhuma leitura para avaliar");
    }
    if (!leitura.temSinal()) {
      throw new IllegalArgumentException("leitura sem medida de sinal: " + leitura);
    }
    // The capture instant becomes the sample time, so readings must be fed in capture order or the
    // time check throws.
    return registrar(leitura.rssi().intValue(), leitura.instanteCaptura());
  }

  /**
   * Empurra uma trilha inteira com o relógio ligado ao número da amostra.
   *
   * @param rssi        uma medida por amostra, na ordem em que chegaram
   * @param intervaloMs espaçamento entre amostras consecutivas
   * @param inicioMs    instante da primeira amostra
   */
  public List<Passo> avaliar(int[] rssi, long intervaloMs, long inicioMs) {
    if (rssi == null) {
      throw new IllegalArgumentException("sem trilha nao ha o que avaliar");
    }
    if (intervaloMs <= 0) {
      throw new IllegalArgumentException("o intervalo entre amostras precisa ser positivo: " + intervaloMs);
    }
    for (int i = 0; i < rssi.length; i++) {
      // Sample i lands at inicioMs + i * intervaloMs; for example, start 0 and 500 ms spacing put
      // the fourth sample at 1500 ms.
      registrar(rssi[i], inicioMs + (long) i * intervaloMs);
    }
    // Returns every step recorded so far, including those from earlier calls, not only this
    // array's.
    return trilhas();
  }

  public List<Passo> trilhas() {
    return Collections.unmodifiableList(new ArrayList<Passo>(passos));
  }

  private Veredicto julgar(ClasseSinal classe, long instanteMs) {
    if (classe == ClasseSinal.RUIDO) {
      return Veredicto.RUIDO; // ruído não zera a contagem
    }
    // Checked before the strong path, so a strong sample after a long silence reports PERDA; being
    // itself uncounted, it does not add to the strong count, and votes resume with the next
    // sample.
    if (silencioPassouDaPerda(instanteMs)) {
      estado = Estado.PERDIDO;
      rastroPerdidoAlgumaVez = true;
      amostrasFortes = 0;
      primeiroForteMs = -1L;
      return Veredicto.PERDA; // rastro perdido não conta como saída afirmada
    }
    if (classe == ClasseSinal.DENTRO) {
      if (estado == Estado.DENTRO) {
        // já dentro: a amostra forte só renova o último forte
        ultimoForteMs = instanteMs;
        return Veredicto.FIRME;
      }
      // Example with a 3000 ms silence: strong samples at 0 and 4000 ms do not share a series, so
      // the second restarts the count at 1.
      if (quebrouASerie(instanteMs)) {
        // um silêncio longo recomeça a contagem de amostras fortes
        amostrasFortes = 0;
        primeiroForteMs = -1L;
      }
      if (amostrasFortes == 0) {
        primeiroForteMs = instanteMs;
      }
      amostrasFortes++;
      ultimoForteMs = instanteMs;
      // Both votes and dwell must hold. With 3 votes and 2000 ms dwell, strong samples at 0, 500
      // and 1000 ms stay CANDIDATO, and entry waits for an unbroken strong sample at 2000 ms or
      // later.
      if (maduraParaEntrar(instanteMs)) {
        estado = Estado.DENTRO;
        entradaAfirmadaMs = instanteMs;
        entradas++;
        // Example with a 3000 ms silence: an exit at 10000 ms followed by entry at 12500 ms counts
        // one oscillation, while entry at 13500 ms does not.
        if (saidaDesmentidaDepressa(instanteMs)) {
          // entrada logo após uma saída afirmada conta como oscilação
          oscilacoes++;
        }
        return Veredicto.ENTRADA;
      }
      estado = Estado.CANDIDATO;
      return Veredicto.CANDIDATO;
    }

    // FAIXA ou AUSENTE
    if (estado == Estado.DENTRO) {
      // Exit depends on time since the last strong sample, not on how many weak samples arrive.
      // With silence 3000 ms and last strong at 5000, a FAIXA at 7000 stays inside and one at 8000
      // gives SAIDA.
      if (instanteMs - ultimoForteMs >= silencioMs) {
        estado = Estado.FORA;
        saidaAfirmadaMs = instanteMs;
        saidas++;
        amostrasFortes = 0;
        primeiroForteMs = -1L;
        return Veredicto.SAIDA;
      }
      return Veredicto.FAIXA; // silêncio ainda curto: continua dentro
    }
    // Any FAIXA or AUSENTE sample outside DENTRO resets the series, so entry votes must be
    // consecutive apart from noise.
    amostrasFortes = 0;
    primeiroForteMs = -1L;
    if (estado == Estado.CANDIDATO || estado == Estado.PERDIDO) {
      // sinal fraco fora de DENTRO desfaz a candidatura ou encerra a perda
      estado = Estado.FORA;
    }
    return classe == ClasseSinal.FAIXA ? Veredicto.FAIXA : Veredicto.AUSENTE;
  }

  private boolean quebrouASerie(long instanteMs) {
    // Strictly greater than silence, so a gap exactly equal to silencioMs keeps the series alive.
    return ultimoForteMs >= 0 && instanteMs - ultimoForteMs > silencioMs;
  }

  private boolean maduraParaEntrar(long instanteMs) {
    return amostrasFortes >= votos && instanteMs - primeiroForteMs >= permanenciaMs;
  }

  private boolean silencioPassouDaPerda(long instanteMs) {
    // Unset last-seen time means no loss can be declared before the first useful sample.
    return ultimoVistoMs >= 0 && instanteMs - ultimoVistoMs >= perdaMs;
  }

  /** Verdadeiro quando a entrada vem até o prazo de silêncio depois da última saída afirmada. */
  private boolean saidaDesmentidaDepressa(long instanteMs) {
    return saidaAfirmadaMs >= 0 && instanteMs - saidaAfirmadaMs <= silencioMs;
  }

  private long firmeHaMs(long instanteMs) {
    // Zero outside DENTRO and CANDIDATO or without a series start. Entry keeps primeiroForteMs, so
    // this keeps growing while inside until SAIDA or PERDA resets it.
    if (primeiroForteMs < 0 || (estado != Estado.DENTRO && estado != Estado.CANDIDATO)) {
      return 0L;
    }
    return Math.max(0L, instanteMs - primeiroForteMs);
  }

  public int amostras() {
    return passos.size();
  }

  public Estado estado() {
    return estado;
  }

  public boolean presente() {
    return estado == Estado.DENTRO;
  }

  public boolean rastroPerdidoAgora() {
    return estado == Estado.PERDIDO;
  }

  /** Quantidade de entradas afirmadas. */
  public int entradas() {
    return entradas;
  }

  /** Quantidade de saídas afirmadas. */
  public int saidas() {
    return saidas;
  }

  /** Entradas afirmadas logo depois de uma saída, dentro do prazo de silêncio. */
  public int oscilacoes() {
    return oscilacoes;
  }

  /** Estável quando não houve nenhuma oscilação. */
  public boolean estavel() {
    return oscilacoes == 0;
  }

  /** Milissegundos passados DENTRO entre amostras consecutivas. */
  public long tempoFirmeMs() {
    return tempoFirmeMs;
  }

  /** Instante da última ENTRADA afirmada, ou -1 se não houve nenhuma. */
  public long entradaAfirmadaEmMs() {
    return entradaAfirmadaMs;
  }

  /** Instante da última SAÍDA afirmada, ou -1 se não houve nenhuma. */
  public long saidaAfirmadaEmMs() {
    return saidaAfirmadaMs;
  }

  public boolean perdeuORastro() {
    return rastroPerdidoAlgumaVez;
  }

  /** Volta o avaliador ao estado inicial. A configuração das janelas fica. */
  public void reiniciar() {
    // Every run field goes back to its initial value, including the step list; the final
    // thresholds are untouched.
    passos.clear();
    estado = Estado.FORA;
    amostrasFortes = 0;
    primeiroForteMs = -1L;
    ultimoForteMs = -1L;
    ultimoVistoMs = -1L;
    ultimoPassoMs = -1L;
    entradaAfirmadaMs = -1L;
    saidaAfirmadaMs = -1L;
    entradas = 0;
    saidas = 0;
    oscilacoes = 0;
    rastroPerdidoAlgumaVez = false;
    tempoFirmeMs = 0L;
  }

  /** Resumo em texto das contagens e do estado. */
  public String relatorio() {
    StringBuilder sb = new StringBuilder("avaliador: ").append(amostras()).append(" amostras, ")
      .append(entradas).append(" entrada(s), ").append(saidas).append(" saida(s), ").append(oscilacoes)
      .append(" oscilacao(es), ").append(tempoFirmeMs).append(" ms firmes, estado ").append(estado);
    if (rastroPerdidoAlgumaVez) {
      // The loss flag is sticky, so this note appears if loss happened at any point since
      // construction or the last reiniciar.
      sb.append(" (o radio emudeceu por mais de ").append(perdaMs).append(" ms em algum ponto)");
    }
    if (oscilacoes > 0) {
      sb.append(" -- INSTAVEL: a banda de ").append(rssiEntrada - rssiSaida)
        .append(" dB nao segura o ruido do recinto");
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return "AvaliadorDeEstabilidade{" + rssiEntrada + "/" + rssiSaida + "/" + rssiPiso
      + " votos=" + votos + " permanencia=" + permanenciaMs + "ms silencio=" + silencioMs
      + "ms perda=" + perdaMs + "ms estado=" + estado + "}";
  }
}
