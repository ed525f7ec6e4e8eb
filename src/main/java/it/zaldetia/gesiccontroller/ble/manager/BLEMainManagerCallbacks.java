/*
 * Package-private listener type combining battery callbacks with running speed and cadence
 * measurement callbacks, declaring nothing itself.
 */
package it.zaldetia.gesiccontroller.ble.manager;

import it.zaldetia.gesiccontroller.ble.battery.BatteryManagerCallbacks;

import no.nordicsemi.android.ble.common.profile.rsc.RunningSpeedAndCadenceMeasurementCallback;

interface BLEMainManagerCallbacks extends BatteryManagerCallbacks, RunningSpeedAndCadenceMeasurementCallback {
}
