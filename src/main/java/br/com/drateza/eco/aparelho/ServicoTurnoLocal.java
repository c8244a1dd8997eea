/*
 * Keeps the local shift running in the foreground: every TICK_MS it advances the operation's time
 * (inspecionarTempo), lets a local-network scan start (baterLeituraRede) and lets the update
 * channel check start (ConferenciaDoCanal.bater). ligarSePermitido starts it only where
 * PoliticaDeInicioDoTurno says LIGAR: the tag catalogue holds a tag, the last tick (if any) was
 * today in the operation's time zone, and the service is not already running.
 */
package br.com.drateza.eco.aparelho;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import br.com.drateza.eco.dominio.PoliticaDeInicioDoTurno;
import br.com.drateza.eco.dominio.RelatorioCobertura;

public final class ServicoTurnoLocal extends Service {

    private static final String CANAL_NOTIFICACAO = "eco-turno-local";
    private static final int ID_NOTIFICACAO = 7303;
    private static final long TICK_MS = 30_000L;

    /** True from onStartCommand until onDestroy. */
    private static volatile boolean ligado;

    private final Handler agendador = new Handler(Looper.getMainLooper());
    private final Runnable tique = new Runnable() {
        @Override
        public void run() {
            bater(System.currentTimeMillis());
            agendador.postDelayed(this, TICK_MS);
        }
    };

    /** Starts the service when the shift's policy permits; returns the policy's decision. */
    static PoliticaDeInicioDoTurno.Decisao ligarSePermitido(Context contexto, Activity tela) {
        OperacaoLocal operacao = ((EcoAplicacao) tela.getApplication()).operacao();
        long ultimoTique = operacao.ultimoTickEmMs();
        boolean hojeAinda = ultimoTique == 0L || ultimoTique >= RelatorioCobertura.intervalo(
                RelatorioCobertura.Periodo.DIA, System.currentTimeMillis(), operacao.fusoAtual())[0];
        PoliticaDeInicioDoTurno.Decisao decisao = PoliticaDeInicioDoTurno.decidir(
                hojeAinda, ligado, operacao.motor().catalogo().tamanho() > 0);
        if (decisao == PoliticaDeInicioDoTurno.Decisao.LIGAR) {
            contexto.startForegroundService(new Intent(contexto, ServicoTurnoLocal.class));
        }
        return decisao;
    }

    @Override
    public int onStartCommand(Intent intencao, int sinalizadores, int inicio) {
        if (!ligado) {
            ligado = true;
            iniciarEmPrimeiroPlano();
            agendador.post(tique);
        }
        return START_STICKY;
    }

    private void bater(long agora) {
        EcoAplicacao aplicacao = (EcoAplicacao) getApplication();
        aplicacao.operacao().inspecionarTempo(agora);
        aplicacao.operacao().baterLeituraRede(agora);
        aplicacao.conferenciaDoCanal().bater(agora);
    }

    private void iniciarEmPrimeiroPlano() {
        NotificationChannel canal = new NotificationChannel(CANAL_NOTIFICACAO, "Turno local",
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager gerenciador = getSystemService(NotificationManager.class);
        if (gerenciador != null) gerenciador.createNotificationChannel(canal);
        Notification notificacao = new Notification.Builder(this, CANAL_NOTIFICACAO)
                .setSmallIcon(android.R.drawable.ic_menu_recent_history)
                .setContentTitle("DrateZa Eco: turno local").setContentText("Turno local em andamento")
                .setOngoing(true).setCategory(Notification.CATEGORY_SERVICE).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID_NOTIFICACAO, notificacao, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(ID_NOTIFICACAO, notificacao);
        }
    }

    @Override
    public IBinder onBind(Intent intencao) {
        return null;
    }

    @Override
    public void onDestroy() {
        agendador.removeCallbacks(tique);
        ligado = false;
        super.onDestroy();
    }
}
