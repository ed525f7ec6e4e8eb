package it.zaldetia.gesiccontroller.BleCloseDevice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import it.zaldetia.gesiccontroller.BleCloseDevice.BLECloseScanDeviceHelper.SampleGattAttributes;
import it.zaldetia.gesiccontroller.log.DebugLog;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * GATT client towards a nearby device found by BLECloseScanDeviceHelper. Connection events and
 * the ids read from the device are sent back as broadcasts inside the app.
 */
public class BluetoothLeService extends Service {

    final String TAG = "BluetoothLeService";
    Binder binder = new LocalBinder();

    public final static String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
    /**
     * Carries the read value as text, under "utente" or "dispositivo" after the characteristic.
     */
    public final static String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";

    /**
     * Follows the adapter's state changes, so it is true only while Bluetooth is on.
     */
    public boolean isBluetoothEnabled;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int stato = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            isBluetoothEnabled = (stato == BluetoothAdapter.STATE_ON);
            DebugLog.GetInstance().PrintLogD(TAG, "bluetooth state " + stato);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filtro = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bluetoothStateReceiver, filtro, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bluetoothStateReceiver, filtro);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(bluetoothStateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean initialize() {
        bluetoothAdapter = ((BluetoothManager) this.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        if (bluetoothAdapter == null) {
            DebugLog.GetInstance().PrintLogD(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        isBluetoothEnabled = bluetoothAdapter.isEnabled();
        return true;
    }

    public boolean connect(final String address) {

        if (bluetoothAdapter == null || address == null) {
            DebugLog.GetInstance().PrintLogD(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device;
        try {
            device = bluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException exception) {
            DebugLog.GetInstance().PrintLogD(TAG, "Device not found with provided address.");
            return false;
        }
        // A client left by an earlier attempt is released before a new one is opened.
        if (bluetoothGatt != null) {
            resetConnection();
        }
        bluetoothGatt = device.connectGatt(getApplicationContext(), false, bluetoothGattCallback);
        DebugLog.GetInstance().PrintLogD(TAG, "Connecting to device " + address + " ...");
        return (bluetoothGatt != null);
    }

    /**
     * Drops the link and releases the client. After close no disconnect broadcast follows.
     */
    public void resetConnection() {

        if (bluetoothGatt == null) {
            DebugLog.GetInstance().PrintLogD(TAG, "BluetoothGatt not initialized");
            return;
        }

        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        bluetoothGatt = null;
        DebugLog.GetInstance().PrintLogD(TAG, "Connection closed");
    }

    BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            DebugLog.GetInstance().PrintLogD(TAG, "onConnectionStateChange status " + status + " state " + newState);
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                DebugLog.GetInstance().PrintLogD(TAG, "onServicesDiscovered success");
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                DebugLog.GetInstance().PrintLogD(TAG, "onServicesDiscovered fail");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                DebugLog.GetInstance().PrintLogD(TAG, "onCharacteristicRead success");
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            } else {
                DebugLog.GetInstance().PrintLogD(TAG, "onCharacteristicRead fail");
            }
        }
    };

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        // Restricting the intent to this package keeps broadcasts inside the app.
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, BluetoothGattCharacteristic chara) {
        final Intent intent = new Intent(action);
        String valore = new String(chara.getValue(), StandardCharsets.UTF_8);
        switch (chara.getUuid().toString()) {
            case SampleGattAttributes.AGESIC_CHARACTERISTIC_UTENTE:
                intent.putExtra("utente", valore);
                break;
            case SampleGattAttributes.AGESIC_CHARACTERISTIC_DISPOSITIVO:
                intent.putExtra("dispositivo", valore);
                break;
        }
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null) {
            DebugLog.GetInstance().PrintLogD(TAG, "BluetoothGatt not initialized");
            return;
        }

        if (characteristic == null) return;

        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Null when there is no GATT client.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) return null;
        return bluetoothGatt.getServices();
    }

    class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
}
