/*
 * Receives location broadcasts and stores a first position only while Database holds no last
 * position. The intent's Location is checked only for presence. The stored coordinates come from
 * PositionState, scaled by its precision and truncated to long, with the current time in seconds.
 */
package it.zaldetia.gesiccontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import it.zaldetia.gesiccontroller.monitor.PositionState;

public class InserisciPosizioneDB extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(Database.getUltimaPosizione()==null) {
            if (intent.hasExtra("location")) {
                Location l = intent.getParcelableExtra("location");

                if (l != null) {
                    String timestamp = ((Long) (System.currentTimeMillis() / 1000)).toString();
                    // Multiplying by precisione and casting to long turns the degrees into integer
                    // strings; any fraction left after scaling is dropped.
                    double latitudine = PositionState.latitudine * PositionState.precisione;
                    double longitudine = PositionState.longitudine * PositionState.precisione;
                    Database.insertPosition(String.valueOf((long) latitudine), String.valueOf((long) longitudine), timestamp, "0", "0");
                }
            }
        }
    }
}
