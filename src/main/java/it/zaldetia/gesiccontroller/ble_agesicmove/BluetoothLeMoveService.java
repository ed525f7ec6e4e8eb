/*
 * A bound Android service that owns one Bluetooth LE GATT connection, issues GATT reads, writes
 * and notification changes one at a time, and reports results to the app as broadcasts. Callers
 * bind, call initialize() to get the adapter and scanner and start the polling loop, and call
 * connect(address). They then add operations through getCodaOperazioni(). Every 500 ms, CheckQueue
 * on the main looper takes one operation when the shared busy flag is clear and sets the flag. The
 * matching GATT completion callback, or close(), clears it again. Connection changes, discovered
 * services, characteristic values and RSSI go out as broadcasts limited to this app's package.
 */
package it.zaldetia.gesiccontroller.ble_agesicmove;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Clients reach the instance through LocalBinder, and unbinding closes any open GATT connection.
 */
public class BluetoothLeMoveService extends Service {

    final String TAG = "BluetoothLeMoveService";
    /**
     * The same binder is returned from every onBind, so all clients share one service instance and
     * one queue.
     */
    Binder binder = new LocalBinder();

    /**
     * Broadcast action names. For broadcasts that carry data, the extra's key is the action string
     * itself (see the broadcastUpdate overloads).
     */
    public final static String AGESIC_MOVE_CONNECTED = "AGESIC_MOVE_CONNECTED";
    public final static String AGESIC_MOVE_DISCONNECTED = "AGESIC_MOVE_DISCONNECTED";
    public final static String AGESIC_MOVE_SERVICES_DISCOVERED = "AGESIC_MOVE_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_AUTH_NOTIFICATION = "ACTION_GATT_AUTH";
    public final static String ACTION_GATT_BUZZ = "ACTION_GATT_BUZZ";
    public final static String ACTION_GATT_MOTION_1ST = "ACTION_GATT_MOTION_1ST";
    public final static String ACTION_GATT_MOTION_2ND = "ACTION_GATT_MOTION_2ND";
    public final static String ACTION_GATT_BUTTON_PUSH = "ACTION_GATT_BUTTON_PUSH";
    public final static String READ_BEACON_STATE = "READ_BEACON_STATE";
    public final static String WRITE_BEACON_STATE_SUCCESS = "WRITE_BEACON_STATE_SUCCESS";
    public final static String WRITE_BEACON_STATE_FAILED = "WRITE_BEACON_STATE_FAILED";
    public final static String STATUS_LOGIN = "STATUS_LOGIN";
    public final static String READ_BATTERY_STATE = "READ_BATTERY_STATE";
    public final static String ACTION_GATT_READ_RSSI = "ACTION_GATT_READ_RSSI";

    public final static String ACTION_SHUTDOWN = "ACTION_SHUTDOWN";


    /**
     * READ, WRITE and NOTIFICATION issue a GATT request and mark the queue busy. DISCONNECT and
     * SHUTDOWN close the connection at once and never set the busy flag.
     */
    public enum OperationGattType {NOTIFICATION, READ, WRITE, DISCONNECT, SHUTDOWN}

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice device;

    /**
     * Created in onCreate, so it is null before then. It is shared by callers that enqueue work,
     * by the poller that dequeues it, and by the callbacks that clear its busy flag.
     */
    private GattQueueProcessing codaOperazioni;

    /**
     * Bound to the main looper, so every polling tick and every dequeued GATT call runs on the
     * main thread.
     */
    Handler queueHandler = new Handler(Looper.getMainLooper());

    /**
     * Started by initialize(), which first clears any earlier posts.
     */
    CheckQueue checkQueue = new CheckQueue();

    /**
     * A FIFO of pending GATT operations plus a busy flag. The flag is read and written under lock
     * because the main-thread poller sets it and the GATT callbacks clear it.
     */
    public static class GattQueueProcessing {
        /**
         * Field use depends on tipo: chara for READ, WRITE and NOTIFICATION; data only for WRITE;
         * enabled only for NOTIFICATION. DISCONNECT and SHUTDOWN ignore all three.
         */
        public static class Operation {
            public OperationGattType tipo;
            public BluetoothGattCharacteristic chara;
            public byte[] data;
            public boolean enabled;
        }

