/*
 * Robolectric tests of the Wi-Fi coverage source as shown on screen: the device's Wi-Fi state on
 * TelaCobertura, switching the source spinner back to Bluetooth, and client counts from recorded
 * sessions on TelaOperacaoLocal. Before each test the application's operation is set to the WIFI
 * source. The helper wifi() fakes the radio and the active network through Robolectric shadows.
 */
package br.com.drateza.eco.aparelho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Spinner;

import br.com.drateza.eco.dominio.RelatorioCobertura;
import br.com.drateza.eco.dominio.SessaoCobertura;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WifiLocalTest {

    private EcoAplicacao aplicacao;

    @Before
    public void fonteWifi() {
        aplicacao = (EcoAplicacao) RuntimeEnvironment.getApplication();
        aplicacao.operacao().selecionarFonteCobertura(RelatorioCobertura.Fonte.WIFI, System.currentTimeMillis());
    }

    /**
     * Turns the Wi-Fi radio on or off, then gives the active network a Wi-Fi transport when
     * conectado is true or a cellular one otherwise. "On but not connected" is therefore an
     * enabled radio on a non-Wi-Fi network.
     */
    static void wifi(Context contexto, boolean ligado, boolean conectado) {
        ((WifiManager) contexto.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(ligado);
        ConnectivityManager gerente = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capacidades = ShadowNetworkCapabilities.newInstance();
        shadowOf(capacidades).addTransportType(conectado
                ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        // The capabilities are attached to whichever network is active at this moment.
        shadowOf(gerente).setNetworkCapabilities(gerente.getActiveNetwork(), capacidades);
    }

    @Test
    public void telaDeCoberturaMostraOEstadoDoWifiDoAparelho() {
        wifi(aplicacao, true, true);
        // A new activity is built after each wifi() call, so each check reads text produced under
        // that state alone.
        String ligado = Telas.textos(Robolectric.buildActivity(TelaCobertura.class).setup().get());
        assertTrue(ligado, ligado.contains("Wi-Fi deste aparelho: ligado e conectado"));

        wifi(aplicacao, true, false);
        String semConexao = Telas.textos(Robolectric.buildActivity(TelaCobertura.class).setup().get());
        assertTrue(semConexao, semConexao.contains("Wi-Fi deste aparelho: ligado, sem conexao"));

        // Off and not connected must read simply "desligado", with no connection part.
        wifi(aplicacao, false, false);
        String desligado = Telas.textos(Robolectric.buildActivity(TelaCobertura.class).setup().get());
        assertTrue(desligado, desligado.contains("Wi-Fi deste aparelho: desligado"));
    }

    @Test
    public void voltarDoWifiParaOBluetoothRetomaALeitura() {
        OperacaoLocal operacao = aplicacao.operacao();
        // Starts from Bluetooth with scan, connect and location permissions granted and reading
        // both wanted and active, so the screen opens with Bluetooth reading on.
        operacao.selecionarFonteCobertura(RelatorioCobertura.Fonte.BLUETOOTH, System.currentTimeMillis());
        shadowOf(aplicacao).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        operacao.marcarLeituraBluetoothDesejada(true, System.currentTimeMillis());
        operacao.marcarBluetoothAtivo(true);
        Spinner fonte = Robolectric.buildActivity(TelaOperacaoLocal.class).setup().get()
                .getWindow().getDecorView().findViewWithTag("eco:relatorio:fonte");

        // Position 1 and then position 0 are selected, with the main looper idled after each so
        // the selection handling runs. The result must be BLUETOOTH with Bluetooth reading still
        // wanted.
        fonte.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        fonte.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(RelatorioCobertura.Fonte.BLUETOOTH, operacao.fonteCobertura());
        assertTrue(operacao.leituraBluetoothDesejada());
    }

    @Test
    public void telaDeOperacaoMostraClientesDasSessoesGravadas() {
        wifi(aplicacao, true, true);
        long agora = System.currentTimeMillis();
        // try-with-resources closes the BancoSessoesCobertura before the screen is built.
        try (BancoSessoesCobertura registro = new BancoSessoesCobertura(aplicacao)) {
            // One connected session running from 60 s to 30 s ago, under the WIFI source name. The
            // operation screen must count it as 1 client at the peak.
            registro.registrar(RelatorioCobertura.Fonte.WIFI.name(),
                    Collections.singletonList(new SessaoCobertura(agora - 60_000L, agora - 30_000L, true)));
        }
        String tela = Telas.textos(Robolectric.buildActivity(TelaOperacaoLocal.class).setup().get());
        assertTrue(tela, tela.contains("1 clientes no pico"));
        assertTrue(tela, tela.contains("Wi-Fi do aparelho: aparelho conectado"));
    }
}
