/*
 * Tracks Wi-Fi stations by address: each address becomes a key via ChaveDeSessao.pseudonimo
 * together with the WIFI source name, and observar opens or extends a presence. expirar, run by
 * observar and amostrar, moves presences silent for at least the window into the pending closed
 * list. varrer feeds one scan's stations at a single instant and then samples, returning a
 * RelatorioCobertura.AmostraWifi plus the closed sessions still awaiting confirmarEncerradas. Open
 * presences are exported and restored with ObservadorBluetooth.PresencaPersistida.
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
 * Conta estações por endereço efêmero, não passagens físicas.
 */
public final class ObservadorRedeWifi {
    public static final long JANELA_SEM_SINAL_MS = 90_000L;
    /**
     * The source name is passed to the pseudonym so that the key is derived from both the source
     * and the address.
     */
    private static final String FONTE = RelatorioCobertura.Fonte.WIFI.name();

    private final long janelaSemSinalMs;
    private final Map<String, Presenca> presencas = new HashMap<String, Presenca>();
    private final List<SessaoCobertura> encerradas = new ArrayList<SessaoCobertura>();
    private int novasPassagens;

    public ObservadorRedeWifi(long janelaSemSinalMs) {
        if (janelaSemSinalMs <= 0) {
            throw new IllegalArgumentException("janela de silencio deve ser positiva");
        }
        this.janelaSemSinalMs = janelaSemSinalMs;
    }

    public ObservadorRedeWifi() {
        this(JANELA_SEM_SINAL_MS);
    }

    public long janelaSemSinalMs() {
        return janelaSemSinalMs;
    }

    /**
     * Input is validated before anything changes. Expiry runs against this signal's time first, so
     * a station seen at 0 and observed again at 90000 has its old session closed and reopens with
     * a new id, returning true.
     */
    public synchronized boolean observar(String estacao, long ultimoSinal) {
        if (estacao == null || estacao.trim().isEmpty() || ultimoSinal < 0) {
            throw new IllegalArgumentException("estacao e instante sao obrigatorios na varredura");
        }
        expirar(ultimoSinal);
        String identificador = ChaveDeSessao.pseudonimo(FONTE, estacao.trim());
        Presenca anterior = presencas.get(identificador);
        if (anterior == null) {
            novasPassagens++;
            presencas.put(identificador, new Presenca(ultimoSinal));
            return true;
        }
        // A signal older than the stored one leaves the last signal unchanged.
        if (ultimoSinal >= anterior.ultimoSinal) {
            anterior.ultimoSinal = ultimoSinal;
        }
        return false;
    }

    /**
     * Null or blank entries are skipped, and a null list only samples. A station listed twice at
     * the same instant opens one presence: the second observar finds it and returns false, so
     * novasPassagens counts it once.
     */
    public synchronized Amostra varrer(List<String> estacoes, long instante) {
        if (estacoes != null) {
            for (String estacao : estacoes) {
                if (estacao != null && !estacao.trim().isEmpty()) observar(estacao, instante);
            }
        }
        return amostrar(instante);
    }

    public synchronized Amostra amostrar(long instante) {
        expirar(instante);
        RelatorioCobertura.AmostraWifi amostra = new RelatorioCobertura.AmostraWifi(
                instante, presencas.size(), novasPassagens);
        Amostra resultado = new Amostra(amostra, new ArrayList<SessaoCobertura>(encerradas));
        // The counter is consumed by each sample, but closed sessions are not and reappear until
        // confirmed.
        novasPassagens = 0;
        return resultado;
    }

    public synchronized void confirmarEncerradas(int quantidade) {
        // Removes from the front, where the oldest closed sessions sit, matching the start of an
        // earlier sample's list.
        if (quantidade < 0 || quantidade > encerradas.size()) {
            throw new IllegalArgumentException("quantidade de sessoes invalida");
        }
        encerradas.subList(0, quantidade).clear();
    }

    /**
     * Lists pending closed sessions, then every open presence, marked active when its last signal
     * is within the window or after instante. Nothing is expired here.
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


    public synchronized List<ObservadorBluetooth.PresencaPersistida> exportarPresencas() {
        List<ObservadorBluetooth.PresencaPersistida> resultado =
                new ArrayList<ObservadorBluetooth.PresencaPersistida>();
        for (Map.Entry<String, Presenca> entrada : presencas.entrySet()) {
            Presenca presenca = entrada.getValue();
            resultado.add(new ObservadorBluetooth.PresencaPersistida(
                    entrada.getKey(), presenca.idSessao, presenca.entrada, presenca.ultimoSinal));
        }
        return Collections.unmodifiableList(resultado);
    }

    public synchronized List<SessaoCobertura> sessoesEncerradasPendentes() {
        return Collections.unmodifiableList(new ArrayList<SessaoCobertura>(encerradas));
    }

    /**
     * Keys are restored as stored, without being derived again, and only into an empty observer. A
     * key repeated in the list is rejected.
     */
    public synchronized void restaurarPresencas(
            List<ObservadorBluetooth.PresencaPersistida> persistidas) {
        if (persistidas == null) throw new IllegalArgumentException("presencas restauradas obrigatorias");
        if (!presencas.isEmpty()) throw new IllegalStateException("observador ja possui presencas");
        for (ObservadorBluetooth.PresencaPersistida persistida : persistidas) {
            if (presencas.containsKey(persistida.chave)) {
                throw new IllegalArgumentException("chave de presenca duplicada");
            }
            presencas.put(persistida.chave, new Presenca(persistida.entrada, persistida.idSessao));
            // Replaces the last signal, which the constructor had set equal to the entry time.
            presencas.get(persistida.chave).ultimoSinal = persistida.ultimoSinal;
        }
    }

    /**
     * Open presences vanish without becoming closed sessions, while pending closed ones remain.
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
            // A last signal after instante never expires here. With the 90000 ms default, a signal
            // at 5000 closes at 95000 but not at 94999.
            if (instante >= presenca.ultimoSinal &&
                    instante - presenca.ultimoSinal >= janelaSemSinalMs) {
                encerradas.add(new SessaoCobertura(presenca.entrada, presenca.ultimoSinal, true,
                        false, presenca.idSessao, entrada.getKey()));
                iterador.remove();
            }
        }
    }

    private static final class Presenca {
        final long entrada;
        final String idSessao;
        long ultimoSinal;

        Presenca(long entrada) {
            // Each new presence gets a random session id, so a station returning after expiry
            // starts a distinct session.
            this(entrada, UUID.randomUUID().toString());
        }

        Presenca(long entrada, String idSessao) {
            this.entrada = entrada;
            this.ultimoSinal = entrada;
            this.idSessao = idSessao;
        }
    }

    public static final class Amostra {
        public final RelatorioCobertura.AmostraWifi amostra;
        public final List<SessaoCobertura> sessoesEncerradas;

        private Amostra(RelatorioCobertura.AmostraWifi amostra,
                        List<SessaoCobertura> sessoesEncerradas) {
            this.amostra = amostra;
            this.sessoesEncerradas = Collections.unmodifiableList(sessoesEncerradas);
        }
    }
}
