/*
 * Keeps, per radio, a timeline of contiguous on/off windows built from observations. registrar
 * turns each change of state into closing the radio's open window and opening a new one, then
 * notifies an optional listener. restaurar reloads saved windows without notifying anyone. Closed
 * windows of all radios share one list in arrival order, and each radio's open window sits in a
 * map, so doRadio rebuilds a radio's history as its closed windows followed by the open one. Every
 * public method synchronizes on the instance, so listener callbacks run while the lock is held.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Memória do que o Bluetooth e o Wi-Fi do aparelho estavam fazendo, instante a
 * instante: trechos contínuos de ligado ou desligado, por rádio.
 *
 * Conservador por construção: tudo o que o Eco não chegou a VER não existiu.
 */
public final class EstadoDosRadios {

    /** Rádios que sabemos observar. */
    public enum Radio { BLUETOOTH, WIFI }

    /** Trecho contínuo em que o rádio esteve ligado ou desligado. */
    public static final class Janela {
        public final Radio radio;
        public final boolean ligado;
        public final long inicioMs;
        /** 0 enquanto a janela ainda não foi fechada. */
        public final long fimMs;

        public Janela(Radio radio, boolean ligado, long inicioMs, long fimMs) {
            this.radio = radio;
            this.ligado = ligado;
            this.inicioMs = inicioMs;
            this.fimMs = fimMs;
        }

        /**
         * Whether a window is open is encoded only by fimMs being zero; there is no separate flag.
         */
        public boolean emAndamento() { return fimMs == 0; }

        /**
         * For an open window the span runs to the caller's agora, and a negative span comes out as
         * 0. Example: start 1000, still open, agora 4000 gives 3000.
         */
        public long duracaoAte(long agora) {
            long fim = emAndamento() ? agora : fimMs;
            return fim > inicioMs ? fim - inicioMs : 0;
        }

        @Override public String toString() {
            return radio + "/" + (ligado ? "ligado" : "desligado")
                    + "/" + inicioMs + "-" + fimMs;
        }
    }

    /** Avisado quando uma janela abre e quando uma fecha. */
    public interface OuvidorDeRadios {
        void janelaAberta(Janela janela);
        void janelaFechada(Janela janela);
    }

    /**
     * Latest instant seen per radio. registrar drops observations older than it, and restaurar
     * only ever moves it forward.
     */
    private final Map<Radio, Long> ultimoInstante = new EnumMap<>(Radio.class);
    /**
     * At most one open window per radio, replaced whenever that radio's state flips.
     */
    private final Map<Radio, Janela> emAndamento = new EnumMap<>(Radio.class);
    /**
     * Closed windows of every radio, in the order they were closed or restored; every scan filters
     * them by radio.
     */
    private final List<Janela> fechadas = new ArrayList<>();
    private OuvidorDeRadios ouvidor;
    /**
     * Instant of the first registrar call that passed the checks; 0 means nothing was registered.
     * restaurar does not set it.
     */
    private long observacaoDesdeMs;

    public synchronized void definirOuvidor(OuvidorDeRadios ouvidor) {
        this.ouvidor = ouvidor;
    }

