/*
 * Tracks devices by an ephemeral identifier, which ChaveDeSessao.pseudonimo maps to a key, and
 * turns their signals into presence sessions. observar opens or extends a presence. observar and
 * amostrar both run expirar first, which moves presences silent for at least the window into the
 * closed list. amostrar reports the open count, the new-presence counter and a copy of the closed
 * sessions, which stay pending until confirmarEncerradas drops them. exportarPresencas and
 * restaurarPresencas carry open presences across a restart, and every public method that touches
 * state synchronizes on the instance.
 */
package br.com.drateza.eco.dominio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Registra dispositivos por identificador efêmero e estima presença, não passagens físicas.
 * Um dispositivo sem sinal por mais que a janela de silêncio tem a sessão encerrada.
 */
public final class ObservadorBluetooth {
    public static final long JANELA_SEM_SINAL_MS = 90_000L;
    private final long janelaSemSinalMs;
    private final Map<String, Presenca> presencas = new HashMap<String, Presenca>();
    /**
     * Closed sessions are kept in the order they expired, and are removed only from the front by
     * confirmarEncerradas.
     */
    private final List<SessaoCobertura> encerradas = new ArrayList<SessaoCobertura>();
    private int novasPassagens;

    public ObservadorBluetooth(long janelaSemSinalMs) {
        // A zero window would expire every presence on the next call whose instant is not behind
        // its last signal, so only positive values are accepted.
        if (janelaSemSinalMs <= 0) throw new IllegalArgumentException("janela de silencio deve ser positiva");
        this.janelaSemSinalMs = janelaSemSinalMs;
    }

    public ObservadorBluetooth() {
        this(JANELA_SEM_SINAL_MS);
    }

    public long janelaSemSinalMs() {
        return janelaSemSinalMs;
    }

    /**
     * Returns true only when the key had no open presence. Example with the 90000 ms window: a
     * device seen at 0 and again at 100000 is handled by expirar(100000) first, which closes the
     * first session because 100000 - 0 >= 90000. A second presence then opens with a new session
     * id, the counter rises and true is returned. Seen instead at 89999, the same presence is
     * extended and false is returned.
     */
    public synchronized boolean observar(String identificador, long ultimoSinal) {
        if (identificador == null || identificador.trim().length() == 0 || ultimoSinal < 0) {
            throw new IllegalArgumentException("identificador efemero obrigatorio");
        }
        expirar(ultimoSinal);
        String chave = hashIdentificador(identificador.trim());
        Presenca anterior = presencas.get(chave);
        if (anterior == null) {
            novasPassagens++;
            presencas.put(chave, new Presenca(ultimoSinal));
            return true;
        }
        // An older, out-of-order signal is ignored, so the last signal never moves backwards.
        if (ultimoSinal >= anterior.ultimoSinal) {
            anterior.ultimoSinal = ultimoSinal;
        }
        return false;
    }

    /**
     * Closed sessions are copied, not removed, so they appear again in later samples until
     * confirmarEncerradas is called. Only the new-presence counter is consumed here.
     */
    public synchronized Amostra amostrar(long instante) {
        expirar(instante);
        Amostra amostra = new Amostra(instante, presencas.size(), novasPassagens, new ArrayList<SessaoCobertura>(encerradas));
        novasPassagens = 0;
        return amostra;
    }

    public synchronized void confirmarEncerradas(int quantidade) {
        // Closed sessions are only ever appended, so the first quantidade entries are the oldest
        // and match the start of an earlier sample's copy.
        if (quantidade < 0 || quantidade > encerradas.size()) {
            throw new IllegalArgumentException("quantidade de sessoes invalida");
        }
        encerradas.subList(0, quantidade).clear();
    }

    /**
     * Nothing is expired here. Open presences are listed after the closed ones, with the active
     * flag set by the inverse of the expirar test, so a last signal later than instante counts as
     * active.
     */
    public synchronized List<SessaoCobertura> sessoesParaRelatorio(long instante) {
        if (instante < 0) throw new IllegalArgumentException("instante invalido");
        List<SessaoCobertura> sessoes = new ArrayList<SessaoCobertura>(encerradas);
        for (Map.Entry<String, Presenca> entrada : presencas.entrySet()) {
            Presenca presenca = entrada.getValue();
            boolean ativa = instante < presenca.ultimoSinal ||
                    instante - presenca.ultimoSinal < janelaSemSinalMs;
            sessoes.add(new SessaoCobertura(presenca.entrada, presenca.ultimoSinal, true, ativa,
                    presenca.idSessao, entrada.getKey()));
        }
        return sessoes;
    }

