/*
 * Keeps an in-memory record of Bluetooth and Wi-Fi on/off states, fed from three pluggable
 * sources. vigiar first lets the Arquivo load earlier state into the history, then attaches an
 * internal Alarme to the Campainha, then reads both radios once and records them. After that,
 * each notice makes the class read that radio again through the Sonda and record the answer,
 * stamped with the notice time. Source failures are caught and added to one of three counters
 * instead of propagating, so callers read vigiando, arquivoReligado and the counters to learn what
 * actually happened.
 */
package br.com.drateza.eco.dominio;

/**
 * Cola o estado do rádio ao momento em que ele mudou: religa o arquivo,
 * pendura a campainha, pergunta o estado atual e transcreve cada aviso da
 * campainha no histórico, carimbado com a hora do aviso. Falhas das fontes não
 * derrubam a ronda: viram contadores.
 */
public final class RondaDosRadios {

    /** Arquivo que não religa nada. */
    public static final Arquivo SEM_ARQUIVO = new Arquivo() {
        // Does nothing and cannot fail, so the first vigiar marks the archive as relinked at once.
        @Override public void religar(EstadoDosRadios radios) {
        }
    };

    private final Sonda sonda;
    private final Campainha campainha;
    private final Arquivo arquivo;
    private final EstadoDosRadios historico = new EstadoDosRadios();
    /**
     * This single instance is what gets attached; it forwards each notice to the private
     * onRadioAvisou.
     */
    private final Alarme alarme = new Alarme() {
        @Override public void radioAvisou(EstadoDosRadios.Radio radio, long relogioEm) {
            onRadioAvisou(radio, relogioEm);
        }
    };

    /**
     * Once true, this flag and arquivoReligado make later vigiar calls skip the attach step and
     * the relink step. A failed attempt leaves its flag false, so the next call tries again.
     */
    private boolean vigiando;
    private boolean arquivoReligado;
    private long sondasRecusadas;
    private long registrosRecusados;
    private long falhasDeRegistro;

    public RondaDosRadios(Sonda sonda, Campainha campainha, Arquivo arquivo) {
        if (sonda == null || campainha == null || arquivo == null) {
            throw new IllegalArgumentException("sonda, campainha e arquivo sao obrigatorios");
        }
        this.sonda = sonda;
        this.campainha = campainha;
        this.arquivo = arquivo;
    }

    /** Histórico em memória, da vida deste processo. */
    public EstadoDosRadios historico() {
        return historico;
    }

    public boolean vigiando() {
        return vigiando;
    }

    /** Verdadeiro depois que o arquivo foi religado ao histórico sem falhar. */
    public boolean arquivoReligado() {
        return arquivoReligado;
    }

    public long sondasRecusadas() {
        return sondasRecusadas;
    }

    public long registrosRecusados() {
        return registrosRecusados;
    }

    public long falhasDeRegistro() {
        return falhasDeRegistro;
    }

    /**
     * Ordem importa: primeiro religa o arquivo ao histórico, depois pendura a
     * campainha e por último registra o estado atual dos rádios.
     */
    public void vigiar(long relogioEm) {
        // Relinking first puts earlier state into the history before the current readings.
        // Attaching before the seed readings means a radio toggled in between still sends a
        // notice. The seed step runs on every call, so calling vigiar twice records the current
        // states twice.
        religarArquivo();
        registrarCampainha();
        semearEstadoAtual(relogioEm);
    }

    /** {@link #vigiar(long) vigiar}, instante da chamada. */
    public void vigiar() {
        vigiar(System.currentTimeMillis());
    }

    /**
     * The notice says only which radio changed; the on/off value is read fresh from the Sonda. Any
     * radio other than Bluetooth and Wi-Fi is ignored.
     */
    private void onRadioAvisou(EstadoDosRadios.Radio radio, long relogioEm) {
        if (radio == EstadoDosRadios.Radio.BLUETOOTH) {
            Boolean ligado = perguntarBluetooth();
            // A null reading records nothing. Only the thrown case increments sondasRecusadas; a
            // null returned by the Sonda is skipped without being counted.
            if (ligado != null) registrar(radio, ligado, relogioEm);
        } else if (radio == EstadoDosRadios.Radio.WIFI) {
            Boolean ligado = perguntarWifi();
            if (ligado != null) registrar(radio, ligado, relogioEm);
        }
    }

    private void religarArquivo() {
        if (arquivoReligado) return;
        try {
            arquivo.religar(historico);
            arquivoReligado = true;
        } catch (RuntimeException naoMarcaReligado) {
            // The flag stays false so the next vigiar retries. This failure shares its counter
            // with history write failures.
            falhasDeRegistro++;
        }
    }

    private void semearEstadoAtual(long relogioEm) {
        Boolean bluetooth = perguntarBluetooth();
        if (bluetooth != null) registrar(EstadoDosRadios.Radio.BLUETOOTH, bluetooth, relogioEm);
        Boolean wifi = perguntarWifi();
        if (wifi != null) registrar(EstadoDosRadios.Radio.WIFI, wifi, relogioEm);
    }

    private void registrarCampainha() {
        if (vigiando) return;
        boolean registrou;
        try {
            registrou = campainha.anexar(alarme);
        } catch (RuntimeException naoConsegui) {
            registrosRecusados++;
            return;
        }
        // A refusal without an exception is counted the same way as a thrown one, and leaves
        // vigiando false so the next vigiar retries.
        if (!registrou) {
            registrosRecusados++;
            return;
        }
        vigiando = true;
    }

    private Boolean perguntarBluetooth() {
        try {
            return sonda.bluetoothLigado();
        } catch (RuntimeException naoVeio) {
            sondasRecusadas++;
            return null;
        }
    }

    private Boolean perguntarWifi() {
        try {
            return sonda.wifiLigado();
        } catch (RuntimeException naoVeio) {
            sondasRecusadas++;
            return null;
        }
    }

    /** Falha do histórico é contada e a ronda segue. */
    private void registrar(EstadoDosRadios.Radio radio, boolean ligado, long relogioEm) {
        try {
            historico.registrar(radio, ligado, relogioEm);
        } catch (RuntimeException naoCouberam) {
            falhasDeRegistro++;
        }
    }

    /** Ponte para o rádio de verdade. */
    public interface Sonda {

        /** Estado atual do Bluetooth; null quando a leitura não vem. */
        Boolean bluetoothLigado();

        /** Estado atual do Wi-Fi; null quando a leitura não vem. */
        Boolean wifiLigado();
    }

    /** Registro do recebedor de avisos dos rádios. */
    public interface Campainha {

        /** Devolve se o alarme ficou registrado. */
        boolean anexar(Alarme alarme);
    }

    /** Fonte do estado anterior, religada ao histórico antes da vigília. */
    public interface Arquivo {

        void religar(EstadoDosRadios arquivoMorto);
    }

    /** Aviso de que um rádio mudou, com a hora do aviso. */
    public interface Alarme {

        void radioAvisou(EstadoDosRadios.Radio radio, long relogioEm);
    }
}
