/*
 * Runs one local operating session of the app on an Android device. abrir loads configuration from
 * the database, seeds default zones on an empty file, rebuilds the MotorResidencia and the alert
 * evaluator from stored history, purges expired rows and then evaluates alerts once. After that,
 * manual entry, exit, time ticks and sleep or wake changes go to the motor, and when they reach it
 * they are followed by an alert evaluation whose outcome is written through ProjetorBanco.
 * Coverage readings come from one selected source at a time, Bluetooth or Wi-Fi. The observers
 * keep open presences in memory, BancoSessoesCobertura stores closed sessions and presences, and
 * the coverage reports merge both. Calibration profiles are read from the config map on disk, and
 * a cached USB signal bridge is rebuilt after its transport or saved profile changes.
 */
package br.com.drateza.eco.aparelho;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import br.com.drateza.eco.dados.EsquemaBanco;
import br.com.drateza.eco.dados.Executor;
import br.com.drateza.eco.dados.ProjetorBanco;
import br.com.drateza.eco.dados.RecomposerBanco;
import br.com.drateza.eco.dominio.AgendaPeriodos;
import br.com.drateza.eco.dominio.AvaliadorAlerta;
import br.com.drateza.eco.dominio.EstadoDaLeitura;
import br.com.drateza.eco.dominio.FonteDeCalibragem;
import br.com.drateza.eco.dominio.MotorResidencia;
import br.com.drateza.eco.dominio.ObservadorBluetooth;
import br.com.drateza.eco.dominio.ObservadorRedeWifi;
import br.com.drateza.eco.dominio.PainelDeGestao;
import br.com.drateza.eco.dominio.PerfilDeCalibragem;
import br.com.drateza.eco.dominio.PeriodoOperacao;
import br.com.drateza.eco.dominio.PonteDeSinalUsb;
import br.com.drateza.eco.dominio.RegraAlerta;
import br.com.drateza.eco.dominio.RelatorioCobertura;
import br.com.drateza.eco.dominio.Relogio;
import br.com.drateza.eco.dominio.Sessao;
import br.com.drateza.eco.dominio.SessaoCobertura;
import br.com.drateza.eco.dominio.SondaDeRuidoAmbiente;
import br.com.drateza.eco.dominio.SugestaoDePerfil;
import br.com.drateza.eco.dominio.Tecnologia;
import br.com.drateza.eco.dominio.Transicao;
import br.com.drateza.eco.dominio.TransporteSerialUsb;
import br.com.drateza.eco.dominio.UnidadeSessao;
import br.com.drateza.eco.dominio.ZonaConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Built only through abrir, because the constructor is private and leaves motor, avaliador and
 * tetosPorZona for abrir to fill in.
 */
public final class OperacaoLocal {
    /**
     * Codes of the two default zones that abrir creates, with ZonaConfig.padraoRecinto and
     * padraoPonto, when the zona table is empty.
     */
    public static final String ZONA_RECINTO = "SALAO";
    public static final String ZONA_CAIXA = "CAIXA";
    /**
     * Pseudo zone codes under which Bluetooth and Wi-Fi coverage samples are recorded in
     * inventario_amostra. amostrasBluetooth and amostrasWifiMedidas select rows by these same
     * codes.
     */
    public static final String AMOSTRA_BLUETOOTH = "__COBERTURA_BLUETOOTH__";
    public static final String AMOSTRA_WIFI = "__COBERTURA_WIFI__";
    /**
     * 30 minutes, or 1,800,000 ms. It is passed to AvaliadorAlerta as its limit when abrir builds
     * the evaluator.
     */
    private static final long LIMITE_FORA_DE_TURNO_MS = 30L * 60L * 1000L;
    /**
     * An open alert is one with no resolution time. painel shows this count.
     */
    private static final String SELECAO_ALERTAS_ABERTOS =
            "SELECT COUNT(*) FROM alerta WHERE resolvido_em IS NULL";
    /**
     * Counts transitions not attached to any session. painelDeGestao reads it with a default of 0,
     * painel with a default of -1.
     */
    private static final String SELECAO_TRANSICOES_AVULSAS =
            "SELECT COUNT(*) FROM transicao WHERE sessao_id IS NULL";

    private final Context contexto;
    private final BancoSessoesCobertura bancoCobertura;
    private final ObservadorBluetooth observadorBluetooth;
    private final ObservadorRedeWifi observadorRedeWifi;
    private final EcoBanco banco;
    private final ProjetorBanco projetor;
    private final RecomposerBanco recomposer;
    /**
     * These are fixed at opening and only displayed by painel: the recomposition summary, the
     * counts returned by the retention purge, whether the file had no sessions and no transitions,
     * and whether the time zone was recorded during this opening.
     */
    private final String linhaDaAbertura;
    private final long[] corteDeRetencao;
    private final boolean arquivoSemVisita;
    private final boolean fusoAnotadoNestaAbertura;

    /**
     * Set by abrir right after construction and replaced by recomporDoArquivo. Every motor-facing
     * method assumes it is non-null.
     */
    private MotorResidencia motor;
    private AvaliadorAlerta avaliador;
    /**
     * leituraBluetoothDesejada and escolhaFeita start from the config key
     * leitura_bluetooth_desejada and change through marcarLeituraBluetoothDesejada.
     * pedidoDeInicioEmMs holds the last start request, read by aguardandoConfirmacaoDeInicio.
     */
    private boolean bluetoothAtivo;
    private boolean leituraBluetoothDesejada;
    private boolean escolhaFeita;
    private long pedidoDeInicioEmMs;
    /**
     * Built lazily by ponteUsb(). It is set back to null whenever the transport or the saved USB
     * profile may have changed, so the next call rebuilds it.
     */
    private PonteDeSinalUsb ponteUsb;
    private TransporteSerialUsb transporteUsb = TransporteSerialUsb.NENHUM;
    private String estadoBluetooth = "Bluetooth ainda nao iniciado";
    /**
     * Session ceiling per zone code, built once in abrir from the motor zones and handed to every
     * alert evaluation.
     */
    private Map<String, Long> tetosPorZona;
    private RelatorioCobertura.Fonte fonteCobertura;

    /**
     * ticks and ultimoTickEmMs advance only in inspecionarTempo. ultimaAmostraBluetoothEmMs is the
     * liveness mark that provaDeVidaBluetooth checks.
     */
    private long ticks;
    private long ultimoTickEmMs;
    private long ultimaAmostraBluetoothEmMs;

