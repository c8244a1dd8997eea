/*
 * Runs an Android screen, built entirely in code, with two areas that swap over a shared zone
 * selector. The operation area marks tag entries and exits, shows live counters and lists, and
 * toggles a sleep mode. The statistics area reports coverage from either Bluetooth or the router's
 * Wi-Fi counts. All state lives in the OperacaoLocal taken from the application, and everything
 * visible is rebuilt from it by redesenhar. Every button, every selector change and a 30-second
 * timer call redesenhar. Resume, the toggle button and the permission result all start the
 * Bluetooth reading service the same way.
 */
package br.com.drateza.eco.aparelho;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.drateza.eco.dominio.FormatadorTempo;
import br.com.drateza.eco.dominio.PainelDeGestao;
import br.com.drateza.eco.dominio.PoliticaDeLeituraBluetooth;
import br.com.drateza.eco.dominio.RelatorioCobertura;
import br.com.drateza.eco.dominio.ZonaConfig;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Views are created once in montarTela and kept in fields; later updates only change their text,
 * visibility or children. The "eco:..." tags give each view a fixed name.
 */
public final class TelaOperacaoLocal extends Activity {

    /**
     * Shown in bold caption size as the first line of the operation area.
     */
    private static final String FLUXO = "Pessoa  ->  Unidade ocupada  ->  Tempo contado";
    private static final String ROTULO_ENTRADA = "Marcar entrada";
    private static final String ROTULO_SAIDA = "Marcar saida";
    private static final String ROTULO_CADASTRAR = "Cadastrar etiqueta";
    private static final String ROTULO_ATUALIZAR = "Atualizar (reler o arquivo)";
    private static final String ROTULO_USAR_AVULSA = "Usar a etiqueta avulsa";
    private static final String ROTULO_DORMIR = "Dormir operacao";
    private static final String ROTULO_ACORDAR = "Acordar operacao";
    private static final String TITULO_RELATORIO = "Relatorio da cobertura";
    private static final String FONTE_BLUETOOTH = "Bluetooth";
    private static final String FONTE_WIFI = "Wi-Fi (roteador)";
    private static final String ZONA_TODAS = "Todas as zonas";
    /**
     * Appended to the Bluetooth state text in the statistics area, after the current reading state
     * from operacao.
     */
    private static final String AVISO_BLUETOOTH = "BLE + descoberta classica: so sinais anunciados/descobriveis; silencio >90 s inicia nova passagem. Enderecos aleatorios podem duplicar; permanencia estimada e consumo maior de bateria.";
    private static final String SEM_DADOS_BLUETOOTH = "Nenhum sinal observado neste periodo";
    private static final String SEM_MEDIA_RELATORIO = "sem permanencia media disponivel";
    private static final String SEM_AMOSTRAS_WIFI = "Sem amostras agregadas do roteador";
    private static final String RESUMO_WIFI_INDISPONIVEL =
            "Clientes Wi-Fi da loja: sem amostras do roteador";
    private static final String SEM_MEDIA_WIFI =
            "nao disponivel para contagem agregada";
    private static final String WIFI_SEM_HISTORICO =
            "Estado do Wi-Fi deste aparelho nao conta clientes da loja nem permanencia individual";
    private static final String ETIQUETA_SUGESTAO = "TAG-01";
    private static final String ESTADO_DORMINDO =
            "Operacao dormindo: presenca e tempo de visita continuam; alertas por tempo pausados";
    private static final String DESCRICAO_DORMIR =
            "Colocar a operacao em modo dormir";
    private static final String DESCRICAO_ACORDAR =
            "Acordar a operacao e retomar os relogios";
    private static final String ESTADO_ACORDADO = "Operacao acordada";
    private static final String GAVETA_FECHADA = "Detalhes tecnicos (aperte para abrir)";
    private static final String GAVETA_ABERTA = "Detalhes tecnicos (aperte para fechar)";
    private static final String TITULO_PRESENTES = "Presentes agora";
    private static final String TITULO_ALERTAS = "Alertas ativos";
    private static final String TITULO_ATENDIDAS = "Pessoas atendidas";
    private static final String TITULO_MEDIO = "Tempo medio";
    private static final String SECAO_PRESENTES = "Quem esta na area";
    private static final String SECAO_HISTORICO = "Historico de hoje";
    private static final String SECAO_ZONAS = "Resumo por zona";
    private static final String VAZIO_PRESENTES = "ninguem na area escolhida";
    private static final String VAZIO_HISTORICO = "nenhuma visita fechada hoje na zona escolhida";
    private static final String ROTULO_SAIDA_LINHA = "Saida";
    private static final String ROTULO_APELIDO = "Apelido da unidade (opcional)";
    private static final String ROTULO_PASSAGENS = "Passagens detectadas";
    private static final String ROTULO_MEDIA_RELATORIO = "Permanencia media";
    private static final String ROTULO_ETIQUETA = "Etiqueta";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int PEDIDO_PERMISSOES_BLUETOOTH = 7302;
    /**
     * Sizes in sp, applied through marcador and cartao: 26 for card values and the report
     * highlight, 11 for captions, 13 for body text.
     */
    private static final int TEXTO_CARTAO = 26;
    private static final int TEXTO_CAPTION = 11;
    private static final int TEXTO_CORPO = 13;

    /**
     * Runs parallel to the zone spinner rows: index 0 holds TODAS_AS_ZONAS, and each later index
     * holds the code of the zone whose label sits at the same row. zonaSelecionada depends on this
     * alignment.
     */
    private final List<String> codigosDeZona = new ArrayList<>();
    /**
     * Filled while the screen is built, by tecla for the four action keys and directly for the
     * loose-tag button. redesenhar enables or disables every entry according to the sleep state.
     */
    private final List<View> controlesBloqueadosDuranteSono =
            new ArrayList<>();
    /**
     * Text of the last action, shown under the keys as "ultima acao: ...". agir replaces it before
     * each redraw.
     */
    private String ultimaAcao = "(nenhuma tecla apertada)";
    /**
     * Set when the technical drawer is open; redesenhar then also refreshes the drawer text.
     */
    private boolean gavetaAberta;
    private boolean detalhesRelatorioAbertos;
    private boolean evolucaoRelatorioAberta;
    /**
     * Set by the navigation buttons; onBackPressed reads it to decide whether Back leaves the
     * screen.
     */
    private boolean emEstatisticas;
    /**
     * True only while the report adapters and the first source selection are being installed. The
     * source listener returns at once while it is set.
     */
    private boolean configurandoSeletores;
    /**
     * Bound to the main looper, so the posted runnable touches views on the UI thread.
     */
    private final Handler atualizadorTela = new Handler(Looper.getMainLooper());
    /**
     * Redraws and then posts itself again after 30,000 ms, so it repeats until removeCallbacks
     * cancels it. onResume starts it and onPause stops it.
     */
    private final Runnable atualizarRelatorio = new Runnable() {
        @Override
        public void run() {
            redesenhar();
            atualizadorTela.postDelayed(this, 30_000L);
        }
    };

    private OperacaoLocal operacao;
    private TextView estadoOperacao;
    private Button botaoSono;
    private Spinner seletorZona;
    private Spinner seletorPeriodoRelatorio;
    private Spinner seletorFonteRelatorio;
    private TextView intervaloRelatorio;
    private TextView destaqueRelatorio;
    private TextView resumoRelatorio;
    private TextView avisoResumoRelatorio;
    private TextView estadoRelatorio;
    private LinearLayout graficoPassagens;
    private LinearLayout graficoPermanencia;
    private LinearLayout graficoDistribuicao;
    private TextView resumoDistribuicao;
    private TextView tituloDistribuicao;
    private Button botaoAtivarBluetooth;
    private TextView tituloPassagensRelatorio;
    private TextView tituloPermanenciaRelatorio;
    private EditText campoEtiqueta;
    private EditText campoApelido;
    private Button botaoInicio;
    private TextView linhaAcao;
    private Button botaoGaveta;
    private TextView corpoGaveta;
    private TextView valorPresentes;
    private TextView valorAlertas;
    private TextView valorAtendidas;
    private TextView valorMedio;
    private LinearLayout listaPresentes;
    private LinearLayout listaHistorico;
    private LinearLayout listaZonas;
    private TextView textoSobra;
    private Button botaoUsarAvulsa;
    private LinearLayout faixaSobra;