        /**
         * Appended at the end by insertOperation and taken from index 0 by getOperation, so
         * operations run in insertion order.
         */
        ArrayList<Operation> coda = new ArrayList<>();

        /**
         * True from the moment a GATT request is dispatched until its completion callback or
         * close(). While it is true, no further operation is dequeued.
         */
        private boolean queueIsRunning = false;
        private final Object lock = new Object();

        public void setQueueProcessingState(boolean state) {
            synchronized (lock) {
                this.queueIsRunning = state;
            }
        }

        public boolean getQueueProcessingState() {
            synchronized (lock) {
                return this.queueIsRunning;
            }
        }

        /**
         * Appends without checking for duplicates, so the same operation queued twice runs twice.
         * The value argument is stored as enabled.
         */
        public void insertOperation(BluetoothGattCharacteristic characteristic,
                                    byte[] data, boolean value, OperationGattType tipo) {
            Operation operazione = new Operation();
            operazione.chara = characteristic;
            operazione.data = data;
            operazione.enabled = value;
            operazione.tipo = tipo;

            this.coda.add(operazione);
        }

        public boolean queueIsEmpty() {
            return this.coda.isEmpty();
        }

        /**
         * Removes and returns the head, or null when empty. CheckQueue calls queueIsEmpty first,
         * so it never receives the null.
         */
        public Operation getOperation() {
            if (this.coda.size() > 0) {
                Operation operazione = this.coda.get(0);
                this.coda.remove(0);

                return operazione;
            }

            return null;

        }
    }