    /**
     * True while a network scan thread is running. It is volatile because the scan thread clears
     * it outside the instance lock and escutaDeRedeEmVoo reads it without locking.
     */
    private volatile boolean escutaRedeEmVoo;
    /**
     * The default source reads Wi-Fi client sessions from bancoCobertura.
     * configurarFonteClientesWifi may replace it, even with null, which relatorioWifi treats as
     * having no data.
     */
    private FonteClientesWifi fonteClientesWifi;
    private LeitorRedeLocal leitorRede;

    private OperacaoLocal(Context contexto, EcoBanco banco, ProjetorBanco projetor,
                          RecomposerBanco recomposer, String linhaDaAbertura, long[] corteDeRetencao,
            boolean arquivoSemVisita, boolean fusoAnotadoNestaAbertura,
            RelatorioCobertura.Fonte fonteCobertura) {
        // The application context is stored and used for the coverage database, the multicast
        // listener, the Wi-Fi state and the Bluetooth service lookup.
        this.contexto = contexto.getApplicationContext();
        this.bancoCobertura = new BancoSessoesCobertura(this.contexto);
        this.observadorBluetooth = new ObservadorBluetooth();
        // Presences still open in the coverage store are handed back to each observer before any
        // new reading arrives. Bluetooth uses the no-argument lookup, Wi-Fi uses its source name.
        observadorBluetooth.restaurarPresencas(bancoCobertura.presencasAbertas());
        this.observadorRedeWifi = new ObservadorRedeWifi();
        observadorRedeWifi.restaurarPresencas(bancoCobertura.presencasAbertas(RelatorioCobertura.Fonte.WIFI.name()));
        // Adapter that answers the Wi-Fi client source's queries straight from bancoCobertura.
        this.fonteClientesWifi = new FonteClientesWifiDoRegistro(new FonteClientesWifiDoRegistro.Registro() {
            @Override public List<SessaoCobertura> consultar(String fonte, long de, long ate) {
                return bancoCobertura.consultar(fonte, de, ate);
            }

            @Override public long inicioContagem(String fonte) {
                return bancoCobertura.inicioContagem(fonte);
            }
        });
        this.leitorRede = new LeitorRedeLocal(new EscutaAnunciosMulticast(this.contexto));
        this.banco = banco;
        this.projetor = projetor;
        this.recomposer = recomposer;
        this.linhaDaAbertura = linhaDaAbertura;
        this.corteDeRetencao = corteDeRetencao;
        this.arquivoSemVisita = arquivoSemVisita;
        this.fusoAnotadoNestaAbertura = fusoAnotadoNestaAbertura;
        this.fonteCobertura = fonteCobertura;
    }

    /**
     * The order of steps matters. The time zone and the default zones are settled before the motor
     * is recomposed, and the purge runs after recomposition. avaliarAlertas comes last because it
     * reads motor, avaliador and tetosPorZona, which are all assigned just before it.
     */
    public static OperacaoLocal abrir(Context contexto) {
        long agora = System.currentTimeMillis();
        EcoBanco banco = new EcoBanco(contexto.getApplicationContext());
        ProjetorBanco projetor = new ProjetorBanco(banco);
        RecomposerBanco recomposer = new RecomposerBanco(banco);
        Map<String, String> config = recomposer.carregarConfig();
        // A missing fuso_instalacao key means the file holds no installation time zone yet. In
        // that case one is recorded now; otherwise the stored one is loaded into the projector.
        boolean fusoAnotadoNestaAbertura = config.get("fuso_instalacao") == null;
        if (fusoAnotadoNestaAbertura) {
            projetor.registrarFusoDeInstalacao(agora);
        } else {
            projetor.fusoDeInstalacao(recomposer.fusoDeInstalacao(config));
        }
        // Seeding happens only on a file with no zones. It writes the policy from config plus the
        // two default zones, all stamped with the same instant, then the default lunch and dinner
        // periods and the default alert rules, which recompor loads below.
        if (banco.contar("zona") == 0L) {
            projetor.registrarPolitica(recomposer.politicaDeConfig(config), agora);
            projetor.criarZona(ZonaConfig.padraoRecinto(ZONA_RECINTO, "Recinto"), agora);
            projetor.criarZona(ZonaConfig.padraoPonto(ZONA_CAIXA, "Caixa"), agora);
            projetor.criarPeriodo(PeriodoOperacao.almocoPadrao());
            projetor.criarPeriodo(PeriodoOperacao.jantarPadrao());
            for (RegraAlerta regra : RegraAlerta.padrao()) {
                projetor.criarRegra(regra);
            }
        }
        MotorResidencia motor = recomposer.motorRecomposto(agora, projetor);
        motor.restaurarModoSono(config.get("modo_sono"));
        RecomposerBanco.Acervo acervo = recomposer.recompor(agora);
        String linhaDaAbertura = acervo.resumo();
        // Returns an array of cut counts. painel prints indexes 0, 1 and 4 of it.
        long[] corteDeRetencao = projetor.purgarVencidas(agora);
        // Evaluated after the purge, so it reflects only the rows left in the file.
        boolean arquivoSemVisita = banco.contar("sessao") == 0L
                && banco.contar("transicao") == 0L;
        OperacaoLocal turno = new OperacaoLocal(contexto, banco, projetor, recomposer,
                linhaDaAbertura, corteDeRetencao, arquivoSemVisita, fusoAnotadoNestaAbertura,
                fonteConfigurada(config.get("fonte_cobertura")));
        // Reading counts as wanted only when the stored value is exactly "1". The choice counts as
        // made whenever the key exists at all, even with another value such as "0".
        turno.leituraBluetoothDesejada = "1".equals(config.get("leitura_bluetooth_desejada"));
        turno.escolhaFeita = config.containsKey("leitura_bluetooth_desejada");
        turno.motor = motor;
        turno.avaliador = new AvaliadorAlerta(acervo.regras, agendaDe(acervo.periodos),
                LIMITE_FORA_DE_TURNO_MS);
        // Alerts still open in the file are given back to the evaluator before the first
        // evaluation.
        turno.avaliador.restaurar(acervo.alertasAbertos);
        turno.tetosPorZona = tetosDe(motor.zonas());
        turno.avaliarAlertas(agora);
        return turno;
    }

    public MotorResidencia motor() {
        return motor;
    }

    public synchronized RelatorioCobertura.Fonte fonteCobertura() {
        return fonteCobertura;
    }

    /**
     * Rejects null, switches the in-memory source and records the change through the projector.
     * From then on, the observe and sample methods of the other source return without doing
     * anything.
     */
    public synchronized void selecionarFonteCobertura(RelatorioCobertura.Fonte fonte, long agora) {
        if (fonte == null) {
            throw new IllegalArgumentException("fonte de cobertura obrigatoria");
        }
        this.fonteCobertura = fonte;
        projetor.fonteCoberturaAlterada(fonte.name(), agora);
    }

