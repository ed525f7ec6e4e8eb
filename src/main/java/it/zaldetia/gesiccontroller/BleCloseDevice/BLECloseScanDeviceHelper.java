/*
 * Finds one nearby BLE peripheral that advertises a fixed GATT service UUID, connects to it,
 * checks its user id against the one in the stored settings, and announces to the rest of the app
 * when the link becomes active and when it is lost. Start binds BluetoothLeService and registers
 * two receivers: one gets batched scan results through a PendingIntent broadcast, the other gets
 * the service's GATT events. Scanning runs in cycles of 10 seconds on and 60 seconds off until a
 * result arrives. A result stops the scan and triggers connect, then service discovery, then a
 * read of the user characteristic, then a repeating read of the device characteristic. The first
 * device value sets connected and sends an autozone_update broadcast; a GATT disconnect undoes it
 * and restarts scanning.
 */
package it.zaldetia.gesiccontroller.BleCloseDevice;

import android.app.PendingIntent;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.Toast;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.R;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The default broadcast registrations and the main-looper handlers run their callbacks on the main
 * thread, so the scanning, connected and result fields are read and written from that one thread.
 */
public class BLECloseScanDeviceHelper {
    final String TAG = "BLECloseDeviceHelper";
    final String DEVICE_FOUND = "AGESIC_DEVICE_FOUND";
    final String AUTOZONE_UPDATE = "autozone_update";
    /**
     * Created lazily by getInstance; the instance keeps its receivers and service connection
     * between Start and Stop.
     */
    static BLECloseScanDeviceHelper instance;
    /**
     * Three separate handlers let each kind of pending work be cancelled with removeCallbacks
     * without touching the others.
     */
    Handler handlerScan = new Handler(Looper.getMainLooper());
    Handler handlerScanStop = new Handler(Looper.getMainLooper());
    Handler handlerRead = new Handler(Looper.getMainLooper());
    /**
     * One cycle is a scan of SCAN_PERIOD_TIMEOUT ms, ended by runnableStopScan, then a pause of
     * RESTART_SCAN_PERIOD ms before runScan starts the next scan.
     */
    final long SCAN_PERIOD_TIMEOUT = 10 * 1000; // 10 seconds
    final long RESTART_SCAN_PERIOD = 60 * 1000; // 60 seconds
    BluetoothLeService bluetoothService;
    BluetoothManager bluetoothManager;
    BluetoothLeScanner bluetoothLeScanner;
    String idutente;
    String iddispositivo;
    /**
     * Sent as the device extra in the OFF broadcast, so it holds the last value read from the
     * peripheral, or this placeholder if none was read.
     */
    String dispositivo = "n.d.";
    /**
     * Addresses already handled in the current session; cleared on every reset so the same
     * peripheral can be connected again.
     */
    ArrayList<ScanResult> mLeScanResult = new ArrayList<>();
    Archivio archivio ;
    /**
     * True while a scan started by AvviaScanLe is running; both AvviaScanLe and the catch in the
     * scan receiver read it to decide whether to start a scan.
     */
    boolean scanning;
    /**
     * Set only when the first device value arrives after the user id matched, not on the GATT
     * connect event, so it marks a verified link; ResetConnection clears it.
     */
    boolean connected;
    /**
     * Filled by LoadService when discovery finds the matching UUIDs; runRead needs
     * aZaldetiaCharDispositivo to be set first.
     */
    BluetoothGattCharacteristic aZaldetiaCharUtente;
    BluetoothGattCharacteristic aZaldetiaCharDispositivo;
    BluetoothGattDescriptor aZaldetiaDescrUtente;
    BluetoothGattDescriptor aZaldetiaDescrDispositivo;
    /**
     * Built in Start and used for every startScan and stopScan, so the scanner matches stop calls
     * to the scan it started.
     */
    PendingIntent pendingIntent;
    /**
     * Polls the device characteristic every 20 seconds once the user id has matched; each value
     * comes back as an ACTION_DATA_AVAILABLE broadcast with a dispositivo extra.
     */
    private final Runnable runRead = new Runnable() {
        @Override
        public void run() {
            bluetoothService.readCharacteristic(aZaldetiaCharDispositivo);
            // Posts itself again, so the loop runs until ResetConnection or Stop removes runRead
            // from handlerRead.
            handlerRead.postDelayed(this, 20 * 1000);
        }
    };

