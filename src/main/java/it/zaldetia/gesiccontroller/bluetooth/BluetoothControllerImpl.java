/*
 * Reacts to Bluetooth headset and SCO audio events from BluetoothController. Every callback only
 * writes a debug log line, except onSendAlarmToSco, which also asks the interface given to
 * SetInterface to play the requested sound type.
 */
package it.zaldetia.gesiccontroller.bluetooth;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.services.ZaldetiaMainService;

public class BluetoothControllerImpl extends BluetoothController {

    private final static String TAG = "BluetoothControllerImpl";
    Handler myHandler= new Handler(Looper.getMainLooper());
    /**
     * Must be set through SetInterface before onSendAlarmToSco runs, because that call uses it
     * with no null check.
     */
    private ZaldetiaMainService.ISetSound interfaccia;

    public BluetoothControllerImpl(Context context, AudioManager audioManager) {
        super(context, audioManager);
    }

    @Override
    public void onScoHeadsetDisconnected() {
        DebugLog.GetInstance().PrintLogD(TAG, "Bluetooth sco headset disconnected");
    }

    @Override
    public void onScoHeadsetConnected() {
        DebugLog.GetInstance().PrintLogD(TAG, "Bluetooth sco headset connected");
    }

    @Override
    public void onNoScoHeadsetDisconnected() {
        DebugLog.GetInstance().PrintLogD(TAG, "Bluetooth no sco headset disconnected");
    }

    @Override
    public void onNoScoHeadsetConnected() {
        DebugLog.GetInstance().PrintLogD(TAG, "Bluetooth no sco headset connected");
    }

    @Override
    public void onScoAudioDisconnected() {
        DebugLog.GetInstance().PrintLogD(TAG, "Bluetooth sco audio finished");
    }

    @Override
    public void onSendAlarmToSco(ZaldetiaMainService.TipoSuonoAudio _tipoSuonoAudio) {
        DebugLog.GetInstance().PrintLogD(TAG, "Alarm to sco audio started");
        interfaccia.StartSound(_tipoSuonoAudio);
    }

    @Override
    public void onScoAudioConnected() {
        DebugLog.GetInstance().PrintLogD(TAG, "Bluetooth sco audio started");
    }

    public void SetInterface(ZaldetiaMainService.ISetSound _interfaccia)
    {
        interfaccia=_interfaccia;
    }

}
