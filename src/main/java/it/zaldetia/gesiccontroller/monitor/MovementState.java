/*
 * Tracks whether the wearer is motionless and raises the controller's fall-status flag, combining
 * the phone accelerometer with BLE tag accelerometers. The constructor wires two AccelLib
 * callbacks: an alarm sets the controller flag, and movement updates store the local immobility
 * state. isImmobile uses the BLE helper's answer only when the global settings enable BLE and at
 * least one tag accelerometer, and the BLE service is running with a tag connected. In every other
 * case it falls back to the phone-based flag. The two sensibility setters switch the accelerometer
 * threshold between the configured reduction and zero.
 */
package it.zaldetia.gesiccontroller.monitor;

import android.content.Context;
import android.util.Log;

import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.VariabiliGlobali;
import it.zaldetia.gesiccontroller.ble_agesicmove.BLEServiceMoveHelper;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.sensorLibs.AccelLib;

public class MovementState {

    final String LOGTAG = "MovementState";

    Context context;
    BLEServiceMoveHelper bleServiceMoveHelper;
    AccelLib accelerometro;
    VariabiliGlobali variabiliGlobali;
    /**
     * Last state pushed by the accelerometer callback, false until the first update; isImmobile
     * reads it only when the BLE path does not apply.
     */
    boolean immobile = false;

    boolean cadutaAttivata;
    int statosensore;
    final float SOGLIA_SENSIBILITA_STANDARD = 0f;


    public MovementState(Context contestoActivity, boolean cadutaAttivata){

        this.context = contestoActivity;

        bleServiceMoveHelper = BLEServiceMoveHelper.getInstance();
        // The alarm callback ignores the value it receives: any alarm sets the flag to true, and
        // nothing here sets it back to false.
        accelerometro = new AccelLib(context, this::onAllarmeCaduta);
        variabiliGlobali = VariabiliGlobali.getVariabiliGlobali();
        statosensore = 0;

        this.cadutaAttivata = cadutaAttivata;

        accelerometro.start();

        // The state callback is registered after start(), so updates sent before this line would
        // not reach setMovement.
        accelerometro.setStateInterface(this::setMovement);

        DebugLog.GetInstance().PrintLogD(LOGTAG, "test");
    }

    private void onAllarmeCaduta(double valore){
        Log.e(LOGTAG, "#BRX AVVIA ALLARME ");
        ZaldetiaController.getInstance().setFlagStatusCaduta(true);
    }

    /**
     * Gestione del movimento (immobilità/cadute)
     */
    private void setMovement(boolean val) {
        Log.e(LOGTAG, "#MCO Accelerazione aggiornata dal device " + val);

        immobile = val;
    }

    public void setSensorSensibilityAllarme(){
        accelerometro.setSensorSensibility(variabiliGlobali.RiduzioneSensAccel);
    }

    public void setSensorSensibilityNoAllarme(){
        accelerometro.setSensorSensibility(SOGLIA_SENSIBILITA_STANDARD);
    }

    public boolean isImmobile(){
        // Se il servizio ble è abilitato
        if (variabiliGlobali.EnableBle==1) {
            // Se uno dei due accelerometri dei tag (ognuno associato al relativo sensore) è abilitato
            if (variabiliGlobali.EnableBleAccel1 == 1 || variabiliGlobali.EnableBleAccel2 == 1) {
                // Se il servizio di comunicazione ble è attivo
                if (bleServiceMoveHelper.IsServiceStarted()) {
                    // Se almeno un degli accelerometri è collegato e abilitato
                    if (bleServiceMoveHelper.IsTAGConnected()) {
                        // All four nested checks must pass; if any one fails, the phone-based flag
                        // below is returned instead.
                        return bleServiceMoveHelper.IsImmobile();
                    }
                }
            }
        }

        return immobile;
    }
}
