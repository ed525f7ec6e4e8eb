package it.zaldetia.gesiccontroller.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import it.zaldetia.gesiccontroller.R;
import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Foreground-capable service that watches for iBeacon-layout beacons in one wildcard region and
 * ranges them only while at least one is in sight. Monitoring decides when ranging runs.
 */
public class MyBeaconService extends Service implements MonitorNotifier, RangeNotifier {
    final String LOGTAG = "MY_BEACON_SERVICE";
    /**
     * All three identifiers are null, so the region matches every beacon the registered parsers
     * can decode.
     */
    final Region myRegion = new Region("myMonitoringUniqueId", null, null, null);
    BeaconManager beaconManager;
    NotificationManager notificationManager; // Notification manager


    public MyBeaconService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.GetInstance().PrintLogI(LOGTAG, "On start command!");

        BeaconManager.setDebug(false);
        //Creo una nuova instanza del BeaconManager
        beaconManager = BeaconManager.getInstanceForApplication(this);
        if (beaconManager.isAnyConsumerBound()) {
            return START_STICKY;
        }
        //Setto il layout iBeacon
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        int importance = NotificationManager.IMPORTANCE_MIN;

        // Create channel to show notifications.
        String channelId = "My Notification Channel ID";
        String channelName = "My Notification Name";
        String channelDescription = "My Notification Channel Description";
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                channelName, importance);
        notificationChannel.setDescription(channelDescription);
        notificationManager.createNotificationChannel(notificationChannel);

        // Build the notification.
        importance = NotificationManager.IMPORTANCE_MIN;
        notificationChannel.setImportance(importance);

        Notification.Builder builder = new Notification.Builder(this,
                notificationChannel.getId());
        builder.setSmallIcon(R.drawable.notify_icon);
        builder.setContentTitle(getString(R.string.agesic));
        builder.setContentText(getString(R.string.scanning_for_beacons));
        builder.setCategory(Notification.CATEGORY_SERVICE);
        Notification myNotification = builder.build();
        // This has to run before startMonitoring below, because the scan is tied to this
        // notification (id 456) and the manager is configured before any scanning starts.
        beaconManager.enableForegroundServiceScanning(myNotification, 456);
        // Scheduled scan jobs are off, so scanning runs inside the foreground service instead of
        // through JobScheduler.
        beaconManager.setEnableScheduledScanJobs(false);
        // A zero pause between background cycles gives back-to-back 5000 ms scans whether or not
        // the app is in the foreground.
        beaconManager.setBackgroundBetweenScanPeriod(0);
        beaconManager.setBackgroundScanPeriod(5000);
        beaconManager.setForegroundScanPeriod(5000);
        beaconManager.addMonitorNotifier(this);
        beaconManager.startMonitoring(myRegion);
        // START_STICKY lets the system recreate the service after killing it, which runs this
        // whole setup again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.GetInstance().PrintLogI(LOGTAG,"On destroy service!");
        beaconManager.stopRangingBeacons(myRegion);
        beaconManager.removeAllRangeNotifiers();
        beaconManager.stopMonitoring(myRegion);
        beaconManager.removeAllMonitorNotifiers();
        beaconManager.disableForegroundServiceScanning();
    }

    public void setup(){
        BeaconManager.setDebug(true);
        beaconManager.addMonitorNotifier(this);
        beaconManager.setForegroundScanPeriod(5000);
        beaconManager.startMonitoring(myRegion);
    }

    /**
     * Fires if the Region (Beacon) will be/is visible fo at least one Beacon.
     *
     * @param region The Beacon.
     */
    @Override
    public void didEnterRegion(Region region) {
        DebugLog.GetInstance().PrintLogI(LOGTAG,"I just saw an beacon for the first time!");
        // This guard keeps the notifier from being added twice when both didEnterRegion and
        // didDetermineStateForRegion report the same entry.
        if (beaconManager.getRangedRegions().isEmpty()) {
            beaconManager.addRangeNotifier(this);
            beaconManager.startRangingBeacons(myRegion);
        }
    }

    /**
     *
     * Fires if the Region (Beacon) will be/is no longer visible to the device.
     * Stops looking for beacons
     *
     * @param region The Beacon.
     */
    @Override
    public void didExitRegion(Region region) {
        DebugLog.GetInstance().PrintLogI(LOGTAG,"I no longer see an beacon");
        // Ranging is stopped only if something is being ranged, so an exit without an earlier
        // entry changes nothing.
        if (!beaconManager.getRangedRegions().isEmpty()) {
            beaconManager.stopRangingBeacons(myRegion);
            beaconManager.removeAllRangeNotifiers();
        }
    }

    /**
     * Fires when the state of a region changes. Use this to determine if any
     * beacon is visible or not.
     * <p>
     * InsideRnage (1) is when the beacon is visible
     * Outside (0) is when the beacon is not visible
     *
     * @param state  The state change.
     * @param region The Beacon.
     */
    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        DebugLog.GetInstance().PrintLogI(LOGTAG, "I have just switched from seeing/not seeing beacons: " + state);
        // The value 1 is the library's INSIDE state. Any other value leaves ranging as it is,
        // because stopping is handled in didExitRegion.
        if (state == 1) {
            if (beaconManager.getRangedRegions().isEmpty()) {
                beaconManager.addRangeNotifier(this);
                beaconManager.startRangingBeacons(myRegion);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is not supported.
        return null;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "didRangeBeaconsInRegion");
        DebugLog.GetInstance().PrintLogD(LOGTAG, "BEACON COLLECTION COUNT: " + collection.size());
        // The collection can be empty for a scan cycle in which nothing was heard. In that case
        // only the count is logged.
        for (Beacon beacon: collection){
            DebugLog.GetInstance().PrintLogD(LOGTAG, "UUID: " + beacon.getServiceUuid());
            // Identifiers can be null for beacons whose layout defines fewer than three.
            if (beacon.getId1() != null)
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ID1 : " + beacon.getId1());
            if (beacon.getId2() != null)
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ID2 : " + beacon.getId2());
            if (beacon.getId3() != null)
                DebugLog.GetInstance().PrintLogD(LOGTAG, "ID3 : " + beacon.getId3());
            if (beacon.getBluetoothName() != null)
                DebugLog.GetInstance().PrintLogD(LOGTAG, "BLE name: " +beacon.getBluetoothName());
            DebugLog.GetInstance().PrintLogD(LOGTAG, "Manufacturer: " + beacon.getManufacturer());
            DebugLog.GetInstance().PrintLogD(LOGTAG, "RSSI : " + beacon.getRssi());
            DebugLog.GetInstance().PrintLogD(LOGTAG,"Distance m: " + beacon.getDistance());
        }
    }
}
