/*
 * Runs a foreground Android service that keeps a BLE scan and a repeating classic discovery going
 * while the shared OperacaoLocal has Bluetooth selected as the source, the operator wants reading,
 * and permissions are held. Each device seen is forwarded to observarBluetooth with the current
 * time, and amostrarBluetooth is called every 30 seconds. Every callback first passes through
 * validarLeitura, which ends the whole reading through encerrarLeitura on the first failed
 * condition. encerrarLeitura records the stop and calls stopSelf. onDestroy then releases the
 * scan, discovery, receiver and notification. Scheduling uses a main-looper Handler, and the state
 * flags are plain fields.
 */
package br.com.drateza.eco.aparelho;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import br.com.drateza.eco.dominio.EncerramentoSeguro;
import br.com.drateza.eco.dominio.RelatorioCobertura;

import java.util.List;

public final class ServicoLeituraBluetooth extends Service {
	static final long INTERVALO_AMOSTRA_MS = 30_000L;
	/**
	 * Delay before classic discovery is started again, both after a discovery-finished broadcast
	 * and as a periodic retry.
	 */
	private static final long INTERVALO_DESCOBERTA_MS = 15_000L;
	private static final String CANAL_NOTIFICACAO = "eco-cobertura-bluetooth";
	private static final int ID_NOTIFICACAO = 7301;
	private final Handler agendador = new Handler(Looper.getMainLooper());
	private BluetoothAdapter adaptador;
	private BluetoothLeScanner leitorBle;
	private boolean receptorRegistrado;
	/**
	 * One-way within this instance: once set, nothing clears it, so later start commands only stop
	 * the service.
	 */
	private boolean encerrando;
	/**
	 * True only between a successful start and the first shutdown, and validarLeitura refuses
	 * everything while it is false.
	 */
	private boolean leituraIniciada;
	/**
	 * The finally block runs even after the catch returns. Any path that called encerrarLeitura
	 * has already cleared leituraIniciada, so the repost is skipped and the sampling loop ends.
	 */
	private final Runnable amostrar = new Runnable() {
		public void run() {
			try {
				if (validarLeitura()) ((EcoAplicacao) getApplication()).operacao().amostrarBluetooth(System.currentTimeMillis());
			} catch (RuntimeException e) {
				encerrarLeitura("Leitura interrompida: falha ao gravar a amostra. Toque em retomar.");
				return;
			} finally {
				// reagenda a proxima amostra enquanto a leitura seguir ativa
				if (leituraIniciada) agendador.postDelayed(this, INTERVALO_AMOSTRA_MS);
			}
		}
	};
	private final Runnable iniciarDescoberta = new Runnable() { public void run() { iniciarDescobertaClassica(); } };
	/**
	 * A null result or device is passed on as null, and observar drops it.
	 */
	private final ScanCallback retornoBle = new ScanCallback() {
		public void onScanResult(int tipo, ScanResult resultado) { observar(resultado == null ? null : resultado.getDevice()); }
		public void onBatchScanResults(List<ScanResult> resultados) {
			if (resultados == null) return;
			for (ScanResult resultado : resultados) observar(resultado == null ? null : resultado.getDevice());
		}
		public void onScanFailed(int erro) {
			// If validarLeitura fails, it has already ended the reading with its own reason, so
			// the BLE error message is used only when everything else is still valid.
			if (validarLeitura()) encerrarLeitura("Leitura interrompida: BLE falhou (erro " + erro + "). Toque em retomar para tentar novamente.");
		}
	};
	private final BroadcastReceiver receptorClassico = new BroadcastReceiver() {
		public void onReceive(Context contexto, Intent intencao) {
			if (!validarLeitura()) return;
			String acao = intencao.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(acao)) {
				BluetoothDevice dispositivo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
						? intencao.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class)
						: (BluetoothDevice) intencao.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				observar(dispositivo);
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(acao)) {
				// A missing extra yields ERROR, which is neither off state, so the broadcast is
				// ignored.
				int estado = intencao.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				if (estado == BluetoothAdapter.STATE_OFF || estado == BluetoothAdapter.STATE_TURNING_OFF) {
					encerrarLeitura("Bluetooth desligado no aparelho");
				}
			} else if (!encerrando && BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(acao)) {
				// Removing before reposting keeps at most one restart pending, even with the
				// periodic retry also queued.
				agendador.removeCallbacks(iniciarDescoberta);
				agendador.postDelayed(iniciarDescoberta, INTERVALO_DESCOBERTA_MS);
			}
		}
	};

	@Override public void onCreate() { super.onCreate(); criarCanal(); }

	/**
	 * Stop conditions are checked in the same order as validarLeitura, and each returns
	 * START_NOT_STICKY after recording its reason. A repeated start while reading is active only
	 * forces an immediate sample.
	 */
	@Override
	public int onStartCommand(Intent intencao, int sinalizadores, int inicio) {
		OperacaoLocal operacao = ((EcoAplicacao) getApplication()).operacao();
		if (encerrando) {
			stopSelf();
			return START_NOT_STICKY;
		}
		if (operacao.fonteCobertura() != RelatorioCobertura.Fonte.BLUETOOTH) {
			encerrarLeitura("Leitura Bluetooth pausada: fonte Wi-Fi selecionada");
			return START_NOT_STICKY;
		}
		if (!operacao.leituraBluetoothDesejada()) {
			encerrarLeitura("Leitura Bluetooth pausada pelo operador");
			return START_NOT_STICKY;
		}
		if (!temPermissoes()) {
			encerrarLeitura("Bluetooth pausado: permissao de leitura indisponivel");
			return START_NOT_STICKY;
		}
		if (leituraIniciada) {
			if (!validarLeitura()) return START_NOT_STICKY;
			agendador.removeCallbacks(amostrar);
			agendador.post(amostrar);
			return START_STICKY;
		}
		// The foreground notification is raised before scanning starts. If iniciarVarredura fails,
		// the reason it wrote through informarEstadoBluetooth is read back for encerrarLeitura.
		try {
			iniciarEmPrimeiroPlano();
			if (!iniciarVarredura(operacao)) {
				encerrarLeitura(operacao.estadoBluetooth());
				return START_NOT_STICKY;
			}
		} catch (IllegalStateException | SecurityException e) {
			encerrarLeitura("Android nao permitiu iniciar. Toque em retomar para tentar novamente.");
			return START_NOT_STICKY;
		}
		// Set only after success, so until this line validarLeitura rejects any scan or broadcast
		// result and observar ignores it.
		leituraIniciada = true;
		operacao.marcarBluetoothAtivo(true);
		agendador.removeCallbacks(amostrar);
		agendador.post(amostrar);
		return START_STICKY;
	}

	/**
	 * Android 12 and later need scan, connect and fine location; older versions check only fine
	 * location.
	 */
	private boolean temPermissoes() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}
		return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * On Android 10 and later the service declares the connected-device foreground type.
	 */
	private void iniciarEmPrimeiroPlano() {
		Notification notificacao = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(this, CANAL_NOTIFICACAO) : new Notification.Builder(this))
				.setSmallIcon(android.R.drawable.ic_menu_search)
				.setContentTitle("DrateZa Eco: leitura Bluetooth").setContentText("Observacao aproximada; enderecos nao sao gravados")
				.setOngoing(true).setCategory(Notification.CATEGORY_SERVICE).build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(ID_NOTIFICACAO, notificacao, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
		} else {
			startForeground(ID_NOTIFICACAO, notificacao);
		}
	}

	/**
	 * Order matters. The receiver is registered before discovery starts so found and finished
	 * broadcasts are not missed. Success needs either a BLE scanner or a running classic
	 * discovery. Each refusal reports its reason and returns false.
	 */
	private boolean iniciarVarredura(OperacaoLocal operacao) {
		BluetoothManager gerenciador = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		adaptador = gerenciador == null ? null : gerenciador.getAdapter();
		if (adaptador == null) {
			operacao.informarEstadoBluetooth("Bluetooth nao disponivel neste aparelho");
			return false;
		}
		try {
			if (!adaptador.isEnabled()) {
				operacao.informarEstadoBluetooth("Bluetooth desligado no aparelho");
				return false;
			}
			registrarReceptor();
			leitorBle = adaptador.getBluetoothLeScanner();
			if (leitorBle != null) {
				ScanSettings ajustes = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
						.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
						.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT).build();
				// Null filters report every advertiser; low latency, all matches and aggressive
				// matching favour catching short or weak advertisements.
				leitorBle.startScan(null, ajustes, retornoBle);
			}
			// An already-running discovery is reused instead of being restarted.
			boolean descobrindo = adaptador.isDiscovering() || adaptador.startDiscovery();
			if (leitorBle == null && !descobrindo) {
				operacao.informarEstadoBluetooth("Android nao iniciou a descoberta Bluetooth. Toque em retomar.");
				return false;
			}
			// Scheduled even when discovery is running, so discovery is retried if a finished
			// broadcast never arrives.
			agendador.postDelayed(iniciarDescoberta, INTERVALO_DESCOBERTA_MS);
			informarEstadoDaVarredura(descobrindo);
			return true;
		} catch (SecurityException e) {
			operacao.informarEstadoBluetooth("Bluetooth pausado: permissao de leitura indisponivel");
			return false;
		}
	}

	private void registrarReceptor() {
		IntentFilter filtro = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filtro.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filtro.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receptorClassico, filtro, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receptorClassico, filtro);
		}
		// Recorded so onDestroy unregisters only a receiver that was actually registered.
		receptorRegistrado = true;
	}

	/**
	 * Reading stops only when both classic discovery and BLE are unavailable. For example,
	 * startDiscovery returning false with a BLE scanner present reports "Leitura BLE solicitada;
	 * descoberta classica indisponivel" and schedules another try in 15 seconds.
	 */
	private void iniciarDescobertaClassica() {
		if (!validarLeitura()) return;
		try {
			boolean descobrindo = adaptador.isDiscovering() || adaptador.startDiscovery();
			if (!descobrindo && leitorBle == null) {
				encerrarLeitura("Android nao iniciou a descoberta Bluetooth. Toque em retomar.");
				return;
			}
			informarEstadoDaVarredura(descobrindo);
			agendador.removeCallbacks(iniciarDescoberta);
			agendador.postDelayed(iniciarDescoberta, INTERVALO_DESCOBERTA_MS);
		} catch (SecurityException e) {
			encerrarLeitura("Bluetooth pausado: permissao de leitura indisponivel");
		}
	}

	private void informarEstadoDaVarredura(boolean descobrindo) {
		String estado;
		if (leitorBle == null) {
			estado = "Descoberta classica ativa; BLE indisponivel";
		} else if (descobrindo) {
			estado = "BLE e descoberta classica ativos; estimativas sujeitas a anuncios e enderecos aleatorios";
		} else {
			estado = "Leitura BLE solicitada; descoberta classica indisponivel";
		}
		// On Android 10 and later, the state text warns when background location is not granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				&& checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			estado += "; Android pode limitar leituras em segundo plano";
		}
		informarEstado(estado);
	}

	/**
	 * Gate for every callback. It returns false without side effects when already closing or not
	 * started. Otherwise the first failing check ends the reading with its own message.
	 * adaptador.isEnabled can throw SecurityException, which is treated as a missing permission.
	 */
	private boolean validarLeitura() {
		if (encerrando || !leituraIniciada) return false;
		OperacaoLocal operacao = ((EcoAplicacao) getApplication()).operacao();
		if (operacao.fonteCobertura() != RelatorioCobertura.Fonte.BLUETOOTH) {
			encerrarLeitura("Leitura Bluetooth pausada: fonte Wi-Fi selecionada");
			return false;
		}
		if (!operacao.leituraBluetoothDesejada()) {
			encerrarLeitura("Leitura Bluetooth pausada pelo operador");
			return false;
		}
		if (!temPermissoes()) {
			encerrarLeitura("Bluetooth pausado: permissao de leitura indisponivel");
			return false;
		}
		try {
			if (adaptador == null || !adaptador.isEnabled()) {
				encerrarLeitura("Bluetooth desligado no aparelho");
				return false;
			}
			return true;
		} catch (SecurityException e) {
			encerrarLeitura("Bluetooth pausado: permissao de leitura indisponivel");
			return false;
		}
	}

	private void encerrarLeitura(String estado) {
		// Idempotent: a second call, for example from a callback already queued, returns at once.
		if (encerrando) return;
		encerrando = true;
		leituraIniciada = false;
		// Pending runnables are cleared before persistence runs, so no sample or discovery restart
		// fires during or after shutdown.
		agendador.removeCallbacks(amostrar);
		agendador.removeCallbacks(iniciarDescoberta);
		final OperacaoLocal operacao = ((EcoAplicacao) getApplication()).operacao();
		if (!EncerramentoSeguro.executar(
				new EncerramentoSeguro.Passo("gravacao do estado aberto", new Runnable() {
					public void run() { operacao.interromperObservacaoBluetooth(); }
				}),
				new EncerramentoSeguro.Passo("marca de leitura ativa", new Runnable() {
					public void run() { operacao.marcarBluetoothAtivo(false); }
				})).limpo()) estado = "Leitura interrompida: falha ao gravar a parada. Toque em retomar.";
		informarEstado(estado);
		// Releasing the scan, discovery, receiver and notification is left to onDestroy, which
		// stopSelf leads to.
		stopSelf();
	}

	/**
	 * Only non-empty addresses are forwarded. getAddress may throw SecurityException, which ends
	 * the reading.
	 */
	private void observar(BluetoothDevice dispositivo) {
		if (dispositivo == null || !validarLeitura()) return;
		try {
			String endereco = dispositivo.getAddress();
			if (endereco != null && endereco.length() > 0) {
				((EcoAplicacao) getApplication()).operacao().observarBluetooth(endereco, System.currentTimeMillis());
			}
		} catch (SecurityException e) { encerrarLeitura("Bluetooth pausado: permissao de leitura indisponivel"); }
	}

	private void informarEstado(String estado) { ((EcoAplicacao) getApplication()).operacao().informarEstadoBluetooth(estado); }

	private void criarCanal() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationChannel canal = new NotificationChannel(CANAL_NOTIFICACAO, "Observacao de cobertura Bluetooth",
				NotificationManager.IMPORTANCE_LOW);
		canal.setDescription("Indica quando a leitura local de Bluetooth esta ativa");
		NotificationManager gerenciador = getSystemService(NotificationManager.class);
		if (gerenciador != null) gerenciador.createNotificationChannel(canal);
	}

	/**
	 * Returns null, so the service cannot be bound and runs only through start commands.
	 */
	@Override public IBinder onBind(Intent intencao) { return null; }

	@Override
	public void onDestroy() {
		agendador.removeCallbacks(amostrar);
		agendador.removeCallbacks(iniciarDescoberta);
		final OperacaoLocal operacao = ((EcoAplicacao) getApplication()).operacao();
		// An interruption is reported only when the service did not begin shutdown itself and the
		// operation still marks Bluetooth active.
		if (!encerrando && operacao.bluetoothAtivo()) {
			informarEstado("Leitura interrompida pelo Android. Toque em retomar.");
		}
		// Set before the steps run, so any callback arriving during teardown is rejected by
		// validarLeitura.
		encerrando = true;
		leituraIniciada = false;
		// The six steps are handed to EncerramentoSeguro.executar in this order. Persisting the
		// open state runs again here, which covers destruction that did not pass through
		// encerrarLeitura.
		if (!EncerramentoSeguro.executar(
				new EncerramentoSeguro.Passo("gravacao do estado aberto", new Runnable() {
					public void run() { operacao.interromperObservacaoBluetooth(); }
				}),
				new EncerramentoSeguro.Passo("varredura BLE", new Runnable() {
					public void run() {
						if (leitorBle != null) leitorBle.stopScan(retornoBle);
					}
				}),
				new EncerramentoSeguro.Passo("descoberta classica", new Runnable() {
					public void run() {
						if (adaptador != null && adaptador.isDiscovering()) adaptador.cancelDiscovery();
					}
				}),
				new EncerramentoSeguro.Passo("receptor de broadcast", new Runnable() {
					public void run() {
						if (receptorRegistrado) {
							unregisterReceiver(receptorClassico);
							receptorRegistrado = false;
						}
					}
				}),
				new EncerramentoSeguro.Passo("notificacao permanente", new Runnable() {
					public void run() { stopForeground(STOP_FOREGROUND_REMOVE); }
				}),
				new EncerramentoSeguro.Passo("marca de leitura ativa", new Runnable() {
					public void run() { operacao.marcarBluetoothAtivo(false); }
				})).limpo()) informarEstado("Leitura encerrada; o Android segurou parte da parada. Toque em retomar.");
		// Called last, after all hardware and receiver cleanup has been attempted.
		super.onDestroy();
	}
}
