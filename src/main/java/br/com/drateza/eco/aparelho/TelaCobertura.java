/*
 * Shows the coverage report for one sensing source and period, and lets the operator switch
 * between Wi-Fi and Bluetooth, start or pause the Bluetooth reading service, and reset or restore
 * the session count. All persistent state lives in the shared OperacaoLocal taken from the
 * application object; the screen reads it on every refresh and writes changes back through its
 * marcar/selecionar/zerar/restaurar calls. onCreate must build the views before the selectors are
 * configured, and configure them before the first refresh, because atualizar reads every view
 * field. While resumed, the screen refreshes every 30 seconds, on each selector change and after
 * each operator action. GraficoCaixa draws the box plot for the selected period.
 */
package br.com.drateza.eco.aparelho;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.drateza.eco.dominio.FormatadorTempo;
import br.com.drateza.eco.dominio.PoliticaDeLeituraBluetooth;
import br.com.drateza.eco.dominio.RelatorioCobertura;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Tela de relatorio de sessoes. */
public final class TelaCobertura extends Activity {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so only
     * results of the Bluetooth request are acted on.
     */
    private static final int PEDIDO_BLUETOOTH = 7302;
    /**
     * Shared state from the application object; every read and write of source, Bluetooth flags
     * and counts goes through it, so several screens see the same values.
     */
    private OperacaoLocal operacao;
    private Spinner fonte;
    private Spinner periodo;
    private TextView estado;
    private TextView canal;
    private TextView contagemAcumulada;
    private TextView intervalo;
    private TextView distribuicao;
    private TextView estadoContagem;
    private LinearLayout grafico;
    private LinearLayout faixas;
    private Button bluetooth;
    /**
     * One TextView per Periodo value, indexed in Periodo.values() order; it stays null until
     * montarTela runs, which atualizar checks before doing anything.
     */
    private TextView[] medias;
    /**
     * True only while configurarSeletores assigns the adapters; the source listener returns early
     * whenever it is true.
     */
    private boolean configurando;

    /**
     * Bound to the main looper, so posted refreshes run on the UI thread where the views may be
     * changed.
     */
    private final Handler atualizador = new Handler(Looper.getMainLooper());
    /**
     * Refreshes and then reposts itself 30 seconds later, so one post keeps the cycle going until
     * onPause removes it.
     */
    private final Runnable atualizarPeriodicamente = new Runnable() {
        @Override public void run() {
            atualizar();
            atualizador.postDelayed(this, 30000);
        }
    };

    protected void onCreate(Bundle estadoSalvo) {
        super.onCreate(estadoSalvo);
        operacao = ((EcoAplicacao) getApplication()).operacao();
        setContentView(montarTela());
        configurarSeletores();
        atualizar();
    }

    /**
     * Removing any pending refresh before posting keeps a single 30-second cycle even if resume
     * runs twice without a pause in between. The Bluetooth service is synchronised with the stored
     * wish first, so the refresh that follows shows the new state.
     */
    protected void onResume() {
        super.onResume();
        retomarLeituraSePedida();
        atualizador.removeCallbacks(atualizarPeriodicamente);
        atualizador.postDelayed(atualizarPeriodicamente, 30000);
        atualizar();
    }

