/*
 * Listens for SSDP announcements on the local Wi-Fi segment. It checks the device's Wi-Fi state,
 * holds a MulticastLock while it listens, joins the group and collects the source address of each
 * datagram that arrives within the window. The group and port come from the system properties
 * eco.anuncios.grupo and eco.anuncios.porta when set; a non-multicast address there (such as this
 * machine's loopback) is listened on without joining.
 */
package br.com.drateza.eco.aparelho;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public final class EscutaAnunciosMulticast implements EscutaDeAnuncios {

    private static final String GRUPO_PADRAO = "239.255.255.250";
    private static final int PORTA_PADRAO = 1900;

    private final Context contexto;

    public EscutaAnunciosMulticast(Context contexto) {
        this.contexto = contexto.getApplicationContext();
    }

    @Override
    public List<String> anunciar(long janelaMs) throws IOException {
        EstadoWifiLocal estado = EstadoWifiLocal.consultar(contexto);
        if (!estado.radioLigado) {
            throw new Indisponivel(Motivo.RADIO_DESLIGADO, "radio Wi-Fi desligado");
        }
        if (!estado.conectado) {
            throw new Indisponivel(Motivo.SEM_CONEXAO_WIFI, "sem conexao Wi-Fi");
        }
        WifiManager wifi = (WifiManager) contexto.getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock trava = wifi.createMulticastLock("eco-anuncios");
        trava.setReferenceCounted(false);
        try {
            trava.acquire();
        } catch (SecurityException recusa) {
            throw new Indisponivel(Motivo.RECUSADA_PELO_SISTEMA, recusa.getMessage());
        }
        try {
            return escutar(janelaMs);
        } catch (IOException falha) {
            throw new Indisponivel(Motivo.FALHA_DE_REDE, falha.getMessage());
        } finally {
            trava.release();
        }
    }

    private static List<String> escutar(long janelaMs) throws IOException {
        InetAddress grupo = InetAddress.getByName(System.getProperty("eco.anuncios.grupo", GRUPO_PADRAO));
        int porta = Integer.getInteger("eco.anuncios.porta", PORTA_PADRAO);
        List<String> origens = new ArrayList<>();
        try (MulticastSocket socket = new MulticastSocket(porta)) {
            if (grupo.isMulticastAddress()) {
                socket.joinGroup(grupo);
            }
            byte[] buffer = new byte[2048];
            long fim = System.currentTimeMillis() + janelaMs;
            for (long resta = janelaMs; resta > 0; resta = fim - System.currentTimeMillis()) {
                socket.setSoTimeout((int) Math.max(1L, resta));
                DatagramPacket pacote = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(pacote);
                } catch (SocketTimeoutException fimDaJanela) {
                    break;
                }
                origens.add(pacote.getAddress().getHostAddress());
            }
        }
        return origens;
    }
}
