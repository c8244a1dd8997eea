/*
 * Connects Android's radio services to a RondaDosRadios. It hands the ronda a probe that reads the
 * bluetooth and wifi state from system services, and a bell that registers a broadcast receiver
 * for both radios' state-change actions. When a ProjetorRadios is supplied, it also hands over an
 * archive that forwards the last state to it. The receiver turns each matching broadcast into an
 * alarm call stamped with the current wall-clock time, and the registered receiver is kept in the
 * outer field. The counters come either from the ronda or from the projetor, and the projetor ones
 * read 0 when there is none.
 */
package br.com.drateza.eco.aparelho;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;

import br.com.drateza.eco.dados.ProjetorRadios;
import br.com.drateza.eco.dominio.EstadoDosRadios;
import br.com.drateza.eco.dominio.RondaDosRadios;

public final class VigiaDeRadios {

    private final Context contexto;
    private final ProjetorRadios projetor;
    private final RondaDosRadios ronda;
    private BroadcastReceiver receptor;

    public VigiaDeRadios(Context neutro, ProjetorRadios grafico) {
        // The application context is kept instead of the caller's context, so this object does not
        // hold on to a shorter-lived context such as an Activity.
        this.contexto = neutro.getApplicationContext();
        this.projetor = grafico;
        // Without a projetor the ronda gets SEM_ARQUIVO instead of ArquivoDoAparelho, so
        // ArquivoDoAparelho never calls a null projetor.
        this.ronda = new RondaDosRadios(
                new SondaDoAparelho(), new CampainhaDoAparelho(), grafico == null ? RondaDosRadios.SEM_ARQUIVO : new ArquivoDoAparelho());
    }

    public EstadoDosRadios historico() {
        return ronda.historico();
    }

    public void vigiar() {
        ronda.vigiar(System.currentTimeMillis());
    }

    public boolean vigiando() {
        return ronda.vigiando();
    }

    public long escritas() {
        // This and the next three counters read 0 when no projetor was given, rather than failing.
        return projetor == null ? 0L : projetor.escritas();
    }

    public long recusas() {
        return projetor == null ? 0L : projetor.recusas();
    }

    public long aberturasRecuperadas() {
        return projetor == null ? 0L : projetor.aberturasRecuperadas();
    }

    public long aberturasTravadas() {
        return projetor == null ? 0L : projetor.aberturasTravadas();
    }

    public long falhasDeRegistro() {
        return ronda.falhasDeRegistro();
    }

    public long sondasRecusadas() {
        return ronda.sondasRecusadas();
    }

    public long registrosRecusados() {
        return ronda.registrosRecusados();
    }

    /** Le o estado dos radios; estados de transicao do bluetooth ficam como desconhecidos. */
    private final class SondaDoAparelho implements RondaDosRadios.Sonda {

        /**
         * Both services are looked up on first use and cached; a null result is looked up again on
         * the next call.
         */
        private WifiManager rede;
        private BluetoothAdapter adaptador;

        @Override
        public Boolean bluetoothLigado() {
            BluetoothAdapter relogio = bluetooth();
            if (relogio == null) {
                return null;
            }
            // STATE_TURNING_ON, STATE_TURNING_OFF and any other value fall through to null, the
            // same as a missing adapter.
            int estado = relogio.getState();
            if (estado == BluetoothAdapter.STATE_ON) {
                return Boolean.TRUE;
            }
            if (estado == BluetoothAdapter.STATE_OFF) {
                return Boolean.FALSE;
            }
            return null;
        }

        @Override
        public Boolean wifiLigado() {
            WifiManager relogio = wifi();
            return relogio == null ? null : Boolean.valueOf(relogio.isWifiEnabled());
        }

        private BluetoothAdapter bluetooth() {
            if (adaptador == null) {
                // The instanceof check also covers a null service, leaving the adapter null.
                Object bruto = contexto.getSystemService(Context.BLUETOOTH_SERVICE);
                adaptador = bruto instanceof BluetoothManager
                        ? ((BluetoothManager) bruto).getAdapter() : null;
            }
            return adaptador;
        }

        private WifiManager wifi() {
            if (rede == null) {
                Object bruto = contexto.getSystemService(Context.WIFI_SERVICE);
                rede = bruto instanceof WifiManager ? (WifiManager) bruto : null;
            }
            return rede;
        }
    }

    /** Registra o receptor que avisa a ronda quando o bluetooth ou o wifi mudam de estado. */
    private final class CampainhaDoAparelho implements RondaDosRadios.Campainha {

        @Override
        public boolean anexar(final RondaDosRadios.Alarme alarme) {
            try {
                IntentFilter filtro = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                filtro.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                BroadcastReceiver celular = new ReceptorDoAparelho(alarme);
                // From API 33 the overload with an export flag is used, and older versions take
                // the two-argument form.
                if (Build.VERSION.SDK_INT >= 33) {
                    contexto.registerReceiver(celular, filtro, Context.RECEIVER_EXPORTED);
                } else {
                    contexto.registerReceiver(celular, filtro);
                }
                // The receiver is stored only after registration succeeds; a failed attempt leaves
                // the previous value untouched.
                receptor = celular;
                return true;
            } catch (RuntimeException recusa) {
                return false;
            }
        }
    }

    /** Repassa o estado dos radios ao projetor. */
    private final class ArquivoDoAparelho implements RondaDosRadios.Arquivo {

        @Override
        public void religar(EstadoDosRadios ultimo) {
            projetor.conectar(ultimo);
        }
    }

    private static final class ReceptorDoAparelho extends BroadcastReceiver {

        private final RondaDosRadios.Alarme alarme;

        private ReceptorDoAparelho(RondaDosRadios.Alarme alarme) {
            this.alarme = alarme;
        }

        @Override
        public void onReceive(Context lugar, Intent aviso) {
            // A null intent or action maps to no radio and is ignored, as is any action other than
            // the two filtered ones.
            String acao = aviso == null ? null : aviso.getAction();
            EstadoDosRadios.Radio radio = radioDe(acao);
            if (radio == null) {
                return;
            }
            alarme.radioAvisou(radio, System.currentTimeMillis());
        }

        private static EstadoDosRadios.Radio radioDe(String acao) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(acao)) {
                return EstadoDosRadios.Radio.BLUETOOTH;
            }
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(acao)) {
                return EstadoDosRadios.Radio.WIFI;
            }
            return null;
        }
    }
}
