/*
 * Places emergency calls on a background thread through TelecomManager with the speakerphone on.
 * When EnableMultiplePhoneCalls is 1 and there is more than one number, the constructor registers
 * a call-state listener (TelephonyCallback on API 31 and later, PhoneStateListener below). run
 * then dials each number in list order, waits until the listener reports the line back to IDLE,
 * pauses five more seconds, and unregisters the listener after the last call. Otherwise only the
 * first number is dialled and no listener is used. The listeners and run share callEnded and
 * isFirstIdle on this object.
 */
package it.zaldetia.gesiccontroller;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import it.zaldetia.gesiccontroller.log.Log_event;

import java.util.ArrayList;

public class PhoneCallThread extends Thread {
    ArrayList<String> numeriTel;
    Context ctx;
    TelecomManager telecomManager;
    TelephonyManager telephonyManager;
    VariabiliGlobali    variabiliGlobali;
    PhoneCallListener phoneCallListener;
    MyTelephonyCallback myTelephonyCallback;
    /**
     * Written by the listener callbacks and polled by run on this thread, hence volatile.
     */
    volatile boolean callEnded;
    /**
     * Never reset, so only the first IDLE report after registration is skipped; for later calls in
     * the sequence any IDLE report ends the wait.
     */
    boolean isFirstIdle = true;
    int tipo;

    public PhoneCallThread(ArrayList<String> numeriTel, int tipo, Context ctx) {
        this.numeriTel = numeriTel;
        this.telecomManager = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
        this.tipo = tipo;
        this.ctx = ctx;
        this.variabiliGlobali = VariabiliGlobali.getVariabiliGlobali();

        // run repeats this same test and uses the listener created here, so the two conditions
        // must stay in step.
        if (variabiliGlobali.EnableMultiplePhoneCalls == 1) {
            if (numeriTel.size() > 1) {
                //la phone call è attiva
                // per poter gestire la chiusura controllo lo stato della chiamata
                this.telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

                if (Build.VERSION.SDK_INT >= 31) {
                    myTelephonyCallback = new MyTelephonyCallback();
                    // Callbacks are delivered on the main thread's executor, not on this thread.
                    telephonyManager.registerTelephonyCallback(ctx.getMainExecutor(), myTelephonyCallback);
                }
                else {
                    phoneCallListener = new PhoneCallListener();
                    telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            }
        }
    }

    class MyTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {
            // Only IDLE matters: the first IDLE is taken as the line's state before dialling, and
            // any later one marks the current call as finished.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (!isFirstIdle) {
                    callEnded = true;
                } else {
                    isFirstIdle = false;
                }
            }
        }

        public boolean isCallEnded() {
            return callEnded;
        }

        /**
         * Called by run before each call so that the end of the previous call does not satisfy the
         * next wait.
         */
        public void resetCallEnded() {
            callEnded = false;
        }
    }


    /**
     * Same end-of-call logic as MyTelephonyCallback, for API levels below 31 where
     * TelephonyCallback is not available.
     */
    class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (!isFirstIdle) {
                    callEnded = true;
                }
                else {
                    isFirstIdle = false;
                }
            }
        }

        public boolean isCallEnded() {
            return callEnded;
        }

        public void resetCallEnded() {
            callEnded = false;
        }
    }

    @Override
    public void run() {
        // Must match the constructor's test, since this branch dereferences the listener that was
        // registered only under it.
        if (variabiliGlobali.EnableMultiplePhoneCalls == 1 && numeriTel.size() > 1) {
            //la phone call è attiva
            for (String numeroTelefono : numeriTel) {
                if (Build.VERSION.SDK_INT >= 31) {
                    myTelephonyCallback.resetCallEnded();
                } else {
                    phoneCallListener.resetCallEnded();
                }
                makePhoneCall(numeroTelefono);
                waitForCallToEnd();
            }

            //appena termina la sequenza di telefonate scollego il listener
            if (Build.VERSION.SDK_INT >= 31) {
                telephonyManager.unregisterTelephonyCallback(myTelephonyCallback);
            } else {
                telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
            }

        } else {
            // Single-call path: only the first number is dialled; PhoneCallHandler starts this
            // thread only with a non-empty list.
            makePhoneCall(numeriTel.get(0));
        }
    }

    /**
     * Builds a tel: URI and asks TelecomManager to place the call with the speakerphone extra set,
     * which needs the CALL_PHONE permission, then records the number in the event log.
     */
    private void makePhoneCall(String numeroTelefono) {
        Uri uri = Uri.fromParts("tel", numeroTelefono, null);
        Bundle callParams = new Bundle();
        callParams.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, true);
        telecomManager.placeCall(uri, callParams);
        Log_event.getInstance().insertLogEvent("Chiamata di emergenza al numero " + numeroTelefono);
    }

    /**
     * Polls callEnded once a second with no upper bound, so the sequence stalls while a call stays
     * open. An interrupt is only logged and the polling continues.
     */
    private void waitForCallToEnd() {
        // Attende la fine della chiamata, poi aggiunge un ritardo prima della chiamata successiva
        while (true) {
            if (Build.VERSION.SDK_INT >= 31) {
                if (myTelephonyCallback.isCallEnded()) {
                    break;
                }
            } else {
                if (phoneCallListener.isCallEnded()) {
                    break;
                }
            }
            try {
                Thread.sleep(1000); // Ritardo di 1 secondo
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            // Fixed gap after each call ends before the next number in the loop is dialled.
            Thread.sleep(5000); // Ritardo di 5 secondi
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