    /**
     * Passes the policy five facts: whether Bluetooth is the selected source, whether reading was
     * requested, whether it is marked active, whether permissions are granted and whether the
     * radio is on. It acts on four of the returned decisions; any other decision leaves the
     * service and the messages unchanged.
     */
    private void retomarLeituraSePedida() {
        PoliticaDeLeituraBluetooth.Decisao decisao =
                PoliticaDeLeituraBluetooth.decidir(
                        operacao.fonteCobertura()
                                == RelatorioCobertura.Fonte.BLUETOOTH,
                        operacao.leituraBluetoothDesejada(),
                        operacao.bluetoothAtivo(), temPermissoesBluetooth(),
                        operacao.radioBluetoothLigado());
        if (decisao == PoliticaDeLeituraBluetooth.Decisao.INICIAR) {
            iniciarBluetooth();
        } else if (decisao == PoliticaDeLeituraBluetooth.Decisao.PARAR) {
            // The service is stopped and the active flag is cleared together, so the button label
            // and later policy calls agree that reading has stopped.
            stopService(new Intent(this, ServicoLeituraBluetooth.class));
            operacao.marcarBluetoothAtivo(false);
            // Permissions are checked again here only to pick which explanation to store for the
            // status line.
            operacao.informarEstadoBluetooth(temPermissoesBluetooth()
                    ? "Leitura Bluetooth pausada pelo operador"
                    : "Bluetooth pausado: permissao de leitura indisponivel");
        } else if (decisao
                == PoliticaDeLeituraBluetooth.Decisao.AGUARDAR_PERMISSAO) {
            operacao.informarEstadoBluetooth("Leitura Bluetooth pausada pelo Android: "
                    + "toque em Retomar para devolver a permissao");
        } else if (decisao == PoliticaDeLeituraBluetooth.Decisao.RADIO_DESLIGADO) {
            operacao.informarEstadoBluetooth("Bluetooth desligado no aparelho");
        }
    }

    protected void onPause() {
        atualizador.removeCallbacks(atualizarPeriodicamente);
        super.onPause();
    }