    /**
     * Accepts null. relatorioWifi then falls back to an empty sample list.
     */
    public synchronized void configurarFonteClientesWifi(FonteClientesWifi fonte) {
        this.fonteClientesWifi = fonte;
    }

    public EstadoWifiLocal estadoWifiLocal() {
        return EstadoWifiLocal.consultar(contexto);
    }

    public Executor portaDoBanco() {
        return banco;
    }

    /**
     * Reads the full config map from disk on every call. The profile and sounding methods below
     * all build on this fresh read.
     */
    public synchronized Map<String, String> calibragemDoDisco() {
        return recomposer.carregarConfig();
    }

    public synchronized List<String> gravarCalibragem(Map<String, String> pedidos) {
        return projetor.gravarCalibragem(pedidos, System.currentTimeMillis());
    }

    public synchronized Map<FonteDeCalibragem, PerfilDeCalibragem> perfisDoDisco() {
        return PerfilDeCalibragem.todos(calibragemDoDisco());
    }

    /**
     * The projector compares the requests against the current disk config. Only an empty pending
     * list counts as success, and only then is the cached USB bridge dropped so that it picks up
     * the new profile.
     */
    public synchronized List<String> gravarPerfis(Map<String, String> novas) {
        List<String> pendencias = projetor.gravarPerfis(calibragemDoDisco(), novas,
                System.currentTimeMillis());
        if (pendencias.isEmpty()) {
            ponteUsb = null;
        }
        return pendencias;
    }

    /**
     * The bridge is dropped whatever count of differing keys is returned.
     */
    public synchronized int restaurarPadraoDaFonte(FonteDeCalibragem fonte) {
        int divergentes = projetor.restaurarPadraoDaFonte(fonte);
        ponteUsb = null;
        return divergentes;
    }

    /**
     * Opens a noise sounding for the source, using its profile as currently stored on disk.
     */
    public synchronized SondaDeRuidoAmbiente.Abertura abrirSondagem(FonteDeCalibragem fonte, Relogio relogio) {
        return SondaDeRuidoAmbiente.abrir(fonte,
                PerfilDeCalibragem.deChaves(fonte, calibragemDoDisco()), relogio);
    }

    /**
     * Nothing is written when there is no suggestion or it is not usable. The caller gets a
     * one-element list holding the reason instead.
     */
    public synchronized List<String> gravarSondagem(SugestaoDePerfil sugestao, long agora) {
        if (sugestao == null || !sugestao.utilizavel()) {
            return java.util.Collections.singletonList(
                    sugestao == null ? "nenhuma sugestao para guardar" : sugestao.motivo());
        }
        return projetor.gravarSondagem(sugestao.paraChavesDeSondagem(agora), agora);
    }

    /**
     * Requests saved by an earlier sounding for this source. aplicarSugestaoGuardada treats an
     * empty map as nothing saved.
     */
    public synchronized Map<String, String> sugestaoGuardada(FonteDeCalibragem fonte) {
        return PerfilDeCalibragem.pedidosDaSondagem(calibragemDoDisco(), fonte);
    }

    /**
     * Applies a stored sounding through the same projector call as gravarPerfis, so a fully
     * accepted write also drops the USB bridge.
     */
    public synchronized List<String> aplicarSugestaoGuardada(FonteDeCalibragem fonte) {
        Map<String, String> pedidos = sugestaoGuardada(fonte);
        if (pedidos.isEmpty()) {
            return java.util.Collections.singletonList(
                    "nao ha sugestao guardada para " + fonte.nomeDeLoja());
        }
        List<String> pendencias = projetor.gravarPerfis(
                calibragemDoDisco(), pedidos, System.currentTimeMillis());
        if (pendencias.isEmpty()) {
            ponteUsb = null;
        }
        return pendencias;
    }

    public synchronized int descartarSondagem(FonteDeCalibragem fonte) {
        return projetor.descartarSondagem(fonte);
    }

    /**
     * Built on first use from the current transport, the USB_SERIAL profile read from disk and the
     * system clock. Later calls reuse it until a setter or a profile write clears it.
     */
    public synchronized PonteDeSinalUsb ponteUsb() {
        if (ponteUsb == null) {
            ponteUsb = PonteDeSinalUsb.montar(transporteUsb,
                    PerfilDeCalibragem.deChaves(FonteDeCalibragem.USB_SERIAL, calibragemDoDisco()),
                    new Relogio.DoSistema());
        }
        return ponteUsb;
    }

    /**
     * Null is rejected. A new transport invalidates the cached bridge.
     */
    public synchronized void configurarTransporteUsb(TransporteSerialUsb transporte) {
        if (transporte == null) {
            throw new IllegalArgumentException("o transporte serial e obrigatorio");
        }
        this.transporteUsb = transporte;
        ponteUsb = null;
    }

    public synchronized void configurarLeitorRede(LeitorRedeLocal leitor) {
        if (leitor == null) {
            throw new IllegalArgumentException("o leitor de rede local e obrigatorio");
        }
        this.leitorRede = leitor;
    }

    /**
     * Acts only when Wi-Fi is the coverage source and no scan is running. The flag is set under
     * the lock before the thread starts and reset if the start fails, so a failed launch does not
     * block later attempts. The reader is copied to a local, so a later configurarLeitorRede does
     * not affect a scan already running.
     */
    public synchronized void baterLeituraRede(long inicioDaJanela) {
        if (fonteCobertura != RelatorioCobertura.Fonte.WIFI || escutaRedeEmVoo) {
            return;
        }
        escutaRedeEmVoo = true;
        LeitorRedeLocal leitor = leitorRede;
        Thread escuta = new Thread(new Runnable() {
            @Override public void run() {
                escutarRedeLocal(leitor, inicioDaJanela);
            }
        }, "eco-rede");
        try {
            // A daemon thread, so a pending scan does not keep the JVM alive on its own.
            escuta.setDaemon(true);
            escuta.start();
        } catch (Throwable falha) {
            // a escuta nao chegou a partir; libera a proxima tentativa
            escutaRedeEmVoo = false;
            throw falha;
        }
    }

