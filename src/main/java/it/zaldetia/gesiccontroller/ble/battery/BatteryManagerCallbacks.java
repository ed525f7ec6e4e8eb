/*
 * Joins the Nordic BLE manager callbacks and battery level callbacks into one interface, adding no
 * methods.
 */
package it.zaldetia.gesiccontroller.ble.battery;

import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.common.profile.battery.BatteryLevelCallback;

public interface BatteryManagerCallbacks extends BleManagerCallbacks, BatteryLevelCallback {
}
