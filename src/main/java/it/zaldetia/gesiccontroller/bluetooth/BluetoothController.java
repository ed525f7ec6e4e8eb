/*
 * Tracks Bluetooth headsets and SCO audio links, and hands each state change to a subclass through
 * abstract callbacks. start() checks the adapter and SCO support, registers one broadcast receiver
 * for ACL connect and disconnect and for SCO audio state, takes transient voice-call audio focus,
 * and asks for a headset profile proxy so it can record devices that are already connected; stop()
 * undoes these steps. Connected headsets are sorted by device class into two entries of a shared
 * map, one for the SCO group of class values and one for the other group, each holding a
 * connection flag and a name. startScoConnection() asks for SCO audio; when the SCO-connected
 * broadcast arrives, the receiver switches to in-call mode and passes any pending alarm type to
 * onSendAlarmToSco.
 */
package it.zaldetia.gesiccontroller.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;
import it.zaldetia.gesiccontroller.services.ZaldetiaMainService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A subclass supplies the seven callbacks. start() must run before any broadcast or proxy update
 * can reach them, and stop() releases the receiver, the proxy and the audio focus.
 */
public abstract class BluetoothController {
    final String TAG = "BluetoothController1";
    /**
     * These two keys are the only entries this class puts in the map. Class values 0x408 and 0x404
     * update the SCO entry, 0x418 and 0x414 update the no-SCO entry, and any other class is
     * ignored.
     */
    final String KEY_SCO_DEVICE = "SCO_DEVICE";
    final String KEY_NO_SCO_DEVICE = "NO_SCO_DEVICE";

    /**
     * Guards start() and stop() so the receiver and audio focus are registered and released at
     * most once per start/stop cycle.
     */
    boolean mIsStarted;
    /**
     * Set true only by the SCO-connected broadcast and false only by the SCO-disconnected
     * broadcast, never by startScoConnection() itself.
     */
    boolean mIsOnHeadsetSco;

    Map<String, ConnectedDevice> headsetsConnectedMap;

    Context mContext;
    BluetoothManager mBluetoothManager;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Null until the proxy callback delivers the headset proxy, and null again after that service
     * disconnects.
     */
    BluetoothHeadset bluetoothHeadset;
    BluetoothProfile.ServiceListener profileListener;
    /**
     * Kept in a field because abandonAudioFocus in stopBluetooth must receive the same listener
     * instance that was passed to requestAudioFocus.
     */
    AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    AudioManager mAudioManager;
    /**
     * Pending alarm type. It is set by startScoConnection, sent when SCO audio connects, and
     * cleared when SCO audio disconnects.
     */
    ZaldetiaMainService.TipoSuonoAudio tipoAllarme;

    public BluetoothController(Context context, AudioManager audioManager) {
        mContext = context;
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // A null audioManager falls back to the system audio service, so the later calls never
        // need a null check.
        mAudioManager = (audioManager == null) ? (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE) : audioManager;


        // Both entries are created up front and then changed in place. The put calls further down
        // store the same object again, so callers that hold an entry see the updates.
        headsetsConnectedMap = new HashMap<>();
        headsetsConnectedMap.put(KEY_SCO_DEVICE, new ConnectedDevice(false, ""));
        headsetsConnectedMap.put(KEY_NO_SCO_DEVICE, new ConnectedDevice(false, ""));
    }

    /**
     * Calling start() again while started returns true without registering anything a second time.
     */
    public boolean start() {
        if (!mIsStarted) {
            mIsStarted = true;
            // If startBluetooth fails, for example because Bluetooth is off, the flag goes back to
            // false. stop() then skips unregistering a receiver that was never registered, and a
            // later start() tries again.
            mIsStarted = startBluetooth();
            return  mIsStarted;
        }
        return mIsStarted;
    }

    /**
     * Clearing the flag before stopBluetooth means a repeated stop() call does nothing.
     */
    public void stop() {
        if (mIsStarted) {
            mIsStarted = false;
            stopBluetooth();
        }
    }

