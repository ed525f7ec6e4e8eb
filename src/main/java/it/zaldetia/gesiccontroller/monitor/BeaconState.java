/*
 * Starts MyBeaconService as soon as an instance is built, and lets callers start or stop it again
 * with intents aimed at that service class from the same context.
 */
package it.zaldetia.gesiccontroller.monitor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import it.zaldetia.gesiccontroller.services.MyBeaconService;

import org.altbeacon.beacon.Region;

public class BeaconState {

    Context contestoActivity;
    NotificationManager notMgr;
    /**
     * A region with only a unique id and null identifiers, which AltBeacon treats as matching any
     * beacon.
     */
    final Region myRegion = new Region("myMonitoringUniqueId", null, null, null);

    public BeaconState(Context contestoActivity){

        this.contestoActivity = contestoActivity;
        // Construction alone launches the service, so stopService is the only way shown to end it.
        startService();

    }

    public void startService(){

        Intent startIntent = new Intent(contestoActivity, MyBeaconService.class);
        contestoActivity.startService(startIntent);
    }

    public void stopService(){

        Intent startIntent = new Intent(contestoActivity, MyBeaconService.class);
        contestoActivity.stopService(startIntent);
    }
}
