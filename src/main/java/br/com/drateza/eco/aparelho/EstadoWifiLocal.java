/*
 * This device's own Wi-Fi state as the screens show it: whether the radio is on and whether the
 * active network goes over Wi-Fi. consultar throws IllegalStateException when Android offers no
 * Wi-Fi service.
 */
package br.com.drateza.eco.aparelho;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

public final class EstadoWifiLocal {

    public final boolean radioLigado;
    public final boolean conectado;

    private EstadoWifiLocal(boolean radioLigado, boolean conectado) {
        this.radioLigado = radioLigado;
        this.conectado = conectado;
    }

    public static EstadoWifiLocal consultar(Context contexto) {
        Object wifi = contexto.getSystemService(Context.WIFI_SERVICE);
        if (!(wifi instanceof WifiManager)) {
            throw new IllegalStateException("servico Wi-Fi ausente");
        }
        boolean ligado = ((WifiManager) wifi).isWifiEnabled();
        Object conectividade = contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean conectado = false;
        if (ligado && conectividade instanceof ConnectivityManager) {
            ConnectivityManager gerente = (ConnectivityManager) conectividade;
            Network ativa = gerente.getActiveNetwork();
            NetworkCapabilities capacidades = ativa == null ? null : gerente.getNetworkCapabilities(ativa);
            conectado = capacidades != null
                    && capacidades.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }
        return new EstadoWifiLocal(ligado, conectado);
    }
}
