/*
 * Wi-Fi client source backed by the recorded coverage sessions of the WIFI source. The window
 * starts no earlier than the source's count start, and the sessions become samples through
 * AmostrasDeSessoes.
 */
package br.com.drateza.eco.aparelho;

import br.com.drateza.eco.dominio.AmostrasDeSessoes;
import br.com.drateza.eco.dominio.RelatorioCobertura;
import br.com.drateza.eco.dominio.SessaoCobertura;

import java.util.List;

public final class FonteClientesWifiDoRegistro implements FonteClientesWifi {

    /** Onde as sessoes de cobertura ficam gravadas. */
    public interface Registro {

        List<SessaoCobertura> consultar(String fonte, long de, long ate);

        long inicioContagem(String fonte);
    }

    private static final String FONTE = RelatorioCobertura.Fonte.WIFI.name();

    private final Registro registro;

    public FonteClientesWifiDoRegistro(Registro registro) {
        this.registro = registro;
    }

    @Override
    public List<RelatorioCobertura.AmostraWifi> consultarAmostras(long de, long ate) {
        long inicio = Math.max(de, registro.inicioContagem(FONTE));
        return AmostrasDeSessoes.deSessoes(registro.consultar(FONTE, inicio, ate));
    }
}
