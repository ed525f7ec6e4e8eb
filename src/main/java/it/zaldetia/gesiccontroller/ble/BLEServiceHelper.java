/*
 * Keeps one BLE tag connected for the app: it binds a service, scans for the tag, pairs it or
 * reconnects it, and then polls it and reacts to its notifications. Start binds the service, and
 * onServiceConnected builds the scan filter and starts a scan. Batch results either connect
 * straight to the stored address or first ask the server whether a new address is free. Connection
 * events arrive through BLE_MAIN_Handler; when the device is ready the code authenticates, starts
 * the beep, RSSI and battery timers, and writes the beacon settings once the device data has been
 * read. RSSI readings feed RssiManager, whose alarm sounds the buzzer and switches the beacon
 * between slow and fast broadcasting, while the user-disconnect flag decides whether a lost link
 * restarts scanning.
 */
package it.zaldetia.gesiccontroller.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.R;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.VariabiliGlobali;
import it.zaldetia.gesiccontroller.ble.callback.BLEMainDataCallback;
import it.zaldetia.gesiccontroller.ble.manager.BLEMainService;
import it.zaldetia.gesiccontroller.ble.manager.BLE_MESSAGE_CALL_BACK_TYPE;
import it.zaldetia.gesiccontroller.ble.profile.BleProfileService;
import it.zaldetia.gesiccontroller.ble.profile.MEEBLUE_Defines;
import it.zaldetia.gesiccontroller.ble_agesicmove.Beacon_All_Data_t;
import it.zaldetia.gesiccontroller.ble.utils.BLEUtils;
import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class BLEServiceHelper {
    private static final String TAG = "BLEServiceHelper";
    /**
     * Created lazily by getInstance and never cleared in this class, so the context of the first
     * caller is the one the helper keeps.
     */
    private static BLEServiceHelper instance;
    private final Context contesto;
    private final VariabiliGlobali variabiliGlobali;
    /**
     * MAC of the paired tag, read from the "bleAddress" setting and replaced when the server
     * reports a scanned tag as unassigned. The literal "null" or an empty string means no tag is
     * paired yet.
     */
    private String address;
    /**
     * True between a startScan call and StopScan or onScanFailed; the state receiver checks it
     * before starting another scan.
     */
    private boolean isScanRunning;
    /**
     * Static, set in onServiceConnected and set to null by Stop and onServiceDisconnected;
     * IsServiceStarted reads the service reference, and many methods call it without a null check.
     */
    private static BLEMainService Main_Service;
    private static BLEMainService.BLEServiceBinder Main_ServiceBinder;
    /**
     * Set when the user asks to disconnect (Stop, DisconnectBeacon) and cleared by Start and
     * connected_success. While it is true, disconnects, connect errors and failed server checks do
     * not restart scanning.
     */
    private boolean isTastoDisconnect;
    /**
     * Handler() without a looper uses the looper of the thread that creates the helper, so GATT
     * messages, the scan timeout and the periodic reads all run on that thread.
     */
    private final Handler messagehandler = new Handler();
    /**
     * Runs runStopScan after ScanBleTimeout; StartScan re-posts it, and a connectable batch result
     * cancels it.
     */
    private final Handler stopScanHandler = new Handler();
    /**
     * Written to both motion strength fields in every beacon state write made by the two
     * broadcasting methods.
     */
    private final int SENSIBILITY_ACCEL = 7;
    private final Handler startRssiHandler = new Handler();
    private final Handler immobileHandler1st = new Handler();
    private final Handler immobileHandler2nd = new Handler();
    private final Handler startBatteryVoltageHandler = new Handler();
    private boolean beepSent;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Static and false until a "bluetooth_on" broadcast arrives; while it is false, StartScan only
     * shows a toast and the automatic rescans are skipped.
     */
    private static boolean bluetoothState;
    /**
     * Second GATT connection to the tag, opened only to read the remote RSSI and closed in
     * RemoveReadingRssiBattery.
     */
    private BluetoothGatt bg;
    /**
     * Set by the immobility timers when no motion notification has come within TimeBleImmobile,
     * and cleared by every motion notification.
     */
    private static boolean isImmobile;
    /**
     * Records which broadcast mode was last requested. RssiManager reads it so that it writes a
     * mode only when the mode changes.
     */
    private static boolean isFastBroadcasting;
    /**
     * Time of the last motion notification. While it still holds its default 0, the first
     * immobility check finds the tag immobile.
     */
    public static long timestampUltimoMovimento;

    /**
     * Periodic tasks created anew on each connection; they are kept as fields so the Remove
     * methods can cancel them.
     */
    private Runnable runRssi;
    private Runnable runVoltage;
    private Runnable runImmobile1st;
    private Runnable runImmobile2nd;

    /**
     * A single Runnable instance, so the same object can be posted to stopScanHandler and later
     * removed from it.
     */
    private final Runnable runStopScan = this::StopScan;

    /**
     * Empty until onServiceConnected builds it. Every rescan reuses this list, so the filter stays
     * as it was built even after a new address is adopted during scanning.
     */
    protected List<ScanFilter> ble_filters = new ArrayList<>();
    /**
     * Holds the RSSI history and alarm state for the current connection; it is reset on
     * disconnect.
     */
    private final RssiManager rssiManager = new RssiManager();

    /**
     * Listens for the app's own "bluetooth_on" and "bluetooth_off" actions; the constructor
     * registers it and onServiceDisconnected unregisters it.
     */
    private final BroadcastReceiver bluetoothStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "bluetooth_on":
                    bluetoothState = true;
                    // Main_Service is checked because ble_filters is only built once the service
                    // is connected.
                    if (!IsScanRunning() && Main_Service != null) {
                        StartScan(ble_filters);
                    }
                    DebugLog.GetInstance().PrintLogD("BLEServiceHelper", "bluetooth_on");
                    break;
                case "bluetooth_off":
                    bluetoothState = false;
                    // Turning Bluetooth off cancels all periodic tasks and closes the secondary
                    // GATT, so nothing keeps firing without a radio.
                    RemoveReadingRssiBattery();
                    RemoveImmobileHandler();
                    if (IsScanRunning()) {
                        StopScan();
                    }
                    DebugLog.GetInstance().PrintLogD("BLEServiceHelper", "bluetooth_off");
                    break;
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The callback is installed before the scan starts, so events from the connection that
            // the scan leads to reach BLE_MAIN_Handler.
            Main_ServiceBinder = (BLEMainService.BLEServiceBinder) service;
            Main_Service = Main_ServiceBinder.getService();
            Main_ServiceBinder.set_callback(new BLE_MAIN_Handler());
            // The filter depends on address, so it is built here, after the constructor has loaded
            // the stored value.
            ble_filters = MakeScanFilter();
            StartScan(ble_filters);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Besides dropping the service references, this also unregisters the Bluetooth state
            // receiver, so later on/off broadcasts no longer reach this helper.
            Main_Service.shutdown();
            Main_Service = null;
            Main_ServiceBinder = null;
            contesto.unregisterReceiver(bluetoothStateBroadcastReceiver);
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        // Left empty because the scan settings set a report delay, so results arrive through
        // onBatchScanResults instead.
        @Override
        public void onScanResult(int callback_type, ScanResult result) {}

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Only the first result of each batch is considered. A non-connectable first result
            // leaves the scan running until its timeout fires.
            if (results.isEmpty()) {
                return;
            }
            if (results.get(0).isConnectable()) {
                // The scan and its timeout are both stopped before the address is checked, so
                // scanning stays stopped whether or not the device turns out to be usable.
                StopScan();
                stopScanHandler.removeCallbacks(runStopScan);
                // A device with the stored address connects directly; any other device that
                // matched the filter is checked with the server first.
                if (results.get(0).getDevice().getAddress().equals(address)) {
                    Main_Service.start_connect(results.get(0).getDevice());
                    DebugLog.GetInstance().PrintLogD(TAG, "Connecting to ble device with name: "
                            + results.get(0).getDevice().getName() + " and address: " + results.get(0).getDevice().getAddress());
                } else
                Server.getInstance().checkBleAddress(results.get(0).getDevice().getAddress(), new Server.WaitResponse() {
                    @Override
                    public void responseSuccess(String s) {
                        try {
                            JSONObject jsonObjectBT = new JSONObject(s);
                            // Il TAG non è ancora associato ad altro dispositivo
                            if (jsonObjectBT.getString("address").equals("null")
                             || jsonObjectBT.getString("address").isEmpty()) {
                                // Adopts the scanned address: it is kept in memory, broadcast as
                                // "register_ble_address" for other components, and sent to the
                                // server before the connection starts.
                                address = results.get(0).getDevice().getAddress();
                                Intent intent = new Intent("register_ble_address");
                                intent.putExtra("ble_address", address);
                                contesto.sendBroadcast(intent);
                                Server.getInstance().setBleAddress(address);
                                DebugLog.GetInstance().PrintLogD(TAG, "Send address " + address + " to db");
                                // Connessione al dispositivo in range
                                Main_Service.start_connect(results.get(0).getDevice());
                                DebugLog.GetInstance().PrintLogD(TAG, "Connecting to ble device with name: "
                                        + results.get(0).getDevice().getName() + " and address: " + address);
                            } else {
                                // A tag bound to another device is neither connected nor rescanned
                                // here, so scanning stays stopped after the toast.
                                DebugLog.GetInstance().PrintLogD(TAG, "aZaldetiaMove già associato ad altro dispositivo");
                                Toast.makeText(contesto, contesto.getString(R.string.tag_not_connectable), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void responseFailure(String s) {
                        DebugLog.GetInstance().PrintLogD(TAG, "Failure checkBleAddress");
                        // A failed server check retries the scan unless the user disconnected or
                        // Bluetooth is off.
                        if (!isTastoDisconnect && bluetoothState) {
                            RestartScan();
                        }
                    }
                });
            }
        }

        @Override
        public void onScanFailed(int error_code) {
            DebugLog.GetInstance().PrintLogD(TAG, "Failed scanning....");
            // Only the flag is cleared; the timeout stays posted and still calls StopScan later.
            isScanRunning = false;
        }
    };

    /**
     * Turns messages from the service into actions. handleMessage re-posts the work to
     * messagehandler, so the switch runs on that handler's thread after the current message has
     * been handled.
     */
    private class BLE_MAIN_Handler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            final int what = msg.what;
            final BleProfileService.HandlerCallBackObject call_back = (BleProfileService.HandlerCallBackObject) msg.obj;
            messagehandler.post(new Runnable() {
                @Override
                public void run() {
                    // msg.what is used as an index into BLE_MESSAGE_CALL_BACK_TYPE.values(), so it
                    // must be the ordinal of the constant the service means.
                    switch (BLE_MESSAGE_CALL_BACK_TYPE.values()[what]) {
                        case MESSAGE_ID_CONNECTING:
                            DebugLog.GetInstance().PrintLogD(TAG, "Start connecting...");
                            break;
                        case MESSAGE_ID_CONNECTED:
                            DebugLog.GetInstance().PrintLogD(TAG, "Scanning characteristics...");
                            break;
                        case MESSAGE_ID_DISCONNECTING:
                            DebugLog.GetInstance().PrintLogD(TAG, "Service start MESSAGE_ID_DISCONNECTING");
                            break;
                        case MESSAGE_ID_DISCONNECTED:
                            DebugLog.GetInstance().PrintLogD(TAG, "Disconnected from device");
                            // On disconnect every timer and the RSSI connection are torn down, and
                            // scanning resumes unless the user asked for the disconnect or
                            // Bluetooth is off.
                            RemoveReadingRssiBattery();
                            RemoveImmobileHandler();
                            if (!isTastoDisconnect && bluetoothState) {
                                RestartScan();
                            }
                            if (ZaldetiaController.getInstance().uiInterface != null) {
                                ZaldetiaController.getInstance().uiInterface.setTAGConnectionUI(false);
                            }
                            // Clearing the beep flag and the RSSI history keeps readings from the
                            // lost connection from raising an alarm on the next one.
                            beepSent = false;
                            rssiManager.ResetBuffer();
                            rssiManager.ResetOutOfRange();
                            ZaldetiaController.getInstance().callback.soundTAGDisconnesso();
                            Toast.makeText(contesto, contesto.getString(R.string.tag_disconnected), Toast.LENGTH_SHORT).show();
                            break;
                        case MESSAGE_ID_LINK_LOSS:
                            DebugLog.GetInstance().PrintLogD(TAG, "Link loss from device");
                            break;
                        case MESSAGE_ID_SERVICE_DISCOVERED:
                            DebugLog.GetInstance().PrintLogD(TAG, "Service discovered");
                            break;
                        case MESSAGE_ID_DEVICE_READY:
                            DebugLog.GetInstance().PrintLogD(TAG, "Device ready");
                            // A ready device goes through authentication first; connected_success
                            // is reached from start_auth.
                            start_auth(call_back);
                            break;
                        case MESSAGE_ID_NOT_SUPPORT:
                            DebugLog.GetInstance().PrintLogD(TAG, "Current device is not supported");
                            break;
                        case MESSAGE_ID_CONNECT_ERROR:
                            DebugLog.GetInstance().PrintLogD(TAG, "Failed to connect the device");
                            // Connection errors retry the scan under the same conditions as a
                            // disconnect.
                            if (!isTastoDisconnect && bluetoothState) {
                                RestartScan();
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Registers the state receiver on the given context and loads the stored tag address. If the
     * settings lack "bleAddress", the exception is printed and address keeps its default.
     */
    private BLEServiceHelper(Context appContext) {
        contesto = appContext;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        JSONObject settings = Archivio.getInstance().leggiImpostazioni();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bluetooth_on");
        intentFilter.addAction("bluetooth_off");
        appContext.registerReceiver(bluetoothStateBroadcastReceiver, intentFilter);
        // Indirizzo memorizzato nelle impostazioni
        try {
            address = settings.getString("bleAddress");
            DebugLog.GetInstance().PrintLogD(TAG, "Ble address: " + address);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        variabiliGlobali = VariabiliGlobali.getVariabiliGlobali();
    }

    /**
     * Not synchronized; the context passed on the first call is the only one the singleton ever
     * uses.
     */
    public static BLEServiceHelper getInstance(Context context) {
        if (instance == null)
            instance = new BLEServiceHelper(context);
        return instance;
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed; everything after that happens
     * in onServiceConnected.
     */
    public void Start() {
        isTastoDisconnect = false;
        Intent startService = new Intent(contesto, BLEMainService.class);
        contesto.bindService(startService, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Full shutdown: puts the beacon in state 0 with fast broadcasting, and only after that write
     * succeeds stops the timers, unbinds and drops the service. Nothing happens when there is no
     * GATT, and a failed write leaves the service bound.
     */
    public void Stop() {
        if (Main_Service.get_ble_gatt() != null) {
            Beacon_All_Data_t beacon_params;
            beacon_params = Main_Service.getBeacon_All_Data();
            beacon_params.Beacon_State.m_Beacon_State = 0;
            beacon_params.Beacon_State.m_Beacon_Broadcast = variabiliGlobali.BroadcastingFast;
            Data data = new Data(beacon_params.Beacon_State.getCombination());
            Main_Service.writeCharacteristic(MEEBLUE_Defines.MEEBLUE_MAIN_SERVICE, MEEBLUE_Defines.MEEBLUE_MAIN_BEACON_STATE, data,new BLEMainDataCallback(){
                @Override
                public void onOptionState(BluetoothDevice device, Data data, boolean success) {
                    super.onOptionState(device, data, success);
                    if (success) {
                        DebugLog.GetInstance().PrintLogD(TAG, "Changement beacon state done");
                        RemoveReadingRssiBattery();
                        RemoveImmobileHandler();
                        // The flag is set before cancel_connect so that the disconnect event it
                        // causes does not restart scanning.
                        isTastoDisconnect = true;
                        Main_Service.cancel_connect();
                        contesto.unbindService(serviceConnection);
                        Main_Service.shutdown();
                        Main_Service = null;
                        Main_ServiceBinder = null;
                    } else {
                        DebugLog.GetInstance().PrintLogD(TAG, "Changement beacon state fail");
                    }
                }
            });
        }
    }

    /**
     * Metodo che costruisce il filtro per la Scan
     *
     * @return List<ScanFilter>
     */
    private ArrayList<ScanFilter> MakeScanFilter() {
        // Returns a one-element list; its filter gets either the address or the name, never both.
        ArrayList<ScanFilter> filter = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // The literal string "null" counts as no stored address, as in the server check. Without
        // an address, any device advertising the name "aZaldetiaMove" matches.
        if (!address.equals("null") && !address.isEmpty())
            builder.setDeviceAddress(address);
        else
            builder.setDeviceName("aZaldetiaMove");
        filter.add(builder.build());
        return filter;
    }

    /**
     * Runs only with Bluetooth on. Any earlier scan is stopped first so the callback is not
     * registered twice, and the timeout is re-posted so it counts from this start.
     */
    private void StartScan(List<ScanFilter> filters) {
        if (bluetoothState) {
            StopScan();
            DebugLog.GetInstance().PrintLogD(TAG, "Start scanning...");
            // The 20 ms report delay makes the scanner deliver results in batches to
            // onBatchScanResults; low-latency mode scans at the highest duty cycle.
            BluetoothLeScannerCompat.getScanner().startScan(filters, new ScanSettings.Builder()
                            .setLegacy(false)
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .setReportDelay(20L)
                            .setUseHardwareBatchingIfSupported(false).build(), scanCallback);
            isScanRunning = true;
            stopScanHandler.removeCallbacks(runStopScan);
            stopScanHandler.postDelayed(runStopScan, variabiliGlobali.ScanBleTimeout);
        }
        else
            Toast.makeText(contesto, "Phone Bluetooth is disabled", Toast.LENGTH_SHORT).show();
    }

    /**
     * Called both directly and by the timeout; it does not remove the pending timeout itself.
     */
    private void StopScan() {
        DebugLog.GetInstance().PrintLogD(TAG, "Stop scanning");
        isScanRunning = false;
        BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
    }

    /**
     * If the tag has no authentication characteristic, the connection counts as successful at
     * once. Otherwise notifications on that characteristic are enabled first, so the tag's reply
     * to the code written below reaches this callback.
     */
    private void start_auth(final BleProfileService.HandlerCallBackObject call_back) {
        if (Main_Service.getCharacteristicByUUID(MEEBLUE_Defines.MEEBLUE_MAIN_SERVICE, MEEBLUE_Defines.MEEBLUE_MAIN_AUTHENTICATION) == null) {
            connected_success(call_back);
            return;
        }

        Main_Service.enableCharacteristicNotifications(MEEBLUE_Defines.MEEBLUE_MAIN_SERVICE, MEEBLUE_Defines.MEEBLUE_MAIN_AUTHENTICATION, new BLEMainDataCallback() {
            @Override
            public void onOptionState(BluetoothDevice device, Data data, boolean success) {
                super.onOptionState(device, data, success);
                if (data != null) {
                    String status = data.getStringValue(0);
                    DebugLog.GetInstance().PrintLogD(TAG, "Login result: " + status);
                    // Replies containing "success" or "ignore" both count as logged in. A "failed"
                    // reply carries a code, read as a string from offset 6, which is only logged
                    // and leads to no further step.
                    if (status.contains("success") || status.contains("ignore")) {
                        connected_success(call_back);
                    } else if (status.contains("failed")) {
                        status = data.getStringValue(6);
                        switch (status) {
                            case "2":
                                DebugLog.GetInstance().PrintLogD(TAG, "Length of Authentication code incorrect");
                                break;
                            case "3":
                                DebugLog.GetInstance().PrintLogD(TAG, "Unknown option");
                                break;
                            case "1":
                                DebugLog.GetInstance().PrintLogD(TAG, "Wrong authentication code");
                                break;
                            default:
                                DebugLog.GetInstance().PrintLogD(TAG, "Unknown options");
                                break;
                        }
                    }
                }
            }
        });
        DebugLog.GetInstance().PrintLogD(TAG, "Sending authentication code");
        // This write callback only defers to the base class; the outcome is handled by the
        // notification callback above.
        Main_Service.writeCharacteristic(MEEBLUE_Defines.MEEBLUE_MAIN_SERVICE, MEEBLUE_Defines.MEEBLUE_MAIN_AUTHENTICATION, Data.from("AUTH_CODE_PLACEHOLDER"),new BLEMainDataCallback(){
            @Override
            public void onOptionState(BluetoothDevice device, Data data, boolean success) {
                super.onOptionState(device, data, success);
            }
        });
    }

    /**
     * Runs once per authenticated connection: it updates the UI, beeps, starts the RSSI and
     * battery timers and reads the device data. Beacon settings are written only after that read
     * finishes, so the fields they change start from what the tag reported.
     */
    private void connected_success(BleProfileService.HandlerCallBackObject call_back) {
        if (ZaldetiaController.getInstance().uiInterface != null) {
            ZaldetiaController.getInstance().uiInterface.setTAGConnectionUI(true);
        }
        ZaldetiaController.getInstance().callback.soundTAGConnesso();
        Toast.makeText(contesto, contesto.getString(R.string.tag_connected), Toast.LENGTH_SHORT).show();
        // Clears any leftover user-disconnect flag, so a later unplanned disconnect restarts
        // scanning.
        isTastoDisconnect = false;
        SendBeep();
        StartReadingRssi();
        StartReadingBatteryVoltage();
        Main_Service.read_partial_meeblue_data_from_device(new BLEMainDataCallback() {
            @Override
            public void onDataReadProcess(BluetoothDevice device, int process) {
                super.onDataReadProcess(device, process);
                DebugLog.GetInstance().PrintLogD(TAG, "Reading...finished:" + process + "%");
            }

            @Override
            public void onReadAllFinished(BluetoothDevice device) {
                super.onReadAllFinished(device);
                DebugLog.GetInstance().PrintLogD(TAG, "Reading finished");
                Beacon_All_Data_t param_data = Main_Service.getBeacon_All_Data();
                DebugLog.GetInstance().PrintLogD(TAG, "Stato iniziale beacon, connection timeout: " + param_data.Beacon_State.m_Connect_State
                        + ", Motion_Strength_One: " + param_data.Beacon_State.m_Motion_Strength_One
                        + ", Motion_Strength_Two: " + param_data.Beacon_State.m_Motion_Strength_Two
                        + ", Beacon state: " + param_data.Beacon_State.m_Beacon_State);
                InitializeBeaconParameters();
            }
        });
    }

    /**
     * Writes slow broadcasting and the device name, then enables the accelerometer and button
     * notifications whose VariabiliGlobali flags equal 1.
     */
    private void InitializeBeaconParameters() {
        // Imposto stato iniziale del beacon
        SetBeaconParameterSlowBroadcasting();
        // Aggiorno nome dispositivo
        String beacon_name = "aZaldetiaMove";
        Main_Service.writeCharacteristic(MEEBLUE_Defines.MEEBLUE_MAIN_SERVICE, MEEBLUE_Defines.MEEBLUE_MAIN_DEVICE_NAME, Data.from(beacon_name),new BLEMainDataCallback(){
            @Override
            public void onOptionState(BluetoothDevice device, Data data, boolean success) {
                super.onOptionState(device, data, success);
                if (success) {
                    DebugLog.GetInstance().PrintLogD(TAG, "Beacon name updated");
                } else {
                    DebugLog.GetInstance().PrintLogD(TAG, "Fail update beacon name");
                }
            }
        });
        // Accelerometro 1
        if (variabiliGlobali.EnableBleAccel1 == 1) {
            EnableAccelerometro1();
            // Each enabled accelerometer gets its own immobility timer, but both use the same
            // shared flag and timestamp, so either one can mark the tag immobile. Example: with
            // TimeBleImmobile at 60000 and the last motion 70000 ms ago, the next check sets
            // isImmobile.
            runImmobile1st = new Runnable() {
                @Override
                public void run() {
                    // Se non si muove dal timestamp imposta immobile
                    if (System.currentTimeMillis() - timestampUltimoMovimento > variabiliGlobali.TimeBleImmobile) {
                        isImmobile = true;
                        DebugLog.GetInstance().PrintLogD(TAG, "immobile true");
                    }
                    // Re-posts itself every ScanBleImmobilePeriod until RemoveImmobileHandler
                    // cancels it.
                    immobileHandler1st.postDelayed(this, variabiliGlobali.ScanBleImmobilePeriod);
                }
            };
            // The first check runs 1000 ms after setup.
            immobileHandler1st.postDelayed(runImmobile1st, 1000);
        }
        // Accelerometro 2
        if (variabiliGlobali.EnableBleAccel2 == 1) {
            EnableAccelerometro2();
            // Same logic as the first timer, but on its own handler so that each one can be
            // cancelled separately.
            runImmobile2nd = new Runnable() {
                @Override
                public void run() {
                    // Se non si muove dal timestamp imposta immobile
                    if (System.currentTimeMillis() - timestampUltimoMovimento > variabiliGlobali.TimeBleImmobile) {
                        isImmobile = true;
                        DebugLog.GetInstance().PrintLogD(TAG, "immobile true");
                    }
                    immobileHandler2nd.postDelayed(this, variabiliGlobali.ScanBleImmobilePeriod);
                }
            };
            immobileHandler2nd.postDelayed(runImmobile2nd, 1000);
        }
        // Button
        if (variabiliGlobali.EnableBleButton == 1) {
            EnableButton();
        }
    }

    /**
     * Metodo per iniziare a leggere il voltaggio della batteria del TAG
     */
    private void StartReadingBatteryVoltage() {
        // Reads the battery characteristic 1000 ms after connection and then every
        // ScanBleBatteryPeriod. The chain ends when get_ble_gatt returns null or
        // RemoveReadingRssiBattery cancels it.
        runVoltage = new Runnable() {
            @Override
            public void run() {
                if (Main_Service.get_ble_gatt() != null) {
                    Main_Service.readCharacteristic(MEEBLUE_Defines.MEEBLUE_PERIPHERAL_SERVICE, MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BATTERY,new BLEMainDataCallback(){
                        @Override
                        public void onOptionState(BluetoothDevice device, Data data, boolean success) {
                            super.onOptionState(device, data, success);
                            if (success) {
                                // The value is an unsigned 16-bit little-endian number at offset
                                // 0, logged as mV and stored in the shared beacon data.
                                Main_Service.getBeacon_All_Data().m_batt_voltage = data.getIntValue(Data.FORMAT_UINT16_LE, 0);
                                float batt_percent = Main_Service.getBeacon_All_Data().m_batt_voltage;
                                // The two steps reduce to voltage / 3055 * 100. Example: 3000
                                // gives 3055 - 3000 = 55, 55 / 3055 * 100 ≈ 1.80, and 100 - 1.80 =
                                // 98.20 %; a reading above 3055 gives more than 100.
                                batt_percent = 3055 - batt_percent;
                                batt_percent = 100 - (batt_percent / 3055 * 100);
                                DebugLog.GetInstance().PrintLogD(TAG, "Battery Voltage: " + Main_Service.getBeacon_All_Data().m_batt_voltage + " mV");
                                DebugLog.GetInstance().PrintLogD(TAG, "Battery charge: " + String.format("%.2f", batt_percent)+ " %");
                                if (ZaldetiaController.getInstance().uiInterface != null) {
                                    ZaldetiaController.getInstance().uiInterface.setTAGBatteryIconUI(batt_percent);
                                    ZaldetiaController.getInstance().uiInterface.setTAGBatteryUI(Math.round(batt_percent) + "%");
                                }
                            }
                        }
                    });
                    // Rescheduled right after the read is issued, not when the reply arrives.
                    startBatteryVoltageHandler.postDelayed(this, variabiliGlobali.ScanBleBatteryPeriod);
                }
            }
        };
        startBatteryVoltageHandler.postDelayed(runVoltage, 1000);
    }

    /**
     * Metodo per leggere l'RSSI con la connessione beacon già attiva
     */
    private void StartReadingRssi() {
        // Does nothing while Bluetooth is off, so that connection gets no RSSI polling.
        if (bluetoothState) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(Main_ServiceBinder.getDeviceAddress());
            // A separate direct connectGatt to the tag's address provides a BluetoothGatt on which
            // readRemoteRssi can be called; the object is closed in RemoveReadingRssiBattery.
            bg = device.connectGatt(contesto, false, rssiGattCallback);
            runRssi = new Runnable() {
                @Override
                public void run() {
                    if (bg != null) {
                        bg.readRemoteRssi();
                        // Polling continues every ScanBleRssiPeriod while bg exists.
                        // RemoveReadingRssiBattery removes the task and sets bg to null, which
                        // ends the chain.
                        startRssiHandler.postDelayed(this, variabiliGlobali.ScanBleRssiPeriod);
                    }
                }
            };
            startRssiHandler.postDelayed(runRssi, 500);
        }
    }

    /**
     * Only onReadRemoteRssi is handled; connection changes on this secondary GATT trigger no
     * action.
     */
    BluetoothGattCallback rssiGattCallback = new BluetoothGattCallback() {
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi_value, int status) {
            super.onReadRemoteRssi(gatt, rssi_value, status);
            // RSSI is stored as a positive number, so a higher value means a weaker signal and the
            // RssiManager thresholds are crossed upward.
            rssiManager.AddValue(Math.abs(rssi_value));
            DebugLog.GetInstance().PrintLogD(TAG, "Rssi value = " + rssi_value);
            DebugLog.GetInstance().PrintLogD(TAG, "Rssi average = "  + rssiManager.GetFastAverage());
            // beepSent limits the buzzer to one beep per alarm episode; it is re-armed once the
            // alarm clears.
            if (rssiManager.IsAllarmeOn() && !beepSent) {
                DebugLog.GetInstance().PrintLogD(TAG, "Is allarme " + rssiManager.IsAllarmeOn());
                SendBeep();
                beepSent = true;
            } else if (!rssiManager.IsAllarmeOn())
                beepSent = false;
        }
    };

    /**
     * Writes the single byte 1 to the buzzer characteristic. The connection state is read only for
     * the log, and nothing is written when there is no GATT.
     */
    public void SendBeep() {
        int connection_state = Main_ServiceBinder.getConnectionState();
        DebugLog.GetInstance().PrintLogD(TAG, "Connection state: " + connection_state);
        if (Main_Service.get_ble_gatt() != null) {
            Main_Service.writeCharacteristic(MEEBLUE_Defines.MEEBLUE_PERIPHERAL_SERVICE, MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BUZZER, Data.opCode((byte)1),new BLEMainDataCallback(){
                @Override
                public void onOptionState(BluetoothDevice device, Data data, boolean success) {
                    super.onOptionState(device, data, success);
                    if (success) {
                        DebugLog.GetInstance().PrintLogD(TAG, "Comando inviato");
                    } else {
                        DebugLog.GetInstance().PrintLogD(TAG, "Invio comando fallito");
                    }
                }
            });
        }
    }


    /**
     * Each Disable and Enable method checks the current notification state first, so a call that
     * would not change it sends nothing.
     */
    public void DisableAccelerometro1() {
        if (Main_Service.get_ble_gatt() != null) {
            if (Main_Service.getCharacteristicNotifyEnableStateByUUID(MEEBLUE_Defines.MEEBLUE_ACC_SERVICE, MEEBLUE_Defines.MEEBLUE_MOTION_1ST)) {
                Main_Service.disableCharacteristicNotifications(MEEBLUE_Defines.MEEBLUE_ACC_SERVICE, MEEBLUE_Defines.MEEBLUE_MOTION_1ST, new BLEMainDataCallback() {
                    @Override
                    public void onNotificatioinState(BluetoothDevice device, boolean enabled) {
                        super.onNotificatioinState(device, enabled);
                        if (enabled)
                            DebugLog.GetInstance().PrintLogD(TAG, "Accel1 disabled");
                        else
                            DebugLog.GetInstance().PrintLogD(TAG, "Accel1 disabled fail");
                    }
                });
            }
        }
    }

    public void EnableAccelerometro1() {
        if (Main_Service.get_ble_gatt() != null) {
            if (!Main_Service.getCharacteristicNotifyEnableStateByUUID(MEEBLUE_Defines.MEEBLUE_ACC_SERVICE, MEEBLUE_Defines.MEEBLUE_MOTION_1ST)) {
                DebugLog.GetInstance().PrintLogD(TAG, "Accel1 enabled");
                // callbackMotion1st both receives the motion data and reports whether enabling
                // worked.
                Main_Service.enableCharacteristicNotifications(MEEBLUE_Defines.MEEBLUE_ACC_SERVICE, MEEBLUE_Defines.MEEBLUE_MOTION_1ST, callbackMotion1st);
            }
        }
    }

    public void DisableAccelerometro2() {
        if (Main_Service.get_ble_gatt() != null) {
            if (Main_Service.getCharacteristicNotifyEnableStateByUUID(MEEBLUE_Defines.MEEBLUE_ACC_SERVICE, MEEBLUE_Defines.MEEBLUE_MOTION_2ND)) {
                Main_Service.disableCharacteristicNotifications(MEEBLUE_Defines.MEEBLUE_ACC_SERVICE, MEEBLUE_Defines.MEEBLUE_MOTION_2ND, new BLEMainDataCallback() {
                    @Override
                    public void onNotificatioinState(BluetoothDevice device, boolean enabled) {
                        super.onNotificatioinState(device, enabled);
                        if (enabled)
                            DebugLog.GetInstance().PrintLogD(TAG, "Accel2 disabled");
                        else
                            DebugLog.GetInstance().PrintLogD(TAG, "Accel2 disabled fail");
                    }
                });
            }
        }
    }

    public void EnableAccelerometro2() {
        if (Main_Service.get_ble_gatt() != null) {
            if (!Main_Service.getCharacteristicNotifyEnableStateByUUID(MEEBLUE_Defines.MEEBLUE_ACC_SERVICE, MEEBLUE_Defines.MEEBLUE_MOTION_2ND)) {
                DebugLog.GetInstance().PrintLogD(TAG, "Accel2 enabled");
                Main_Service.enableCharacteristicNotifications(MEEBLUE_Defines.MEEBLUE_ACC_SERVICE, MEEBLUE_Defines.MEEBLUE_MOTION_2ND, callbackMotion2nd);
            }
        }
    }

    public void DisableButton() {
        if (Main_Service.get_ble_gatt() != null) {
            if (Main_Service.getCharacteristicNotifyEnableStateByUUID(MEEBLUE_Defines.MEEBLUE_PERIPHERAL_SERVICE, MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BUTTON)) {
                Main_Service.disableCharacteristicNotifications(MEEBLUE_Defines.MEEBLUE_PERIPHERAL_SERVICE, MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BUTTON, new BLEMainDataCallback() {
                    @Override
                    public void onNotificatioinState(BluetoothDevice device, boolean enabled) {
                        super.onNotificatioinState(device, enabled);
                        if (enabled)
                            DebugLog.GetInstance().PrintLogD(TAG, "Button disabled");
                        else
                            DebugLog.GetInstance().PrintLogD(TAG, "Button disabled fail");
                    }
                });
            }
        }
    }

    public void EnableButton() {
        if (Main_Service.get_ble_gatt() != null) {
            if (!Main_Service.getCharacteristicNotifyEnableStateByUUID(MEEBLUE_Defines.MEEBLUE_PERIPHERAL_SERVICE, MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BUTTON)) {
                DebugLog.GetInstance().PrintLogD(TAG, "Button enabled");
                Main_Service.enableCharacteristicNotifications(MEEBLUE_Defines.MEEBLUE_PERIPHERAL_SERVICE, MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BUTTON, callbackButton);
            }
        }
    }

    /**
     * Every notification counts as movement. The payload is copied into a 20-byte array and
     * converted with BytesToLong only for the log, then the immobility flag is cleared and the
     * timestamp is set.
     */
    BLEMainDataCallback callbackMotion1st = new BLEMainDataCallback() {
        @Override
        public void onDataReceived(BluetoothDevice device, Data data) {
            super.onDataReceived(device, data);
            if (data != null) {
                byte[] accel_motion_1 = new byte[20];
                BLEUtils.ByteMemcpy(data.getValue(), 0, accel_motion_1, 0, data.getValue().length);
                long movimento1 = BLEUtils.BytesToLong(accel_motion_1);
                DebugLog.GetInstance().PrintLogD(TAG, "accel1 = " + movimento1);
                isImmobile = false;
                timestampUltimoMovimento = System.currentTimeMillis();
            }
        }

        @Override
        public void onNotificatioinState(BluetoothDevice device, boolean enabled) {
            super.onNotificatioinState(device, enabled);
            if (!enabled) {
                DebugLog.GetInstance().PrintLogD(TAG, "Failed to notify accel1");
            }
        }
    };

    /**
     * Same handling as callbackMotion1st for the second motion characteristic; both update the
     * same shared state.
     */
    BLEMainDataCallback callbackMotion2nd = new BLEMainDataCallback() {
        @Override
        public void onDataReceived(BluetoothDevice device, Data data) {
            super.onDataReceived(device, data);
            if (data != null) {
                byte[] accel_motion_2 = new byte[20];
                BLEUtils.ByteMemcpy(data.getValue(), 0, accel_motion_2, 0, data.getValue().length);
                long movimento2 = BLEUtils.BytesToLong(accel_motion_2);
                DebugLog.GetInstance().PrintLogD(TAG, "accel2 = " + movimento2);
                isImmobile = false;
                timestampUltimoMovimento = System.currentTimeMillis();
            }
        }

        @Override
        public void onNotificatioinState(BluetoothDevice device, boolean enabled) {
            super.onNotificatioinState(device, enabled);
            if (!enabled) {
                DebugLog.GetInstance().PrintLogD(TAG, "Failed to notify accel2");
            }
        }
    };

    /**
     * The first byte selects the action: 0x01 sends a manual alarm through the controller
     * callback, 0x02 is only logged as enabled or disabled according to EnableBleButtonLong, and
     * any other value is ignored.
     */
    BLEMainDataCallback callbackButton = new BLEMainDataCallback() {
        @Override
        public void onDataReceived(BluetoothDevice device, Data data) {
            super.onDataReceived(device, data);
            if (data != null) {
                if (data.getIntValue(Data.FORMAT_UINT8, 0) == 0x02) {
                    if (variabiliGlobali.EnableBleButtonLong == 1) {
                        DebugLog.GetInstance().PrintLogD(TAG, "Button long press trigger detected");
                    } else {
                        DebugLog.GetInstance().PrintLogD(TAG, "Button long press disabled");
                    }
                } else if (data.getIntValue(Data.FORMAT_UINT8, 0) == 0x01) {
                    DebugLog.GetInstance().PrintLogD(TAG, "Button press trigger detected");
                    ZaldetiaController.getInstance().callback.sendManualAlarm();
                }
            }
        }

        @Override
        public void onNotificatioinState(BluetoothDevice device, boolean enabled) {
            super.onNotificatioinState(device, enabled);
            if (!enabled) {
                DebugLog.GetInstance().PrintLogD(TAG, "Failed to notify button");
            }
        }
    };

    public boolean IsScanRunning() {
        return isScanRunning;
    }

    /**
     * True from onServiceConnected until Stop or onServiceDisconnected sets the service to null.
     */
    public boolean IsServiceStarted() {
        return Main_Service != null;
    }

    /**
     * Asks the binder directly, so it needs the service to be bound.
     */
    public boolean IsTAGConnected() {
        return Main_ServiceBinder.isConnected();
    }

    /**
     * Reflects the immobility timers and the motion callbacks. It keeps its last value after a
     * disconnect, because RemoveImmobileHandler only stops the timers.
     */
    public boolean IsImmobile() {
        return isImmobile;
    }

    /**
     * Reuses the filters built at service connection; with Bluetooth off it only shows a toast.
     */
    public void RestartScan() {
        StartScan(ble_filters);
    }

    /**
     * Disconnects the tag but keeps the service bound. The flag is set first so the coming
     * disconnect does not restart scanning; then state 0 with fast broadcasting is written and, on
     * success, the tag beeps before the link is cancelled.
     */
    public void DisconnectBeacon() {
        isTastoDisconnect = true;
        if (Main_Service.get_ble_gatt() != null) {
            Beacon_All_Data_t beacon_params;
            beacon_params = Main_Service.getBeacon_All_Data();
            beacon_params.Beacon_State.m_Beacon_State = 0;
            beacon_params.Beacon_State.m_Beacon_Broadcast = variabiliGlobali.BroadcastingFast;
            Data data = new Data(beacon_params.Beacon_State.getCombination());
            Main_Service.writeCharacteristic(MEEBLUE_Defines.MEEBLUE_MAIN_SERVICE, MEEBLUE_Defines.MEEBLUE_MAIN_BEACON_STATE, data,new BLEMainDataCallback(){
                @Override
                public void onOptionState(BluetoothDevice device, Data data, boolean success) {
                    super.onOptionState(device, data, success);
                    if (success) {
                        DebugLog.GetInstance().PrintLogD(TAG, "Changement beacon state done");
                        SendBeep();
                        Main_Service.cancel_connect();
                    } else {
                        DebugLog.GetInstance().PrintLogD(TAG, "Changement beacon state fail");
                    }
                }
            });
        }
    }

    /**
     * Sets fields of the shared Beacon_All_Data_t and writes their combination to the beacon state
     * characteristic. It differs from SetBeaconParameterFastBroadcasting only in the broadcast
     * interval and the isFastBroadcasting value.
     */
    private void SetBeaconParameterSlowBroadcasting() {
        Data data;
        isFastBroadcasting = false;
        Main_Service.getBeacon_All_Data().Beacon_State.m_Beacon_Broadcast = variabiliGlobali.BroadcastingSlow;
        Main_Service.getBeacon_All_Data().Beacon_State.m_Motion_Strength_One = SENSIBILITY_ACCEL;
        Main_Service.getBeacon_All_Data().Beacon_State.m_Motion_Strength_Two = SENSIBILITY_ACCEL;
        Main_Service.getBeacon_All_Data().Beacon_State.m_Connect_State = 0;
        Main_Service.getBeacon_All_Data().Beacon_State.m_Beacon_State = 129;
        Main_Service.getBeacon_All_Data().Beacon_State.Low_Power_Enable = 1;
        // Data is built from getCombination after the fields are set, so the write carries the
        // values assigned above.
        data = new Data(Main_Service.getBeacon_All_Data().Beacon_State.getCombination());
        Main_Service.writeCharacteristic(MEEBLUE_Defines.MEEBLUE_MAIN_SERVICE, MEEBLUE_Defines.MEEBLUE_MAIN_BEACON_STATE, data,new BLEMainDataCallback(){
            @Override
            public void onOptionState(BluetoothDevice device, Data data, boolean success) {
                super.onOptionState(device, data, success);
                if (success) {
                    DebugLog.GetInstance().PrintLogD(TAG, "Beacon state slow aggiornato");
                } else {
                    DebugLog.GetInstance().PrintLogD(TAG, "Fail update beacon slow state");
                }
            }
        });
    }

    /**
     * Called by RssiManager when an alarm starts while fast mode is not recorded.
     */
    private void SetBeaconParameterFastBroadcasting() {
        Data data;
        isFastBroadcasting = true;
        Main_Service.getBeacon_All_Data().Beacon_State.m_Beacon_Broadcast = variabiliGlobali.BroadcastingFast;
        Main_Service.getBeacon_All_Data().Beacon_State.m_Motion_Strength_One = SENSIBILITY_ACCEL;
        Main_Service.getBeacon_All_Data().Beacon_State.m_Motion_Strength_Two = SENSIBILITY_ACCEL;
        Main_Service.getBeacon_All_Data().Beacon_State.m_Connect_State = 0;
        Main_Service.getBeacon_All_Data().Beacon_State.m_Beacon_State = 129;
        Main_Service.getBeacon_All_Data().Beacon_State.Low_Power_Enable = 1;
        data = new Data(Main_Service.getBeacon_All_Data().Beacon_State.getCombination());
        Main_Service.writeCharacteristic(MEEBLUE_Defines.MEEBLUE_MAIN_SERVICE, MEEBLUE_Defines.MEEBLUE_MAIN_BEACON_STATE, data,new BLEMainDataCallback(){
            @Override
            public void onOptionState(BluetoothDevice device, Data data, boolean success) {
                super.onOptionState(device, data, success);
                if (success) {
                    DebugLog.GetInstance().PrintLogD(TAG, "Beacon state fast aggiornato");
                } else {
                    DebugLog.GetInstance().PrintLogD(TAG, "Fail update beacon fast state");
                }
            }
        });
    }

    /**
     * Metodo che rimuove l'handler di lettura RSSI e voltaggio e chiude il GATT
     */
    private void RemoveReadingRssiBattery() {
        // Cancels both polling chains and closes the secondary RSSI GATT. disconnect comes before
        // close so that the link is dropped before the object is released.
        startRssiHandler.removeCallbacks(runRssi);
        startBatteryVoltageHandler.removeCallbacks(runVoltage);
        if (bg != null) {
            bg.disconnect();
            bg.close();
            bg = null;
            DebugLog.GetInstance().PrintLogD(TAG, "RemoveReadingRssiBattery");
        }
    }

    /**
     * Metodo che rimuove gli handler di controllo immobilità degli accelerometri
     */
    private void RemoveImmobileHandler() {
        // The null checks cover connections on which an accelerometer was disabled and its timer
        // was never created.
        if (runImmobile1st != null)
            immobileHandler1st.removeCallbacks(runImmobile1st);
        if (runImmobile2nd != null)
            immobileHandler2nd.removeCallbacks(runImmobile2nd);
    }

    /**
     * Keeps the last NUM_MAX_ELEMENTI absolute RSSI values and decides when the tag is out of
     * range. The thresholds and the weight are read from VariabiliGlobali once, when the manager
     * is created with the helper.
     */
    private class RssiManager {
        private final int NUM_MAX_ELEMENTI = 10;
        private final int NUM_MAX_OUT_OF_RANGE = 3;
        private ArrayList<Integer> buffer = new ArrayList<>();
        /**
         * One flag per consecutive average above the threshold; once all three are set, one more
         * such average raises the alarm.
         */
        private boolean[] outOfRange = new boolean[] {false, false, false};
        private boolean allarme = false;
        private VariabiliGlobali variabiliGlobali = VariabiliGlobali.getVariabiliGlobali();
        private final int SOGLIA = variabiliGlobali.SogliaBleRssiBeep;
        private final int SOGLIA_ISTERESI = variabiliGlobali.SogliaBleRssiIsteresi;
        private int K_PESO_POS = variabiliGlobali.PesoAverage;

        public RssiManager() {}

        /**
         * Once ten values are held, the oldest is dropped, so the buffer is a sliding window;
         * every new value re-evaluates the range state.
         */
        public void AddValue(int value) {
            if (buffer.size() < NUM_MAX_ELEMENTI)
                buffer.add(value);
            else {
                buffer.remove(0);
                buffer.add(value);
            }
            CalculateOutOfRange();
        }

        /**
         * Example with SOGLIA 80 and SOGLIA_ISTERESI 5: averages 82, 83 and 85 set the three
         * flags, and a fourth average above 80 sets the alarm and fast broadcasting. An average of
         * 78 only clears the flags, while 74 clears both the flags and the alarm.
         */
        private void CalculateOutOfRange() {
            // FastAverage equal to 1 selects the exponential weights; any other value selects the
            // linear ones.
            int value = variabiliGlobali.FastAverage == 1 ? GetFastAverage() : GetSlowAverage();
            if (value > SOGLIA) {
                int index = -1;
                // Verifico se il buffer è pieno
                for (int i = 0; i < NUM_MAX_OUT_OF_RANGE; i++)
                    if (outOfRange[i] == false) {
                        outOfRange[i] = true;
                        index = i;
                        break;
                    }
                DebugLog.GetInstance().PrintLogD(TAG, "OutOfRange:" + outOfRange[0] + ":" + outOfRange[1] + ":" + outOfRange[2]);
                // index stays -1 only when all flags were already set, that is, on at least the
                // fourth consecutive average above SOGLIA.
                if (index == -1) {
                    allarme = true;
                    if (!isFastBroadcasting)
                        SetBeaconParameterFastBroadcasting();
                }
            } else {
                // Below SOGLIA minus SOGLIA_ISTERESI the alarm clears and slow broadcasting
                // returns. Between the two thresholds only the flags restart and the alarm and
                // mode are kept, which gives the hysteresis.
                if (value < SOGLIA - SOGLIA_ISTERESI) {
                    ResetOutOfRange();
                    if (isFastBroadcasting)
                        SetBeaconParameterSlowBroadcasting();
                }
                else
                    outOfRange = new boolean[] {false, false, false};
            }
        }

        /**
         * Clears the history; called on disconnect together with ResetOutOfRange.
         */
        public void ResetBuffer() {
            buffer = new ArrayList<>();
        }

        public void ResetOutOfRange() {
            outOfRange = new boolean[] {false, false, false};
            allarme = false;
        }

        /**
         * Weights each value by K_PESO_POS raised to its position, so with K above 1 newer values
         * count more; a single value is returned as it is. Example with K 2 and 70, 80, 90:
         * weights 1, 2 and 4 give 70 + 160 + 360 = 590, and 590 / 7 is 84 after integer division.
         */
        private int GetFastAverage() {
            int temp_peso = 0;
            int temp_average = 0;
            int out_average = 0;

            if (buffer.size() > 1) {
                // The double loop index is cast back to int for get, and both running sums are
                // truncated to int at each step.
                for (double i = 0; i < buffer.size(); i++) {
                    double peso = Math.pow(K_PESO_POS, i);
                    temp_average = (int)(temp_average + buffer.get((int)i) * peso);
                    temp_peso = (int)(temp_peso + peso);
                }
                out_average = temp_average / temp_peso;
            } else
                out_average = buffer.get(0);

            return out_average;
        }

        /**
         * Weights each value by its position times K_PESO_POS, so the oldest value has weight 0.
         * Example with K 2 and 70, 80, 90: weights 0, 2 and 4 give 160 + 360 = 520, and 520 / 6 is
         * 86.
         */
        private int GetSlowAverage() {
            int i;
            int temp_peso = 0;
            int temp_average = 0;
            int out_average = 0;

            if (buffer.size() > 1) {
                for (i = 0; i < buffer.size(); i++) {
                    int peso = i * K_PESO_POS;
                    temp_average = temp_average + buffer.get(i) * peso;
                    temp_peso = temp_peso + peso;
                }
                out_average = temp_average/temp_peso;
            } else
                out_average = buffer.get(0);

            return out_average;
        }

        /**
         * Read by the RSSI callback after each reading to decide whether to beep.
         */
        public boolean IsAllarmeOn() {
            return allarme;
        }
    }
}
