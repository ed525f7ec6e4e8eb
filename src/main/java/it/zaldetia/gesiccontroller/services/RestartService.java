package it.zaldetia.gesiccontroller.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import it.zaldetia.gesiccontroller.R;
import it.zaldetia.gesiccontroller.log.DebugLog;

public class RestartService extends BroadcastReceiver {

    final String LOGTAG = "RESTART_SERVICE";

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "riavvio app");
        // null when the package has no launcher activity. Then nothing is started.
        Intent startA = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if(null != startA) {
            // NEW_TASK is required to start an activity from a receiver context.
            startA.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startA);
            Toast.makeText(context,R.string.restart, Toast.LENGTH_SHORT).show();
        }
    }
}