    /**
     * The first two callbacks run from the SCO audio state broadcast, and the other four run from
     * ACL connect and disconnect broadcasts. The proxy's initial scan calls none of them.
     */
    public abstract void onScoAudioConnected();
    public abstract void onScoAudioDisconnected();
    public abstract void onScoHeadsetConnected();
    public abstract void onScoHeadsetDisconnected();
    public abstract void onNoScoHeadsetConnected();
    public abstract void onNoScoHeadsetDisconnected();
    /**
     * Called only after SCO audio connects and only while an alarm type set by startScoConnection
     * is pending.
     */
    public abstract void  onSendAlarmToSco(ZaldetiaMainService.TipoSuonoAudio tipoAllarme);

    public boolean isOnHeadsetSco() {
        return mIsOnHeadsetSco;
    }

    /**
     * Returns the live map rather than a copy, so its entries keep changing as broadcasts arrive.
     */
    public Map<String, ConnectedDevice> GetConnectedDevicesStatus(){
        return headsetsConnectedMap;
    }

    private boolean startBluetooth() {
        DebugLog.GetInstance().PrintLogD(TAG, "startBluetooth");
        // Bluetooth must exist, be enabled and support SCO outside calls. Failing any of these
        // returns false before receivers, focus or the proxy are set up.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || !mAudioManager.isBluetoothScoAvailableOffCall()) {
            return false;
        }
        DebugLog.GetInstance().PrintLogD(TAG,"isBluetoothScoAvailableOffCall");

