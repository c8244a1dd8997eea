/*
 * Checks that PerfilDeCalibragem.pedidosDaSondagem asks for no change when the probe's values for
 * the BLE source are judged against the values already stored for it.
 */
package br.com.drateza.eco.dominio;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CalibragemTest {

    private static final FonteDeCalibragem BLE = FonteDeCalibragem.BLUETOOTH_BAIXA_ENERGIA;

    @Test
    public void sugestaoRecusadaDeixaOValorGuardadoJulgarAsSeguintes() {
        Map<String, String> configuracao = new HashMap<String, String>();
        // Stored values are entry -80 and exit -90. Probed values are entry -88 and exit -76, so
        // the probed exit sits above both the probed and the stored entry. Neither may become a
        // request.
        configuracao.put(PerfilDeCalibragem.chaveDeDisco(BLE, PerfilDeCalibragem.Chave.RSSI_ENTRADA), "-80");
        configuracao.put(PerfilDeCalibragem.chaveDeDisco(BLE, PerfilDeCalibragem.Chave.RSSI_SAIDA), "-90");
        configuracao.put(PerfilDeCalibragem.chaveDeSondagem(BLE, PerfilDeCalibragem.Chave.RSSI_ENTRADA), "-88");
        configuracao.put(PerfilDeCalibragem.chaveDeSondagem(BLE, PerfilDeCalibragem.Chave.RSSI_SAIDA), "-76");

        Map<String, String> pedidos = PerfilDeCalibragem.pedidosDaSondagem(configuracao, BLE);

        assertTrue(pedidos.toString(), pedidos.isEmpty());
    }
}
