/*
 * The source of Wi-Fi client samples that OperacaoLocal.relatorioWifi falls back on when no
 * measured Wi-Fi sample exists in the window.
 */
package br.com.drateza.eco.aparelho;

import br.com.drateza.eco.dominio.RelatorioCobertura;

import java.io.IOException;
import java.util.List;

public interface FonteClientesWifi {

    /** As amostras de clientes Wi-Fi da janela [de, ate]. */
    List<RelatorioCobertura.AmostraWifi> consultarAmostras(long de, long ate) throws IOException;
}
