package it.zaldetia.gesiccontroller.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.VariabiliGlobali;
import it.zaldetia.gesiccontroller.firebase.FIREHelper;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.monitor.PositionState;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshPositionService extends JobService {

    final String LOGTAG = "JOB_REFRESH_POSITION_SERVICE";
    /**
     * Coordinates are sent as integers scaled by 10^12. For example, 45.4642 becomes
     * 45464200000000. Even 180 * 10^12 fits easily in a long.
     */
    final long precisione = (long) Math.pow(10,12);//per calcolare lat e long
    /**
     * 160 000 ms per attempt.
     */
    final int CONNECTION_TIMEOUT=160000; // 160 secondi, timeout x invio pos
    String idutente;
    String iddispositivo;

    @Override
    public boolean onStartJob(JobParameters params) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "#RefreshPositionService onStartJob");

        VariabiliGlobali globali = VariabiliGlobali.getVariabiliGlobali();
        ZaldetiaController zaldetia = ZaldetiaController.getInstance();
        FusedLocationProviderClient fusedLocationClient = LocationServices
                .getFusedLocationProviderClient(getApplicationContext());
        FIREHelper.getInstance().GetRegisteredToken(getApplicationContext());

        PositionState posState = zaldetia.getPositionState();
        // Runs only with a live activity, a previously sent position (timestamp not 0) and more
        // than MaxDelayRefreshPosition seconds elapsed since then. For example, 300 means 300 000
        // ms.
        if (zaldetia.getActivity() != null &&
                posState != null && posState.getTimestampultimaPosInviata() != 0 &&
                (posState.getTimestampultimaPosInviata() + (globali.MaxDelayRefreshPosition * 1000L) <
                        Calendar.getInstance().getTimeInMillis())) {
            // The listeners are not tied to the activity, so they still run if it stops first.
            fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            DebugLog.GetInstance().PrintLogD(LOGTAG,"REFRESH POSIZIONE  AL SERVER");
                            if (!StatusMemorySupport.getInstance().isInitDone())
                                StatusMemorySupport.getInstance().initMemorySupport(getApplicationContext());

                            // Stamped before sending, so the next run measures the delay from this
                            // fix.
                            posState.setTimestampultimaPosInviata(System.currentTimeMillis());
                            String timestamp = (Long.valueOf(posState.getTimestampultimaPosInviata() / 1000)).toString();
                            double latitudine_dec = location.getLatitude() * precisione;
                            double longitudine_dec = location.getLongitude() * precisione;
                            // The cast truncates toward zero, and digits beyond double precision
                            // are approximate.
                            long latitudine_int = (long) latitudine_dec;
                            long longitudine_int = (long) longitudine_dec;
                            String latitudine_inv = String.valueOf(latitudine_int);
                            String longitudine_inv = String.valueOf(longitudine_int);

                            Database.insertPosition(latitudine_inv, longitudine_inv, timestamp, "0", "0");
                            // The newest stored row is sent, and its ID is used to mark that row
                            // as sent.
                            Bundle pos = Database.getUltimaPosizione();
                            if (pos != null) {
                                String lat = pos.getString("LATITUDINE");
                                String longit = pos.getString("LONGITUDINE");
                                String times = pos.getString("TIMESTAMP");
                                String ID = String.valueOf(pos.getInt("ID"));
                                JSONObject settings_json = Archivio.getInstance().leggiImpostazioni();
                                try {
                                    // If the settings lack a key, these fields keep whatever value
                                    // they held before.
                                    idutente = settings_json.getString("idutente");
                                    iddispositivo = settings_json.getString("iddispositivo");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                AsyncHttpClient client = new AsyncHttpClient(true,80,443);
                                // Up to 3 retries, each using the 160 s timeout.
                                client.setMaxRetriesAndTimeout(3, CONNECTION_TIMEOUT);
                                RequestParams params2 = new RequestParams();
                                params2.put("idutente", idutente);
                                params2.put("iddispositivo", iddispositivo);
                                params2.put("timestamp", times);
                                params2.put("latitudine", lat);
                                params2.put("longitudine", longit);
                                params2.put("idZona", "0");
                                client.post(it.zaldetia.gesiccontroller.Costanti.url("https://www.server.example/APP/dispositivo_posizione.php"), params2, new TextHttpResponseHandler() {
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                                        DebugLog.GetInstance().PrintLogD(LOGTAG, "INVIO POS ASYNC ERROR:" + response);
                                        //Il job riparte fino a quando non sarà terminato
                                        RefreshPositionService.this.jobFinished(params, true);
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, String response) {
                                        DebugLog.GetInstance().PrintLogD(LOGTAG, "INVIO POS ASYNC SUCCESS : " + response);
                                        try {
                                            JSONObject json = new JSONObject(response);
                                            // The row is marked sent only when "stato" is "ok".
                                            if (json.getString("stato").equals("ok")) {
                                                Database.aggiornaPosizioneInviata(ID);
                                                RefreshPositionService.this.jobFinished(params, false);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            RefreshPositionService.this.jobFinished(params, true);
                                        }
                                    }
                                });
                            }
                        } else
                            RefreshPositionService.this.jobFinished(params, true);
                    })
                    .addOnFailureListener(e ->
                            RefreshPositionService.this.jobFinished(params, true));
            // true while the location and HTTP callbacks are pending. false means there is nothing
            // to do and the job ends.
            return true;
        } else
            return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "#RefreshPositionService onStopJob");
        return false;
    }

}
