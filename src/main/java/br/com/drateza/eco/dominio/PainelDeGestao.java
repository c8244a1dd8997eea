/*
 * Builds a read-only snapshot for a manager's dashboard from sessions, configured zones, alerts
 * and marked targets, with the clock instant and time zone supplied by the caller. montar drops
 * null sessions and alerts that are not open, splits the sessions into open and closed lists,
 * sorts both, and turns each into a Pessoa with ready-made labels. It then builds one ResumoZona
 * per configured zone inside the chosen filter and counts the open alerts that fall in it. Alerts
 * attach to sessions through target strings "sessao:" or "revisao:" plus the session's local id,
 * and to a zone through "ocupacao:" plus its code. The zone filter restricts only the summaries
 * and the alert count; the people lists and the overall average cover every session.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * O painel do gestor: quem está em cada zona, há quanto tempo, com que aviso,
 * o estado de cada uma e a média da casa.
 *
 * Puro de propósito: recebe a situação da casa e devolve o retrato a desenhar; o
 * relógio vem de fora. O que este arquivo entrega são os rótulos prontos para escrever.
 */
public final class PainelDeGestao {

    /**
     * The three state labels shown per person; estadoDe and paraTela return one of these.
     */
    public static final String ESTADO_NORMAL = "normal";
    public static final String ESTADO_ATENCAO = "atencao";
    public static final String ESTADO_EXCEDIDO = "excedido";

    // O rótulo da média quando não há visita fechada para medir.
    public static final String SEM_MEDIO = "sem visita fechada";

    /**
     * A zona curinga do painel: nulo olha todas as zonas configuradas.
     */
    public static final String TODAS_AS_ZONAS = null;

    /**
     * Used to turn the millisecond offset of a time zone into whole minutes.
     */
    private static final long MINUTO_MS = 60000L;

    /**
     * One dashboard row; every field is a display-ready text or flag set by descrever, and
     * horaSaida is null while the session is open.
     */
    public static final class Pessoa {
        public final String codigoTag;
        public final String rotulo;
        public final String onde;
        public final String horaEntrada;
        public final String horaSaida;
        public final String decorrido;
        public final String estado;
        /**
         * True while the session is not closed; it decides whether detalhe prints an exit time and
         * how comAlerta is worded.
         */
        public final boolean aberta;
        public final int emendas;
        /**
         * For an open session this means an open alert is attached; for a closed one it means its
         * id is in the marked set.
         */
        public final boolean comAlerta;

        Pessoa(final String codigoTag,
                final String rotulo,
                final String onde,
                final String horaEntrada,
                final String horaSaida,
                final String decorrido,
                final String estado,
                final boolean aberta,
                final int emendas,
                final boolean comAlerta) {
            this.codigoTag = codigoTag;
            this.rotulo = rotulo;
            this.onde = onde;
            this.horaEntrada = horaEntrada;
            this.horaSaida = horaSaida;
            this.decorrido = decorrido;
            this.estado = estado;
            this.aberta = aberta;
            this.emendas = emendas;
            this.comAlerta = comAlerta;
        }

        /** Linha detalhada para a lista do painel. */
        public String detalhe() {
            final StringBuilder sb = new StringBuilder();
            sb.append("entrou ").append(horaEntrada);
            // The exit time is printed only for closed sessions, because horaSaida is null for
            // open ones.
            if (!aberta) {
                sb.append(" | saiu ").append(horaSaida);
            }
            sb.append(" | ").append(decorrido);
            if (emendas > 0) {
                sb.append(" | ").append(emendas).append(" emenda(s)");
            }
            if (comAlerta) {
                // The same flag reads as an active alert while the person is present and as a past
                // alert afterwards.
                sb.append(aberta ? " | aviso ativo" : " | teve aviso");
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            return rotulo + " (" + onde + ") " + estado;
        }
    }

    /**
     * One summary per configured zone that passes the filter in montar.
     */
    public static final class ResumoZona {
        public final String codigo;
        public final String rotulo;
        /** Quem está na zona agora. */
        public final int presentes;
        /** Visitas da zona: presentes mais quem já foi. */
        public final int visitas;
        /**
         * Average of the closed sessions in this zone only, or SEM_MEDIO when the zone has none.
         */
        public final String tempoMedio;

