/*
 * Base callback for an on/off option state of a Bluetooth device; subclasses override only what
 * they need.
 */
package it.zaldetia.gesiccontroller.ble.callback;

import android.bluetooth.BluetoothDevice;

public abstract class OptionStateCallback {
    public void OptionStateUpdate(final BluetoothDevice device, final boolean state) {
        // empty default implementation
    }
}
