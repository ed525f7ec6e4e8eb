/*
 * Handles the alarms armed by AlarmManagerBuilder. A closing alarm sends a close command through
 * FIREHelper only when Archivio.getTastoEsci() is false and getTimeoutSpegnimento() is 0. An
 * opening alarm first downloads the user's settings and stores them in Archivio and Database. It
 * then either sends an open command or re-arms the opening alarms for a later day; if the download
 * fails, it re-arms the same slot MIN_POSTICIPO minutes later. goAsync keeps the broadcast alive
 * until the network reply has been handled.
 */
package it.zaldetia.gesiccontroller.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.GruppiSwitching;
import it.zaldetia.gesiccontroller.R;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.firebase.FIREHelper;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StartStopAlarm extends BroadcastReceiver {

    final String LOGTAG = "StartStopAlarm";
    /**
     * Minutes added to the current time when a failed settings download re-arms the opening slot
     * that fired.
     */
    final int MIN_POSTICIPO = 5;


    /**
     * After the status memory is set up, intents without both IsChiusura and ConConferma are
     * ignored; every intent armed by AlarmManagerBuilder carries both.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "StartStopAlarm");
        // Initializes the shared status memory if nothing has done so yet, before the archive and
        // controller are read below.
        if(!StatusMemorySupport.getInstance().isInitDone())
            StatusMemorySupport.getInstance().initMemorySupport(context);
        if (intent.hasExtra("IsChiusura") && intent.hasExtra("ConConferma")) {
            Archivio archivio = Archivio.getInstance();
            boolean IsTastoEsci = archivio.getTastoEsci();
            final FIREHelper firebaseHelper = FIREHelper.getInstance();
            if (intent.getBooleanExtra("IsChiusura", true)) {
                // azioni chiusura
                if (!IsTastoEsci && ZaldetiaController.getInstance().getTimeoutSpegnimento() == 0) {
                    // The command code depends on ConConferma, with one value when confirmation is
                    // requested and another when not; the current time is sent with it as text.
                    firebaseHelper.StartOrCloseAgesic(context, intent.getBooleanExtra("ConConferma", false) ? "14" : "12", Calendar.getInstance().getTime().toString());
                    Toast.makeText(context, R.string.chiusura_automatica, Toast.LENGTH_SHORT).show();
                    Log_event.getInstance().insertLogEvent(context.getString(R.string.chiusura_automatica));
                }

            } else {
                // azioni apertura
                JSONObject auth = archivio.leggiImpostazioni();
                final AlarmManagerBuilder alarmManagerBuilder = AlarmManagerBuilder.getInstance();
                // The port arguments are the usual 80 and 443.
                AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                RequestParams rparam = new RequestParams();
                try {
                    // If the stored settings lack either key, getString throws and the catch below
                    // skips the request, so this run neither opens nor re-arms anything.
                    String idutente = auth.getString("idutente");
                    String iddispositivo = auth.getString("iddispositivo");
                    rparam.put("idutente", idutente);
                    rparam.put("dispositivo", iddispositivo);
                    // Keeps the broadcast alive until the reply has been handled, so the process
                    // is not ended while the request is in flight.
                    final PendingResult pendingResult = goAsync();
                    client.post(it.zaldetia.gesiccontroller.Costanti.url("https://www.vendor.example/APP/scaricaimpostazioni.php"), rparam, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            DebugLog.GetInstance().PrintLogD(LOGTAG, "AGGIORNA DATI FAILURE: " + responseString);
                            // Opening intents from AlarmManagerBuilder always carry IsOpen1, so
                            // this re-arms the slot that fired with isPostpone true, 5 minutes
                            // from now. Without the extra, no retry is armed.
                            if(intent.hasExtra("IsOpen1")) {
                                if (intent.getBooleanExtra("IsOpen1", false))
                                    alarmManagerBuilder.SetAlarmManager(context, AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_1, true, MIN_POSTICIPO);
                                else
                                    alarmManagerBuilder.SetAlarmManager(context, AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_2, true, MIN_POSTICIPO);
                            }
                            // finish() must run on every path after goAsync; otherwise the system
                            // treats the broadcast as still running until its timeout.
                            pendingResult.finish();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            DebugLog.GetInstance().PrintLogD(LOGTAG, "AGGIORNA DATI SUCCESS: " + responseString);
                            try {
                                JSONObject json = new JSONObject(responseString);
                                DebugLog.GetInstance().PrintLogD(LOGTAG, "Dati arrivati:" + json);
                                // The reply is stored first and then read back through
                                // leggiImpostazioni, so Database is filled from what Archivio
                                // returns after storing.
                                archivio.memorizzaImpostazioni(json);
                                //SALVA
                                JSONObject auth = archivio.leggiImpostazioni();
                                // A missing key throws JSONException, which skips the rest of this
                                // handler without opening or re-arming; finish() still runs after
                                // the catch.
                                Database.insertStartStopSettings(auth.getString("enableStartStop1"),
                                        auth.getString("enableStartStop2"),
                                        auth.getString("conferma1"),
                                        auth.getString("conferma2"),
                                        auth.getString("oraStart1"),
                                        auth.getString("minStart1"),
                                        auth.getString("oraStop1"),
                                        auth.getString("minStop1"),
                                        auth.getString("oraStart2"),
                                        auth.getString("minStart2"),
                                        auth.getString("oraStop2"),
                                        auth.getString("minStop2"),
                                        auth.getString("sabato"),
                                        auth.getString("domenica"),
                                        auth.getString("festivo"),
                                        auth.getString("isAutoStartEnabled"));
                                // Settings are reloaded from Database so the checks below use the
                                // values just saved.
                                StartStopSettings startStopSettings = new StartStopSettings(Database.getStartStopSettings());
                                if (startStopSettings.IsAutoStartEnabled() != 1) {
                                    DebugLog.GetInstance().PrintLogD(LOGTAG, "Utente non abilitato avvio automatico");
                                    Log_event.getInstance().insertLogEvent("Avvio automatico non effettuato per utente non abilitato");
                                } else {
                                    Calendar calendar = Calendar.getInstance();
                                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                    // Opens only if the postponement date has been reached
                                    // (CheckDate >= 0) and the day qualifies. Saturday and Sunday
                                    // always qualify here; other days qualify if festivo is 1 or
                                    // GruppiSwitching.isFestivo(context, current year) returns
                                    // false. E.g. on a Wednesday where isFestivo returns true and
                                    // festivo is 0, control goes to the re-arm branch.
                                    if (CheckDate(context) >= 0 &&
                                            (dayOfWeek == Calendar.SATURDAY ||
                                                    dayOfWeek == Calendar.SUNDAY ||
                                                    startStopSettings.GetFestivo() == 1 ||
                                                    !GruppiSwitching.isFestivo(context, calendar.get(Calendar.YEAR)))) {
                                        firebaseHelper.StartOrCloseAgesic(context, intent.getBooleanExtra("ConConferma", false) ? "13" : "11", Calendar.getInstance().getTime().toString());
                                        // After the second opening slot fires, its Start2State
                                        // flag is cleared; the first slot leaves the flag
                                        // unchanged.
                                        if(intent.hasExtra("IsOpen1")) {
                                            if (!intent.getBooleanExtra("IsOpen1", false))
                                                SetStart2State(context, false);
                                        }
                                        InitWidget(context);
                                        Toast.makeText(context, R.string.apertura_automatica, Toast.LENGTH_SHORT).show();
                                        Log_event.getInstance().insertLogEvent(context.getString(R.string.apertura_automatica));
                                    } else {
                                        DebugLog.GetInstance().PrintLogD(LOGTAG, "rischedulo avvio automatizzato");
                                        // CheckDate is called again here only to choose which
                                        // reason is logged.
                                        if(CheckDate(context) < 0)
                                            Log_event.getInstance().insertLogEvent("Avvio automatico rischedulato per posticipo attività");
                                        else
                                            Log_event.getInstance().insertLogEvent("Avvio automatico rischedulato per giorno non abilitato");
                                        // Each enabled opening slot is re-armed for the next
                                        // allowed day (isPostpone false) and each disabled one is
                                        // cancelled; Start2State follows the second slot's enable
                                        // flag.
                                        if (startStopSettings.GetEnableStartStop1() == 1)
                                            alarmManagerBuilder.SetAlarmManager(context, AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_1, false, 0);
                                        else
                                            alarmManagerBuilder.DeleteAlarmManager(context, AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_1);
                                        if (startStopSettings.GetEnableStartStop2() == 1) {
                                            alarmManagerBuilder.SetAlarmManager(context, AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_2, false, 0);
                                            SetStart2State(context, true);
                                        } else {
                                            alarmManagerBuilder.DeleteAlarmManager(context, AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_2);
                                            SetStart2State(context, false);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Placed after the try/catch so the broadcast is finished even when
                            // parsing fails.
                            pendingResult.finish();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets "stato" to true in both the "lock" and "zaldetia" preference files. commit() writes each
     * one synchronously.
     */
    private void InitWidget(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("lock", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("stato", true).commit();
        sp = context.getSharedPreferences("zaldetia", Context.MODE_PRIVATE);
        spe = sp.edit();
        spe.putBoolean("stato", true).commit();
    }

    /**
     * Compares now with the epoch-millisecond time stored as dataposticipo. The result is negative
     * while now is before that time, and zero or positive once it is reached. With no stored value
     * the default 0 is the epoch, so the result is positive and opening is not held back.
     */
    private int CheckDate(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Posticipo", Context.MODE_PRIVATE);
        long millis = sp.getLong("dataposticipo", 0L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        Date dataposticipo = calendar.getTime();
        Date dataAttuale = new Date();
        return dataAttuale.compareTo(dataposticipo);
    }

    /**
     * Stores the flag under isenabled in the Start2State preferences; commit() writes it
     * synchronously before returning.
     */
    private void SetStart2State(Context context, boolean state)
    {
        SharedPreferences sp = context.getSharedPreferences("Start2State", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("isenabled", state);
        spe.commit();
    }
}
