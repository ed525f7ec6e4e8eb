package it.zaldetia.gesiccontroller.BleCloseDevice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.BleCloseDevice.BLECloseScanDeviceHelper.SampleGattAttributes;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Advertises the aZaldetia service and serves, as text, this device's user id (characteristic
 * utente) and device id (characteristic dispositivo), the values BLECloseScanDeviceHelper reads on
 * the other device. Each characteristic has a descriptor holding the same id.
 */
public class BLECloseAdvertisingService extends Service {

    final String TAG = "BLECloseAdvertisingService";
    Binder binder = new LocalBinder();

    private BluetoothManager bluetoothManager;
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;
    private BluetoothGattServer gattServer;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The ids are the ones stored in the settings at login, read once here.
     */
    public boolean initialize() {
        bluetoothManager = (BluetoothManager) this.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            DebugLog.GetInstance().PrintLogD(TAG, "Bluetooth not available");
            return false;
        }
        bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        if (bluetoothLeAdvertiser == null) {
            DebugLog.GetInstance().PrintLogD(TAG, "Unable to obtain a Bluetooth LE advertiser.");
            return false;
        }

        byte[] idUtente;
        byte[] idDispositivo;
        JSONObject impostazioni = Archivio.getInstance().leggiImpostazioni();
        try {
            idUtente = impostazioni.getString("idutente").getBytes(StandardCharsets.UTF_8);
            idDispositivo = impostazioni.getString("iddispositivo").getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        gattServer = bluetoothManager.openGattServer(getApplicationContext(), gattServerCallback);
        if (gattServer == null) {
            DebugLog.GetInstance().PrintLogD(TAG, "Unable to open the GATT server.");
            return false;
        }
        UUID uuidServizio = UUID.fromString(SampleGattAttributes.AGESIC_SERVICE);
        BluetoothGattService servizio = new BluetoothGattService(uuidServizio, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        servizio.addCharacteristic(creaCaratteristica(SampleGattAttributes.AGESIC_CHARACTERISTIC_UTENTE,
                SampleGattAttributes.AGESIC_DESCRIPTOR_UTENTE, idUtente));
        servizio.addCharacteristic(creaCaratteristica(SampleGattAttributes.AGESIC_CHARACTERISTIC_DISPOSITIVO,
                SampleGattAttributes.AGESIC_DESCRIPTOR_DISPOSITIVO, idDispositivo));
        gattServer.addService(servizio);

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setConnectable(true)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(uuidServizio))
                .build();
        bluetoothLeAdvertiser.startAdvertising(settings, data, advertiseCallback);
        return true;
    }

    /**
     * Stops advertising and closes the GATT server. Safe to call more than once.
     */
    public void close() {
        // With Bluetooth off the advertising has already ended, and stopAdvertising would throw.
        if (bluetoothLeAdvertiser != null && bluetoothManager.getAdapter().isEnabled()) {
            bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
        }
        bluetoothLeAdvertiser = null;
        if (gattServer != null) {
            gattServer.close();
            gattServer = null;
        }
        DebugLog.GetInstance().PrintLogD(TAG, "Advertising closed");
    }

    private BluetoothGattCharacteristic creaCaratteristica(String uuidCaratteristica, String uuidDescrittore, byte[] valore) {
        BluetoothGattCharacteristic caratteristica = new BluetoothGattCharacteristic(UUID.fromString(uuidCaratteristica),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        caratteristica.setValue(valore);
        BluetoothGattDescriptor descrittore = new BluetoothGattDescriptor(UUID.fromString(uuidDescrittore),
                BluetoothGattDescriptor.PERMISSION_READ);
        descrittore.setValue(valore);
        caratteristica.addDescriptor(descrittore);
        return caratteristica;
    }

    /**
     * Answers a read from offset onwards, so long values can be read in parts.
     */
    private void rispondiLettura(BluetoothDevice device, int requestId, int offset, byte[] valore) {
        if (offset > valore.length) {
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
            return;
        }
        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                Arrays.copyOfRange(valore, offset, valore.length));
    }

    private final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            DebugLog.GetInstance().PrintLogD(TAG, "onConnectionStateChange " + device.getAddress() + " state " + newState);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            DebugLog.GetInstance().PrintLogD(TAG, "onCharacteristicReadRequest " + characteristic.getUuid().toString());
            rispondiLettura(device, requestId, offset, characteristic.getValue());
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
            DebugLog.GetInstance().PrintLogD(TAG, "onDescriptorReadRequest " + descriptor.getUuid().toString());
            rispondiLettura(device, requestId, offset, descriptor.getValue());
        }
    };

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            DebugLog.GetInstance().PrintLogD(TAG, "Advertising started");
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            DebugLog.GetInstance().PrintLogD(TAG, "Advertising failed: " + errorCode);
            Log_event.getInstance().insertLogEvent("BLE Close advertising failed: " + errorCode);
        }
    };

    class LocalBinder extends Binder {
        public BLECloseAdvertisingService getService() {
            return BLECloseAdvertisingService.this;
        }
    }
}