        ResumoZona(final String codigo,
                final String rotulo,
                final int presentes,
                final int visitas,
                final String tempoMedio) {
            this.codigo = codigo;
            this.rotulo = rotulo;
            this.presentes = presentes;
            this.visitas = visitas;
            this.tempoMedio = tempoMedio;
        }

        /** Presença, visitas e média numa linha. */
        public String linha() {
            return rotulo + ": " + presentes + " agora | " + visitas
                    + " visita(s) | media " + tempoMedio;
        }
    }

    private final List<Pessoa> presentes;
    private final List<Pessoa> historico;
    private final List<ResumoZona> zonas;
    private final String tempoMedio;
    private final int alertasAtivos;
    /**
     * Both counters are passed in unchanged and only feed temAvisoDeSobra and avisoDeSobra.
     */
    private final long avulsas;
    private final long divergencias;
    private final boolean dormindo;

    private PainelDeGestao(final List<Pessoa> presentes,
            final List<Pessoa> historico,
            final List<ResumoZona> zonas,
            final String tempoMedio,
            final int alertasAtivos,
            final long avulsas,
            final long divergencias,
            final boolean dormindo) {
        // Unmodifiable views over lists built inside montar, so the getters cannot be used to
        // change the snapshot.
        this.presentes = Collections.unmodifiableList(presentes);
        this.historico = Collections.unmodifiableList(historico);
        this.zonas = Collections.unmodifiableList(zonas);
        this.tempoMedio = tempoMedio;
        this.alertasAtivos = alertasAtivos;
        this.avulsas = avulsas;
        this.divergencias = divergencias;
        this.dormindo = dormindo;
    }

    /**
     * Monta o retrato da casa.
     *
     * @param sessoes      as sessões (abertas e fechadas).
     * @param catalogo     para o rótulo humano de cada etiqueta.
     * @param zonas        as zonas configuradas.
     * @param alertas      todos os alertas conhecidos (só os abertos contam).
     * @param marcadas     alvos marcados ("sessao:" ou "revisao:" mais o id local).
     * @param codigoZona   o recorte: a zona escolhida, ou TODAS_AS_ZONAS
     *                     para olhar a casa inteira.
     * @param fuso         o fuso dos horários do retrato. Nulo cai no padrão da máquina.
     * @param agoraMs      o instante do desenho.
     * @param avulsas      registros sem visita no arquivo.
     * @param divergencias divergências desta abertura.
     */
    public static PainelDeGestao montar(final List<Sessao> sessoes,
            final CatalogoTags catalogo,
            final List<ZonaConfig> zonas,
            final List<Alerta> alertas,
            final Set<String> marcadas,
            final String codigoZona,
            final TimeZone fuso,
            final long agoraMs,
            final long avulsas,
            final long divergencias) {
        // Same as the full overload with dormindo set to false.
        return montar(sessoes, catalogo, zonas, alertas, marcadas, codigoZona, fuso,
                agoraMs, avulsas, divergencias, false);
    }