    /**
     * Runs on the scan thread without the instance lock; registrarEstacoesWifi takes the lock
     * itself. A scan that did not listen records nothing. The flag is cleared in finally, so even
     * an exception lets the next baterLeituraRede start a scan.
     */
    private void escutarRedeLocal(LeitorRedeLocal leitor, long inicioDaJanela) {
        try {
            LeitorRedeLocal.Resultado resultado = leitor.varrer();
            if (!resultado.escutou()) {
                return;
            }
            // The stamp is never earlier than the window start. For example, a window start of
            // 10,000 and a clock of 9,500 give 10,000.
            long instante = Math.max(inicioDaJanela, System.currentTimeMillis());
            registrarEstacoesWifi(resultado.aparelhos(), instante);
        } finally {
            escutaRedeEmVoo = false;
        }
    }

    public String estadoLeituraRede() {
        return leitorRede.estadoParaExibir();
    }

    public boolean escutaRedeAtiva() {
        return leitorRede.escutaAtiva();
    }

    /**
     * Ignored unless Bluetooth is the source. When the observer reports a change, closed sessions
     * and open presences are written first and only then confirmed to the observer, so
     * confirmation follows storage. The liveness mark is stamped even when nothing changed.
     */
    public synchronized void observarBluetooth(String endereco, long agora) {
        if (fonteCobertura != RelatorioCobertura.Fonte.BLUETOOTH) {
            return;
        }
        if (observadorBluetooth.observar(endereco, agora)) {
            bancoCobertura.sincronizarBluetooth(observadorBluetooth.sessoesEncerradasPendentes(),
                    observadorBluetooth.exportarPresencas());
            observadorBluetooth.confirmarEncerradas(observadorBluetooth.sessoesEncerradasPendentes().size());
        }
        carimbarProvaDeVida(agora);
    }

    /**
     * Periodic sample: closed sessions and presences are persisted, then the present-device count
     * and new passages are recorded under AMOSTRA_BLUETOOTH.
     */
    public synchronized void amostrarBluetooth(long agora) {
        if (fonteCobertura != RelatorioCobertura.Fonte.BLUETOOTH) {
            return;
        }
        ObservadorBluetooth.Amostra amostra = observadorBluetooth.amostrar(agora);
        persistirEstadoBluetooth(amostra);
        projetor.registrarAmostraCobertura(AMOSTRA_BLUETOOTH, amostra.instante,
                amostra.dispositivosPresentes, amostra.novasPassagens);
        carimbarProvaDeVida(agora);
    }

    /**
     * The mark only moves forward; an older instant leaves it unchanged. For example, a mark of
     * 5,000 and agora of 4,000 keep 5,000.
     */
    private void carimbarProvaDeVida(long agora) {
        if (agora > ultimaAmostraBluetoothEmMs) {
            ultimaAmostraBluetoothEmMs = agora;
        }
    }

    /**
     * Persists first, then confirms exactly the number of sessions just written.
     */
    private void persistirEstadoBluetooth(ObservadorBluetooth.Amostra amostra) {
        bancoCobertura.sincronizarBluetooth(amostra.sessoesEncerradas,
                observadorBluetooth.exportarPresencas());
        observadorBluetooth.confirmarEncerradas(amostra.sessoesEncerradas.size());
    }

    /**
     * Takes a final sample at wall-clock time and persists its closed sessions and presences.
     * Unlike amostrarBluetooth, it does not check the source and records no coverage sample.
     */
    public synchronized void interromperObservacaoBluetooth() {
        persistirEstadoBluetooth(observadorBluetooth.amostrar(System.currentTimeMillis()));
    }

    /**
     * Ignored unless Wi-Fi is the source. It follows the same persist-then-confirm order as
     * Bluetooth, keyed by the WIFI source name, and then records a coverage sample under
     * AMOSTRA_WIFI.
     */
    public synchronized void registrarEstacoesWifi(List<String> estacoes, long agora) {
        if (fonteCobertura != RelatorioCobertura.Fonte.WIFI) {
            return;
        }
        ObservadorRedeWifi.Amostra amostra = observadorRedeWifi.varrer(estacoes, agora);
        bancoCobertura.sincronizarSessoes(RelatorioCobertura.Fonte.WIFI.name(),
                amostra.sessoesEncerradas, observadorRedeWifi.exportarPresencas());
        observadorRedeWifi.confirmarEncerradas(amostra.sessoesEncerradas.size());
        projetor.registrarAmostraCobertura(AMOSTRA_WIFI, amostra.amostra.instante,
                amostra.amostra.estacoesVistas, amostra.amostra.novasPassagens);
    }

    /**
     * Stored sessions are queried from the later of the count start and the period start, so
     * sessions from before a reset are left out. Sessions still open in the matching observer are
     * appended before the report is built.
     */
    public synchronized RelatorioCobertura.Resultado relatorioSessoesCobertura(
            RelatorioCobertura.Fonte fonte, RelatorioCobertura.Periodo periodo, long agora) {
        long inicioContagem = bancoCobertura.inicioContagem(fonte.name());
        long[] intervalo = RelatorioCobertura.intervalo(periodo, agora, projetor.fusoAtual());
        List<SessaoCobertura> sessoes = bancoCobertura.consultar(
                fonte.name(), Math.max(inicioContagem, intervalo[0]), intervalo[1]);
        if (fonte == RelatorioCobertura.Fonte.BLUETOOTH) {
            sessoes.addAll(observadorBluetooth.sessoesParaRelatorio(agora));
        } else if (fonte == RelatorioCobertura.Fonte.WIFI) {
            sessoes.addAll(observadorRedeWifi.sessoesParaRelatorio(agora));
        }
        return RelatorioCobertura.sessoesCobertura(sessoes, fonte, periodo, agora,
                projetor.fusoAtual(), inicioContagem);
    }

    /**
     * Marks a new count start for the source at agora. restaurarContagem asks the coverage store
     * to undo this and returns its answer.
     */
    public synchronized void zerarContagem(RelatorioCobertura.Fonte fonte, long agora) {
        bancoCobertura.zerar(fonte.name(), agora);
    }

    public synchronized boolean restaurarContagem(RelatorioCobertura.Fonte fonte) {
        return bancoCobertura.restaurar(fonte.name());
    }

