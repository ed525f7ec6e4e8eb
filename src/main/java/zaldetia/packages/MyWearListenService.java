/*
 * Receives data-item changes from the Wearable data layer and reacts to each one. A change on the
 * start-activity path opens the main activity in a new task. Any other change passes its "data"
 * string to the shared WearController, and if checkAccelMsg accepts that string, the main service
 * is started with action "1". onCreate gives the controller the application context and builds a
 * looping alarm player, so both exist before any event arrives, and onDestroy releases the player.
 */
package zaldetia.packages;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.services.ZaldetiaMainService;

import wear.it.common.WearController;

public class MyWearListenService extends WearableListenerService{

    private static String TAG = "WEARLISTENSERVICE";
    private WearController controller;

    /** Media player used for managing the multimedia contents. */
    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.GetInstance().PrintLogD(TAG, "onCreate");
        controller = WearController.getInstance();
        controller.setContext(getApplicationContext());
        mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.allarme);
        // With looping on, the alarm repeats after start until the player is stopped or released;
        // nothing shown here pauses it, so release in onDestroy is what ends it.
        mediaPlayer.setLooping(true);
    }

    @Override
    public void onDataChanged(DataEventBuffer events) {

        Log.e(TAG, "ON data changed MywearListenerService");
        Log.e(TAG, "#MCO data changed");
        // Events in the buffer are handled one at a time in order, and deletions are ignored.
        for (DataEvent event : events) {

            if (event.getType() == DataEvent.TYPE_CHANGED) {

                Log.e(TAG,"data changed");
                // DataItem changed
                DataItem item = event.getDataItem();
                Log.e(TAG,item.getUri().getPath());

                // The map is read for every changed item, but only the non-start branch uses it.
                DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                // compareTo returning 0 means the path matches the constant exactly.
                if (item.getUri().getPath().compareTo(WearController.START_ACTIVITY_PATH) == 0)
                {
                    Log.e(TAG, "#MCO data changed");
                    Intent intent = new Intent(this, ZaldetiaMainActivity.class);
                    // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                else
                {
                    // DataMap.getString gives null when the key is absent, and that null is passed
                    // on to the controller unchanged.
                    String data = dataMap.getString("data");
                    controller.handleDataFromWearService(data);
                     Log.e(TAG, "#MCO data changed");
                     if (controller.checkAccelMsg(data))
                     {
                         Intent i = new Intent(getApplicationContext(), ZaldetiaMainService.class);
                         actionAgesicService("1");
                     }

                }

            } else if (event.getType() == DataEvent.TYPE_DELETED) {

                // DataItem deleted
            }
        }
    }

    /** Detect if there is a speaker DEVICE. */
    public boolean detectSpeaker() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        // Below API 23 this method always returns false, because getDevices is only called on M
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {
                return false;
            }
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            // Only a built-in speaker counts, so headsets and other outputs leave the result
            // false.
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Play an alarm. */
    public void play_alarm() {
        // With no built-in speaker found, the alarm is silently skipped.
        if (detectSpeaker()) {
            mediaPlayer.start();
        }
    }

    private void actionAgesicService(String action) {
        Intent intent = new Intent(getApplicationContext(), ZaldetiaMainService.class);
        intent.setAction(action);

        // From API 26 on, a background start needs startForegroundService, and the started service
        // must then call startForeground soon or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
            DebugLog.GetInstance().PrintLogD("TTT", "#MCO STARTFOREGROUNDSERVICE");
        }  else {
            startService(intent);
            DebugLog.GetInstance().PrintLogD("TTT", "#MCO STARTSERVICE");
        }
    }


    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        super.onCapabilityChanged(capabilityInfo);
    }

    @Override
    public void onDestroy() {
        // Releasing frees the player's resources, and setting the field to null keeps it from
        // being used after release.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}