        // Register receiver for broadcasts
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The overload that takes a flag exists from TIRAMISU onward. RECEIVER_EXPORTED lets
            // the system Bluetooth and audio broadcasts reach this receiver.
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED), Context.RECEIVER_EXPORTED);

            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED), Context.RECEIVER_EXPORTED);

            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED), Context.RECEIVER_EXPORTED);
        } else {
            // Older platforms have only the overload without a flag. The same receiver object gets
            // all three filters, so a single unregister removes them together.
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));

            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        }

        // Request audio focus
        mAudioManager.requestAudioFocus(mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            // The listener only logs focus changes, and the result of the focus request is not
            // checked.
            @Override
            public void onAudioFocusChange(int focusChange) {
                DebugLog.GetInstance().PrintLogD(TAG,"onAudioFocusChange focusChange=" + focusChange);
            }
        }, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);




        // Listener for the headset profile proxy; records headsets already connected.
        profileListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    // getProfileProxy answers asynchronously, so this can run after startBluetooth
                    // has returned. A proxy that arrives after stopBluetooth is closed at once.
                    if (profileListener != this) {
                        mBluetoothAdapter.closeProfileProxy(profile, proxy);
                        return;
                    }
                    // Storing the proxy lets stopBluetooth close it later.
                    bluetoothHeadset = (BluetoothHeadset) proxy;
                    ConnectedDevice connectedDevice;
                    List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
                    // An empty list leaves both map entries at their current values.
                    if(!devices.isEmpty()){
                        BluetoothClass bluetoothClass=null;
                        int deviceClass = 0;
                        for(int i=0; i<devices.size();i++) {
                            bluetoothClass = devices.get(i).getBluetoothClass();
                            if (bluetoothClass != null) {
                                deviceClass = bluetoothClass.getDeviceClass();
                                // Only the SCO group writes user log events here. When several
                                // devices of one group are connected, each overwrites the entry's
                                // name, so the last device in the list wins; for example, SCO
                                // devices A then B leave the name "B".
                                if(deviceClass == 0x408 || deviceClass == 0x404) {
                                    connectedDevice = headsetsConnectedMap.get(KEY_SCO_DEVICE);
                                    if(connectedDevice!=null){
                                        connectedDevice.SetConnectionStatus(true);
                                        connectedDevice.SetDeviceName(devices.get(i).getName());
                                        headsetsConnectedMap.put(KEY_SCO_DEVICE, connectedDevice);
                                        DebugLog.GetInstance().PrintLogD(TAG, "INITIAL_CONNECTION_STATE sco deviceClass=" + deviceClass);
                                        DebugLog.GetInstance().PrintLogD(TAG, "INITIAL_CONNECTION_STATE " + devices.get(i).getName() + " already connected");
                                        Log_event.getInstance().insertLogEvent("vivavoce connesso");
                                        Log_event.getInstance().insertLogEvent(devices.get(i).getName() + " already connected");
                                    }
                                }else if (deviceClass == 0x418 || deviceClass == 0x414) {
                                    connectedDevice = headsetsConnectedMap.get(KEY_NO_SCO_DEVICE);
                                    if(connectedDevice!=null){
                                        connectedDevice.SetConnectionStatus(true);
                                        connectedDevice.SetDeviceName(devices.get(i).getName());
                                        headsetsConnectedMap.put(KEY_NO_SCO_DEVICE, connectedDevice);
                                        DebugLog.GetInstance().PrintLogD(TAG, "INITIAL_CONNECTION_STATE no sco deviceClass=" + deviceClass);
                                        DebugLog.GetInstance().PrintLogD(TAG, "INITIAL_CONNECTION_STATE " + devices.get(i).getName() + " connected");
                                    }
                                }
                            }
                        }
                    }
                }
            }
            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    // Clearing the field stops later code from using a dead proxy, although the
                    // map entries keep their last values.
                    bluetoothHeadset = null;
                }
            }
        };


        // Establish connection to the proxy.
        mBluetoothAdapter.getProfileProxy(mContext, profileListener, BluetoothProfile.HEADSET);
        // The proxy arrives later through onServiceConnected, so true here means only that setup
        // was requested.
        return true;
    }

    /**
     * SCO setup is asynchronous. The alarm type is stored so that the SCO-connected broadcast can
     * deliver it once the link is up, and the speakerphone is turned off first so audio is not
     * sent to the phone speaker.
     */
    public void startScoConnection(ZaldetiaMainService.TipoSuonoAudio tipoAllarme) {
        DebugLog.GetInstance().PrintLogD(TAG, "startScoConnection");
        this.tipoAllarme = tipoAllarme;
        mAudioManager.setSpeakerphoneOn(false);

        mAudioManager.setBluetoothScoOn(true);
        mAudioManager.startBluetoothSco();
    }

    /**
     * Only asks for the link to drop. Routing, mode and the pending alarm are reset when the
     * SCO-disconnected broadcast arrives.
     */
    public void stopScoConnection() {
        DebugLog.GetInstance().PrintLogD(TAG, "stopScoConnection");

        mAudioManager.stopBluetoothSco();
    }

    /**
     * Setting profileListener to null makes a proxy that arrives later close itself through the
     * identity check in onServiceConnected.
     */
    private void stopBluetooth() {
        DebugLog.GetInstance().PrintLogD(TAG, "stopBluetooth");
        mContext.unregisterReceiver(mBroadcastReceiver);
        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        profileListener = null;
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
    }

    /**
     * Each action is handled in its own arrow case with no fall-through. ACL events update the
     * device map, and SCO state events switch audio routing and mode.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state;
            BluetoothDevice tmpDevice = null;
            BluetoothClass bluetoothClass=null;
            ConnectedDevice connectedDevice;
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED -> {
                    // The default of -1 matches neither branch, so a missing extra is ignored, as
                    // are intermediate states such as connecting.
                    state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    DebugLog.GetInstance().PrintLogD(TAG, "ACTION_SCO_AUDIO_STATE_CHANGED state=" + state);
                    if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        mIsOnHeadsetSco = true;

                        // In-call mode is set before the callbacks so that anything they play
                        // already goes over the SCO voice path.
                        mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                        onScoAudioConnected();

                        if (tipoAllarme != null) {
                            onSendAlarmToSco(tipoAllarme);
                            DebugLog.GetInstance().PrintLogD(TAG,"Allarme inviato");
                        }

                        DebugLog.GetInstance().PrintLogD(TAG, "Sco connected");
                    } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        DebugLog.GetInstance().PrintLogD(TAG, "Sco disconnected");
                        // Clearing the alarm here stops the next SCO connection from sending a
                        // stale alarm again.
                        tipoAllarme = null;
                        mIsOnHeadsetSco = false;
                        if(mAudioManager.isBluetoothScoOn()){
                            mAudioManager.stopBluetoothSco();
                        }

                        // Routing goes back to the speakerphone in normal mode before
                        // onScoAudioDisconnected runs, so the subclass sees the restored state.
                        mAudioManager.setBluetoothScoOn(false);
                        mAudioManager.setSpeakerphoneOn(true);
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);

                        onScoAudioDisconnected();
                    }
                }
                case BluetoothDevice.ACTION_ACL_CONNECTED ->{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // The typed getParcelableExtra overload exists from TIRAMISU onward, while
                        // older platforms use the untyped one.
                        tmpDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
                    } else {
                        tmpDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    }

                    if(tmpDevice !=null){
                        bluetoothClass = tmpDevice.getBluetoothClass();
                    }


                    // When either the device or its class is null, neither map entry changes and
                    // only the log line below can run.
                    if (bluetoothClass != null) {
                        int deviceClass = bluetoothClass.getDeviceClass();
                        // The two class checks are separate ifs, but their values do not overlap,
                        // so at most one entry changes per broadcast.
                        if(deviceClass == 0x408 ||deviceClass == 0x404) {
                            DebugLog.GetInstance().PrintLogD(TAG, "ACTION_ACL_CONNECTED sco deviceClass=" + deviceClass);
                            connectedDevice = headsetsConnectedMap.get(KEY_SCO_DEVICE);
                            if(connectedDevice!=null){
                                connectedDevice.SetConnectionStatus(true);
                                connectedDevice.SetDeviceName(tmpDevice.getName());
                                headsetsConnectedMap.put(KEY_SCO_DEVICE, connectedDevice);
                                onScoHeadsetConnected();
                                Log_event.getInstance().insertLogEvent("vivavoce connesso");
                                Log_event.getInstance().insertLogEvent(tmpDevice.getName() + " connected");
                            }
                        }
                        if (deviceClass == 0x418 || deviceClass == 0x414) {
                            DebugLog.GetInstance().PrintLogD(TAG, "ACTION_ACL_CONNECTED no sco deviceClass=" + deviceClass);
                            connectedDevice = headsetsConnectedMap.get(KEY_NO_SCO_DEVICE);
                            if(connectedDevice!=null){
                                connectedDevice.SetConnectionStatus(true);
                                connectedDevice.SetDeviceName(tmpDevice.getName());
                                headsetsConnectedMap.put(KEY_NO_SCO_DEVICE, connectedDevice);
                                onNoScoHeadsetConnected();
                            }
                        }
                    }
                    if(tmpDevice !=null){
                        DebugLog.GetInstance().PrintLogD(TAG, tmpDevice.getName() + " connected");
                    }
                }
                case BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        tmpDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
                    } else {
                        tmpDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    }
                    if(tmpDevice !=null){
                        bluetoothClass = tmpDevice.getBluetoothClass();
                    }

                    if (bluetoothClass != null) {
                        int deviceClass = bluetoothClass.getDeviceClass();
                        // Disconnect marks the entry as not connected and empties its name. For
                        // the SCO group, the mode is reset to normal after the subclass callback
                        // has run.
                        if(deviceClass == 0x408 ||deviceClass == 0x404) {
                            DebugLog.GetInstance().PrintLogD(TAG, "ACTION_ACL_DISCONNECTED sco deviceClass=" + deviceClass);
                            connectedDevice = headsetsConnectedMap.get(KEY_SCO_DEVICE);
                            if(connectedDevice!=null){
                                connectedDevice.SetConnectionStatus(false);
                                connectedDevice.SetDeviceName("");
                                headsetsConnectedMap.put(KEY_SCO_DEVICE, connectedDevice);
                                onScoHeadsetDisconnected();
                                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                                Log_event.getInstance().insertLogEvent("vivavoce disconnesso");
                                Log_event.getInstance().insertLogEvent(tmpDevice.getName() + " disconnected");
                            }
                        }
                        if (deviceClass == 0x418 || deviceClass == 0x414) {
                            DebugLog.GetInstance().PrintLogD(TAG, "ACTION_ACL_DISCONNECTED no sco deviceClass=" + deviceClass);
                            connectedDevice = headsetsConnectedMap.get(KEY_NO_SCO_DEVICE);
                            if(connectedDevice!=null){
                                connectedDevice.SetConnectionStatus(false);
                                connectedDevice.SetDeviceName("");
                                headsetsConnectedMap.put(KEY_NO_SCO_DEVICE, connectedDevice);
                                onNoScoHeadsetDisconnected();
                            }
                        }
                    }
                    if(tmpDevice !=null){
                        DebugLog.GetInstance().PrintLogD(TAG, tmpDevice.getName() + " disconnected");
                    }
                }
                // Actions other than the three registered ones are ignored.
                default -> {
                }
            }
        }
    };
}
