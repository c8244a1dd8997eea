/*
 * Runs the app's channel check against a local HTTP server that answers 404 on every path, and
 * expects the check to report the channel as not published. The check finds its address in the
 * eco.canal.endereco system property. The teardown clears that property and stops the server, so
 * later tests see neither.
 */
package br.com.drateza.eco.aparelho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import br.com.drateza.eco.atualizacao.ResultadoDaConferencia;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ConferenciaDoCanalTest {

    private HttpServer canal;

    @After
    public void fechar() {
        System.clearProperty("eco.canal.endereco");
        if (canal != null) canal.stop(0);
    }

    @Test
    public void conferenciaDoAppRelataCanalNaoPublicado() throws Exception {
        // Port 0 lets the system pick a free loopback port, and the real port is read back to
        // build the channel address.
        canal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        canal.createContext("/", troca -> {
            troca.sendResponseHeaders(404, -1);
            troca.close();
        });
        canal.start();
        System.setProperty("eco.canal.endereco",
                "http://127.0.0.1:" + canal.getAddress().getPort() + "/latest.json");
        ConferenciaDoCanal conferencia = ((EcoAplicacao) RuntimeEnvironment.getApplication()).conferenciaDoCanal();
        conferencia.bater(System.currentTimeMillis());
        // ultima() is filled after bater returns, so the test polls every 50 ms for up to 100
        // tries, about 5 seconds, before it asserts.
        for (int i = 0; i < 100 && conferencia.ultima() == null; i++) {
            Thread.sleep(50L);
        }
        assertNotNull(conferencia.ultima());
        assertEquals(ResultadoDaConferencia.Estado.CANAL_NAO_PUBLICADO, conferencia.ultima().estado());
    }
}
