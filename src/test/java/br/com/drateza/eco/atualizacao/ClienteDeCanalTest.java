/*
 * Tests which channel addresses ClienteDeCanal accepts and what a check returns when nothing
 * answers. Each client gets the app's verifier and a cache in a fresh temporary folder.
 */
package br.com.drateza.eco.atualizacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClienteDeCanalTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private ClienteDeCanal cliente(String endereco) {
        return new ClienteDeCanal(endereco, VerificadorDeCanal.doApp(), new CacheDoCanal(pasta.getRoot()));
    }

    @Test
    public void soAceitaHttpsOuHttpDestaMaquinaSemConsulta() {
        assertEquals("https://canal.invalid/latest.json", cliente("https://canal.invalid/latest.json").endereco());
        assertEquals("http://127.0.0.1:9/latest.json", cliente("http://127.0.0.1:9/latest.json").endereco());
        // Refused at construction with RecusaCanal: plain http to another host, any query string,
        // and user info before the host.
        assertThrows(RecusaCanal.class, () -> cliente("http://canal.invalid/latest.json"));
        assertThrows(RecusaCanal.class, () -> cliente("https://canal.invalid/latest.json?v=1"));
        assertThrows(RecusaCanal.class, () -> cliente("https://eu@canal.invalid/latest.json"));
    }

    @Test
    public void semRespostaDoCanalDaSemRede() throws Exception {
        int porta;
        // The free port is closed again before the request, so the connection is refused.
        // conferir(1) must then return SEM_REDE instead of throwing.
        try (java.net.ServerSocket livre = new java.net.ServerSocket(0)) {
            porta = livre.getLocalPort();
        }
        ResultadoDaConferencia resultado = cliente("http://127.0.0.1:" + porta + "/latest.json").conferir(1);
        assertEquals(ResultadoDaConferencia.Estado.SEM_REDE, resultado.estado());
    }
}
