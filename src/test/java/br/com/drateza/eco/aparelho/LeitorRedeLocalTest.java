/*
 * Checks LeitorRedeLocal, which is built from a listening function over a window, a supplier of
 * the device's own addresses and a number. Its varrer() returns a Resultado holding the devices
 * heard and a status text. One test feeds mixed raw addresses. The other makes each source throw
 * in turn and checks the status each failure gives.
 */
package br.com.drateza.eco.aparelho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class LeitorRedeLocalTest {

    @Test
    public void filtraEnderecosPropriosRepetidosEVazios() {
        // Of the five raw entries only "a" may come out. The own address "b", the empty string and
        // null are dropped, and " a" and "a" yield a single entry.
        LeitorRedeLocal leitor = new LeitorRedeLocal(janela -> Arrays.asList(" a", "a", "b", "", null),
                () -> Collections.singleton("b"), 10L);
        LeitorRedeLocal.Resultado resultado = leitor.varrer();
        assertEquals(Collections.singletonList("a"), resultado.aparelhos());
        // The count in the status text is the size of that filtered list, 1 here, not the five raw
        // entries.
        assertEquals("Escuta local ativa; 1 aparelho(s) na ultima amostra", resultado.estado());
        assertTrue(leitor.escutaAtiva());
    }

    @Test
    public void falhasViramEstadoSemEscuta() {
        // The listener succeeds but the own-address supplier throws IOException. The status
        // becomes ESTADO_SEM_ENDERECO_PROPRIO, yet algumaJanelaExecutada must still be true.
        LeitorRedeLocal semEndereco = new LeitorRedeLocal(janela -> Collections.emptyList(), () -> {
            throw new IOException("sem interfaces");
        }, 10L);
        assertEquals(LeitorRedeLocal.ESTADO_SEM_ENDERECO_PROPRIO, semEndereco.varrer().estado());
        assertTrue(semEndereco.algumaJanelaExecutada());

        // An Indisponivel thrown by the listener gives escutou() false and the status text that
        // estadoDoMotivo gives for its Motivo.
        LeitorRedeLocal recusada = new LeitorRedeLocal(janela -> {
            throw new EscutaDeAnuncios.Indisponivel(EscutaDeAnuncios.Motivo.RECUSADA_PELO_SISTEMA, "trava");
        }, Collections::emptySet, 10L);
        LeitorRedeLocal.Resultado resultado = recusada.varrer();
        assertFalse(resultado.escutou());
        assertEquals(LeitorRedeLocal.estadoDoMotivo(EscutaDeAnuncios.Motivo.RECUSADA_PELO_SISTEMA), resultado.estado());

        // A plain IOException from the listener yields a fixed Wi-Fi failure text rather than a
        // Motivo text.
        LeitorRedeLocal quebrada = new LeitorRedeLocal(janela -> {
            throw new IOException("rede");
        }, Collections::emptySet, 10L);
        assertEquals("Wi-Fi indisponivel: a escuta do segmento local falhou", quebrada.varrer().estado());
    }
}