    /**
     * Builds the entire layout in code rather than from XML. Views are stacked in a vertical
     * LinearLayout with 14dp padding, and string tags are attached through setTag. Fields that
     * atualizar fills later are kept; the fixed headings and notes are not.
     */
    private View montarTela() {
        LinearLayout tela = new LinearLayout(this);
        tela.setOrientation(LinearLayout.VERTICAL);
        tela.setPadding(dp(14), dp(14), dp(14), dp(14));
        tela.addView(texto("Tempo de residencia medio", "eco:cobertura:titulo", 24));
        tela.addView(texto("Sessoes estimadas de aparelhos observados, nao de pessoas.",
                "eco:cobertura:aviso", 14));
        fonte = new Spinner(this);
        fonte.setTag("eco:relatorio:fonte");
        fonte.setMinimumHeight(dp(48));
        tela.addView(fonte);
        estado = texto("", "eco:cobertura:estado", 14);
        // A polite live region makes accessibility services announce changes to this status text
        // without interrupting speech already in progress.
        estado.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        tela.addView(estado);
        canal = texto("", "eco:cobertura:canal", 12);
        canal.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        tela.addView(canal);
        Button operacaoCaixa = new Button(this);
        operacaoCaixa.setText("Operacao do caixa");
        operacaoCaixa.setTag("eco:navegacao:operacao");
        operacaoCaixa.setMinHeight(dp(48));
        operacaoCaixa.setContentDescription("Abrir a tela de operacao do caixa");
        operacaoCaixa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(TelaCobertura.this, TelaOperacaoLocal.class));
            }
        });
        tela.addView(operacaoCaixa);
        bluetooth = new Button(this);
        bluetooth.setTag("eco:relatorio:ativar-bluetooth");
        bluetooth.setMinHeight(dp(48));
        bluetooth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { alternarBluetooth(); }
        });
        tela.addView(bluetooth);
        contagemAcumulada = texto("", "eco:cobertura:contagem", 18);
        tela.addView(contagemAcumulada);
        // The titles and tags arrays hold three entries, so this loop requires Periodo to have
        // exactly three values. A different count would leave periods without a row or index past
        // the arrays.
        medias = new TextView[RelatorioCobertura.Periodo.values().length];
        String[] titulos = new String[] {
            "Diario - ultimas 24 horas",
            "Semanal - semana atual",
            "Mensal - mes atual"
        };
        String[] tags = new String[] {"dia", "semana", "mes"};
        for (int i = 0; i < medias.length; i++) {
            tela.addView(texto(titulos[i], null, 16));
            medias[i] = texto("", "eco:cobertura:media:" + tags[i], 22);
            tela.addView(medias[i]);
        }
        tela.addView(texto("Cada sessao termina no ultimo sinal apos 90 segundos de silencio. "
                + "As sessoes em andamento usam o ultimo sinal observado; duracao zero "
                + "nao entra na media. Falhas e mudancas de identificador podem dividir visitas.",
                "eco:cobertura:limites", 14));
        tela.addView(texto("Distribuicao dos tempos de residencia", null, 16));
        periodo = new Spinner(this);
        periodo.setTag("eco:relatorio:periodo");
        periodo.setMinimumHeight(dp(48));
        tela.addView(periodo);
        intervalo = texto("", "eco:relatorio:intervalo", 14);
        tela.addView(intervalo);
        distribuicao = texto("", "eco:relatorio:distribuicao:resumo", 14);
        tela.addView(distribuicao);
        // Stays empty until atualizar adds a GraficoCaixa for the selected period.
        grafico = new LinearLayout(this);
        grafico.setTag("eco:relatorio:distribuicao:grafico");
        tela.addView(grafico);
        faixas = new LinearLayout(this);
        faixas.setOrientation(LinearLayout.VERTICAL);
        faixas.setTag("eco:relatorio:faixas");
        tela.addView(faixas);
        tela.addView(texto("Zerar altera apenas o inicio da contagem; as sessoes permanecem "
                + "no aparelho e podem ser restauradas. Nao e copia externa do banco.", null, 14));
        Button zerar = new Button(TelaCobertura.this);
        zerar.setText("Zerar contagem");
        zerar.setTag("eco:cobertura:zerar");
        zerar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { confirmarZeramento(); }
        });
        tela.addView(zerar);
        Button restaurar = new Button(TelaCobertura.this);
        restaurar.setText("Restaurar backup");
        restaurar.setTag("eco:cobertura:restaurar");
        restaurar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { confirmarRestauracao(); }
        });
        tela.addView(restaurar);
        estadoContagem = texto("", "eco:cobertura:contagem:estado", 14);
        estadoContagem.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        tela.addView(estadoContagem);
        // The content is taller than most screens, so the whole column scrolls as a single unit.
        ScrollView rolagem = new ScrollView(this);
        rolagem.addView(tela);
        return rolagem;
    }

    /**
     * Spinner positions map to values by index. For the source, 0 is Wi-Fi and 1 is Bluetooth,
     * both here and in the listener. For the period, 0 to 2 follow Periodo.values() order, which
     * atualizar compares against when choosing the distribution to show.
     */
    private void configurarSeletores() {
        configurando = true;
        ArrayAdapter<String> fontes = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                new String[] {"Wi-Fi", "Bluetooth"});
        fontes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fonte.setAdapter(fontes);
        // The stored source is applied before the listeners are attached, so this initial
        // selection cannot trigger selecionarFonteCobertura.
        fonte.setSelection(operacao.fonteCobertura()
                == RelatorioCobertura.Fonte.WIFI ? 0 : 1);
        ArrayAdapter<String> periodos = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                new String[] {"Dia", "Semana", "Mes"});
        periodos.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodo.setAdapter(periodos);
        configurando = false;
        fonte.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> pai, View visao, int posicao,
                    long id) {
                if (configurando) return;
                RelatorioCobertura.Fonte nova = posicao == 0
                        ? RelatorioCobertura.Fonte.WIFI
                        : RelatorioCobertura.Fonte.BLUETOOTH;
                // Storage is written only when the choice differs from the stored source;
                // re-selecting the same entry just refreshes the screen.
                if (nova != operacao.fonteCobertura()) {
                    operacao.selecionarFonteCobertura(nova, System.currentTimeMillis());
                    // Leaving Bluetooth stops the service and clears both the active flag and the
                    // requested flag, so the next onResume policy check does not start it again.
                    // Choosing Bluetooth does not start reading by itself; the operator does that
                    // with the button.
                    if (nova == RelatorioCobertura.Fonte.WIFI) {
                        stopService(new Intent(TelaCobertura.this,
                                ServicoLeituraBluetooth.class));
                        operacao.marcarBluetoothAtivo(false);
                        operacao.marcarLeituraBluetoothDesejada(false,
                                System.currentTimeMillis());
                    }
                }
                atualizar();
            }
            public void onNothingSelected(AdapterView<?> pai) { }
        });
        periodo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> pai, View visao, int posicao,
                    long id) { atualizar(); }
            public void onNothingSelected(AdapterView<?> pai) { }
        });
    }

    /**
     * Returns early until the screen exists and the period spinner has a selection, since the
     * position is -1 before then. It then fills, in order, the channel text, the Bluetooth button,
     * the source status, the cumulative count, one row per period, and finally the interval,
     * summary, chart and point list for the selected period.
     */
    private void atualizar() {
        if (medias == null || periodo.getSelectedItemPosition() < 0) return;
        canal.setText(((EcoAplicacao) getApplication()).conferenciaDoCanal().paraExibir());
        RelatorioCobertura.Fonte fonteSelecionada = operacao.fonteCobertura();
        boolean wifi = fonteSelecionada == RelatorioCobertura.Fonte.WIFI;
        bluetooth.setVisibility(wifi ? View.GONE : View.VISIBLE);
        // Label priority is active, then requested but not active, then neither; for example,
        // requested reading with a lost permission shows "Retomar".
        if (operacao.bluetoothAtivo()) {
            bluetooth.setText("Pausar leitura Bluetooth");
        } else if (operacao.leituraBluetoothDesejada()) {
            bluetooth.setText("Retomar leitura Bluetooth");
        } else {
            bluetooth.setText("Ativar leitura Bluetooth");
        }
        if (wifi) {
            // estadoWifiLocal can throw IllegalStateException; its message then replaces the radio
            // description in the status line.
            try {
                EstadoWifiLocal wifiLocal = operacao.estadoWifiLocal();
                String situacao;
                if (!wifiLocal.radioLigado) {
                    situacao = "desligado";
                } else {
                    situacao = wifiLocal.conectado
                            ? "ligado e conectado" : "ligado, sem conexao";
                }
                estado.setText("Wi-Fi deste aparelho: " + situacao
                        + ". Observacao ambiental indisponivel: o estado local nao "
                        + "detecta aparelhos proximos. Selecione Bluetooth se desejar.");
            } catch (IllegalStateException erro) {
                estado.setText("Estado Wi-Fi indisponivel: " + erro.getMessage()
                        + ". Selecione Bluetooth se desejar.");
            }
        } else {
            estado.setText(operacao.estadoBluetooth() + ". Sinais ausentes e "
                    + "identificadores aleatorios podem alterar a estimativa.");
        }
        // A single timestamp serves the cumulative count and all three period reports, so every
        // row on the screen describes the same instant.
        long agora = System.currentTimeMillis();
        // Any source other than Wi-Fi is queried as Bluetooth.
        RelatorioCobertura.Fonte fonteConsulta = wifi
                ? RelatorioCobertura.Fonte.WIFI
                : RelatorioCobertura.Fonte.BLUETOOTH;
        OperacaoLocal.ContagemAcumulada acumulada =
                operacao.contagemAcumulada(fonteConsulta, agora);
        // A negative start means there is no starting point, so the elapsed part is omitted.
        // Otherwise a start one hour before now gives relogioDe(3,600,000 ms).
        contagemAcumulada.setText("Sessoes desde o inicio ou ultimo zeramento: "
                + acumulada.sessoes
                + (acumulada.inicio < 0 ? "" : " | Tempo decorrido: "
                + FormatadorTempo.relogioDe(agora - acumulada.inicio)
                + " (nao comprova leitura continua)"));
        RelatorioCobertura.Resultado selecionado = null;
        RelatorioCobertura.Periodo[] periodos =
                RelatorioCobertura.Periodo.values();
        // Every period is queried on each refresh to fill its row, and the result whose index
        // equals the spinner position is kept for the distribution section.
        for (int i = 0; i < periodos.length; i++) {
            RelatorioCobertura.Resultado resultado =
                    operacao.relatorioSessoesCobertura(fonteConsulta, periodos[i], agora);
            String media = resultado.temTempoMedio()
                    ? "Media " + FormatadorTempo.deMs(resultado.tempoMedioMs)
                            + " | Mediana " + tempo(resultado.medianaMs) + " | "
                            + resultado.visitasNaMedia + " sessoes na estatistica"
                    : "Indisponivel: sem sessoes elegiveis";
            medias[i].setText(media + " | "
                    + resultado.sessoesEmAndamento + " em andamento");
            if (i == periodo.getSelectedItemPosition()) selecionado = resultado;
        }
        // Old chart and point views are cleared before the early returns below, so stale data
        // never remains on screen.
        grafico.removeAllViews();
        faixas.removeAllViews();
        if (selecionado == null) {
            intervalo.setText("");
            distribuicao.setText("Distribuicao indisponivel.");
            return;
        }
        // Locale.ROOT keeps the digits and separators fixed. The time zone comes from operacao,
        // and the Z pattern appends its offset, such as -0300, to both ends of the interval.
        SimpleDateFormat formato = new SimpleDateFormat(
                "dd/MM/yyyy HH:mm Z", Locale.ROOT);
        formato.setTimeZone(operacao.fusoAtual());
        intervalo.setText(formato.format(new Date(selecionado.inicio))
                + " ate " + formato.format(new Date(selecionado.fim)));
        // This local variable shadows the field of the same name, which is why the point list
        // below writes to this.faixas.
        RelatorioCobertura.DistribuicaoFaixas faixas =
                selecionado.distribuicaoResidencia();
        if (!faixas.temDados()) {
            distribuicao.setText("Distribuicao indisponivel: sem sessoes elegiveis.");
            return;
        }
        // The statistics are doubles and tempo rounds them to whole milliseconds, so 1500.6 is
        // formatted as 1501 ms.
        String texto = faixas.faixasUsadas + " sessoes validas. Minimo "
                + tempo(faixas.minimo) + " | Q1 " + tempo(faixas.primeiroQuartil)
                + " | Mediana " + tempo(faixas.mediana) + " | Q3 "
                + tempo(faixas.terceiroQuartil) + " | Maximo "
                + tempo(faixas.maximo) + " | Media "
                + tempo(faixas.media) + ". Triangulo: media.";
        distribuicao.setText(texto);
        GraficoCaixa desenho = new GraficoCaixa(faixas);
        // Reusing the summary as the content description lets screen readers speak the same
        // numbers the chart draws.
        desenho.setContentDescription(texto);
        grafico.addView(desenho, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));
        // One line per point of the selected report, showing its label and either its mean with
        // the session count or a note that it has no valid sessions.
        for (RelatorioCobertura.Ponto ponto : selecionado.pontos) {
            this.faixas.addView(texto(ponto.rotulo + ": "
                    + (ponto.temTempoMedio()
                        ? FormatadorTempo.deMs(ponto.tempoMedioMs)
                                + " | " + ponto.visitasNaMedia + " sessoes"
                        : "sem sessoes validas"), null, 14));
        }
    }

    /**
     * The source is read when Zerar is tapped, not when the dialog opens. On success the screen
     * refreshes. An SQLiteException or IllegalArgumentException is logged and its message is shown
     * under the buttons instead.
     */
    private void confirmarZeramento() {
        new AlertDialog.Builder(this)
                .setTitle("Zerar contagem")
                .setMessage("Reiniciar a contagem agora, so na fonte selecionada? "
                        + "Os dados permanecem no aparelho e o ponto anterior "
                        + "pode ser restaurado.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Zerar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo, int indice) {
                        try {
                            operacao.zerarContagem(operacao.fonteCobertura(),
                                    System.currentTimeMillis());
                            estadoContagem.setText("Contagem reiniciada; historico preservado.");
                            atualizar();
                        } catch (SQLiteException | IllegalArgumentException erro) {
                            Log.e("EcoCobertura", "Falha ao zerar contagem", erro);
                            estadoContagem.setText("Falha ao zerar contagem: "
                                    + erro.getMessage());
                        }
                    }
                }).show();
    }

    /**
     * restaurarContagem returns false when the source has no earlier point, which produces the
     * "nothing to restore" message rather than an error. Only SQLiteException is caught here.
     */
    private void confirmarRestauracao() {
        new AlertDialog.Builder(this)
                .setTitle("Restaurar backup")
                .setMessage("Restaurar o ponto anterior da fonte selecionada sem "
                        + "apagar sessoes posteriores?")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Restaurar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo, int indice) {
                        try {
                            boolean restaurado =
                                    operacao.restaurarContagem(operacao.fonteCobertura());
                            estadoContagem.setText(restaurado
                                    ? "Ponto anterior restaurado."
                                    : "Nenhum ponto anterior para restaurar.");
                            atualizar();
                        } catch (SQLiteException erro) {
                            Log.e("EcoCobertura", "Falha ao restaurar contagem", erro);
                            estadoContagem.setText("Falha ao restaurar contagem: "
                                    + erro.getMessage());
                        }
                    }
                }).show();
    }

    /**
     * With reading active, the button stops the service and clears both flags. Without
     * permissions, it records the wish first and then asks for them, and the result handler
     * decides whether to start. With permissions granted, it records the wish and starts the
     * service. The screen refreshes at once and again one second later, so state that the service
     * reports shortly after starting reaches the labels.
     */
    private void alternarBluetooth() {
        long agora = System.currentTimeMillis();
        if (operacao.bluetoothAtivo()) {
            stopService(new Intent(this, ServicoLeituraBluetooth.class));
            operacao.marcarBluetoothAtivo(false);
            operacao.marcarLeituraBluetoothDesejada(false, agora);
            operacao.informarEstadoBluetooth("Leitura Bluetooth pausada pelo operador");
        } else if (!temPermissoesBluetooth()) {
            operacao.marcarLeituraBluetoothDesejada(true, agora);
            requestPermissions(permissoesBluetooth(), PEDIDO_BLUETOOTH);
        } else {
            operacao.marcarLeituraBluetoothDesejada(true, agora);
            iniciarBluetooth();
        }
        atualizar();
        atualizador.postDelayed(new Runnable() {
            public void run() { atualizar(); }
        }, 1000);
    }

    /**
     * From Android 12 (S) the scan and connect permissions are requested together with fine
     * location; earlier versions request only fine location.
     */
    private String[] permissoesBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[] {
                "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT",
                "android.permission.ACCESS_FINE_LOCATION"
            };
        }
        return new String[] {"android.permission.ACCESS_FINE_LOCATION"};
    }

    /**
     * Returns false at the first permission not granted, so every listed permission must be held.
     */
    private boolean temPermissoesBluetooth() {
        for (String permissao : permissoesBluetooth()) {
            if (checkSelfPermission(permissao)
                    != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Only Bluetooth requests are handled. Instead of reading grantResults, the current
     * permissions are checked again, and the source must still be Bluetooth, since the operator
     * may have switched to Wi-Fi while the dialog was open. On failure, the requested flag is
     * cleared so onResume does not keep retrying.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PEDIDO_BLUETOOTH) {
            if (temPermissoesBluetooth()
                    && operacao.fonteCobertura()
                            == RelatorioCobertura.Fonte.BLUETOOTH) {
                iniciarBluetooth();
            } else {
                operacao.marcarLeituraBluetoothDesejada(false,
                        System.currentTimeMillis());
                operacao.informarEstadoBluetooth(
                        "Leitura nao iniciada: permissoes ou fonte indisponiveis");
            }
            atualizar();
        }
    }

    /**
     * From Android 8 (O), startForegroundService is used, and the started service is then required
     * to promote itself to the foreground shortly after starting.
     */
    private void iniciarBluetooth() {
        Intent intent = new Intent(this, ServicoLeituraBluetooth.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
        else startService(intent);
    }

    private TextView texto(String texto, String tag, int sp) {
        TextView visao = new TextView(this);
        visao.setText(texto);
        visao.setTag(tag);
        visao.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return visao;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncation; for
     * example, 14dp at density 2.625 gives 36.75 + 0.5, which becomes 37 px.
     */
    private int dp(int valor) {
        return (int) (valor * getResources().getDisplayMetrics().density + 0.5f);
    }

    private static String tempo(double valorMs) {
        return FormatadorTempo.deMs(Math.round(valorMs));
    }

    /**
     * Box plot of one distribution: a horizontal line from the minimum to the maximum with 16dp
     * end caps, a 24dp box from Q1 to Q3, a median line across the box and a filled triangle above
     * the box marking the mean. The stroke colour is copied from the summary text, so the drawing
     * follows the current text colour.
     */
    private final class GraficoCaixa extends View {
        private final RelatorioCobertura.DistribuicaoFaixas dados;
        private final Paint tinta = new Paint(Paint.ANTI_ALIAS_FLAG);

        GraficoCaixa(RelatorioCobertura.DistribuicaoFaixas dados) {
            super(TelaCobertura.this);
            this.dados = dados;
        }

        protected void onDraw(Canvas area) {
            super.onDraw(area);
            // A 12dp margin is kept on each side, and a view narrower than 24dp gets zero usable
            // width instead of a negative one.
            float esquerda = dp(12);
            float largura = Math.max(0, getWidth() - dp(24));
            float centro = getHeight() / 2f;
            float min = posicao(dados.minimo, esquerda, largura);
            float q1 = posicao(dados.primeiroQuartil, esquerda, largura);
            float mediana = posicao(dados.mediana, esquerda, largura);
            float q3 = posicao(dados.terceiroQuartil, esquerda, largura);
            float max = posicao(dados.maximo, esquerda, largura);
            float media = posicao(dados.media, esquerda, largura);
            tinta.setColor(distribuicao.getCurrentTextColor());
            tinta.setStyle(Paint.Style.STROKE);
            tinta.setStrokeWidth(dp(2));
            area.drawLine(min, centro, max, centro, tinta);
            area.drawLine(min, centro - dp(8), min, centro + dp(8), tinta);
            area.drawLine(max, centro - dp(8), max, centro + dp(8), tinta);
            area.drawRect(q1, centro - dp(12), q3, centro + dp(12), tinta);
            area.drawLine(mediana, centro - dp(12), mediana, centro + dp(12), tinta);
            tinta.setStyle(Paint.Style.FILL);
            Path triangulo = new Path();
            triangulo.moveTo(media, centro - dp(21));
            triangulo.lineTo(media - dp(5), centro - dp(15));
            triangulo.lineTo(media + dp(5), centro - dp(15));
            triangulo.close();
            area.drawPath(triangulo, tinta);
        }

        /**
         * Maps a value linearly from the min..max range onto the usable width; for example, min
         * 10,000, max 70,000, value 40,000, width 300 and start 30 give 30 + 0.5 × 300 = 180. When
         * min equals max, every mark goes to the centre, which also avoids dividing by zero.
         */
        private float posicao(double valor, float inicio, float largura) {
            if (dados.minimo == dados.maximo) return inicio + largura / 2f;
            return inicio + (float) ((valor - dados.minimo)
                    / (dados.maximo - dados.minimo)) * largura;
        }
    }
}