    /**
     * Merges stored sessions since the count start with sessions still open in the matching
     * observer, then counts the valid ones that overlap the time after the count start.
     */
    public synchronized ContagemAcumulada contagemAcumulada(RelatorioCobertura.Fonte fonte, long agora) {
        long inicioContagem = bancoCobertura.inicioContagem(fonte.name());
        List<SessaoCobertura> sessoes = bancoCobertura.consultar(fonte.name(), inicioContagem, agora);
        if (fonte == RelatorioCobertura.Fonte.BLUETOOTH) {
            sessoes.addAll(observadorBluetooth.sessoesParaRelatorio(agora));
        } else if (fonte == RelatorioCobertura.Fonte.WIFI) {
            sessoes.addAll(observadorRedeWifi.sessoesParaRelatorio(agora));
        }
        // With no reset (inicioContagem of 0), the start becomes the earliest valid entry not
        // after agora, or -1 when there is none. After a reset it stays at the reset instant.
        long menorEntrada = inicioContagem > 0L ? inicioContagem : -1L;
        int contagem = 0;
        for (SessaoCobertura sessao : sessoes) {
            if (sessao.valida && sessao.entrada <= agora
                    && inicioContagem == 0L && (menorEntrada < 0L || sessao.entrada < menorEntrada)) {
                menorEntrada = sessao.entrada;
            }
            // A session counts when its part up to agora overlaps the time after the count start.
            // With start 1,000 and agora 2,000, a session from 500 to 1,500 gives 1,500 > 1,000
            // and counts; a session from 200 to 800 gives 800 > 1,000, which is false.
            if (sessao.valida && Math.min(sessao.saida, agora) > Math.max(sessao.entrada, inicioContagem)) {
                contagem++;
            }
        }
        return new ContagemAcumulada(contagem, menorEntrada);
    }

    /**
     * Null or blank text is rejected; the text is stored trimmed.
     */
    public synchronized void informarEstadoBluetooth(String estado) {
        if (estado == null || estado.trim().isEmpty()) {
            throw new IllegalArgumentException("estado Bluetooth obrigatorio");
        }
        estadoBluetooth = estado.trim();
    }

    public synchronized String estadoBluetooth() {
        return estadoBluetooth;
    }

    /**
     * Turning reading on resets the liveness mark to wall-clock now, so provaDeVidaBluetooth
     * counts from activation. Turning it off leaves the mark as it is.
     */
    public synchronized void marcarBluetoothAtivo(boolean ativa) {
        bluetoothAtivo = ativa;
        if (ativa) {
            ultimaAmostraBluetoothEmMs = System.currentTimeMillis();
        }
    }

    public synchronized boolean bluetoothAtivo() {
        return bluetoothAtivo;
    }

    public synchronized boolean provaDeVidaBluetooth(long agora) {
        return EstadoDaLeitura.provaDeVida(agora, ultimaAmostraBluetoothEmMs);
    }

    /**
     * Returns false when the service is not a BluetoothManager (null included), when there is no
     * adapter, or when the platform refuses access with SecurityException.
     */
    public boolean radioBluetoothLigado() {
        Object servico = contexto.getSystemService(Context.BLUETOOTH_SERVICE);
        if (!(servico instanceof BluetoothManager)) {
            return false;
        }
        try {
            BluetoothAdapter adapter = ((BluetoothManager) servico).getAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException rejeitada) {
            return false;
        }
    }

    public synchronized boolean leituraBluetoothDesejada() {
        return leituraBluetoothDesejada;
    }

    /**
     * Records that a choice was made and hands the new preference, with its time, to the
     * projector.
     */
    public synchronized void marcarLeituraBluetoothDesejada(boolean desejada, long agora) {
        leituraBluetoothDesejada = desejada;
        escolhaFeita = true;
        projetor.leituraBluetoothAlterada(desejada, agora);
    }

    /**
     * ticks and ultimoTickEmMs are read without the instance lock.
     */
    public long ticks() {
        return ticks;
    }

    public long ultimoTickEmMs() {
        return ultimoTickEmMs;
    }

    public synchronized boolean escolhaFeita() {
        return escolhaFeita;
    }

    /**
     * This stamp is what aguardandoConfirmacaoDeInicio compares agora against.
     */
    public synchronized void marcarPedidoDeInicioBluetooth(long agora) {
        pedidoDeInicioEmMs = agora;
    }

    public synchronized boolean aguardandoConfirmacaoDeInicio(long agora) {
        return EstadoDaLeitura.aindaAguardando(agora, pedidoDeInicioEmMs);
    }

    public boolean escutaDeRedeEmVoo() {
        return escutaRedeEmVoo;
    }

    public boolean algumaJanelaDeRedeExecutada() {
        return leitorRede.algumaJanelaExecutada();
    }

    public long escritasNoArquivo() {
        return projetor.totalDeEscritas();
    }

    public long saltosNoArquivo() {
        return projetor.totalDeSaltos();
    }

    /**
     * Bad input is answered with a recusa text: sleep mode, a blank tag or a blank zone. Tag and
     * zone are trimmed and upper-cased, so " ab12 " becomes "AB12". A tag with no active catalog
     * entry is reported without calling the motor. The motor's IllegalArgumentException is also
     * turned into a recusa.
     */
    public String marcarEntrada(String codigoTag, String codigoZona, long agora) {
        if (motor.estaDormindo()) {
            return recusa("a operacao esta dormindo; aperte ACORDAR antes de continuar");
        }
        String tag = normalizar(codigoTag);
        if (tag.length() == 0) {
            return recusa("digite o codigo da etiqueta antes de marcar entrada");
        }
        String zona = normalizar(codigoZona);
        if (zona.length() == 0) {
            return recusa("escolha a zona do recinto antes de marcar entrada");
        }
        if (motor.catalogo().buscarAtiva(tag) == null) {
            return "ENTRADA " + tag + " em " + zona + " -> nada gravado | "
                    + porqueSemVisita(tag, zona);
        }
        try {
            Transicao transicao = motor.marcarEntradaManual(tag, zona, agora);
            // Alerts are evaluated right after the transition, so the stored alerts match the new
            // motor state.
            avaliarAlertas(agora);
            Sessao aberta = motor.sessaoDaTag(tag);
            String resposta = "ENTRADA " + tag + " em " + zona + " -> "
                    + transicao.tipo() + " (" + transicao.motivo() + ")";
            // When the motor has no open session for the tag afterwards, porqueSemVisita explains
            // why, for example a point zone.
            resposta += aberta != null ? linhaDaSessao(aberta, agora)
                    : " | " + porqueSemVisita(tag, zona);
            return resposta;
        } catch (IllegalArgumentException motivo) {
            return recusa(motivo.getMessage());
        }
    }