    @Override
    protected void onCreate(Bundle estadoSalvo) {
        super.onCreate(estadoSalvo);
        // Must be assigned before montarTela's lambdas run and before montarSeletorDeZonas, which
        // reads the zones from it.
        this.operacao = ((EcoAplicacao) getApplication()).operacao();
        // Builds every view first. The zone and report selectors below need seletorZona and the
        // report spinners to exist.
        setContentView(montarTela());
        montarSeletorDeZonas();
        montarSeletoresRelatorio();
        // Fills the counters and lists before the first frame. Until montarTela ran, redesenhar
        // would return early.
        redesenhar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ServicoTurnoLocal.ligarSePermitido(this, this);
        // Five inputs decide the action: whether the source is Bluetooth, whether the user wants
        // reading, whether it is running, whether the permissions are held, and whether the radio
        // is on.
        PoliticaDeLeituraBluetooth.Decisao decisao = PoliticaDeLeituraBluetooth.decidir(
                operacao.fonteCobertura() == RelatorioCobertura.Fonte.BLUETOOTH,
                operacao.leituraBluetoothDesejada(),
                operacao.bluetoothAtivo(),
                temPermissoesBluetooth(),
                operacao.radioBluetoothLigado()
        );
        // Only four decisions are handled here. Any other value leaves the service and the
        // messages as they were.
        if (decisao == PoliticaDeLeituraBluetooth.Decisao.INICIAR) {
            iniciarServicoBluetooth();
        } else if (decisao == PoliticaDeLeituraBluetooth.Decisao.PARAR) {
            // Stops the service and clears the active flag. The message depends on whether the
            // permission is still held.
            stopService(new Intent(this, ServicoLeituraBluetooth.class));
            operacao.marcarBluetoothAtivo(false);
            operacao.informarEstadoBluetooth(temPermissoesBluetooth()
                    ? "Leitura Bluetooth pausada pelo operador"
                    : "Bluetooth pausado: permissao de leitura indisponivel");
        } else if (decisao == PoliticaDeLeituraBluetooth.Decisao.AGUARDAR_PERMISSAO) {
            operacao.informarEstadoBluetooth(
                    "Leitura Bluetooth pausada pelo Android: toque em Retomar para devolver a permissao");
        } else if (decisao == PoliticaDeLeituraBluetooth.Decisao.RADIO_DESLIGADO) {
            operacao.informarEstadoBluetooth("Bluetooth desligado no aparelho");
        }
        // Removing first keeps exactly one pending refresh, even if onResume runs again without a
        // matching onPause.
        atualizadorTela.removeCallbacks(atualizarRelatorio);
        atualizadorTela.postDelayed(atualizarRelatorio, 30_000L);
        redesenhar();
    }