    /** Montagem com a marca de casa dormindo. */
    public static PainelDeGestao montar(final List<Sessao> sessoes,
            final CatalogoTags catalogo,
            final List<ZonaConfig> zonas,
            final List<Alerta> alertas,
            final Set<String> marcadas,
            final String codigoZona,
            final TimeZone fuso,
            final long agoraMs,
            final long avulsas,
            final long divergencias,
            final boolean dormindo) {
        // Null entries are dropped here so every later loop can call Sessao methods without a null
        // check.
        final List<Sessao> todas = new ArrayList<Sessao>();
        if (sessoes != null) {
            for (int i = 0; i < sessoes.size(); i++) {
                if (sessoes.get(i) != null) {
                    todas.add(sessoes.get(i));
                }
            }
        }
        final List<Alerta> abertos = new ArrayList<Alerta>();
        if (alertas != null) {
            for (int i = 0; i < alertas.size(); i++) {
                // Only open alerts are kept; closed ones never affect states, flags or counts.
                if (alertas.get(i) != null && alertas.get(i).estaAberto()) {
                    abertos.add(alertas.get(i));
                }
            }
        }
        // A null zone list behaves as an empty one, giving no summaries and "sem zona" labels
        // unless the session carries a zone code.
        final List<ZonaConfig> conhecidas = zonas == null
                ? new ArrayList<ZonaConfig>()
                : new ArrayList<ZonaConfig>(zonas);

        // The true call keeps open sessions and the false call keeps closed ones, so each session
        // lands in exactly one list.
        final List<Sessao> presentesCru = separar(todas, true);
        final List<Sessao> fechadasCru = separar(todas, false);

        // Sorting before descrever sets the display order: longest stay first among those present,
        // most recent exit first in the history.
        Collections.sort(presentesCru, porMaisTempoNaArea(agoraMs));
        Collections.sort(fechadasCru, pelaSaidaMaisRecente());

        final List<Pessoa> presentes = new ArrayList<Pessoa>();
        for (int i = 0; i < presentesCru.size(); i++) {
            presentes.add(descrever(presentesCru.get(i), catalogo, conhecidas,
                    alertaDe(presentesCru.get(i), abertos), marcadas, fuso, agoraMs));
        }
        final List<Pessoa> historico = new ArrayList<Pessoa>();
        for (int i = 0; i < fechadasCru.size(); i++) {
            historico.add(descrever(fechadasCru.get(i), catalogo, conhecidas,
                    alertaDe(fechadasCru.get(i), abertos), marcadas, fuso, agoraMs));
        }

        // Summaries follow the order of the configured zones; null entries are skipped.
        final List<ResumoZona> resumos = new ArrayList<ResumoZona>();
        for (int i = 0; i < conhecidas.size(); i++) {
            final ZonaConfig zona = conhecidas.get(i);
            if (zona == null) {
                continue;
            }
            // Com um recorte, só essa zona entra; sem ele (TODAS_AS_ZONAS) todas entram.
            if (codigoZona != null && !codigoZona.equals(zona.codigo())) {
                continue;
            }
            final List<Long> estadas = new ArrayList<Long>();
            int presentesNaZona = 0;
            int visitasNaZona = 0;
            // Each session of the zone counts as a visit; a closed one adds its duration and an
            // open one adds a presence. Two open sessions plus one closed 30-minute stay give 2
            // present, 3 visits and an average built from that single 30-minute stay.
            for (int j = 0; j < todas.size(); j++) {
                final Sessao s = todas.get(j);
                // Sessions whose zone code is null or differs from this zone are left out of its
                // counts.
                if (!zona.codigo().equals(s.codigoZona())) {
                    continue;
                }
                visitasNaZona++;
                if (s.estaFechada()) {
                    estadas.add(Long.valueOf(s.duracaoMs(agoraMs)));
                } else {
                    presentesNaZona++;
                }
            }
            resumos.add(new ResumoZona(zona.codigo(), zona.rotulo(), presentesNaZona,
                    visitasNaZona, mediaLegivel(estadas)));
        }

        // Without a filter every open alert counts; with one, only alerts aimed at that zone's
        // occupancy or at a known session of that zone.
        int alertasAtivos = 0;
        for (int i = 0; i < abertos.size(); i++) {
            if (codigoZona == null || pertenceAoRecorte(abertos.get(i), todas, codigoZona)) {
                alertasAtivos++;
            }
        }

        // The overall average uses every closed session, not only those in the filtered zone.
        return new PainelDeGestao(presentes, historico, resumos, tempoMedioDe(todas, agoraMs),
                alertasAtivos, avulsas, divergencias, dormindo);
    }

    public int presentesAgora() {
        return presentes.size();
    }

    public int alertasAtivos() {
        return alertasAtivos;
    }

    /** Quem está e quem já foi. */
    public int pessoasAtendidas() {
        // Counts both people present now and those in the history.
        return presentes.size() + historico.size();
    }

    public String tempoMedio() {
        return tempoMedio;
    }

    public List<Pessoa> presentes() {
        return presentes;
    }

    public List<Pessoa> historico() {
        return historico;
    }

    public List<ResumoZona> zonas() {
        return zonas;
    }

    public long avulsas() {
        return avulsas;
    }

    public long divergencias() {
        return divergencias;
    }

    public boolean estaDormindo() {
        return dormindo;
    }

    /**
     * True when either counter is positive, which is when avisoDeSobra has something to report.
     */
    public boolean temAvisoDeSobra() {
        return avulsas > 0L || divergencias > 0L;
    }

    /* O rótulo da faixa de sobra: registros avulsos e divergências desta abertura. */
    public String avisoDeSobra() {
        return "Registros sem visita no arquivo: " + avulsas
                + " | divergencias nesta abertura: " + divergencias
                + " | Confira a etiqueta.";
    }