    /**
     * Registra uma observação do rádio. Repetição do mesmo estado não abre nem
     * fecha nada, e uma observação anterior à última vista é ignorada.
     */
    public synchronized void registrar(Radio radio, boolean ligado, long emMs) {
        if (radio == null) throw new IllegalArgumentException("radio obrigatorio");
        if (emMs < 0) throw new IllegalArgumentException("instante negativo");

        Long anterior = ultimoInstante.get(radio);
        // Equal instants pass this check, so two observations at the same millisecond can still
        // flip the state.
        if (anterior != null && emMs < anterior) return; // tempo não volta
        // Written only while still 0, so later calls leave it unchanged.
        if (observacaoDesdeMs == 0) observacaoDesdeMs = emMs;
        // Stored before the repeat check below, so a repeated state still pushes the time floor
        // forward.
        ultimoInstante.put(radio, emMs);

        Janela atual = emAndamento.get(radio);
        Janela fechada = null;
        if (atual != null) {
            // A repeated state leaves the open window and its start untouched, and the listener is
            // not called.
            if (atual.ligado == ligado) return; // mesma coisa, não há borda
            // The closed copy keeps the old start and ends exactly where the new window begins, so
            // a radio's consecutive windows touch with no gap. Example: on at 1000, off at 5000
            // gives closed "on" 1000-5000 and an open "off" window from 5000.
            fechada = new Janela(radio, atual.ligado, atual.inicioMs, emMs);
            fechadas.add(fechada);
        }
        // On a radio's first observation nothing is closed, and this becomes its first window.
        Janela aberta = new Janela(radio, ligado, emMs, 0);
        emAndamento.put(radio, aberta);

        // Avisa o ouvidor: primeiro a janela fechada, depois a aberta.
        OuvidorDeRadios o = ouvidor;
        // The local copy of the listener is used for both callbacks, so the closing and the
        // opening go to the same listener, the closing first.
        if (o != null) {
            if (fechada != null) o.janelaFechada(fechada);
            o.janelaAberta(aberta);
        }
    }

    /**
     * Recoloca na memória janelas já guardadas: as fechadas voltam à lista, e
     * a que está em andamento volta a ser a vigente do seu rádio.
     */
    public synchronized void restaurar(List<Janela> janelas) {
        if (janelas == null) throw new IllegalArgumentException("janelas obrigatorias");
        // Windows are applied in list order. An open window replaces any open window already held
        // for its radio. Closed windows are appended as given, after the ones already stored.
        for (Janela j : janelas) {
            if (j == null || j.radio == null) throw new IllegalArgumentException("janela sem radio");
            if (j.inicioMs < 0 || j.fimMs < 0) throw new IllegalArgumentException("instante negativo");
            if (j.emAndamento()) {
                // A vigente volta a mandar.
                emAndamento.put(j.radio, j);
                // For an open window the time floor becomes its start, and for a closed one its
                // end. Later registrar calls older than the restored data are then dropped.
                marcarInstante(j.radio, j.inicioMs);
            } else {
                fechadas.add(j);
                marcarInstante(j.radio, j.fimMs);
            }
        }
    }

    /**
     * Raises the radio's last-seen instant only when the new value is larger; an equal or smaller
     * value leaves it unchanged.
     */
    private void marcarInstante(Radio radio, long instante) {
        Long atual = ultimoInstante.get(radio);
        if (atual == null || instante > atual) ultimoInstante.put(radio, instante);
    }

    public synchronized Janela janelaEmAndamento(Radio radio) {
        return emAndamento.get(radio);
    }

    /**
     * O rádio estava ligado naquele instante? Null quando ainda não foi olhado:
     * o Eco não presume nem uma coisa nem outra.
     */
    public synchronized Boolean estadoEm(Radio radio, long emMs) {
        if (radio == null) throw new IllegalArgumentException("radio obrigatorio");
        Janela coberta = null;
        // Keeps the last closed window in list order that started at or before emMs. When closed
        // windows were added in time order, that is the window covering emMs.
        for (Janela j : fechadas) {
            if (j.radio == radio && j.inicioMs <= emMs) coberta = j;
        }
        Janela viva = emAndamento.get(radio);
        // The open window wins once it has started by emMs, since it holds the newest state. If
        // nothing had started by emMs the result is null, not false. Example: closed "off"
        // 1000-5000 and open "on" from 5000 give false at 3000, true at 6000 and null at 500.
        if (viva != null && viva.inicioMs <= emMs) return viva.ligado;
        return coberta != null ? coberta.ligado : null;
    }

    /** O primeiro instante em que o Eco olhou, qualquer rádio. Zero = nada. */
    public synchronized long primeiroInstanteVisto() {
        long menor = 0;
        // Zero doubles as "none yet", so the first window examined always sets menor.
        for (Janela j : fechadas) if (menor == 0 || j.inicioMs < menor) menor = j.inicioMs;
        for (Janela j : emAndamento.values()) if (menor == 0 || j.inicioMs < menor) menor = j.inicioMs;
        return menor;
    }