    @Override
    protected void onPause() {
        // Removed before pausing, so the timer does not redraw a screen that is not visible.
        atualizadorTela.removeCallbacks(atualizarRelatorio);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // From statistics, Back returns to the operation area by running the Início button's click
        // handler instead of closing the screen.
        if (emEstatisticas) {
            botaoInicio.performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int codigo,
            String[] permissoes,
            int[] resultados
    ) {
        super.onRequestPermissionsResult(codigo, permissoes, resultados);
        // Other request codes belong to other callers and are ignored.
        if (codigo != PEDIDO_PERMISSOES_BLUETOOTH) {
            return;
        }
        // Checks the grants again through temPermissoesBluetooth instead of reading the results
        // array, which also skips background location.
        if (temPermissoesBluetooth()) {
            operacao.marcarLeituraBluetoothDesejada(
                    true,
                    System.currentTimeMillis()
            );
            // Both branches start the service. On API 30 and above without background location,
            // the user also sees the dialog about reading while the screen is closed.
            if (Build.VERSION.SDK_INT >= 30
                    && !temPermissaoLocalizacaoEmSegundoPlano()) {
                iniciarServicoBluetooth();
                explicarLocalizacaoEmSegundoPlano();
            } else {
                iniciarServicoBluetooth();
            }
        } else {
            // A denial clears the stored wish, so onResume will not try to start reading again.
            operacao.marcarLeituraBluetoothDesejada(
                    false,
                    System.currentTimeMillis()
            );
            operacao.informarEstadoBluetooth(
                    "Bluetooth pausado: conceda dispositivos proximos e localizacao para medir a cobertura");
        }
        redesenhar();
    }

    /**
     * Works as a toggle. It first forces the report source to Bluetooth and moves the spinner to
     * row 0, whose listener then finds the source unchanged and only redraws.
     */
    private void ativarBluetooth() {
        if (operacao.fonteCobertura() != RelatorioCobertura.Fonte.BLUETOOTH) {
            operacao.selecionarFonteCobertura(
                    RelatorioCobertura.Fonte.BLUETOOTH,
                    System.currentTimeMillis());
            seletorFonteRelatorio.setSelection(0);
        }
        long agora = System.currentTimeMillis();
        // If reading is already running, the button pauses it: it stops the service, clears both
        // flags and reports the pause.
        if (operacao.bluetoothAtivo()) {
            stopService(new Intent(this, ServicoLeituraBluetooth.class));
            operacao.marcarBluetoothAtivo(false);
            operacao.marcarLeituraBluetoothDesejada(false, agora);
            operacao.informarEstadoBluetooth("Leitura Bluetooth pausada pelo operador");
            redesenhar();
            return;
        }
        // The wish is stored before asking for permission, so the result callback and onResume
        // know that the user wants reading.
        operacao.marcarLeituraBluetoothDesejada(true, agora);
        if (!temPermissoesBluetooth()) {
            // Returns here. The flow continues in onRequestPermissionsResult once the user
            // answers.
            requestPermissions(permissoesBluetooth(), PEDIDO_PERMISSOES_BLUETOOTH);
            return;
        }
        // Reading starts even without background location. The dialog only explains the limit and
        // returns without redrawing, because the dialog's buttons handle that.
        if (Build.VERSION.SDK_INT >= 30
                && !temPermissaoLocalizacaoEmSegundoPlano()) {
            iniciarServicoBluetooth();
            explicarLocalizacaoEmSegundoPlano();
            return;
        }
        iniciarServicoBluetooth();
        redesenhar();
    }

    /**
     * The permission set depends on the API. On 31+ it has scan, connect, coarse and fine
     * location. On 29 (Q) it has coarse, fine and background location. Below 29, and on 30, it has
     * only coarse and fine location.
     */
    private String[] permissoesBluetooth() {
        if (Build.VERSION.SDK_INT >= 31) {
            return new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            return new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        }
        return new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
    }

    /**
     * True when every permission from permissoesBluetooth is granted, ignoring background
     * location. So on API 29, coarse and fine location are enough.
     */
    private boolean temPermissoesBluetooth() {
        for (String permissao : permissoesBluetooth()) {
            // localizacao em segundo plano nao bloqueia a leitura
            if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissao)) {
                continue;
            }
            if (checkSelfPermission(permissao) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * API 26+ requires startForegroundService to start a service from here. Older versions use
     * startService.
     */
    private void iniciarServicoBluetooth() {
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(new Intent(this, ServicoLeituraBluetooth.class));
        } else {
            startService(new Intent(this, ServicoLeituraBluetooth.class));
        }
    }

    /**
     * Below Q, background location is not a separate permission, so it counts as granted.
     */
    private boolean temPermissaoLocalizacaoEmSegundoPlano() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Sets a status message, then shows a dialog. "Abrir configuracoes" opens this app's system
     * settings page. "Continuar" starts the service again and redraws.
     */
    private void explicarLocalizacaoEmSegundoPlano() {
        operacao.informarEstadoBluetooth(
                "Varredura ativa; Android pode limitar leituras em segundo plano sem localizacao permanente");
        new AlertDialog.Builder(this)
                .setTitle("Leitura durante o dia")
                .setMessage(
                        "Para manter a observacao Bluetooth quando a tela nao estiver aberta, permita localizacao em segundo plano nas configuracoes. Sem isso, o Android pode limitar as leituras; o app continua utilizavel.")
                .setPositiveButton("Abrir configuracoes", (DialogInterface dialogo, int indice) ->
                        startActivity(new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()))))
                .setNegativeButton("Continuar", (DialogInterface dialogo, int indice) -> {
                    iniciarServicoBluetooth();
                    redesenhar();
                })
                .show();
    }

    /**
     * Builds the whole tree. A vertical container holds the navigation bar and a ScrollView below
     * it. The ScrollView wraps raiz, which holds the zone spinner, the operation area and the
     * statistics area. The statistics area starts GONE.
     */
    private View montarTela() {
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        int margem = dp(14);
        raiz.setPadding(margem, margem, margem, margem);

        LinearLayout areaOperacao = new LinearLayout(this);
        areaOperacao.setOrientation(LinearLayout.VERTICAL);
        // Each area gets a tag so it can be found by name. The navigation handlers switch
        // visibility between them.
        areaOperacao.setTag("eco:area:operacao");
        LinearLayout areaEstatisticas = new LinearLayout(this);
        areaEstatisticas.setOrientation(LinearLayout.VERTICAL);
        areaEstatisticas.setTag("eco:area:estatisticas");
        areaEstatisticas.setVisibility(View.GONE);
        areaOperacao.addView(
                marcador(FLUXO, "eco:fluxo", true, TEXTO_CAPTION));

        estadoOperacao = marcador(ESTADO_ACORDADO, "eco:estado:operacao", true, TEXTO_CORPO);
        estadoOperacao.setPadding(0, dp(8), 0, dp(4));
        // A polite live region lets accessibility services announce the sleep or wake state when
        // redesenhar changes it.
        estadoOperacao.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        areaOperacao.addView(estadoOperacao);

        botaoSono = new Button(this);
        botaoSono.setTag("eco:botao:sono");
        botaoSono.setMinHeight(dp(48));
        botaoSono.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXTO_CORPO);
        // Toggles sleep through operacao. The button text and description are set later by
        // redesenhar, not here.
        botaoSono.setOnClickListener(vista -> alternarSono());
        areaOperacao.addView(botaoSono);

        seletorZona = new Spinner(this);
        seletorZona.setTag("eco:seletor:zona");
        seletorZona.setMinimumHeight(dp(48));
        // Any zone change redraws both the panel and the Bluetooth report, since both read
        // zonaSelecionada.
        seletorZona.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> pai,
                            View vista,
                            int posicao,
                            long id
                    ) {
                        redesenhar();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> pai) {
                        redesenhar();
                    }
                }
        );
        // Added to raiz instead of an area, so the zone spinner stays visible in both the
        // operation and statistics views.
        raiz.addView(seletorZona);

        areaEstatisticas.addView(
                marcador(TITULO_RELATORIO, "eco:relatorio:titulo", true, TEXTO_CORPO));
        LinearLayout seletoresRelatorio = new LinearLayout(this);
        seletoresRelatorio.setOrientation(LinearLayout.HORIZONTAL);
        seletorPeriodoRelatorio = new Spinner(this);
        seletorPeriodoRelatorio.setTag("eco:relatorio:periodo");
        seletorPeriodoRelatorio.setMinimumHeight(dp(48));
        seletorFonteRelatorio = new Spinner(this);
        seletorFonteRelatorio.setTag("eco:relatorio:fonte");
        seletorFonteRelatorio.setMinimumHeight(dp(48));
        // Weight 1 with zero width splits the row equally between the period and source spinners.
        seletoresRelatorio.addView(seletorPeriodoRelatorio,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        seletoresRelatorio.addView(seletorFonteRelatorio,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        areaEstatisticas.addView(seletoresRelatorio);
        intervaloRelatorio = marcador("", "eco:relatorio:intervalo", false,
                TEXTO_CORPO);
        areaEstatisticas.addView(intervaloRelatorio);

        botaoAtivarBluetooth = new Button(this);
        botaoAtivarBluetooth.setTag("eco:relatorio:ativar-bluetooth");
        botaoAtivarBluetooth.setText("Ativar leitura Bluetooth");
        botaoAtivarBluetooth.setMinHeight(dp(48));
        botaoAtivarBluetooth.setOnClickListener(vista -> ativarBluetooth());

        destaqueRelatorio = marcador("", "eco:relatorio:destaque", true,
                TEXTO_CARTAO);
        resumoRelatorio = marcador("", "eco:relatorio:resumo", false,
                TEXTO_CORPO);
        avisoResumoRelatorio = marcador("", "eco:relatorio:aviso",
                false, TEXTO_CAPTION);
        estadoRelatorio = marcador("", "eco:relatorio:estado", false,
                TEXTO_CAPTION);
        // Hidden until "Entenda os dados" is opened. redesenharRelatorio still fills it on every
        // redraw.
        estadoRelatorio.setVisibility(View.GONE);
        Button detalhesRelatorio = new Button(this);
        detalhesRelatorio.setTag("eco:relatorio:detalhes");
        detalhesRelatorio.setText("Entenda os dados (abrir)");
        detalhesRelatorio.setMinHeight(dp(48));
        // Flips the flag and sets the state text's visibility and the button label to match. No
        // redraw is needed.
        detalhesRelatorio.setOnClickListener(vista -> {
            detalhesRelatorioAbertos = !detalhesRelatorioAbertos;
            estadoRelatorio.setVisibility(detalhesRelatorioAbertos
                    ? View.VISIBLE : View.GONE);
            detalhesRelatorio.setText(detalhesRelatorioAbertos
                    ? "Entenda os dados (fechar)"
                    : "Entenda os dados (abrir)");
        });
        graficoPassagens = new LinearLayout(this);
        graficoPassagens.setOrientation(LinearLayout.VERTICAL);
        graficoPassagens.setTag("eco:relatorio:grafico:passagens");
        graficoPermanencia = new LinearLayout(this);
        graficoPermanencia.setOrientation(LinearLayout.VERTICAL);
        graficoPermanencia.setTag("eco:relatorio:grafico:permanencia");

        areaEstatisticas.addView(destaqueRelatorio);
        areaEstatisticas.addView(avisoResumoRelatorio);
        areaEstatisticas.addView(botaoAtivarBluetooth);
        areaEstatisticas.addView(resumoRelatorio);
        tituloPassagensRelatorio = marcador(ROTULO_PASSAGENS,
                "eco:relatorio:titulo:passagens", true, TEXTO_CAPTION);
        tituloDistribuicao = marcador("",
                "eco:relatorio:distribuicao:titulo", true, TEXTO_CORPO);
        resumoDistribuicao = marcador("",
                "eco:relatorio:distribuicao:resumo", false, TEXTO_CORPO);
        graficoDistribuicao = new LinearLayout(this);
        graficoDistribuicao.setOrientation(LinearLayout.VERTICAL);
        graficoDistribuicao.setTag("eco:relatorio:distribuicao:grafico");
        areaEstatisticas.addView(tituloDistribuicao);
        areaEstatisticas.addView(resumoDistribuicao);
        areaEstatisticas.addView(graficoDistribuicao);
        Button evolucaoRelatorio = new Button(this);
        evolucaoRelatorio.setTag("eco:relatorio:evolucao");
        evolucaoRelatorio.setText("Ver evolucao por faixa");
        evolucaoRelatorio.setMinHeight(dp(48));
        // Shows or hides both bar charts and their titles together. tituloPermanenciaRelatorio is
        // created further below, but it is read only at click time, after montarTela has finished.
        evolucaoRelatorio.setOnClickListener(vista -> {
            evolucaoRelatorioAberta = !evolucaoRelatorioAberta;
            int visibilidade = evolucaoRelatorioAberta
                    ? View.VISIBLE
                    : View.GONE;
            tituloPassagensRelatorio.setVisibility(visibilidade);
            graficoPassagens.setVisibility(visibilidade);
            tituloPermanenciaRelatorio.setVisibility(visibilidade);
            graficoPermanencia.setVisibility(visibilidade);
            evolucaoRelatorio.setText(evolucaoRelatorioAberta
                    ? "Ocultar evolucao por faixa"
                    : "Ver evolucao por faixa");
        });
        areaEstatisticas.addView(evolucaoRelatorio);
        // The evolution charts start hidden, matching evolucaoRelatorioAberta being false.
        tituloPassagensRelatorio.setVisibility(View.GONE);
        graficoPassagens.setVisibility(View.GONE);
        areaEstatisticas.addView(tituloPassagensRelatorio);
        areaEstatisticas.addView(graficoPassagens);
        tituloPermanenciaRelatorio = marcador(ROTULO_MEDIA_RELATORIO,
                "eco:relatorio:titulo:permanencia", true, TEXTO_CAPTION);
        tituloPermanenciaRelatorio.setVisibility(View.GONE);
        graficoPermanencia.setVisibility(View.GONE);
        areaEstatisticas.addView(tituloPermanenciaRelatorio);
        areaEstatisticas.addView(graficoPermanencia);
        areaEstatisticas.addView(detalhesRelatorio);
        areaEstatisticas.addView(estadoRelatorio);

        // Value views are created before the cards, so the fields keep references that redesenhar
        // updates. cartao only styles them and places them in the layout.
        valorPresentes = new TextView(this);
        valorAlertas = new TextView(this);
        valorAtendidas = new TextView(this);
        valorMedio = new TextView(this);
        LinearLayout linha1 = new LinearLayout(this);
        linha1.setOrientation(LinearLayout.HORIZONTAL);
        linha1.addView(cartao("presentes", TITULO_PRESENTES, valorPresentes));
        linha1.addView(cartao("alertas", TITULO_ALERTAS, valorAlertas));
        LinearLayout linha2 = new LinearLayout(this);
        linha2.setOrientation(LinearLayout.HORIZONTAL);
        linha2.addView(cartao("atendidas", TITULO_ATENDIDAS, valorAtendidas));
        linha2.addView(cartao("medio", TITULO_MEDIO, valorMedio));
        areaOperacao.addView(linha1);
        areaOperacao.addView(linha2);

        areaOperacao.addView(marcador(SECAO_PRESENTES,
                "eco:secao:presentes", true, TEXTO_CORPO));
        listaPresentes = new LinearLayout(this);
        listaPresentes.setOrientation(LinearLayout.VERTICAL);
        listaPresentes.setTag("eco:lista:presentes");
        areaOperacao.addView(listaPresentes);

        areaOperacao.addView(marcador(SECAO_HISTORICO,
                "eco:secao:historico", true, TEXTO_CORPO));
        listaHistorico = new LinearLayout(this);
        listaHistorico.setOrientation(LinearLayout.VERTICAL);
        listaHistorico.setTag("eco:lista:historico");
        areaOperacao.addView(listaHistorico);

        areaOperacao.addView(marcador(SECAO_ZONAS,
                "eco:secao:zonas", true, TEXTO_CORPO));
        listaZonas = new LinearLayout(this);
        listaZonas.setOrientation(LinearLayout.VERTICAL);
        listaZonas.setTag("eco:lista:zonas");
        areaOperacao.addView(listaZonas);

        textoSobra = new TextView(this);
        textoSobra.setTag("eco:aviso:texto");
        textoSobra.setTextSize(13);
        botaoUsarAvulsa = new Button(this);
        botaoUsarAvulsa.setTag("eco:aviso:avulsa");
        botaoUsarAvulsa.setText(ROTULO_USAR_AVULSA);
        botaoUsarAvulsa.setOnClickListener(vista -> usarEtiquetaAvulsa());
        faixaSobra = new LinearLayout(this);
        faixaSobra.setOrientation(LinearLayout.VERTICAL);
        faixaSobra.setTag("eco:aviso:sobra");
        faixaSobra.addView(textoSobra);
        faixaSobra.addView(botaoUsarAvulsa);
        // Registered here by hand because it is not made through tecla, so sleep mode disables it
        // as well.
        controlesBloqueadosDuranteSono.add(botaoUsarAvulsa);
        areaOperacao.addView(faixaSobra);

        campoEtiqueta = new EditText(this);
        campoEtiqueta.setTag("eco:campo:etiqueta");
        campoEtiqueta.setHint(ETIQUETA_SUGESTAO + " - " + ROTULO_ETIQUETA);
        // Uppercase characters by default. The text is passed on untouched by textoDe.
        campoEtiqueta.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        campoEtiqueta.setSingleLine(true);
        campoEtiqueta.setMinHeight(dp(48));
        campoApelido = new EditText(this);
        campoApelido.setTag("eco:campo:apelido");
        campoApelido.setHint(ROTULO_APELIDO);
        campoApelido.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        campoApelido.setSingleLine(true);
        campoApelido.setMinHeight(dp(48));
        areaOperacao.addView(campoEtiqueta);
        areaOperacao.addView(campoApelido);
        areaOperacao.addView(linhaDeBotoes());

        linhaAcao = new TextView(this);
        linhaAcao.setTag("eco:linha:acao");
        linhaAcao.setTextSize(13);
        areaOperacao.addView(linhaAcao);

        botaoGaveta = new Button(this);
        botaoGaveta.setTag("eco:gaveta:botao");
        botaoGaveta.setText(GAVETA_FECHADA);
        botaoGaveta.setOnClickListener(vista -> alternarGaveta());
        corpoGaveta = new TextView(this);
        corpoGaveta.setTag("eco:gaveta:corpo");
        corpoGaveta.setTypeface(Typeface.MONOSPACE);
        corpoGaveta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        corpoGaveta.setVisibility(View.GONE);
        areaOperacao.addView(botaoGaveta);
        areaOperacao.addView(corpoGaveta);

        TextView rodape = new TextView(this);
        rodape.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        FaixaDeAviso.aplicarMarca(rodape);
        areaOperacao.addView(rodape);

        raiz.addView(areaOperacao);
        raiz.addView(areaEstatisticas);

        ScrollView rolagem = new ScrollView(this);
        rolagem.addView(raiz);
        LinearLayout barraNavegacao = new LinearLayout(this);
        barraNavegacao.setOrientation(LinearLayout.HORIZONTAL);
        Button irOperacao = new Button(this);
        // Kept in a field so onBackPressed can trigger the same handler with performClick.
        botaoInicio = irOperacao;
        Button irEstatisticas = new Button(this);
        irOperacao.setTag("eco:navegacao:operacao");
        irEstatisticas.setTag("eco:navegacao:estatisticas");
        irOperacao.setText("Inicio (atual)");
        irEstatisticas.setText("Estatisticas");
        irOperacao.setMinHeight(dp(48));
        irEstatisticas.setMinHeight(dp(48));
        irOperacao.setContentDescription("Inicio, selecionado");
        irEstatisticas.setContentDescription("Estatisticas");
        irOperacao.setSelected(true);
        // Both handlers mirror each other: they swap area visibility, set emEstatisticas, update
        // the selected state, labels and accessibility descriptions, and scroll back to the top.
        irOperacao.setOnClickListener(vista -> {
            areaOperacao.setVisibility(View.VISIBLE);
            areaEstatisticas.setVisibility(View.GONE);
            emEstatisticas = false;
            irOperacao.setSelected(true);
            irEstatisticas.setSelected(false);
            irOperacao.setText("Inicio (atual)");
            irEstatisticas.setText("Estatisticas");
            irOperacao.setContentDescription("Inicio, selecionado");
            irEstatisticas.setContentDescription("Estatisticas");
            rolagem.scrollTo(0, 0);
        });
        irEstatisticas.setOnClickListener(vista -> {
            areaOperacao.setVisibility(View.GONE);
            areaEstatisticas.setVisibility(View.VISIBLE);
            emEstatisticas = true;
            irOperacao.setSelected(false);
            irEstatisticas.setSelected(true);
            irOperacao.setText("Inicio");
            irEstatisticas.setText("Estatisticas (atual)");
            irOperacao.setContentDescription("Inicio");
            irEstatisticas.setContentDescription("Estatisticas, selecionada");
            rolagem.scrollTo(0, 0);
        });
        barraNavegacao.addView(irOperacao,
                new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        barraNavegacao.addView(irEstatisticas,
                new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout navegador = new LinearLayout(this);
        navegador.setOrientation(LinearLayout.VERTICAL);
        navegador.addView(barraNavegacao);
        // Zero height with weight 1 makes the ScrollView fill the height left under the navigation
        // bar.
        navegador.addView(rolagem, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        ));
        return navegador;
    }

    /**
     * Returns a vertical card with weight 1, so two cards share a row. The big value comes first
     * and the small title below it. The value starts empty until redesenhar fills it.
     */
    private View cartao(String chave, String titulo, TextView valor) {
        LinearLayout caixa = new LinearLayout(this);
        caixa.setOrientation(LinearLayout.VERTICAL);
        caixa.setTag("eco:card:" + chave);
        caixa.setLayoutParams(
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        valor.setTag("eco:valor:" + chave);
        valor.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXTO_CARTAO);
        valor.setText("");
        TextView rotulo = new TextView(this);
        rotulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        rotulo.setText(titulo);
        caixa.addView(valor);
        caixa.addView(rotulo);
        return caixa;
    }

    /**
     * Creates a TextView with tag, text, size in sp and optional bold. Chart rows pass a null tag.
     */
    private TextView marcador(String texto, String tag, boolean negrito, int tamanhoSp) {
        TextView vista = new TextView(this);
        vista.setTag(tag);
        vista.setText(texto);
        vista.setTextSize(TypedValue.COMPLEX_UNIT_SP, tamanhoSp);
        if (negrito) {
            vista.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return vista;
    }

    /**
     * Builds two rows of two keys. Entrada sends the tag field text and the selected zone. Saida
     * sends only the tag text. Cadastrar sends the tag, an empty second argument and the nickname.
     * Atualizar rebuilds from the file and reports a fixed message.
     */
    private View linhaDeBotoes() {
        LinearLayout coluna = new LinearLayout(this);
        coluna.setOrientation(LinearLayout.VERTICAL);
        LinearLayout linha1 = new LinearLayout(this);
        linha1.setOrientation(LinearLayout.HORIZONTAL);
        linha1.addView(tecla("eco:botao:entrada", ROTULO_ENTRADA, vista ->
                agir(operacao.marcarEntrada(
                        textoDe(campoEtiqueta),
                        zonaSelecionada(),
                        System.currentTimeMillis()))));
        linha1.addView(tecla("eco:botao:saida", ROTULO_SAIDA, vista ->
                agir(operacao.marcarSaida(
                        textoDe(campoEtiqueta),
                        System.currentTimeMillis()))));
        LinearLayout linha2 = new LinearLayout(this);
        linha2.setOrientation(LinearLayout.HORIZONTAL);
        linha2.addView(tecla("eco:botao:cadastrar", ROTULO_CADASTRAR, vista ->
                agir(operacao.cadastrarEtiqueta(
                        textoDe(campoEtiqueta),
                        "",
                        textoDe(campoApelido),
                        System.currentTimeMillis()))));
        linha2.addView(tecla("eco:botao:atualizar", ROTULO_ATUALIZAR, vista -> {
            operacao.recomporDoArquivo(System.currentTimeMillis());
            agir("motor montado so com o que esta no arquivo");
        }));
        coluna.addView(linha1);
        coluna.addView(linha2);
        return coluna;
    }

    /**
     * Makes an equal-width key and adds it to controlesBloqueadosDuranteSono, so every key built
     * here is disabled during sleep.
     */
    private Button tecla(String tag, String rotulo,
                         View.OnClickListener ouvinte) {
        Button botao = new Button(this);
        botao.setTag(tag);
        botao.setText(rotulo);
        botao.setLayoutParams(
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        botao.setOnClickListener(ouvinte);
        controlesBloqueadosDuranteSono.add(botao);
        return botao;
    }

    /**
     * Labels read "rotulo (codigo)" and follow zonasParaSelecao order after the "all zones" row.
     * codigosDeZona is appended to, never cleared, so this runs once per screen instance.
     */
    private void montarSeletorDeZonas() {
        List<String> rotulos = new ArrayList<>();
        rotulos.add(ZONA_TODAS);
        codigosDeZona.add(PainelDeGestao.TODAS_AS_ZONAS);
        for (ZonaConfig zona : operacao.zonasParaSelecao()) {
            rotulos.add(zona.rotulo() + " (" + zona.codigo() + ")");
            codigosDeZona.add(zona.codigo());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, rotulos);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        seletorZona.setAdapter(adapter);
    }

    /**
     * Central refresh. It returns early until montarTela has made the views. Otherwise it takes
     * one panel snapshot for the selected zone and one timestamp, redraws the report, applies the
     * sleep state, then fills the counters, lists, zone lines, loose-tag warning, last action and
     * the open drawer.
     */
    private void redesenhar() {
        if (valorPresentes == null) {
            return;
        }
        long agora = System.currentTimeMillis();
        PainelDeGestao painel = operacao.painelDeGestao(
                zonaSelecionada(), agora);
        // The report is rebuilt on every call, even while the statistics area is hidden, so it is
        // current as soon as it is shown.
        redesenharRelatorio(agora);
        boolean dormindo = painel.estaDormindo();
        estadoOperacao.setText(dormindo ? ESTADO_DORMINDO : ESTADO_ACORDADO);
        botaoSono.setText(dormindo ? ROTULO_ACORDAR : ROTULO_DORMIR);
        botaoSono.setContentDescription(
                dormindo ? DESCRICAO_ACORDAR : DESCRICAO_DORMIR);
        // Text fields are disabled separately because they are not in
        // controlesBloqueadosDuranteSono.
        campoEtiqueta.setEnabled(!dormindo);
        campoApelido.setEnabled(!dormindo);
        for (View controle : controlesBloqueadosDuranteSono) {
            controle.setEnabled(!dormindo);
        }
        valorPresentes.setText(String.valueOf(painel.presentesAgora()));
        valorAlertas.setText(String.valueOf(painel.alertasAtivos()));
        valorAtendidas.setText(String.valueOf(painel.pessoasAtendidas()));
        valorMedio.setText(painel.tempoMedio());
        preencher(listaPresentes, painel.presentes(), true, VAZIO_PRESENTES);
        preencher(listaHistorico, painel.historico(), false, VAZIO_HISTORICO);
        // Zone lines are cleared and rebuilt from painel.zonas() on each call, so their order
        // follows that list.
        listaZonas.removeAllViews();
        for (PainelDeGestao.ResumoZona zona : painel.zonas()) {
            TextView linha = new TextView(this);
            linha.setTag("eco:linha:zona");
            linha.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            linha.setText(zona.linha());
            listaZonas.addView(linha);
        }
        textoSobra.setText(painel.avisoDeSobra());
        // The loose-tag text is always set, but its band is shown only when the panel reports a
        // warning.
        faixaSobra.setVisibility(painel.temAvisoDeSobra() ? View.VISIBLE : View.GONE);
        linhaAcao.setText("ultima acao: " + ultimaAcao);
        // The drawer text is refreshed only while the drawer is open. alternarGaveta fills it at
        // the moment it opens.
        if (gavetaAberta) {
            corpoGaveta.setText(operacao.painel(agora));
        }
    }

    /**
     * Period rows are 0 Dia, 1 Semana, 2 Mes, as periodoRelatorio expects. Source rows are 0
     * Bluetooth, 1 Wi-Fi. The first source row comes from operacao, while the guard flag is set.
     */
    private void montarSeletoresRelatorio() {
        configurandoSeletores = true;
        ArrayAdapter<String> periodos = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                new String[]{"Dia", "Semana", "Mes"});
        periodos.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        seletorPeriodoRelatorio.setAdapter(periodos);
        ArrayAdapter<String> fontes = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                new String[]{FONTE_BLUETOOTH, FONTE_WIFI});
        fontes.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        seletorFonteRelatorio.setAdapter(fontes);
        seletorFonteRelatorio.setSelection(
                operacao.fonteCobertura() == RelatorioCobertura.Fonte.WIFI ? 1 : 0);
        configurandoSeletores = false;
        // Period changes only redraw. The period is read from the spinner position inside
        // redesenharRelatorio.
        seletorPeriodoRelatorio.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> pai,
                            View vista,
                            int posicao,
                            long id
                    ) {
                        redesenhar();
                    }

                    @Override
                    public void onNothingSelected(
                            AdapterView<?> pai
                    ) {
                        redesenhar();
                    }
                });
        seletorFonteRelatorio.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> pai,
                            View vista,
                            int posicao,
                            long id
                    ) {
                        // Returns early while the selectors are still being configured.
                        if (configurandoSeletores) {
                            return;
                        }
                        RelatorioCobertura.Fonte fonte = posicao == 1
                                ? RelatorioCobertura.Fonte.WIFI
                                : RelatorioCobertura.Fonte.BLUETOOTH;
                        // Choosing the current source again only redraws. This also covers the
                        // setSelection(0) made by ativarBluetooth.
                        if (fonte == operacao.fonteCobertura()) {
                            redesenhar();
                            return;
                        }
                        operacao.selecionarFonteCobertura(
                                fonte, System.currentTimeMillis());
                        // Switching to Bluetooth goes through ativarBluetooth, which starts or
                        // pauses reading depending on bluetoothAtivo. Switching to Wi-Fi stops the
                        // reading service, clears the active flag and reports why.
                        if (fonte == RelatorioCobertura.Fonte.BLUETOOTH) {
                            ativarBluetooth();
                        } else {
                            stopService(new Intent(TelaOperacaoLocal.this,
                                    ServicoLeituraBluetooth.class));
                            operacao.marcarBluetoothAtivo(false);
                            operacao.informarEstadoBluetooth(
                                    "Bluetooth desligado pelo modo Wi-Fi selecionado");
                        }
                        redesenhar();
                    }

                    @Override
                    public void onNothingSelected(
                            AdapterView<?> pai
                    ) {
                        redesenhar();
                    }
                });
    }

    /**
     * Sets the period caption from RelatorioCobertura.intervalo in operacao's time zone. It then
     * branches on the source spinner row: row 1 fills the Wi-Fi report and returns, any other row
     * fills the Bluetooth report.
     */
    private void redesenharRelatorio(long agora) {
        RelatorioCobertura.Periodo periodo = periodoRelatorio();
        long[] intervalo = RelatorioCobertura.intervalo(
                periodo, agora, operacao.fusoAtual());
        // Locale.ROOT keeps digits fixed. The Z pattern appends a numeric zone offset such as
        // -0300, read in operacao's time zone.
        SimpleDateFormat formato =
                new SimpleDateFormat("dd/MM/yyyy HH:mm Z", Locale.ROOT);
        formato.setTimeZone(operacao.fusoAtual());
        String nomePeriodo = periodo
                == RelatorioCobertura.Periodo.DIA
                ? "Ultimas 24 horas"
                : periodo == RelatorioCobertura.Periodo.SEMANA
                ? "Semana atual" : "Mes atual";
        intervaloRelatorio.setText(nomePeriodo + ": "
                + formato.format(new Date(intervalo[0])) + " ate "
                + formato.format(new Date(intervalo[1])));
        // Day reports group by hour, week and month reports by day. Only the distribution title
        // uses this word.
        String unidade = periodo == RelatorioCobertura.Periodo.DIA
                ? "hora" : "dia";
        tituloDistribuicao.setText(
                seletorFonteRelatorio.getSelectedItemPosition() == 1
                        ? "Distribuicao do pico de clientes por " + unidade
                        : "Distribuicao de passagens por " + unidade);
        // Default text, replaced by desenharDistribuicao unless the Wi-Fi query throws first. The
        // chart container is cleared here, so a stale box plot never remains.
        resumoDistribuicao.setText(
                "Distribuicao indisponivel: sem faixas completas com amostras.");
        graficoDistribuicao.removeAllViews();
        if (seletorFonteRelatorio.getSelectedItemPosition() == 1) {
            tituloPassagensRelatorio.setText("Pico de clientes conectados");
            tituloPermanenciaRelatorio.setText("Permanencia individual");
            destaqueRelatorio.setText("Sem dados do roteador");
            avisoResumoRelatorio.setText(
                    "Contagem agregada de dispositivos; nao identifica pessoas nem filtra zonas.");
            botaoAtivarBluetooth.setVisibility(View.GONE);
            graficoPermanencia.removeAllViews();
            // Starts with a "not available" marker. It is replaced only if the router result
            // carries an estimated stay.
            graficoPermanencia.addView(marcador(
                    SEM_MEDIA_WIFI,
                    "eco:relatorio:sem-media",
                    false,
                    TEXTO_CAPTION
            ));
            EstadoWifiLocal wifi = operacao.estadoWifiLocal();
            // Describes this device's own Wi-Fi in three states: radio off, connected, or radio on
            // with no connection.
            String conexaoLocal = !wifi.radioLigado
                    ? "radio desligado"
                    : wifi.conectado
                    ? "aparelho conectado"
                    : "radio ligado, sem conexao";
            // The router query can fail with IOException. The catch keeps the screen working and
            // shows the error message instead of the charts.
            try {
                RelatorioCobertura.Resultado resultado =
                        operacao.relatorioWifi(periodo, agora);
                desenharDistribuicao(resultado);
                // Without any router samples, the passage chart gets a marker instead of bars, and
                // the highlight keeps "Sem dados do roteador".
                if (resultado.amostrasWifi > 0) {
                    destaqueRelatorio.setText(
                            resultado.picoEstacoesWifi + " clientes no pico");
                    String permanencia =
                            resultado.temPermanenciaMediaEstimada()
                                    ? FormatadorTempo.deMs(
                                    resultado.permanenciaMediaEstimadaMs)
                                    : "indisponivel sem entradas agregadas";
                    resumoRelatorio.setText(
                            "Novas conexoes: " + resultado.totalPassagens
                                    + " | permanencia estimada: " + permanencia);
                    estadoRelatorio.setText(
                            "Wi-Fi do aparelho: " + conexaoLocal
                                    + " | fonte agregada do roteador ativa; radios nao sao alterados pelo app");
                    desenharGraficoWifi(resultado);
                    // The permanence chart and its Wi-Fi title are used only when an estimated
                    // stay exists.
                    if (resultado.temPermanenciaMediaEstimada()) {
                        tituloPermanenciaRelatorio.setText(
                                "Permanencia estimada (roteador)");
                        desenharGraficoPermanencia(resultado);
                    }
                } else {
                    resumoRelatorio.setText(RESUMO_WIFI_INDISPONIVEL);
                    estadoRelatorio.setText(
                            "Wi-Fi do aparelho: " + conexaoLocal
                                    + " | " + WIFI_SEM_HISTORICO
                                    + "; radios nao sao alterados pelo app");
                    graficoPassagens.removeAllViews();
                    graficoPassagens.addView(marcador(
                            SEM_AMOSTRAS_WIFI,
                            "eco:relatorio:sem-wifi",
                            false,
                            TEXTO_CAPTION
                    ));
                }
            } catch (IOException erro) {
                destaqueRelatorio.setText("Dados do roteador indisponiveis");
                resumoRelatorio.setText(
                        "Falha na consulta ao roteador: " + erro.getMessage());
                estadoRelatorio.setText(
                        "A operacao local continua; revise a integracao Wi-Fi.");
                graficoPassagens.removeAllViews();
                graficoPassagens.addView(marcador(
                        "Consulta indisponivel",
                        "eco:relatorio:sem-wifi",
                        false,
                        TEXTO_CAPTION
                ));
            }
            // Returning here keeps the Bluetooth content below from overwriting the Wi-Fi report.
            return;
        }
        tituloPassagensRelatorio.setText(ROTULO_PASSAGENS);
        tituloPermanenciaRelatorio.setText("Permanencia media Bluetooth");
        botaoAtivarBluetooth.setVisibility(View.VISIBLE);
        // Three labels follow the state: pause while running, resume when wanted but not running,
        // activate otherwise. The description mirrors them for accessibility.
        botaoAtivarBluetooth.setText(operacao.bluetoothAtivo()
                ? "Pausar leitura Bluetooth"
                : operacao.leituraBluetoothDesejada()
                ? "Retomar leitura Bluetooth"
                : "Ativar leitura Bluetooth");
        botaoAtivarBluetooth.setContentDescription(
                operacao.bluetoothAtivo()
                        ? "Pausar observacao Bluetooth"
                        : operacao.leituraBluetoothDesejada()
                        ? "Retomar observacao Bluetooth"
                        : "Solicitar permissao e iniciar observacao Bluetooth");
        // Unlike the Wi-Fi report, the Bluetooth report is requested for the selected zone.
        RelatorioCobertura.Resultado resultado = operacao.relatorioBluetooth(
                periodo, zonaSelecionada(), agora);
        desenharDistribuicao(resultado);
        // Looks for any point with Bluetooth samples. "Sem dados" appears only with no samples and
        // zero passages, so points with samples but no passages still show "0 passagens
        // detectadas".
        boolean temAmostras = false;
        for (RelatorioCobertura.Ponto ponto : resultado.pontos) {
            if (ponto.amostrasBluetooth > 0) {
                temAmostras = true;
                break;
            }
        }
        destaqueRelatorio.setText(!temAmostras && resultado.totalPassagens == 0
                ? "Sem dados de passagens"
                : resultado.totalPassagens + " passagens detectadas");
        avisoResumoRelatorio.setText(
                "Contagem aproximada; uma passagem pode ser contada mais de uma vez. "
                        + "A leitura por radio nao filtra zonas.");
        // Stay priority is the estimated stay first, then the confirmed average, then a fallback
        // text. The label follows the same choice. For example, no estimate and a 5-minute average
        // gives "Permanencia media: " plus the formatted time.
        String permanencia = resultado.temPermanenciaMediaEstimada()
                ? FormatadorTempo.deMs(resultado.permanenciaMediaEstimadaMs)
                : resultado.temTempoMedio()
                ? FormatadorTempo.deMs(resultado.tempoMedioMs)
                : SEM_MEDIA_RELATORIO;
        permanencia = (resultado.temPermanenciaMediaEstimada()
                ? "Permanencia estimada"
                : ROTULO_MEDIA_RELATORIO) + ": " + permanencia;
        // The count of inferred exits is appended only when the confirmed average is used and that
        // count is positive.
        if (!resultado.temPermanenciaMediaEstimada()
                && resultado.saidasInferidas > 0) {
            permanencia += " | saidas inferidas fora da media: "
                    + resultado.saidasInferidas;
        }
        resumoRelatorio.setText(permanencia);
        String estado = operacao.estadoBluetooth();
        // The exact initial state text is replaced by a hint only while reading is not active.
        if (!operacao.bluetoothAtivo()
                && "Bluetooth ainda nao iniciado".equals(estado)) {
            estado = "Toque em Ativar leitura para iniciar";
        }
        estadoRelatorio.setText(
                estado + " | " + AVISO_BLUETOOTH
                        + " Radios do aparelho nao sao alterados pelo app.");
        desenharGraficoPassagens(resultado);
        desenharGraficoPermanencia(resultado);
    }

    /**
     * Builds the band-distribution summary from the result, using operacao's time zone. With no
     * data it only sets the caption. Otherwise it adds the five-number summary, the mean and a box
     * plot 64 dp tall.
     */
    private void desenharDistribuicao(RelatorioCobertura.Resultado resultado) {
        RelatorioCobertura.DistribuicaoFaixas distribuicao = resultado
                .distribuicao(operacao.fusoAtual());
        String base = "Faixas completas com amostras: "
                + distribuicao.faixasUsadas + "/" + distribuicao.faixasTotais
                + ". A coleta em uma faixa pode ser parcial.";
        if (!distribuicao.temDados()) {
            resumoDistribuicao.setText(
                    base + " Distribuicao indisponivel.");
            return;
        }
        String resumo = "Minimo " + distribuicao.minimo
                + " | Q1 " + numero(distribuicao.primeiroQuartil)
                + " | Mediana " + numero(distribuicao.mediana)
                + " | Q3 " + numero(distribuicao.terceiroQuartil)
                + " | Maximo " + distribuicao.maximo
                + " | Media " + numero(distribuicao.media);
        // The summary is also used as the chart's content description, so screen readers get the
        // same numbers.
        resumoDistribuicao.setText(base + "\n" + resumo
                + "\nQ1, mediana e Q3 dividem os valores em quatro partes; "
                + "triangulo: media. Valores arredondados a 2 casas.");
        GraficoCaixa caixa = new GraficoCaixa(distribuicao);
        caixa.setContentDescription(resumo);
        graficoDistribuicao.addView(caixa,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));
    }

    /**
     * Two decimals in Brazilian Portuguese style, with a comma separator: 2.5 becomes "2,50".
     */
    private static String numero(double valor) {
        return String.format(new Locale("pt", "BR"), "%.2f", valor);
    }

    // Grafico de caixa: bigodes em minimo/maximo, caixa Q1-Q3, linha na mediana e triangulo na media.
    private final class GraficoCaixa extends View {
        /**
         * The distribution is fixed when the view is created. Each redraw creates a new chart, so
         * it never changes.
         */
        private final RelatorioCobertura.DistribuicaoFaixas dados;
        /**
         * One Paint object is reused; the style is changed between STROKE for lines and box, and
         * FILL for the mean triangle.
         */
        private final Paint tinta = new Paint(Paint.ANTI_ALIAS_FLAG);

        GraficoCaixa(RelatorioCobertura.DistribuicaoFaixas dados) {
            super(TelaOperacaoLocal.this);
            this.dados = dados;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float margem = dp(12);
            // Clamped at zero, so a view narrower than 24 dp draws every mark at the left margin
            // instead of flipping.
            float largura = Math.max(0, getWidth() - dp(24));
            float centro = getHeight() / 2.0f;
            float minimo = posicao(dados.minimo, margem, largura);
            float q1 = posicao(dados.primeiroQuartil, margem, largura);
            float mediana = posicao(dados.mediana, margem, largura);
            float q3 = posicao(dados.terceiroQuartil, margem, largura);
            float maximo = posicao(dados.maximo, margem, largura);
            float media = posicao(dados.media, margem, largura);
            tinta.setColor(resumoDistribuicao.getCurrentTextColor());
            tinta.setStyle(Paint.Style.STROKE);
            tinta.setStrokeWidth(dp(2));
            canvas.drawLine(minimo, centro, maximo, centro, tinta);
            canvas.drawLine(minimo, centro - dp(8), minimo, centro + dp(8),
                    tinta);
            canvas.drawLine(maximo, centro - dp(8), maximo, centro + dp(8),
                    tinta);
            canvas.drawRect(q1, centro - dp(12), q3, centro + dp(12), tinta);
            canvas.drawLine(mediana, centro - dp(12), mediana, centro + dp(12),
                    tinta);
            tinta.setStyle(Paint.Style.FILL);
            Path triangulo = new Path();
            triangulo.moveTo(media, centro - dp(21));
            triangulo.lineTo(media - dp(5), centro - dp(15));
            triangulo.lineTo(media + dp(5), centro - dp(15));
            triangulo.close();
            canvas.drawPath(triangulo, tinta);
        }

        /**
         * Maps a value linearly between minimum and maximum. For minimum 2, maximum 10, value 6
         * and width 300, it returns margin + 0.5 × 300 = margin + 150. Equal extremes would divide
         * by zero, so every mark goes to the center.
         */
        private float posicao(double valor, float margem, float largura) {
            if (dados.minimo == dados.maximo) {
                return margem + largura / 2.0f;
            }
            return margem + (float) ((valor - dados.minimo)
                    / (dados.maximo - dados.minimo)) * largura;
        }
    }

    /**
     * One row per point, scaled to the overall Wi-Fi peak. At least 1 keeps the bar maximum from
     * being zero. Each row has a 64 dp label, a weighted bar and a 36 dp value.
     */
    private void desenharGraficoWifi(RelatorioCobertura.Resultado resultado) {
        graficoPassagens.removeAllViews();
        int maximo = Math.max(1, resultado.picoEstacoesWifi);
        for (RelatorioCobertura.Ponto ponto : resultado.pontos) {
            LinearLayout linha = new LinearLayout(this);
            linha.setOrientation(LinearLayout.HORIZONTAL);
            linha.setTag("eco:relatorio:linha:passagens");
            linha.addView(marcador(ponto.rotulo, null, false, TEXTO_CAPTION),
                    new LinearLayout.LayoutParams(dp(64),
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            ProgressBar barra = new ProgressBar(this, null,
                    android.R.attr.progressBarStyleHorizontal);
            barra.setMax(maximo);
            barra.setProgress(ponto.picoEstacoesWifi);
            barra.setContentDescription(ponto.rotulo + ": "
                    + ponto.picoEstacoesWifi + " clientes conectados");
            linha.addView(barra,
                    new LinearLayout.LayoutParams(0, dp(24), 1));
            linha.addView(marcador(String.valueOf(ponto.picoEstacoesWifi),
                    null, false, TEXTO_CAPTION), new LinearLayout.LayoutParams(dp(36),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            graficoPassagens.addView(linha);
        }
    }

    /**
     * Scales the bars to the largest passage count among the points, starting at 1. For example,
     * counts 0, 3 and 6 give bars at 0, 50 and 100 percent.
     */
    private void desenharGraficoPassagens(RelatorioCobertura.Resultado resultado) {
        graficoPassagens.removeAllViews();
        int maximo = 1;
        for (RelatorioCobertura.Ponto ponto : resultado.pontos) {
            maximo = Math.max(maximo, ponto.passagens);
        }
        for (RelatorioCobertura.Ponto ponto : resultado.pontos) {
            LinearLayout linha = new LinearLayout(this);
            linha.setOrientation(LinearLayout.HORIZONTAL);
            linha.setTag("eco:relatorio:linha:passagens");
            linha.addView(marcador(ponto.rotulo, null, false, TEXTO_CAPTION),
                    new LinearLayout.LayoutParams(dp(64),
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            ProgressBar barra = new ProgressBar(this, null,
                    android.R.attr.progressBarStyleHorizontal);
            barra.setMax(maximo);
            barra.setProgress(ponto.passagens);
            barra.setContentDescription(ponto.rotulo + ": "
                    + ponto.passagens + " passagens");
            linha.addView(barra,
                    new LinearLayout.LayoutParams(0, dp(24), 1));
            linha.addView(marcador(String.valueOf(ponto.passagens),
                    null, false, TEXTO_CAPTION), new LinearLayout.LayoutParams(dp(36),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            graficoPassagens.addView(linha);
        }
    }

    /**
     * Bars are in percent of the largest stay among the points. Each point uses its estimated stay
     * if present, otherwise its confirmed average. Starting at 1 ms avoids dividing by zero.
     */
    private void desenharGraficoPermanencia(RelatorioCobertura.Resultado resultado) {
        graficoPermanencia.removeAllViews();
        long maiorMedia = 1L;
        for (RelatorioCobertura.Ponto ponto : resultado.pontos) {
            maiorMedia = Math.max(maiorMedia,
                    ponto.temPermanenciaMediaEstimada()
                            ? ponto.permanenciaMediaEstimadaMs
                            : ponto.tempoMedioMs);
        }
        for (RelatorioCobertura.Ponto ponto : resultado.pontos) {
            LinearLayout linha = new LinearLayout(this);
            linha.setOrientation(LinearLayout.HORIZONTAL);
            linha.setTag("eco:relatorio:linha:permanencia");
            linha.addView(marcador(ponto.rotulo, null, false, TEXTO_CAPTION),
                    new LinearLayout.LayoutParams(dp(64),
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            ProgressBar barra = new ProgressBar(this, null,
                    android.R.attr.progressBarStyleHorizontal);
            barra.setMax(100);
            long media = ponto.temPermanenciaMediaEstimada()
                    ? ponto.permanenciaMediaEstimadaMs : ponto.tempoMedioMs;
            boolean temMedia = ponto.temPermanenciaMediaEstimada()
                    || ponto.temTempoMedio();
            // Points without any stay get an empty bar and "-". For example, a maximum of 600,000
            // ms and a stay of 150,000 ms gives 25. Math.min caps rounding above 100.
            barra.setProgress(temMedia
                    ? (int) Math.min(100L, media * 100L / maiorMedia) : 0);
            String valor = temMedia ? FormatadorTempo.deMs(media) : "-";
            String descricao = ponto.temPermanenciaMediaEstimada()
                    ? " de permanencia estimada"
                    : " de permanencia media confirmada";
            barra.setContentDescription(ponto.rotulo + ": " + valor + descricao);
            linha.addView(barra,
                    new LinearLayout.LayoutParams(0, dp(24), 1));
            linha.addView(marcador(valor,
                    "eco:relatorio:valor:permanencia", false, TEXTO_CAPTION),
                    new LinearLayout.LayoutParams(dp(64),
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            graficoPermanencia.addView(linha);
        }
    }

    /**
     * Positions 1 and 2 map to week and month. Position 0, or no selection (-1), falls back to
     * day.
     */
    private RelatorioCobertura.Periodo periodoRelatorio() {
        int posicao = seletorPeriodoRelatorio.getSelectedItemPosition();
        if (posicao == 1) {
            return RelatorioCobertura.Periodo.SEMANA;
        }
        if (posicao == 2) {
            return RelatorioCobertura.Periodo.MES;
        }
        return RelatorioCobertura.Periodo.DIA;
    }

    /**
     * Clears the list, then adds either a single placeholder line for an empty list or one row per
     * person. The flag adds a per-row exit button for the present list only.
     */
    private void preencher(LinearLayout lista,
                           List<PainelDeGestao.Pessoa> itens,
                           boolean listaPresentes,
                           String textoVazio) {
        lista.removeAllViews();
        if (itens.isEmpty()) {
            TextView vazio = new TextView(this);
            vazio.setTag("eco:linha:vazia");
            vazio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            vazio.setText(textoVazio);
            lista.addView(vazio);
            return;
        }
        for (PainelDeGestao.Pessoa pessoa : itens) {
            lista.addView(linhaDe(pessoa, listaPresentes));
        }
    }

    /**
     * Shows the person's text and detail on two lines. For the present list it adds an exit button
     * bound to that person's tag code, so it never reads the tag field. The button's enabled state
     * is set on each rebuild, since these buttons are not in the sleep list.
     */
    private View linhaDe(PainelDeGestao.Pessoa pessoa, boolean listaPresentes) {
        LinearLayout linha = new LinearLayout(this);
        linha.setOrientation(LinearLayout.HORIZONTAL);
        TextView texto = new TextView(this);
        texto.setTag("eco:linha:pessoa");
        texto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        texto.setText(pessoa.toString() + System.lineSeparator() + pessoa.detalhe());
        linha.addView(texto, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (listaPresentes) {
            Button saida = new Button(this);
            saida.setTag("eco:botao:saida-linha");
            saida.setText(ROTULO_SAIDA_LINHA);
            saida.setEnabled(!operacao.estaDormindo());
            String codigo = pessoa.codigoTag;
            saida.setOnClickListener(vista -> agir(
                    operacao.marcarSaida(codigo, System.currentTimeMillis())));
            linha.addView(saida);
        }
        return linha;
    }

    /**
     * Only puts the suggested tag into the field; registering and entry stay separate actions. A
     * null or blank suggestion just records a message.
     */
    private void usarEtiquetaAvulsa() {
        String codigo = operacao.etiquetaAvulsaSugerida();
        if (codigo == null || codigo.trim().length() == 0) {
            agir("o arquivo nao aponta etiqueta avulsa para cadastrar");
            return;
        }
        campoEtiqueta.setText(codigo);
        agir("etiqueta avulsa " + codigo + " no campo: cadastre e marque entrada");
    }

    /**
     * Flips the drawer and updates its label and visibility. It fills the text right away on
     * opening; later redraws keep it current.
     */
    private void alternarGaveta() {
        gavetaAberta = !gavetaAberta;
        botaoGaveta.setText(gavetaAberta ? GAVETA_ABERTA : GAVETA_FECHADA);
        corpoGaveta.setVisibility(gavetaAberta ? View.VISIBLE : View.GONE);
        if (gavetaAberta) {
            corpoGaveta.setText(operacao.painel(System.currentTimeMillis()));
        }
    }

    /**
     * Chooses wake or sleep from operacao's current state, then records the returned description.
     * The following redraw updates the button and the disabled controls.
     */
    private void alternarSono() {
        long agora = System.currentTimeMillis();
        agir(operacao.estaDormindo()
                ? operacao.acordar(agora)
                : operacao.dormir(agora));
    }

    /**
     * Every user action ends here, so the last-action line and the whole screen refresh after each
     * one.
     */
    private void agir(String descricao) {
        ultimaAcao = descricao;
        redesenhar();
    }

    private String zonaSelecionada() {
        // Before the spinner exists, position 0 is used. An out-of-range position, including -1
        // for no selection or an empty code list, falls back to all zones.
        int posicao = seletorZona == null
                ? 0 : seletorZona.getSelectedItemPosition();
        if (posicao < 0 || posicao >= codigosDeZona.size()) {
            return PainelDeGestao.TODAS_AS_ZONAS;
        }
        return codigosDeZona.get(posicao);
    }

    /**
     * Returns the raw text without trimming; any cleanup is left to operacao.
     */
    private String textoDe(EditText campo) {
        return campo.getText().toString();
    }

    /**
     * Converts dp to pixels with the screen density and truncates. For example, 14 dp at density
     * 2.75 is 38.5 px, which becomes 38.
     */
    private int dp(int pixels) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                pixels,
                getResources().getDisplayMetrics()
        );
    }
}