    public static final class PresencaPersistida {
        public final String chave;
        public final String idSessao;
        public final long entrada;
        public final long ultimoSinal;

        public PresencaPersistida(String chave, String idSessao, long entrada, long ultimoSinal) {
            if (chave == null || chave.trim().isEmpty() || idSessao == null || idSessao.trim().isEmpty() ||
                    entrada < 0 || ultimoSinal < entrada) {
                throw new IllegalArgumentException("estado de presenca invalido");
            }
            this.chave = chave;
            this.idSessao = idSessao;
            this.entrada = entrada;
            this.ultimoSinal = ultimoSinal;
        }
    }

    public synchronized List<PresencaPersistida> exportarPresencas() {
        List<PresencaPersistida> resultado = new ArrayList<PresencaPersistida>();
        for (Map.Entry<String, Presenca> entrada : presencas.entrySet()) {
            Presenca presenca = entrada.getValue();
            resultado.add(new PresencaPersistida(entrada.getKey(), presenca.idSessao,
                    presenca.entrada, presenca.ultimoSinal));
        }
        return Collections.unmodifiableList(resultado);
    }

    public synchronized List<SessaoCobertura> sessoesEncerradasPendentes() {
        return Collections.unmodifiableList(new ArrayList<SessaoCobertura>(encerradas));
    }

    /**
     * Only allowed on an observer with no open presences. Keys are stored as given rather than
     * passed through the pseudonym again, so they must come from exportarPresencas. Restored
     * presences do not raise the new-presence counter.
     */
    public synchronized void restaurarPresencas(List<PresencaPersistida> persistidas) {
        if (persistidas == null) throw new IllegalArgumentException("presencas restauradas obrigatorias");
        if (!presencas.isEmpty()) throw new IllegalStateException("observador ja possui presencas");
        for (PresencaPersistida persistida : persistidas) {
            if (presencas.containsKey(persistida.chave)) {
                throw new IllegalArgumentException("chave de presenca duplicada");
            }
            presencas.put(persistida.chave, new Presenca(persistida.entrada, persistida.idSessao));
            presencas.get(persistida.chave).ultimoSinal = persistida.ultimoSinal;
        }
    }

    /**
     * Open presences are dropped without becoming closed sessions, while pending closed sessions
     * are kept.
     */
    public synchronized void interromper() {
        presencas.clear();
        novasPassagens = 0;
    }

    private void expirar(long instante) {
        Iterator<Map.Entry<String, Presenca>> iterador = presencas.entrySet().iterator();
        while (iterador.hasNext()) {
            Map.Entry<String, Presenca> entrada = iterador.next();
            Presenca presenca = entrada.getValue();
            // The first test skips presences whose last signal is after instante, so a call with
            // an earlier clock never closes them. With a 90000 ms window, a signal at 10000
            // expires at instante 100000 but not at 99999.
            if (instante >= presenca.ultimoSinal && instante - presenca.ultimoSinal >= janelaSemSinalMs) {
                encerradas.add(new SessaoCobertura(presenca.entrada, presenca.ultimoSinal, true, false,
                        presenca.idSessao, entrada.getKey()));
                iterador.remove();
            }
        }
    }

    private static String hashIdentificador(String identificador) {
        return ChaveDeSessao.pseudonimo(identificador);
    }

    private static final class Presenca {
        final long entrada;
        long ultimoSinal;
        final String idSessao;

        Presenca(long entrada) {
            // Every presence opened by observar gets a new random session id, so a device
            // returning after expiry starts a distinct session.
            this(entrada, UUID.randomUUID().toString());
        }

        Presenca(long entrada, String idSessao) {
            this.entrada = entrada;
            this.ultimoSinal = entrada;
            this.idSessao = idSessao;
        }
    }

    public static final class Amostra {
        public final long instante;
        public final int dispositivosPresentes;
        public final int novasPassagens;
        public final List<SessaoCobertura> sessoesEncerradas;

        private Amostra(long instante, int dispositivosPresentes, int novasPassagens,
                        List<SessaoCobertura> sessoesEncerradas) {
            this.instante = instante;
            this.dispositivosPresentes = dispositivosPresentes;
            this.novasPassagens = novasPassagens;
            this.sessoesEncerradas = Collections.unmodifiableList(sessoesEncerradas);
        }
    }
}
