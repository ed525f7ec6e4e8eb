/*
 * Service that sends a broadcast with action INTENT_ACTION once at creation and then every
 * TEMPO_REFRESH milliseconds (300000, five minutes). Receivers decide what to refresh. onDestroy
 * removes the pending runnable, which ends the cycle. onBind returns null, so the service cannot
 * be bound.
 */
package it.zaldetia.gesiccontroller.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import it.zaldetia.gesiccontroller.log.DebugLog;

/**
 * Invia periodicamente un broadcast con azione INTENT_ACTION
 *
 * -Settare il tempo di refreh in millisecondi TEMPO_REFRESH
 */
public class RefreshFusedLocation extends Service {
    public static final String INTENT_ACTION ="Refresh_Location";
    public static final String INTENT_EXTRA ="Extra data";
    private static int TEMPO_REFRESH = 300000;// 5minuti
    private static final String LOGTAG = "RefreshFusedLocation";
    private Handler handler;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.GetInstance().PrintLogD(LOGTAG,"ONCreate");
        // A Handler built with no argument uses the looper of the creating thread, and a service's
        // onCreate runs on the main thread, so each broadcast is sent from the main thread.
        handler = new Handler();
            // post rather than postDelayed, so the first broadcast goes out at once.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DebugLog.GetInstance().PrintLogD(LOGTAG,"Runnable periodico");
                    Intent intent = new Intent();
                    intent.setAction(INTENT_ACTION);
                    intent.putExtra(INTENT_EXTRA, "REFRESHA LOCATION");
                    sendBroadcast(intent);

                    // The runnable reschedules itself until onDestroy removes it.
                    handler.postDelayed(this, TEMPO_REFRESH);
                }
            });

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        DebugLog.GetInstance().PrintLogD(LOGTAG,"Sono morto stop swipe");
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // A null token removes every pending callback and message, including the
            // self-rescheduling runnable.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();


    }
}