    /**
     * A blank object code falls back to the tag, and so does a null or blank name. The row is
     * written through the projector first, then the same tag goes into the motor's in-memory
     * catalog, so entries work without reloading. The unit is always MESA.
     */
    public String cadastrarEtiqueta(String codigoTag, String codigoObjeto, String nome, long agora) {
        if (motor.estaDormindo()) {
            return recusa("a operacao esta dormindo; aperte ACORDAR antes de continuar");
        }
        String tag = normalizar(codigoTag);
        if (tag.length() == 0) {
            return recusa("digite o codigo da etiqueta antes de cadastrar");
        }
        String objeto = normalizar(codigoObjeto);
        if (objeto.length() == 0) {
            objeto = tag;
        }
        String apelido = nome == null ? tag : nome.trim();
        if (apelido.length() == 0) {
            apelido = tag;
        }
        boolean repetida = projetor.registrarTag(tag, UnidadeSessao.MESA, objeto, apelido, agora);
        motor.catalogo().registrar(tag, UnidadeSessao.MESA, objeto, apelido);
        return "CADASTRO " + tag + " como " + UnidadeSessao.MESA.rotulo() + " " + apelido
                + " (objeto " + objeto + ")" + (repetida ? " - linha ja existia, atualizada" : " - linha nova")
                + " | catalogo do motor: " + motor.catalogo().tamanho() + " etiqueta(s)";
    }

    /**
     * Unlike marcarEntrada, there is no catalog check and no catch. The motor decides, and any
     * exception it throws reaches the caller.
     */
    public String marcarSaida(String codigoTag, long agora) {
        if (motor.estaDormindo()) {
            return recusa("a operacao esta dormindo; aperte ACORDAR antes de continuar");
        }
        String tag = normalizar(codigoTag);
        if (tag.length() == 0) {
            return recusa("digite o codigo da etiqueta antes de marcar saida");
        }
        Transicao transicao = motor.marcarSaidaManual(tag, agora);
        avaliarAlertas(agora);
        return "SAIDA " + tag + " -> " + transicao.tipo() + " (" + transicao.motivo() + ")";
    }

    /**
     * The motor resolves time-based transitions, alerts are evaluated, and then the tick counter
     * and last-tick time advance. Returns how many transitions occurred.
     */
    public int inspecionarTempo(long agora) {
        List<Transicao> transicoes = motor.inspecionarTempo(agora);
        avaliarAlertas(agora);
        ticks++;
        ultimoTickEmMs = agora;
        return transicoes.size();
    }

    /**
     * Gives the evaluator the motor's current inventory, the per-zone ceilings and both pause
     * lists. The outcome is written through the projector, and the return value is the number of
     * alerts fired in this pass.
     */
    public int avaliarAlertas(long agora) {
        AvaliadorAlerta.Resultado resultado = avaliador.avaliar(
                motor.inventarioAtual(agora, null), agora, tetosPorZona,
                motor.pausasAlertas(agora), motor.pausasDesdeUltimoSinal(agora));
        projetor.registrarAlertas(resultado, agora);
        return resultado.disparados.size();
    }

    /**
     * Only a real change into sleep mode triggers an alert evaluation.
     */
    public String dormir(long agora) {
        if (!motor.dormir(agora)) {
            return "a operacao ja esta dormindo";
        }
        avaliarAlertas(agora);
        return "MODO DORMINDO: visitas mantidas e alertas por tempo pausados";
    }

    public String acordar(long agora) {
        if (!motor.acordar(agora)) {
            return "a operacao ja esta ativa";
        }
        // Time that passed during sleep is inspected at once. This calls the motor directly, so
        // ticks does not advance.
        List<Transicao> resolvidas = motor.inspecionarTempo(agora);
        int novos = avaliarAlertas(agora);
        return "MODO ACORDADO: " + resolvidas.size() + " transicao(oes) retomada(s), "
                + novos + " novo(s) alerta(s)";
    }

    public boolean estaDormindo() {
        return motor.estaDormindo();
    }

    public TimeZone fusoAtual() {
        return projetor.fusoAtual();
    }

    /**
     * Refused in sleep mode. Only the motor is replaced, and its sleep mode is restored from
     * config read now. avaliador and tetosPorZona keep what abrir built.
     */
    public void recomporDoArquivo(long agora) {
        if (motor.estaDormindo()) {
            throw new IllegalStateException("operacao em modo dormir; acorde antes de reler o arquivo");
        }
        motor = recomposer.motorRecomposto(agora, projetor);
        motor.restaurarModoSono(recomposer.carregarConfig().get("modo_sono"));
    }

    /**
     * A blank filter means all zones. The day starts at midnight in the installation time zone, so
     * 14:30 becomes 00:00 of the same date, and visits run from there to agora.
     */
    public PainelDeGestao painelDeGestao(String zonaFiltro, long agora) {
        String zona = normalizar(zonaFiltro);
        if (zona.length() == 0) {
            zona = PainelDeGestao.TODAS_AS_ZONAS;
        }
        Calendar dia = Calendar.getInstance(projetor.fusoAtual());
        dia.setTimeInMillis(agora);
        dia.set(Calendar.HOUR_OF_DAY, 0);
        dia.set(Calendar.MINUTE, 0);
        dia.set(Calendar.SECOND, 0);
        dia.set(Calendar.MILLISECOND, 0);
        List<Sessao> visitas = recomposer.visitasDoIntervalo(
                dia.getTimeInMillis(), agora, zona, agora);
        // Every target identifier that appears in the alerta table, resolved or not.
        Set<String> marcadas = new HashSet<>();
        for (Executor.Fila linha : banco.consultar(
                "SELECT DISTINCT identificador_alvo FROM alerta")) {
            marcadas.add(linha.texto(0));
        }
        return PainelDeGestao.montar(visitas, motor.catalogo(), motor.zonas(),
                recomposer.carregarAlertasAbertos(), marcadas, zona,
                projetor.fusoAtual(), agora,
                banco.primeiroLongo(SELECAO_TRANSICOES_AVULSAS, 0L),
                motor.contadorDivergencias(), motor.estaDormindo());
    }

