/*
 * Starts the emergency phone calls for an alarm of the given tipo. call takes the numbers of the
 * switching groups active now, falls back to the button's number list when none match, keeps only
 * entries with master == 1 and hands the resulting dial strings to a new PhoneCallThread. Before
 * dialling it checks, in order, the EnablePhoneCall setting, airplane mode, phone line
 * availability and an idle call state kept in ZaldetiaController. The first check that fails is
 * written to the debug log and the event log, and nothing is dialled.
 */
package it.zaldetia.gesiccontroller;

import android.content.Context;
import android.provider.Settings;

import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneCallHandler {
    static final String LOGTAG = "PHONE_CALL_HANDLER";

    public static void call(Context ctx, int tipo) {
        PhoneCallThread phoneCallThread;
        VariabiliGlobali variabiliGlobali;

        variabiliGlobali = VariabiliGlobali.getVariabiliGlobali();

        Archivio archivio = Archivio.getInstance();

        boolean airplaneMode;
        // Active switching groups take precedence; the stored button numbers are used only when no
        // group matches now.
        JSONArray numeri = GruppiSwitching.getNumeri(ctx);
        if (numeri.length() == 0) {
            numeri = archivio.leggiNumeri(); //i numeri del pulsante
        }

        ArrayList<String> numeriTel = new ArrayList<String>();

        boolean finito = false;
        int i = 0;

        // A missing setting reads as 0, which counts as airplane mode off.
        airplaneMode = Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

        if (variabiliGlobali.EnablePhoneCall == 1) {
            if (!airplaneMode) {
                if (ZaldetiaController.getInstance().isPhoneLineAvailable()) {
                    // A phoneState never set is null, fails this test and is reported as a busy
                    // line.
                    if (ZaldetiaController.getInstance().getPhoneState() == ZaldetiaController.PhoneState.CALL_STATE_IDLE) {
                        // Visits each entry once in list order, which is also the order of the
                        // calls. Example: three entries with master 1, 0, 1 leave two numbers in
                        // numeriTel, and finito turns true after index 2.
                        while (!finito && numeri.length() > 0) {
                            JSONObject pulsante = null;
                            try {
                                pulsante = numeri.getJSONObject(i);
                                int master  = pulsante.getInt("master");
                                if (master == 1) {
                                    // The international prefix is joined to the number with no
                                    // separator.
                                    String numero     = pulsante.getString("intPrefix") + pulsante.getString("numero");
                                    numeriTel.add(numero);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            i++;
                            if (i >= numeri.length())
                                finito = true;
                        }

                        // The thread makes the calls; call returns right after starting it without
                        // waiting for any call.
                        if (!numeriTel.isEmpty()) {
                            phoneCallThread = new PhoneCallThread(numeriTel, tipo, ctx);
                            phoneCallThread.start();
                            DebugLog.GetInstance().PrintLogD(LOGTAG, "Avviato thread per chiamate telefoniche di emergenza");
                        } else {
                            DebugLog.GetInstance().PrintLogD(LOGTAG, "Non sono disponibili numeri telefonici per chiamate di emergenza");
                        }
                    } else {
                        DebugLog.GetInstance().PrintLogD(LOGTAG, "Linea tel occupata");
                        Log_event.getInstance().insertLogEvent("Impossibile eseguire chiamata di emergenza: Linea tel occupata");
                    }
                } else {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "No rete o SIM assente");
                    Log_event.getInstance().insertLogEvent("Impossibile eseguire chiamata di emergenza: No rete o SIM assente");
                }
            } else {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Telefono in modalità aereo");
                Log_event.getInstance().insertLogEvent("Impossibile eseguire chiamata di emergenza: Telefono in modalità aereo");
            }
        } else {
            DebugLog.GetInstance().PrintLogD(LOGTAG, "Chiamata emergenza disabilitata");
            Log_event.getInstance().insertLogEvent("Impossibile eseguire chiamata di emergenza: Chiamata emergenza disabilitata");
        }
    }
}
