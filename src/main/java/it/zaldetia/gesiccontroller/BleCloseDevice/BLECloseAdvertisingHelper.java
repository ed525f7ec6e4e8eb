/*
 * Binds to BLECloseAdvertisingService and drives its lifecycle through one shared helper. Start
 * asks Android to bind, creating the service if needed. The connection callback then stores the
 * service and initializes it, logging a failure. Stop closes the stored service, if there is one,
 * and unbinds. The advertisingService field links the callbacks and Stop: it is null until the
 * connection arrives and again after a disconnection.
 */
package it.zaldetia.gesiccontroller.BleCloseDevice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;

public class BLECloseAdvertisingHelper {

    public BLECloseAdvertisingHelper() {
    }

    public static BLECloseAdvertisingHelper getInstance()
    {
        if (instance == null)
        {
            instance = new BLECloseAdvertisingHelper();
        }
        return instance;
    }
    static BLECloseAdvertisingHelper instance;

    final String TAG = "BLECloseAdvertisingHelper";

    BLECloseAdvertisingService advertisingService;

    public void Start(Context context)
    {
        Intent gattServiceIntent = new Intent(context, BLECloseAdvertisingService.class);
        // Binding is asynchronous, so advertisingService stays null until onServiceConnected runs;
        // a Stop before then skips close and only unbinds.
        context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void Stop(Context context)
    {
        try
        {
            if (advertisingService != null) {
                advertisingService.close();
            }
            // Android throws IllegalArgumentException when the connection is not registered, for
            // example Stop without a prior Start or Stop called twice; the catch only prints it.
            context.unbindService(serviceConnection);
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            advertisingService = ((BLECloseAdvertisingService.LocalBinder) service).getService();
            if (advertisingService != null) {
                // A false result from initialize is only logged; the service stays bound and
                // stored.
                if (!advertisingService.initialize()) {
                    DebugLog.GetInstance().PrintLogD(TAG, "Unable to initialize Bluetooth advertising");
                    Log_event.getInstance().insertLogEvent("Fail to start BLE Close Advertising Service");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            advertisingService = null;
        }
    };
}