    /**
     * Measured Bluetooth samples take priority. Only when the window has none does the report fall
     * back to visit sessions, each tagged with the technology of its first transition.
     */
    public RelatorioCobertura.Resultado relatorioBluetooth(RelatorioCobertura.Periodo periodo, String zona, long agora) {
        long[] intervalo = RelatorioCobertura.intervalo(periodo, agora, projetor.fusoAtual());
        List<RelatorioCobertura.AmostraBluetooth> amostras = amostrasBluetooth(intervalo);
        if (!amostras.isEmpty()) {
            return RelatorioCobertura.bluetoothObservado(
                    amostras, periodo, agora, projetor.fusoAtual(),
                    observadorBluetooth.janelaSemSinalMs(),
                    bancoCobertura.inicioContagem(RelatorioCobertura.Fonte.BLUETOOTH.name()));
        }
        String zonaFiltro = normalizar(zona);
        if (zonaFiltro.length() == 0) {
            zonaFiltro = PainelDeGestao.TODAS_AS_ZONAS;
        }
        // The visit end is passed as intervalo[1] - 1, while the SQL below uses entrada_em <
        // intervalo[1].
        List<Sessao> visitas = recomposer.visitasDoIntervalo(
                intervalo[0], intervalo[1] - 1L, zonaFiltro, agora);
        // Sessions in state INVALIDA are excluded. The zone code is put into the SQL through
        // EsquemaBanco.texto.
        String predicado = " WHERE s.entrada_em >= " + intervalo[0]
                + " AND s.entrada_em < " + intervalo[1]
                + " AND s.estado <> 'INVALIDA'";
        if (zonaFiltro != null) {
            predicado += " AND s.codigo_zona = " + EsquemaBanco.texto(zonaFiltro);
        }
        // For each session, the subquery takes the technology of the transition with the lowest
        // id.
        List<Executor.Fila> tecnologias = banco.consultar(
                "SELECT s.id_local, (SELECT t.tecnologia FROM transicao t WHERE t.sessao_id = s.id "
                        + "ORDER BY t.id LIMIT 1) FROM sessao s" + predicado);
        Map<String, Tecnologia> porTag = new HashMap<>();
        // Sessions without transitions give a null technology and are skipped. A repeated id_local
        // keeps the last row read. Tecnologia.valueOf throws if the stored text is not a constant
        // of the enum.
        for (Executor.Fila linha : tecnologias) {
            if (!linha.nulo(1)) {
                porTag.put(linha.texto(0), Tecnologia.valueOf(linha.texto(1)));
            }
        }
        return RelatorioCobertura.bluetooth(visitas, porTag, periodo, agora, projetor.fusoAtual());
    }

    /**
     * The same observed-sample report but without the fallback; an empty window is passed through
     * as it is.
     */
    public RelatorioCobertura.Resultado relatorioBluetoothObservado(RelatorioCobertura.Periodo periodo, long agora) {
        long[] intervalo = RelatorioCobertura.intervalo(periodo, agora, projetor.fusoAtual());
        return RelatorioCobertura.bluetoothObservado(
                amostrasBluetooth(intervalo), periodo, agora, projetor.fusoAtual(),
                observadorBluetooth.janelaSemSinalMs(),
                bancoCobertura.inicioContagem(RelatorioCobertura.Fonte.BLUETOOTH.name()));
    }

    /**
     * Reads rows stored under AMOSTRA_BLUETOOTH in time order. The lower bound starts 90,000 ms
     * before the window and is clamped at 0: a window start of 50,000 gives 0, and 200,000 gives
     * 110,000.
     */
    private List<RelatorioCobertura.AmostraBluetooth> amostrasBluetooth(long[] intervalo) {
        List<Executor.Fila> medicoes = banco.consultar(
                "SELECT instante, em_curso, pendentes FROM inventario_amostra"
                        + " WHERE codigo_zona = " + EsquemaBanco.texto(AMOSTRA_BLUETOOTH)
                        + " AND instante >= " + Math.max(0L, intervalo[0] - 90_000L)
                        + " AND instante <= " + intervalo[1]
                        + " ORDER BY instante");
        List<RelatorioCobertura.AmostraBluetooth> amostras = new ArrayList<>();
        for (Executor.Fila medicao : medicoes) {
            amostras.add(new RelatorioCobertura.AmostraBluetooth(
                    medicao.longo(0), medicao.inteiro(1), medicao.inteiro(2)));
        }
        return amostras;
    }

    /**
     * Measured Wi-Fi samples come first; otherwise the client source is used, read under the lock
     * because this method is not synchronized. A null source yields a report over an empty list,
     * and an IOException from the source reaches the caller.
     */
    public RelatorioCobertura.Resultado relatorioWifi(RelatorioCobertura.Periodo periodo, long agora)
            throws IOException {
        long[] intervalo = RelatorioCobertura.intervalo(periodo, agora, projetor.fusoAtual());
        long janelaSemSinal = observadorRedeWifi.janelaSemSinalMs();
        long referencia = bancoCobertura.inicioContagem(RelatorioCobertura.Fonte.WIFI.name());
        List<RelatorioCobertura.AmostraWifi> amostras = amostrasWifiMedidas(intervalo);
        if (!amostras.isEmpty()) {
            return RelatorioCobertura.wifi(amostras, periodo, agora, projetor.fusoAtual(),
                    janelaSemSinal, referencia);
        }
        FonteClientesWifi fonte;
        synchronized (this) {
            fonte = fonteClientesWifi;
        }
        if (fonte == null) {
            return RelatorioCobertura.wifi(
                    new ArrayList<RelatorioCobertura.AmostraWifi>(), periodo, agora,
                    projetor.fusoAtual(), janelaSemSinal, referencia);
        }
        return RelatorioCobertura.wifi(fonte.consultarAmostras(intervalo[0], intervalo[1]), periodo, agora,
                projetor.fusoAtual(), janelaSemSinal, referencia);
    }

    /**
     * The same query and time bounds as amostrasBluetooth, but for rows under AMOSTRA_WIFI.
     */
    private List<RelatorioCobertura.AmostraWifi> amostrasWifiMedidas(long[] intervalo) {
        List<Executor.Fila> medicoes = banco.consultar(
                "SELECT instante, em_curso, pendentes FROM inventario_amostra"
                        + " WHERE codigo_zona = " + EsquemaBanco.texto(AMOSTRA_WIFI)
                        + " AND instante >= " + Math.max(0L, intervalo[0] - 90_000L)
                        + " AND instante <= " + intervalo[1]
                        + " ORDER BY instante");
        List<RelatorioCobertura.AmostraWifi> amostras = new ArrayList<>();
        for (Executor.Fila medicao : medicoes) {
            amostras.add(new RelatorioCobertura.AmostraWifi(
                    medicao.longo(0), medicao.inteiro(1), medicao.inteiro(2)));
        }
        return amostras;
    }

    public List<ZonaConfig> zonasParaSelecao() {
        return motor.zonas();
    }

    /**
     * Tag of the most recent transition without a session, ordered by decision time.
     */
    public String etiquetaAvulsaSugerida() {
        return banco.primeiroTexto("SELECT codigo_tag FROM transicao WHERE sessao_id IS NULL ORDER BY instante_decisao DESC LIMIT 1");
    }

