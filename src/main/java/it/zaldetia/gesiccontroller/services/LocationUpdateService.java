/*
 * Receives fused-location broadcasts, logs the latest fix and rebroadcasts it inside the app as
 * "position_update". Before that, it sends a first position to the server when Archivio says none
 * was sent and the database holds no last position, and then marks it as sent. The rebroadcast
 * sits in finally, so it still happens if the first-position step throws IllegalStateException.
 */
package it.zaldetia.gesiccontroller.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.log.DebugLog;

public class LocationUpdateService extends BroadcastReceiver {

    public static final String ACTION_PROCESS_UPDATES = "ZALDETIA_ACTION_PROCESS_UPDATES";
    final String LOGTAG ="LocationUpdateService";
    /**
     * Scale of 10^12 that turns degrees into fixed-point longs: latitude 45.5 becomes
     * 45500000000000, and ±180 degrees (1.8e14) fits well within the long range.
     */
    final long precisione = (long)Math.pow(10,12); // 1000000000000

    public  LocationUpdateService(){}

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "onReceive intent");
        if (LocationResult.hasResult(intent)) {
            LocationResult result = LocationResult.extractResult(intent);
            if(result!=null) {
                Location location = result.getLastLocation();
                if (location!=null) {

                    try{
                        DebugLog.GetInstance().PrintLogD(LOGTAG,
                                "accuracy: " + location.getAccuracy() + " lat: " + location.getLatitude() + " lon: " + location.getLongitude());

                        // Mandare la prima posizione senza problemi
                        if(!Archivio.getInstance().getFirstPosSend()){
                            SendFirstPosition(location);
                        }

                    }catch (IllegalStateException e){
                        e.printStackTrace();
                    } finally {
                        Intent activityUpdateIntent = new Intent("position_update");
                        activityUpdateIntent.putExtra("location", location);
                        activityUpdateIntent.setPackage(context.getPackageName());
                        context.sendBroadcast(activityUpdateIntent);
                    }
                }
            }
        }
    }


    private void SendFirstPosition(Location location) {
        // When the database already has a last position, the flag is left unset, so this check
        // repeats on every later update.
        if(Database.getUltimaPosizione()==null) {

            // Time in whole seconds since the epoch, sent as text.
            String currentTime = Long.valueOf(System.currentTimeMillis() / 1000).toString();

            // The cast truncates toward zero, dropping any digits beyond the twelfth decimal.
            long lat = (long) (location.getLatitude() * precisione);
            long lng = (long) (location.getLongitude() * precisione);

            // Invio della posizione
            Server.getInstance().inviaPosizione(lat, lng, currentTime, "0", false);

            DebugLog.GetInstance().PrintLogD(LOGTAG, "Inviata prima posizione " + lat + " : " + lng);

            Archivio.getInstance().setFirstPosSend(true);
        }

    }

}