    /**
     * Running this posts an inner Runnable that keeps re-posting itself. Posting checkQueue more
     * than once would therefore start parallel loops, which initialize() avoids by clearing the
     * handler first.
     */
    public class CheckQueue implements Runnable {
        @Override
        public void run() {
            queueHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Dequeues only when no request is in flight. For example, a READ followed by
                    // a WRITE: the WRITE waits until onCharacteristicRead clears the flag, then
                    // leaves on the next tick.
                    if (!codaOperazioni.getQueueProcessingState() && !codaOperazioni.queueIsEmpty()) {
                        GattQueueProcessing.Operation operazione = codaOperazioni.getOperation();

                        switch (operazione.tipo) {
                            case READ:
                                // The flag is set only when a request will really be sent. If
                                // chara or the connection is null, readCharacteristic returns
                                // early and no callback will ever arrive, so leaving the flag
                                // clear lets the next tick proceed instead of stalling the queue.
                                codaOperazioni.setQueueProcessingState(operazione.chara != null && bluetoothGatt != null);
                                readCharacteristic(operazione.chara);
                                break;
                            case WRITE:
                                codaOperazioni.setQueueProcessingState(operazione.chara != null && bluetoothGatt != null);
                                writeCharacteristic(operazione.chara, operazione.data);
                                break;
                            case NOTIFICATION:
                                codaOperazioni.setQueueProcessingState(operazione.chara != null && bluetoothGatt != null);
                                setCharacteristicNotification(operazione.chara, operazione.enabled);
                                break;
                            // close() nulls the connection and clears the busy flag. The broadcast
                            // is sent even when no connection was open.
                            case DISCONNECT:
                                close();
                                broadcastUpdate(AGESIC_MOVE_DISCONNECTED);
                                break;
                            // Same teardown as DISCONNECT, but listeners are told with
                            // ACTION_SHUTDOWN instead.
                            case SHUTDOWN:
                                close();
                                broadcastUpdate(ACTION_SHUTDOWN);
                                break;
                        }
                    }

                    // "this" is the inner Runnable, so it re-posts itself every 500 ms until the
                    // service is destroyed. At most one operation leaves the queue per tick,
                    // e.g. three queued writes take at least about one second to start.
                    queueHandler.postDelayed(this, 500);
                }
            });
        }
    }

    /**
     * The queue lives for the whole service lifetime; disconnects do not recreate or empty it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        codaOperazioni = new GattQueueProcessing();
    }

    @Override
    public void onDestroy() {
        // Drops pending ticks so the self-re-posting loop stops. Without this it would keep
        // running on the main looper after the service is gone.
        queueHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Tears down the GATT connection when the last client unbinds. Operations still in the
        // list stay queued.
        close();
        DebugLog.GetInstance().PrintLogD(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Disconnects and then releases the GATT client. A second call finds the connection null and
     * only logs. The busy flag is cleared because a closed connection delivers no completion
     * callback that would clear it. Before logging, device must still be the one set by connect.
     */
    private void close() {

        if (bluetoothGatt == null) {
            DebugLog.GetInstance().PrintLogD(TAG, "BluetoothGatt not initialized");
            return;
        }

        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        bluetoothGatt = null;
        codaOperazioni.setQueueProcessingState(false);

        DebugLog.GetInstance().PrintLogD(TAG, "Connection to "+ device.getName() + " closed");
        this.device = null;
    }

    /**
     * Returns false when there is no adapter or no LE scanner; the scanner is null, for example,
     * while Bluetooth is off. In either case the polling loop is not started. On success it clears
     * earlier posts and posts checkQueue again, so repeated calls keep exactly one loop running.
     */
    public boolean initialize() {

        bluetoothAdapter = ((BluetoothManager) this.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        if (bluetoothAdapter == null) {
            DebugLog.GetInstance().PrintLogD(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        } else{
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner == null) {
                DebugLog.GetInstance().PrintLogD(TAG, "Unable to obtain a Bluetooth LE scanner.");
                return false;
            }
        }

        queueHandler.removeCallbacksAndMessages(null);
        queueHandler.post(checkQueue);

        return true;
    }

    public BluetoothLeScanner getBleScanner() {
        return bluetoothLeScanner;
    }

    public GattQueueProcessing getCodaOperazioni() {
        return codaOperazioni;
    }

    public Context getContext() {
        return this.getApplicationContext();
    }

    /**
     * True after a successful initialize().
     */
    public boolean isBluetoothLeScannerAvailable() {
        return (bluetoothLeScanner != null) ? true : false;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return this.bluetoothAdapter;
    }

    public BluetoothGatt getBluetoothGatt() {
        return this.bluetoothGatt;
    }

    /**
     * Valid only between connect() and close(), while device is set; at other times device is
     * null.
     */
    public String getMacAddress() {return device.getAddress();}

    /**
     * Returns true once the connection request is issued. The real outcome arrives later through
     * onConnectionStateChange as a connected or disconnected broadcast. Returns false when
     * initialize() has not obtained an adapter, the address is null, or getRemoteDevice rejects
     * the address format.
     */
    public boolean connect(final String address) {

        if (bluetoothAdapter == null || address == null) {
            DebugLog.GetInstance().PrintLogD(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        try {
            this.device = bluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException exception) {
            DebugLog.GetInstance().PrintLogD(TAG, "Device not found with provided address.");
            return false;
        }
        // autoConnect is false, so this is a direct connection attempt. All events for it are
        // delivered to bluetoothGattCallback.
        this.bluetoothGatt = device.connectGatt(getApplicationContext(), false, bluetoothGattCallback);
        DebugLog.GetInstance().PrintLogD(TAG, "Connecting to device "+device.getName() + " ...");
        return (bluetoothGatt != null);
    }

    BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // On success, STATE_CONNECTED maps to the connected broadcast and every other new
            // state to disconnected. On a failed status, only a transition to STATE_DISCONNECTED
            // is broadcast; other failed transitions are just logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                DebugLog.GetInstance().PrintLogD(TAG, "onConnectionStateChange success " + newState);
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    broadcastUpdate(AGESIC_MOVE_CONNECTED);
                } else {
                    broadcastUpdate(AGESIC_MOVE_DISCONNECTED);
                }
            } else {
                DebugLog.GetInstance().PrintLogD(TAG, "onConnectionStateChange fail " + newState);

                if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    broadcastUpdate(AGESIC_MOVE_DISCONNECTED);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Listeners hear only about successful discovery; a failed discovery is logged and
            // nothing is broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                DebugLog.GetInstance().PrintLogD(TAG, "onServicesDiscovered success");
                broadcastUpdate(AGESIC_MOVE_SERVICES_DISCOVERED);
            } else {
                DebugLog.GetInstance().PrintLogD(TAG, "onServicesDiscovered fail");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // The flag is cleared before the status check, so a failed read also frees the queue
            // for the next operation.
            codaOperazioni.setQueueProcessingState(false);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                DebugLog.GetInstance().PrintLogD(TAG, "onCharacteristicRead success");
                // Routed by UUID. The beacon-state and battery values are attached as byte arrays;
                // reads of any other characteristic produce no broadcast.
                if (MEEBLUE_Defines.MEEBLUE_MAIN_BEACON_STATE.equals(characteristic.getUuid())) {
                    broadcastUpdate(READ_BEACON_STATE, characteristic);
                } else if (MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BATTERY.equals(characteristic.getUuid()))
                    broadcastUpdate(READ_BATTERY_STATE, characteristic);
            } else {
                DebugLog.GetInstance().PrintLogD(TAG, "onCharacteristicRead fail");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Like reads, a write frees the queue whether it succeeded or failed.
            codaOperazioni.setQueueProcessingState(false);
            if (status == BluetoothGatt.GATT_SUCCESS){
                DebugLog.GetInstance().PrintLogD(TAG, "onCharacteristicWrite success: "+
                        characteristic.getUuid().toString());
                // Only beacon-state and buzzer writes are announced on success. A failed write is
                // only logged.
                if (MEEBLUE_Defines.MEEBLUE_MAIN_BEACON_STATE.equals(characteristic.getUuid()))
                    broadcastUpdate(WRITE_BEACON_STATE_SUCCESS);
                else if (MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BUZZER.equals(characteristic.getUuid()))
                    broadcastUpdate(ACTION_GATT_BUZZ);
            } else{
                DebugLog.GetInstance().PrintLogD(TAG, "onCharacteristicWrite fail: "+
                        characteristic.getUuid().toString());
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            DebugLog.GetInstance().PrintLogD(TAG, "onCharacteristicChanged: "+
                    characteristic.getUuid().toString());
            // Notifications leave the busy flag alone; only the completion of the pending
            // request frees the queue.
            if (MEEBLUE_Defines.MEEBLUE_MAIN_AUTHENTICATION.equals(characteristic.getUuid()))
                broadcastUpdate(STATUS_LOGIN, characteristic);
            else if (MEEBLUE_Defines.MEEBLUE_MOTION_1ST.equals(characteristic.getUuid()))
                broadcastUpdate(ACTION_GATT_MOTION_1ST, characteristic);
            else if (MEEBLUE_Defines.MEEBLUE_MOTION_2ND.equals(characteristic.getUuid()))
                broadcastUpdate(ACTION_GATT_MOTION_2ND, characteristic);
            else if (MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BUTTON.equals(characteristic.getUuid()))
                broadcastUpdate(ACTION_GATT_BUTTON_PUSH, characteristic);

        }

        // Leaves the busy flag alone; the queue never issues descriptor reads.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS)
                DebugLog.GetInstance().PrintLogD(TAG, "onDescriptorRead success");
            else
                DebugLog.GetInstance().PrintLogD(TAG, "onDescriptorRead fail");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Descriptor writes are how NOTIFICATION operations complete (see
            // setCharacteristicNotification), so this clears the flag. After either enabling or
            // disabling notifications on the authentication characteristic,
            // ACTION_GATT_AUTH_NOTIFICATION is sent.
            codaOperazioni.setQueueProcessingState(false);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                DebugLog.GetInstance().PrintLogD(TAG, "onDescriptorWrite success");
                if (MEEBLUE_Defines.MEEBLUE_MAIN_AUTHENTICATION.equals(descriptor.getCharacteristic().getUuid())) {
                    broadcastUpdate(ACTION_GATT_AUTH_NOTIFICATION);
                }

            } else DebugLog.GetInstance().PrintLogD(TAG, "onDescriptorWrite fail");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            DebugLog.GetInstance().PrintLogD(TAG, "onReliableWriteCompleted");
        }

        // On success the RSSI is broadcast as an int extra keyed by ACTION_GATT_READ_RSSI.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                DebugLog.GetInstance().PrintLogD(TAG, "onReadRemoteRssi success");
                broadcastUpdateRssi(rssi);
            } else DebugLog.GetInstance().PrintLogD(TAG, "onReadRemoteRssi fail");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            DebugLog.GetInstance().PrintLogD(TAG, "onMtuChanged");
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            super.onServiceChanged(gatt);
            DebugLog.GetInstance().PrintLogD(TAG, "onServiceChanged");
        }
    };

    /**
     * setPackage limits delivery to receivers inside this app.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Copies the characteristic's current cached value into the extra, under a key equal to the
     * action.
     */
    private void broadcastUpdate(final String action, BluetoothGattCharacteristic chara) {
        final Intent intent = new Intent(action);
        intent.putExtra(action, chara.getValue());
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastUpdateRssi(final int rssi) {
        final Intent intent = new Intent(ACTION_GATT_READ_RSSI);
        intent.putExtra(ACTION_GATT_READ_RSSI, rssi);
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Two steps are needed. The local call routes incoming notifications to
     * onCharacteristicChanged, and the descriptor write asks the peripheral to start or stop
     * sending them. The descriptor write completes in onDescriptorWrite, which frees the queue.
     * Returns silently when there is no connection or chara is null.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic chara, boolean enabled) {

        if (bluetoothGatt == null) {
            DebugLog.GetInstance().PrintLogD(TAG, "BluetoothGatt not initialized");
            return;
        }

        if (chara == null) return;

        bluetoothGatt.setCharacteristicNotification(chara, enabled);

            /* Gatt Descriptor */
        BluetoothGattDescriptor descriptor = chara.getDescriptor(MEEBLUE_Defines.NotifyCation_UUID);
        descriptor.setValue(
                enabled
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        );
        // Completion of this write is what a queued NOTIFICATION operation waits for.
        bluetoothGatt.writeDescriptor(descriptor);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (bluetoothGatt == null) {
            DebugLog.GetInstance().PrintLogD(TAG, "BluetoothGatt not initialized");
            return;
        }
        if (characteristic == null) return;

        // Forces the no-response write type on every call, replacing whatever type the
        // characteristic had before. Completion is then reported through onCharacteristicWrite.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(data);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Returns silently when there is no connection or the characteristic is null. Otherwise the
     * value arrives later in onCharacteristicRead, which frees the queue and broadcasts known
     * UUIDs.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null) {
            DebugLog.GetInstance().PrintLogD(TAG, "BluetoothGatt not initialized");
            return;
        }

        if (characteristic == null) return;

        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Returns null when there is no connection, when the service is absent, or when the service
     * lacks the characteristic. The connection's service list is filled only after discovery, so
     * lookups belong after the services-discovered broadcast.
     */
    public BluetoothGattCharacteristic getCharacteristicByServiceCharacteristicUuid(UUID service, UUID chara) {

        if (bluetoothGatt == null) {
            DebugLog.GetInstance().PrintLogD(TAG, "BluetoothGatt not initialized");
            return null;
        }

        BluetoothGattService serviceUuid = bluetoothGatt.getService(service);
        if (serviceUuid == null)
            return null;
        else
            return serviceUuid.getCharacteristic(chara);
    }

    /**
     * getService hands bound clients the outer service instance directly, which works only when
     * the client runs in the same process.
     */
    class LocalBinder extends Binder {
        public BluetoothLeMoveService getService() {
            return BluetoothLeMoveService.this;
        }
    }
}