    /**
     * Builds a multi-line diagnostic text. The schema upgrade failure appears only when EcoBanco
     * reports one, and counts read with primeiroLongo use -1 as their default.
     */
    public String painel(long agora) {
        StringBuilder saida = new StringBuilder();
        saida.append("arquivo drateza_eco.db (esquema v3)");
        saida.append(arquivoSemVisita ? " - casinha semeada agora" : " - ja existia");
        saida.append('\n');
        String aviso = EcoBanco.falhaDeSubida();
        if (aviso != null) {
            saida.append("subida do esquema: ").append(aviso).append('\n');
        }
        saida.append("na abertura: ").append(linhaDaAbertura).append("\n");
        saida.append("fuso de instalacao: ").append(projetor.fusoAtual().getID())
                .append(fusoAnotadoNestaAbertura
                        ? " (anotado nesta abertura)" : " (ja estava no arquivo)").append("\n");
        saida.append("retencao: leituras cortadas=").append(corteDeRetencao[0])
                .append(" amostras cortadas=").append(corteDeRetencao[1])
                .append(" janelas cortadas=").append(corteDeRetencao[4]).append("\n");
        saida.append("abertas do motor: ").append(motor.abertas().size())
                .append(" | modo: ").append(motor.estaDormindo() ? "dormindo" : "acordado");
        for (Sessao sessao : motor.abertas()) {
            saida.append(linhaDaSessao(sessao, agora));
        }
        saida.append("\nemendas do turno: ").append(motor.contadorEmendas())
                .append(" | leituras=").append(motor.contadorLeituras())
                .append(" rejeitadas=").append(motor.contadorRejeitadas())
                .append(" avulsas=").append(motor.contadorAvulsas())
                .append(" divergencias=").append(motor.contadorDivergencias());
        saida.append("\ncatalogo do motor: ").append(motor.catalogo().tamanho())
                .append(" etiqueta(s) | avisos abertos do avaliador: ")
                .append(avaliador.abertos().size());
        // Shows "parado" while no tick has happened yet; otherwise it shows the seconds since the
        // last tick.
        saida.append("\nrelogio: ticks=").append(ticks)
                .append(ultimoTickEmMs == 0L ? " (parado)" : " (ha " + segundosDesde(ultimoTickEmMs, agora) + "s)")
                .append(" | escritas=").append(projetor.totalDeEscritas())
                .append(" saltos=").append(projetor.totalDeSaltos());
        saida.append("\nno arquivo: sessoes=").append(banco.contar("sessao"))
                .append(" transicoes=").append(banco.contar("transicao"))
                .append(" sem visita=").append(banco.primeiroLongo(SELECAO_TRANSICOES_AVULSAS, -1L))
                .append(" leituras=").append(banco.contar("leitura"))
                .append(" tags=").append(banco.contar("tag"))
                .append(" alertas=").append(banco.contar("alerta"))
                .append(" abertos=").append(banco.primeiroLongo(SELECAO_ALERTAS_ABERTOS, -1L));
        saida.append("\ninventario do motor: ").append(motor.inventarioAtual(agora, null).toString());
        return saida.toString();
    }

    /**
     * Three cases, checked in order: a tag without an active catalog entry, a zone that exists and
     * is not an area, and otherwise a plain statement that no visit is open. An unknown zone code
     * falls to the last case.
     */
    private String porqueSemVisita(String tag, String zona) {
        if (motor.catalogo().buscarAtiva(tag) == null) {
            return "visita nao abriu: etiqueta " + tag
                    + " sem cadastro ativo no catalogo (aperte CADASTRAR e depois ENTRADA)";
        }
        ZonaConfig zonaLida = motor.zona(zona);
        if (zonaLida != null && !zonaLida.ehArea()) {
            return "a zona " + zona
                    + " e ponto: ela divide uma visita ja aberta, nao abre uma nova";
        }
        return "o motor nao tem visita aberta para " + tag;
    }

    /**
     * Adds the periods in list order.
     */
    private static AgendaPeriodos agendaDe(List<PeriodoOperacao> periodos) {
        AgendaPeriodos agenda = new AgendaPeriodos();
        for (int i = 0; i < periodos.size(); i++) {
            agenda.adicionar(periodos.get(i));
        }
        return agenda;
    }

    /**
     * Maps each zone code to its session ceiling; a repeated code keeps the value of the last
     * zone.
     */
    private static Map<String, Long> tetosDe(List<ZonaConfig> zonas) {
        Map<String, Long> tetos = new HashMap<>();
        for (int i = 0; i < zonas.size(); i++) {
            ZonaConfig zona = zonas.get(i);
            tetos.put(zona.codigo(), zona.tetoSessaoMs());
        }
        return tetos;
    }

    /**
     * A missing or blank value means BLUETOOTH. Any other unknown name stops abrir with
     * IllegalStateException instead of falling back.
     */
    private static RelatorioCobertura.Fonte fonteConfigurada(String valor) {
        if (valor == null || valor.trim().isEmpty()) {
            return RelatorioCobertura.Fonte.BLUETOOTH;
        }
        try {
            return RelatorioCobertura.Fonte.valueOf(valor.trim());
        } catch (IllegalArgumentException rejeitada) {
            throw new IllegalStateException("fonte de cobertura invalida no arquivo: " + valor, rejeitada);
        }
    }

    /**
     * Minutes and seconds are truncated by integer division. An entry 150,000 ms ago gives 2min,
     * and a tempoEmendaCegoMs of 4,500 gives 4s. A null session gives an empty text.
     */
    private String linhaDaSessao(Sessao sessao, long agora) {
        if (sessao == null) {
            return "";
        }
        return " | " + sessao.codigoTag() + " em " + sessao.codigoZona()
                + " ha " + (agora - sessao.entradaEm()) / 60000L + "min"
                + " emendas=" + sessao.contadorEmendas()
                + " cegoEmenda=" + sessao.tempoEmendaCegoMs() / 1000L + "s";
    }

    private static String recusa(String motivo) {
        return "recusa: " + motivo;
    }

    /**
     * Null becomes empty. Locale.ROOT makes the upper-casing independent of the device language,
     * so "i" always becomes "I".
     */
    private static String normalizar(String texto) {
        return texto == null ? "" : texto.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Whole seconds, truncated: 2,999 ms gives 2.
     */
    private static long segundosDesde(long desdeEmMs, long agora) {
        return (agora - desdeEmMs) / 1000L;
    }

    /**
     * Result of contagemAcumulada. sessoes is the number of counted sessions, and inicio is the
     * reset instant, the earliest valid entry, or -1.
     */
    public static final class ContagemAcumulada {
        public final int sessoes;
        public final long inicio;

        private ContagemAcumulada(int sessoes, long inicio) {
            this.sessoes = sessoes;
            this.inicio = inicio;
        }
    }

}
