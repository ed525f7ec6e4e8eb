/*
 * Receives data items synced from paired Wearable nodes and passes the "data" string of each
 * changed item to the shared WearController. It also logs whether any node offering a watched
 * capability is reachable. onCreate must run before any callback: it gets the WearController
 * singleton and gives it the application context, and onDataChanged then relies on that
 * controller.
 */
package it.zaldetia.gesiccontroller.services;

import android.util.Log;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

import it.zaldetia.gesiccontroller.log.DebugLog;

import wear.it.common.WearController;

public class DeviceListenService extends WearableListenerService {
    private static String TAG = "DEVICELISTENSERVICE";
    /**
     * Set only in onCreate and used by onDataChanged for every changed item.
     */
    private WearController controller;

    @Override
    public void onCreate() {

        super.onCreate();
        DebugLog.GetInstance().PrintLogD(TAG, "onCreate");
        controller = WearController.getInstance();
        controller.setContext(getApplicationContext());
    }

    /**
     * Called when a new {@link DataItem} has been created, changed, or deleted.
     *
     * @param dataEvents the received data events
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.e(TAG, "#MCO onDataChanged Received");


        // The buffer can hold several events at once, and each is handled on its own; only
        // TYPE_CHANGED events are forwarded, while deleted items reach the else branch and are
        // dropped.
        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                // Get the DataItem from the event


                DataItem item;
                item = event.getDataItem();

                // Get the DataMap for the DataItem
                DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                // DataMapItem.fromDataItem unpacks the item's payload into a DataMap so that its
                // keys can be read.
                DataMap dataMap = dataMapItem.getDataMap();

                // Get the value from the extracated DataMap
                String message = dataMap.getString("data");

                // getString returns null when the item has no "data" key, and that null is handed
                // to the controller as it is.
                controller.handleDataFromDeviceService(message);


            } else {
                // DataItem deleted
                int type = event.getType();


            }
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        super.onCapabilityChanged(capabilityInfo);

        // An empty node set means no connected node currently offers the capability.
        if (capabilityInfo.getNodes().size() > 0) {
            DebugLog.GetInstance().PrintLogD(TAG, "#MCO Device Connected!");

        } else {
            DebugLog.GetInstance().PrintLogD(TAG, "#MCO No Devices!");
        }
    }
}