    /** Desde quando o Eco passou a olhar para os radios. Zero = nao olhou. */
    public synchronized long observacaoDesde() { return observacaoDesdeMs; }

    /** O Eco ja observava os radios neste instante? */
    public synchronized boolean observavaDesde(long emMs) {
        // False before any registrar call, and for instants earlier than the first one.
        return observacaoDesdeMs > 0 && emMs >= observacaoDesdeMs;
    }

    /**
     * As janelas do rádio no estado pedido que tocam o período, recortadas a
     * ele. A que ainda está aberta recebe o fim do período como fim.
     */
    public synchronized List<Janela> janelasNoPeriodo(Radio radio, boolean ligado,
                                                      long fromMs, long toMs) {
        validarPeriodo(fromMs, toMs);
        List<Janela> total = new ArrayList<>();
        for (Janela mesma : doRadio(radio)) {
            if (mesma.ligado != ligado) continue;
            // Each window is clipped to the period, and an open window is treated as lasting to
            // toMs. Example: "on" 1000-5000 in period 2000-4000 gives 2000-4000. An open window
            // starting at 4500 gives fim 4000, which is not above 4500, so it is dropped.
            long inicio = Math.max(mesma.inicioMs, fromMs);
            long fim = mesma.emAndamento() ? toMs : Math.min(mesma.fimMs, toMs);
            // Windows that miss the period, or only touch one of its edges, produce no entry.
            if (fim > inicio) total.add(new Janela(radio, ligado, inicio, fim));
        }
        return Collections.unmodifiableList(total);
    }

    /** Minutos em que os dois rádios estiveram ao mesmo tempo no estado pedido. */
    public synchronized long minutosNoPeriodo(Radio primeiro, boolean primeiroLigado,
                                              Radio segundo, boolean segundoLigado,
                                              long fromMs, long toMs) {
        validarPeriodo(fromMs, toMs);
        // Both lists come from doRadio in closed-then-open order and are clipped to the same
        // period, so they can be walked together as two time-ordered sequences.
        List<Janela> a = janelasNoPeriodo(primeiro, primeiroLigado, fromMs, toMs);
        List<Janela> b = janelasNoPeriodo(segundo, segundoLigado, fromMs, toMs);

        long total = 0;
        int i = 0;
        int j = 0;
        while (i < a.size() && j < b.size()) {
            Janela x = a.get(i);
            Janela y = b.get(j);
            long inicio = Math.max(x.inicioMs, y.inicioMs);
            long fim = Math.min(x.fimMs, y.fimMs);
            if (fim > inicio) total += fim - inicio;
            // Advances whichever window ends first, because it cannot overlap anything later in
            // the other list; on a tie the first list moves.
            if (x.fimMs <= y.fimMs) i++; else j++;
        }
        // Overlap is summed in milliseconds and truncated to whole minutes only at the end.
        // Example: Bluetooth off 0-90000 and Wi-Fi on 30000-200000 in period 0-200000 overlap for
        // 60000 ms, which gives 1.
        return total / MINUTO_MS;
    }

    /** Minutos com o Bluetooth desligado enquanto o Wi-Fi estava ligado. */
    public synchronized long minutosBluetoothDesligadoComWifiLigado(long fromMs, long toMs) {
        return minutosNoPeriodo(Radio.BLUETOOTH, false, Radio.WIFI, true, fromMs, toMs);
    }

    private List<Janela> doRadio(Radio radio) {
        List<Janela> total = new ArrayList<>();
        for (Janela j : fechadas) if (j.radio == radio) total.add(j);
        Janela viva = emAndamento.get(radio);
        if (viva != null) total.add(viva);
        return total;
    }

    private static void validarPeriodo(long fromMs, long toMs) {
        // Rejects negative starts and empty or reversed periods. Both janelasNoPeriodo and
        // minutosNoPeriodo call it before doing any work.
        if (fromMs < 0 || toMs <= fromMs) throw new IllegalArgumentException("periodo invalido");
    }

    private static final long MINUTO_MS = 60_000;
}