    /**
     * Média legível das durações das sessões fechadas.
     *
     * @param agoraMs o instante de referência para a duração.
     */
    public static String tempoMedioDe(final List<Sessao> sessoes, final long agoraMs) {
        // Only closed sessions are measured; open ones are left out, and an empty result gives
        // SEM_MEDIO.
        final List<Long> duracoes = new ArrayList<Long>();
        if (sessoes != null) {
            for (int i = 0; i < sessoes.size(); i++) {
                final Sessao s = sessoes.get(i);
                if (s != null && s.estaFechada()) {
                    duracoes.add(Long.valueOf(s.duracaoMs(agoraMs)));
                }
            }
        }
        return mediaLegivel(duracoes);
    }

    public static String relogioNoFuso(final long instanteMs, final TimeZone fuso) {
        // The offset is taken at the instant itself, so daylight-saving shifts of that moment
        // apply; a null zone uses the JVM default.
        final long offset = fuso == null ? TimeZone.getDefault().getOffset(instanteMs)
                : fuso.getOffset(instanteMs);
        // Milliseconds become whole minutes, e.g. an offset of -10800000 ms becomes -180.
        final int minuto = FormatadorTempo.minutoDoDia(instanteMs, (int) (offset / MINUTO_MS));
        return FormatadorTempo.rotuloDeMinuto(minuto);
    }

    private static List<Sessao> separar(final List<Sessao> todas, final boolean abertas) {
        final List<Sessao> resultado = new ArrayList<Sessao>();
        for (int i = 0; i < todas.size(); i++) {
            final Sessao s = todas.get(i);
            // A session joins the result when its closed flag is the opposite of abertas, so true
            // collects open sessions.
            if (s.estaFechada() != abertas) {
                resultado.add(s);
            }
        }
        return resultado;
    }

    /** Quem está há mais tempo na área vem primeiro. */
    private static Comparator<Sessao> porMaisTempoNaArea(final long agoraMs) {
        // Descending by duration at agoraMs; Long.compare avoids the overflow a subtraction could
        // cause.
        return new Comparator<Sessao>() {
            public int compare(final Sessao a, final Sessao b) {
                return Long.compare(b.duracaoMs(agoraMs), a.duracaoMs(agoraMs));
            }
        };
    }

    /**
     * Descending by exit instant, so the newest exit comes first.
     */
    private static Comparator<Sessao> pelaSaidaMaisRecente() {
        return new Comparator<Sessao>() {
            public int compare(final Sessao a, final Sessao b) {
                return Long.compare(b.saidaEm(), a.saidaEm());
            }
        };
    }

    private static Pessoa descrever(final Sessao sessao,
            final CatalogoTags catalogo,
            final List<ZonaConfig> zonas,
            final Alerta alerta,
            final Set<String> marcadas,
            final TimeZone fuso,
            final long agoraMs) {
        // The displayed name prefers the catalog label, then the object code, then the tag code;
        // without a catalog the label step is skipped.
        final CatalogoTags.Registro registro = catalogo == null
                ? null
                : catalogo.buscar(sessao.codigoTag());
        final String nome = registro != null && temTexto(registro.rotulo)
                ? registro.rotulo.trim()
                : temTexto(sessao.codigoObjeto())
                        ? sessao.codigoObjeto().trim()
                        : sessao.codigoTag();
        final String codigoObjeto = temTexto(sessao.codigoObjeto())
                ? sessao.codigoObjeto().trim()
                : sessao.codigoTag();
        final String onde = rotuloDaZona(sessao.codigoZona(), zonas)
                + " / " + sessao.unidade().rotulo() + " " + codigoObjeto;
        // A session counts as marked when either target form for its id is in the set; a null set
        // marks nothing.
        final boolean marcada = marcadas != null
                && (marcadas.contains("sessao:" + sessao.idLocal())
                        || marcadas.contains("revisao:" + sessao.idLocal()));
        // The exit time is formatted only for closed sessions; open ones get null, matching
        // aberta.
        return new Pessoa(sessao.codigoTag(), nome, onde,
                relogioNoFuso(sessao.entradaEm(), fuso),
                sessao.estaFechada() ? relogioNoFuso(sessao.saidaEm(), fuso) : null,
                FormatadorTempo.deMs(sessao.duracaoMs(agoraMs)),
                estadoDe(sessao, alerta),
                !sessao.estaFechada(),
                sessao.contadorEmendas(),
                sessao.estaFechada() ? marcada : alerta != null);
    }