    /**
     * Queued by the failure and timeout paths to restart the scan after RESTART_SCAN_PERIOD.
     */
    private final Runnable runScan = this::AvviaScanLe;
    /**
     * Ends a scan that found nothing within SCAN_PERIOD_TIMEOUT and queues the next try
     * RESTART_SCAN_PERIOD later, which gives the 10 s on / 60 s off cycle.
     */
    private final Runnable runnableStopScan = new Runnable() {
        @Override
        public void run() {
            scanning = false;
            // stopScan is skipped while Bluetooth is off, but the restart is still queued, and
            // AvviaScanLe then waits again until the adapter is back.
            if (bluetoothService.isBluetoothEnabled){
                bluetoothLeScanner.stopScan(pendingIntent);
            };
            handlerScan.postDelayed(runScan,RESTART_SCAN_PERIOD);
            DebugLog.GetInstance().PrintLogD(TAG, "STOP SCANNING AFTER " + SCAN_PERIOD_TIMEOUT / 1000 + "s");
        }
    };

    public BLECloseScanDeviceHelper() {

    }

    /**
     * Only the first call creates the helper; later calls return that same instance.
     */
    public static BLECloseScanDeviceHelper getInstance() {
        if (instance == null)
            instance = new BLECloseScanDeviceHelper();
        return instance;
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's LocalBinder, so this connection is only valid
            // for BluetoothLeService bound in the same process.
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            if (bluetoothService != null) {
                // If initialize fails, the event is logged and no scan starts, and nothing here
                // retries.
                if (!bluetoothService.initialize()) {
                    Log_event.getInstance().insertLogEvent("Fail to start Bluetooth LE service");
                    return;
                }
                // The first scan starts only after the service is bound and initialized, because
                // AvviaScanLe calls into bluetoothService.
                AvviaScanLe();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };

    /**
     * Handles the GATT events from BluetoothLeService. The action strings must match the ones the
     * service sends and the ones added to the filter in Start.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case "ACTION_GATT_CONNECTED":
                    DebugLog.GetInstance().PrintLogD(TAG, "ACTION_GATT_CONNECTED");
                    break;

                case "ACTION_GATT_DISCONNECTED":
                    DebugLog.GetInstance().PrintLogD(TAG, "ACTION_GATT_DISCONNECTED");
                    // ResetConnection clears the found device list and, if the link had been
                    // verified, sends the OFF broadcast; the scan then starts at once rather than
                    // after the 60-second pause.
                    ResetConnection();
                    AvviaScanLe();

                    break;

                case "ACTION_GATT_SERVICES_DISCOVERED":
                    DebugLog.GetInstance().PrintLogD(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
                    // LoadService stores the matching characteristics and starts the read of the
                    // user characteristic, which carries on the handshake.
                    LoadService(bluetoothService.getSupportedGattServices());
                    DebugLog.GetInstance().PrintLogD(TAG, "lista servizi" + bluetoothService.getSupportedGattServices());

                    break;

                case "ACTION_DATA_AVAILABLE":
                    // Estraggo l'id dell'utente dal Broadcast
                    if (intent.hasExtra("utente")) {
                        String id = intent.getStringExtra("utente");
                        DebugLog.GetInstance().PrintLogD(TAG, "ID UTENTE: " + id);
                        // If the settings could not be read, idutente stays null and every
                        // received id counts as a mismatch, because equals(null) is false.
                        if (id != null && id.equals(idutente)) {
                            // The device characteristic is first read one second after the match;
                            // runRead then repeats every 20 seconds.
                            handlerRead.postDelayed(runRead, 1000);

                        } else {
                            DebugLog.GetInstance().PrintLogD(TAG, "MISMATCHED ID UTENTE");
                            // A peripheral with another user id is dropped and the list is
                            // cleared, so the same address is not kept out of the next scan, which
                            // starts 60 seconds later.
                            bluetoothService.resetConnection();
                            mLeScanResult.clear();
                            handlerScan.postDelayed(runScan,RESTART_SCAN_PERIOD);
                        }
                    } else if (intent.hasExtra("dispositivo")) {
                        dispositivo = intent.getStringExtra("dispositivo");
                        DebugLog.GetInstance().PrintLogD(TAG, "ID DISPOSITIVO: " + dispositivo);
                        // Only the first device value after a verified link sends the ON broadcast
                        // and shows the toast; the values from the 20-second polls only update
                        // dispositivo.
                        if (!connected) {
                            connected = true;
                            // Creazione dell'intent da inviare con l'azione 'autozone_update'
                            Intent updateIntent = new Intent(AUTOZONE_UPDATE);
                            // Aggiunta dei dati come extra all'intent
                            updateIntent.putExtra("stato", true);
                            // Receivers of autozone_update get stato true and the device id just
                            // read; the explicit package limits delivery to this app.
                            updateIntent.putExtra("dispositivo", dispositivo);
                            // Imposta il pacchetto esplicitamente
                            updateIntent.setPackage(context.getPackageName());
                            // Invia l'intent al BroadcastReceiver con l'azione 'autozone_update'
                            context.sendBroadcast(updateIntent);

                            Toast.makeText(context,R.string.found_agesic_device,Toast.LENGTH_LONG).show();

                            DebugLog.GetInstance().PrintLogD(TAG, "Send broadcast zona gruppo ON");
                        }
                    } else if (intent.hasExtra("descriptor_dispositivo")){
                        String stato = intent.getStringExtra("descriptor_dispositivo");
                        DebugLog.GetInstance().PrintLogD(TAG, "DESCRIPTOR DISPOSITIVO: " + stato);
                    } else if (intent.hasExtra("descriptor_utente")){
                        String stato = intent.getStringExtra("descriptor_utente");
                        DebugLog.GetInstance().PrintLogD(TAG, "DESCRIPTOR UTENTE: " + stato);
                    }

                    break;
            }
        }
    };

    /**
     * Gets the batches the scanner sends through pendingIntent to the DEVICE_FOUND action. Only
     * the first result of a batch is used, because the helper connects to one peripheral at a
     * time.
     */
    private final BroadcastReceiver scanResultIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)) {
                ArrayList<ScanResult> scanResults;
                // The typed getParcelableArrayListExtra overload exists from API 33; older
                // releases use the untyped one that is deprecated there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    scanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,ScanResult.class);
                } else {
                    scanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
                }
                if (scanResults == null || scanResults.isEmpty()) {
                    return;
                }
                try {
                    // getName may throw a SecurityException when the Bluetooth connect permission
                    // is missing; the RuntimeException catch below handles it.
                    String name = scanResults.get(0).getDevice().getName();

                    // Any result ends the cycle, so the queued restart and timeout are cancelled
                    // before the scan is stopped, and they cannot start a second scan during the
                    // connect.
                    handlerScan.removeCallbacks(runScan);
                    handlerScanStop.removeCallbacks(runnableStopScan);
                    bluetoothLeScanner.stopScan(pendingIntent);
                    scanning = false;
                    DebugLog.GetInstance().PrintLogD(TAG, "STOP SCANNING");
                    // check lista prima di aggiungere
                    if (!CheckBeforeAdd(mLeScanResult, scanResults.get(0))) {
                        // A new address is recorded before connecting. Example: with AA:BB already
                        // in the list, a later batch that starts with AA:BB gets past this check
                        // without adding or connecting.
                        mLeScanResult.add(scanResults.get(0));
                        // A connect is tried only when no link is verified; the GATT events
                        // continue from there once it succeeds.
                        if (!connected) {
                            DebugLog.GetInstance().PrintLogD(TAG, "CONNECT TO DEVICE " + name);
                            boolean ok = bluetoothService.connect(scanResults.get(0).getDevice().getAddress());
                            // When connect returns false, the state is cleared and a new scan
                            // starts at once, not after the pause.
                            if (!ok) {
                                Log_event.getInstance().insertLogEvent("Error connecting to device: " + name);
                                bluetoothService.resetConnection();
                                mLeScanResult.clear();
                                AvviaScanLe();
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    // Any runtime failure during handling clears the state and starts a scan only
                    // if none is running, so two scans never run at once.
                    e.printStackTrace();
                    if (bluetoothService != null) {
                        bluetoothService.resetConnection();
                        mLeScanResult.clear();
                        if (!scanning) // controllo che non sia già stata avviata
                            AvviaScanLe();
                    }
                }

            }
        }
    };

    /**
     * Stops the device polling and forgets the devices found. The ON/OFF state change and its
     * broadcast happen only when a verified link existed, so an OFF broadcast is never sent
     * without an earlier ON.
     */
    private void ResetConnection() {
        handlerRead.removeCallbacks(runRead);
        mLeScanResult.clear(); // se va persa la connessione resetto il dispositivo già trovato
        if (connected ) {
            connected = false;
            bluetoothService.resetConnection();
            Toast.makeText(bluetoothService.getApplicationContext(), R.string.lost_agesic_device, Toast.LENGTH_LONG).show();
            // Creazione dell'intent da inviare con l'azione 'autozone_update'
            Intent updateIntent = new Intent(AUTOZONE_UPDATE);
            // Aggiunta dei dati come extra all'intent
            updateIntent.putExtra("stato", false);
            // The OFF broadcast carries the last device id received, so receivers can tell which
            // peripheral went away.
            updateIntent.putExtra("dispositivo", dispositivo);
            // Imposta il pacchetto esplicitamente
            updateIntent.setPackage(bluetoothService.getApplicationContext().getPackageName());
            // Invia l'intent al BroadcastReceiver con l'azione 'autozone_update'
            bluetoothService.getApplicationContext().sendBroadcast(updateIntent);

            DebugLog.GetInstance().PrintLogD(TAG, "Send broadcast zona gruppo OFF");
        }

    }

    /**
     * Must run before any scan. It sets bluetoothManager, which AvviaScanLe uses, and the binding
     * calls back into onServiceConnected, which starts the first scan.
     */
    public void Start(Context c) {
        bluetoothManager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);

        Intent gattServiceIntent = new Intent(c, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed; the scan waits for onServiceConnected,
        // not for this call to return.
        c.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Register the BroadcastReceiver
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        // creo un intent dove il pendingIntent resitituisce l'intent con la lista di ScannResult
        Intent deviceFoundIntent = new Intent(DEVICE_FOUND);
        deviceFoundIntent.setPackage(c.getPackageName());
        // From API 31 a PendingIntent must state its mutability, and scanner results are added as
        // extras, which needs FLAG_MUTABLE. Request code 1 with the same intent gives back the
        // same PendingIntent on later Start calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(c, 1, deviceFoundIntent, PendingIntent.FLAG_MUTABLE);
        }
        else
            pendingIntent = PendingIntent.getBroadcast(c, 1, deviceFoundIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // From API 33 a receiver registered at run time must be marked exported or not; both are
        // marked not exported, since only this app sends to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            c.registerReceiver(gattUpdateReceiver, intentFilter,Context.RECEIVER_NOT_EXPORTED);
            c.registerReceiver(scanResultIntentReceiver, new IntentFilter(DEVICE_FOUND),Context.RECEIVER_NOT_EXPORTED);
        } else {
            c.registerReceiver(gattUpdateReceiver, intentFilter);
            c.registerReceiver(scanResultIntentReceiver, new IntentFilter(DEVICE_FOUND));

        }

        // Leggi il file di configurazione
        archivio = Archivio.getInstance();
        // Both ids are read from the stored settings; if a key is missing, the JSONException is
        // printed and the field stays as it was.
        JSONObject jsonObject = archivio.leggiImpostazioni();
        try {
            idutente = jsonObject.getString("idutente");
            iddispositivo = jsonObject.getString("iddispositivo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes Start: it cancels every pending runnable, stops any active scan, disconnects,
     * unregisters both receivers and unbinds the service.
     */
    public void Stop(Context c) {
        handlerScanStop.removeCallbacks(runnableStopScan);
        handlerScan.removeCallbacks(runScan);
        // stopScan is called only while a scan is running, the scanner exists and the service
        // reports Bluetooth on, so Stop also works when it comes before the first scan.
        if (scanning && bluetoothLeScanner != null && bluetoothService != null && bluetoothService.isBluetoothEnabled)
            bluetoothLeScanner.stopScan(pendingIntent);
        scanning = false;
        handlerRead.removeCallbacks(runRead);
        // This disconnect does not change connected or send the OFF broadcast.
        if (bluetoothService != null)
            bluetoothService.resetConnection(); // disconnetto in caso connesso
        // unregisterReceiver and unbindService throw IllegalArgumentException for a receiver or
        // connection that is not registered, as when Stop runs without a Start. The exception is
        // printed, and the calls after the one that threw do not run.
        try {
            c.unregisterReceiver(gattUpdateReceiver);
            c.unregisterReceiver(scanResultIntentReceiver);
            c.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a filtered scan, or waits and tries again. The scanner is fetched on each call
     * because getBluetoothLeScanner returns null while the adapter is off. Needs bluetoothManager
     * and bluetoothService to be set.
     */
    private void AvviaScanLe() {
        bluetoothLeScanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
        // With Bluetooth off, no scan starts and the check runs again in RESTART_SCAN_PERIOD.
        if (!bluetoothService.isBluetoothEnabled || bluetoothLeScanner == null) {
            handlerScan.postDelayed(runScan, RESTART_SCAN_PERIOD);
            return;
        }
        // The timeout is queued before the scan starts, so a scan that returns nothing always ends
        // after SCAN_PERIOD_TIMEOUT.
        if (!scanning) {
            DebugLog.GetInstance().PrintLogD(TAG, "START SCANNING...");
            handlerScanStop.postDelayed(runnableStopScan, SCAN_PERIOD_TIMEOUT);

            scanning = true;
            ArrayList<ScanFilter> filters = new ArrayList<>();
            UUID uuid = UUID.fromString(SampleGattAttributes.AGESIC_SERVICE);
            ParcelUuid serviceUuid = new ParcelUuid(uuid);
            ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
            filterBuilder.setServiceUuid(serviceUuid);
            filters.add(filterBuilder.build());

            // Default settings are used; the filter alone limits results to peripherals that
            // advertise the service UUID.
            ScanSettings settings = new ScanSettings.Builder().build();
            bluetoothLeScanner.startScan(filters, settings, pendingIntent);
        } else {
            // A call made while a scan runs stops it instead; the stop runnable queued when it
            // started still fires and queues the next scan.
            scanning = false;
            bluetoothLeScanner.stopScan(pendingIntent);
        }
    }

    /**
     * Returns true when a result with the same device address is already in the list, by checking
     * the list in order.
     */
    private boolean CheckBeforeAdd(ArrayList<ScanResult> list, ScanResult obj) {
        boolean ret = false;
        for (ScanResult result : list) {
            if (result.getDevice().getAddress().equals(obj.getDevice().getAddress())) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    // Registra le caratteristiche e i descrittori aZaldetia dei servizi scoperti
    private void LoadService(List<BluetoothGattService> gattServices) {
        // A null list is ignored, which leaves the earlier characteristic and descriptor fields
        // unchanged.
        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = "unknown_service";
        String unknownCharaString = "unknown_characteristic";
        String unknownDescrpString = "unknown_descriptor";
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();
        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
        ArrayList<ArrayList<BluetoothGattDescriptor>> mGattDescriptors = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattDescriptorData = new ArrayList<>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            uuid = gattService.getUuid().toString();
            // The name and UUID tables are built only for the debug log; the only effect on the
            // rest of the helper is the field assignments and the read below.
            currentServiceData.put("LIST_NAME", SampleGattAttributes.lookup(uuid, unknownServiceString));
            currentServiceData.put("LIST_UUID", uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            // save listChara
            ArrayList<BluetoothGattCharacteristic> listChara = new ArrayList<>();
            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                listChara.add(gattCharacteristic);

                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put("LIST_NAME", SampleGattAttributes.lookup(uuid, unknownCharaString));
                currentCharaData.put("LIST_UUID", uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                // UUID.toString gives lowercase hex, and the constants are written in lowercase,
                // so these string cases match the discovered UUIDs.
                switch (uuid) {
                    case SampleGattAttributes.AGESIC_CHARACTERISTIC_UTENTE:
                        aZaldetiaCharUtente = gattCharacteristic;
                        // Reading the user characteristic as soon as it is found starts the id
                        // check; its value comes back as ACTION_DATA_AVAILABLE with a utente
                        // extra.
                        bluetoothService.readCharacteristic(aZaldetiaCharUtente);
                        break;
                    case SampleGattAttributes.AGESIC_CHARACTERISTIC_DISPOSITIVO:
                        aZaldetiaCharDispositivo = gattCharacteristic;
                        break;
                }
                ArrayList<HashMap<String, String>> gattDescriptorGroupData = new ArrayList<>();
                ArrayList<BluetoothGattDescriptor> listDescr = new ArrayList<>();
                List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();
                for (final BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
                    listDescr.add(gattDescriptor);

                    HashMap<String, String> currentDescrData = new HashMap<>();
                    uuid = gattDescriptor.getUuid().toString();
                    currentDescrData.put("LIST_NAME", SampleGattAttributes.lookup(uuid, unknownDescrpString));
                    // The descriptors are only stored; their values reach this helper just as
                    // logged extras.
                    switch (uuid) {
                        case SampleGattAttributes.AGESIC_DESCRIPTOR_UTENTE:
                            aZaldetiaDescrUtente = gattDescriptor;
                            break;

                        case SampleGattAttributes.AGESIC_DESCRIPTOR_DISPOSITIVO:
                            aZaldetiaDescrDispositivo = gattDescriptor;
                            break;
                    }
                    currentDescrData.put("LIST_UUID", uuid);
                    gattDescriptorGroupData.add(currentDescrData);
                }
                mGattDescriptors.add(listDescr);
                gattDescriptorData.add(gattDescriptorGroupData);
            }
            mGattCharacteristics.add(listChara);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
        // Each inner list in the characteristic and descriptor collections lines up by index with
        // its service or characteristic, so the logs can be read side by side.
        DebugLog.GetInstance().PrintLogD(TAG, "lista servizi" + gattServiceData);
        DebugLog.GetInstance().PrintLogD(TAG, "lista caratteristiche" + mGattCharacteristics);
        DebugLog.GetInstance().PrintLogD(TAG, "lista groupdata" + gattCharacteristicData);
        DebugLog.GetInstance().PrintLogD(TAG, "lista descrittori" + mGattDescriptors);
        DebugLog.GetInstance().PrintLogD(TAG, "lista groupdata descrittori" + gattDescriptorData);

    }

    /**
     * Holds the UUIDs that identify the peripheral's service, characteristics and descriptors,
     * plus display names used only for logging.
     */
    public static class SampleGattAttributes {
        private static final HashMap<String, String> attributes = new HashMap<>();
        /**
         * All five UUIDs use the Bluetooth base UUID pattern; only the leading 16-bit part
         * differs.
         */
        static final String AGESIC_SERVICE = "00001234-0000-1000-8000-00805f9b34fb";
        static final String AGESIC_CHARACTERISTIC_UTENTE = "00001235-0000-1000-8000-00805f9b34fb";
        static final String AGESIC_CHARACTERISTIC_DISPOSITIVO = "00001236-0000-1000-8000-00805f9b34fb";
        static final String AGESIC_DESCRIPTOR_UTENTE = "00001237-0000-1000-8000-00805f9b34fb";
        static final String AGESIC_DESCRIPTOR_DISPOSITIVO = "00001238-0000-1000-8000-00805f9b34fb";

        static {
            // Services.
            attributes.put(AGESIC_SERVICE, "aZaldetia service");
            // Characteristics.
            attributes.put(AGESIC_CHARACTERISTIC_UTENTE, "aZaldetia characteristic utente");
            attributes.put(AGESIC_CHARACTERISTIC_DISPOSITIVO, "aZaldetia characteristic dispositivo");
            // Descriptor
            attributes.put(AGESIC_DESCRIPTOR_UTENTE, "aZaldetia descriptor id utente");
            attributes.put(AGESIC_DESCRIPTOR_DISPOSITIVO, "aZaldetia descriptor id dispositivo");

        }

        /**
         * Returns the stored name for a known UUID string, or defaultName for any other; the UUID
         * must be lowercase to match.
         */
        public static String lookup(String uuid, String defaultName) {
            String name = attributes.get(uuid);
            return name == null ? defaultName : name;
        }
    }
}
