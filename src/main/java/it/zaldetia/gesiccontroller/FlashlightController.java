/*
 * Makes the device torch blink on and off until stopped, using the first camera ID that
 * CameraManager reports. One shared instance holds the on/off flag and a main-thread Handler.
 * startFlashing sets the flag and starts a chain of delayed callbacks that reschedule themselves,
 * and stopFlashing clears the flag so the chain ends at its next step.
 */
package it.zaldetia.gesiccontroller;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

public class FlashlightController {

    /**
     * Created on the first getInstance call. Later calls return it and ignore their Context.
     */
    static FlashlightController istanza = null;

    /**
     * Uses the main looper, so every torch toggle in the chain runs on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    boolean isFlashlightOn = false;
    CameraManager cameraManager;
    String cameraId;
    final long flashDuration = 500;  // 0.5 seconds
    final long flashOffDelay = 200;  // 200 milliseconds


    FlashlightController(Context c){
        cameraManager = (CameraManager)  c.getSystemService(Context.CAMERA_SERVICE);
        try {
            // If listing the cameras fails, cameraId stays null.
            cameraId = cameraManager.getCameraIdList()[0];  // ID of the first camera
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    public static FlashlightController getInstance(Context context) {
        if(istanza == null) istanza = new FlashlightController(context);
        return istanza;
    }

    public void startFlashing() {
        // Drops callbacks still pending from an earlier start, so two starts don't run two
        // interleaved chains.
        handler.removeCallbacksAndMessages(null);
        isFlashlightOn = true;
        flash();
    }

    public void stopFlashing() {
        // Pending callbacks are left in place. The next flash call sees the flag is false and
        // returns, which ends the chain.
        isFlashlightOn = false;
        try {
            cameraManager.setTorchMode(cameraId, false);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * One cycle is 500 ms on plus 200 ms off, so while the flag is true the torch turns on every
     * 700 ms.
     */
    private void flash() {
        if (!isFlashlightOn) return;

        try {
            // Turn on the flashlight
            cameraManager.setTorchMode(cameraId, true);

            // Turn off the flashlight after flashDuration, then wait for flashOffDelay before flashing again
            handler.postDelayed(() -> {
                try {
                    cameraManager.setTorchMode(cameraId, false);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }

                // Short pause before the next flash
                handler.postDelayed(this::flash, flashOffDelay);

            }, flashDuration);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