    /** Com alerta, vale o nível do alerta; sem ele, a sessão à espera de confirmação pede atenção. */
    private static String estadoDe(final Sessao sessao, final Alerta alerta) {
        // An alert's level takes precedence over the session's own state.
        if (alerta != null) {
            return paraTela(alerta.nivel());
        }
        return sessao.estado() == EstadoSessao.AGUARDANDO_CONFIRMACAO
                ? ESTADO_ATENCAO
                : ESTADO_NORMAL;
    }

    private static String paraTela(final NivelAlerta nivel) {
        // CRITICO and EXTREMO show as excedido, AVISO and REVISAO as atencao, and any other level
        // as normal.
        if (nivel == NivelAlerta.CRITICO || nivel == NivelAlerta.EXTREMO) {
            return ESTADO_EXCEDIDO;
        }
        if (nivel == NivelAlerta.AVISO || nivel == NivelAlerta.REVISAO) {
            return ESTADO_ATENCAO;
        }
        return ESTADO_NORMAL;
    }

    /**
     * O alerta ativo da sessão. Quando houver mais de um, um alerta excedido
     * substitui o escolhido que não é excedido.
     */
    private static Alerta alertaDe(final Sessao sessao, final List<Alerta> abertos) {
        final String alvoSessao = "sessao:" + sessao.idLocal();
        final String alvoRevisao = "revisao:" + sessao.idLocal();
        Alerta escolhido = null;
        for (int i = 0; i < abertos.size(); i++) {
            final Alerta a = abertos.get(i);
            // A null target is read as an empty string, which never equals either form built
            // above.
            final String alvo = a.identificadorAlvo() == null ? "" : a.identificadorAlvo();
            if (!alvoSessao.equals(alvo) && !alvoRevisao.equals(alvo)) {
                continue;
            }
            // The first matching alert is kept unless a later one shows as excedido while the kept
            // one does not: AVISO then CRITICO ends with CRITICO, while CRITICO then EXTREMO keeps
            // CRITICO.
            if (escolhido == null
                    || ESTADO_EXCEDIDO.equals(paraTela(a.nivel()))
                            && !ESTADO_EXCEDIDO.equals(paraTela(escolhido.nivel()))) {
                escolhido = a;
            }
        }
        return escolhido;
    }

    /* Alerta que pertence ao recorte: ou é de ocupação da própria zona,
       ou é de uma das sessões informadas.  */
    private static boolean pertenceAoRecorte(final Alerta alerta,
            final List<Sessao> todas,
            final String codigoZona) {
        final String alvo = alerta.identificadorAlvo();
        // equals is called on the built string, so a null target just fails the test.
        if (("ocupacao:" + codigoZona).equals(alvo)) {
            return true;
        }
        for (int i = 0; i < todas.size(); i++) {
            if (!codigoZona.equals(todas.get(i).codigoZona())) {
                continue;
            }
            final String local = todas.get(i).idLocal();
            if (("sessao:" + local).equals(alvo) || ("revisao:" + local).equals(alvo)) {
                return true;
            }
        }
        return false;
    }

    private static ZonaConfig zonaDe(final String codigoZona, final List<ZonaConfig> zonas) {
        for (int i = 0; i < zonas.size(); i++) {
            // A null code or entry matches no zone; when codes repeat, the first zone with that
            // code wins.
            if (codigoZona != null && zonas.get(i) != null && codigoZona.equals(zonas.get(i).codigo())) {
                return zonas.get(i);
            }
        }
        return null;
    }

    private static String rotuloDaZona(final String codigoZona, final List<ZonaConfig> zonas) {
        final ZonaConfig zona = zonaDe(codigoZona, zonas);
        if (zona != null && temTexto(zona.rotulo())) {
            return zona.rotulo().trim();
        }
        // Falls back to the raw zone code, and to "sem zona" when that code is null or blank.
        return temTexto(codigoZona) ? codigoZona : "sem zona";
    }

    private static boolean temTexto(final String valor) {
        // Text made only of whitespace counts as missing.
        return valor != null && valor.trim().length() > 0;
    }

    /* A média legível das durações, ou SEM_MEDIO quando não há nenhuma. */
    private static String mediaLegivel(final List<Long> duracoes) {
        if (duracoes.isEmpty()) {
            return SEM_MEDIO;
        }
        // The mean is cast to long, dropping any fraction of a millisecond before formatting.
        return FormatadorTempo.deMs((long) EstatisticaResidencia.media(duracoes));
    }
}
