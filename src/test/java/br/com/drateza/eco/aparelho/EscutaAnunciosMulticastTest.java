/*
 * Checks the multicast listener end to end through LeitorRedeLocal. One announcement sent on this
 * machine must be heard, and each Wi-Fi condition set through WifiLocalTest must map to its own
 * reason state. The group and port properties are cleared after each test so they cannot leak into
 * other tests.
 */
package br.com.drateza.eco.aparelho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EscutaAnunciosMulticastTest {

    private final Context contexto = RuntimeEnvironment.getApplication();

    @After
    public void limpar() {
        System.clearProperty("eco.anuncios.grupo");
        System.clearProperty("eco.anuncios.porta");
    }

    @Test
    public void anuncioEnviadoNestaMaquinaChegaAoLeitor() throws Exception {
        int porta;
        // Binding port 0 and closing the socket at once yields a port that was free a moment ago,
        // for the listener to bind in turn.
        try (DatagramSocket livre = new DatagramSocket(0)) {
            porta = livre.getLocalPort();
        }
        System.setProperty("eco.anuncios.grupo", "127.0.0.1");
        System.setProperty("eco.anuncios.porta", String.valueOf(porta));
        WifiLocalTest.wifi(contexto, true, true);
        LeitorRedeLocal leitor = new LeitorRedeLocal(new EscutaAnunciosMulticast(contexto),
                Collections::emptySet, 1_500L);
        final int destino = porta;
        Thread anunciante = new Thread(() -> {
            byte[] anuncio = "NOTIFY * HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
            try (DatagramSocket envio = new DatagramSocket()) {
                // The 300 ms wait gives varrer time to open its socket inside the 1.5 s window
                // before the datagram goes to loopback.
                Thread.sleep(300L);
                envio.send(new DatagramPacket(anuncio, anuncio.length, InetAddress.getLoopbackAddress(), destino));
            } catch (Exception ignorada) {
                // the assertion below reports the missing announcement
            }
        });
        anunciante.start();
        LeitorRedeLocal.Resultado resultado = leitor.varrer();
        anunciante.join();
        assertTrue(resultado.estado(), resultado.escutou());
        // The single datagram yields exactly one origin, the loopback address written as text.
        assertEquals(Collections.singletonList("127.0.0.1"), resultado.aparelhos());
    }

    @Test
    public void cadaCondicaoDoWifiDaSeuMotivo() {
        // With the radio off the listener stops at its first check and never opens the 100 ms
        // window. With the radio on but no Wi-Fi link it stops at the second check, so each case
        // gets its own reason state.
        WifiLocalTest.wifi(contexto, false, false);
        LeitorRedeLocal leitor = new LeitorRedeLocal(new EscutaAnunciosMulticast(contexto),
                Collections::emptySet, 100L);
        LeitorRedeLocal.Resultado desligado = leitor.varrer();
        assertFalse(desligado.escutou());
        assertEquals(LeitorRedeLocal.estadoDoMotivo(EscutaDeAnuncios.Motivo.RADIO_DESLIGADO), desligado.estado());

        WifiLocalTest.wifi(contexto, true, false);
        assertEquals(LeitorRedeLocal.estadoDoMotivo(EscutaDeAnuncios.Motivo.SEM_CONEXAO_WIFI), leitor.varrer().estado());
    }
}
