/*
 * Keeps the push token in the Archivio store and turns token and start/close requests into
 * JobScheduler jobs, through a single shared instance. refreshRegid schedules FIREDeleteToken, and
 * SendTokenToRemoteDatabase schedules UpdateFirebaseTokenService with the token as an extra.
 * StartOrCloseAgesic maps a notification type to stored state plus a StartCloseAgesicService job,
 * and it blocks or delays a close while the position is in the red zone. GetRegisteredToken asks
 * the messaging library for the current token and broadcasts it inside the app. Every job it
 * schedules needs some network connection before it runs.
 */
package it.zaldetia.gesiccontroller.firebase;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.monitor.PositionState;
import it.zaldetia.gesiccontroller.services.StartCloseAgesicService;
import it.zaldetia.gesiccontroller.services.UpdateFirebaseTokenService;

import org.json.JSONException;
import org.json.JSONObject;

public class FIREHelper
{

    final String LOGTAG = "FIREHelper";

    /**
     * Shared singletons captured when the helper is built; all stored token and operation state is
     * read and written through archivio.
     */
    Archivio archivio = Archivio.getInstance();
    ZaldetiaController    controller  = ZaldetiaController.getInstance();

    static FIREHelper instance ;

    private FIREHelper() {}

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FIREHelper getInstance()
    {
        if (instance == null) instance = new FIREHelper();
        return instance;
    }

    /**
     * Persists the token in Archivio; getRegid reads the same stored value back, and
     * FIREDeleteToken uploads it.
     */
    public void saveRegid(String regid)
    {
        archivio.setTokenFirebase(regid);
    }
    public String getRegid()
    {
        return(archivio.getTokenFirebase());
    }
    public void refreshRegid(Context context)
    {
        // Job id 9 is fixed, so scheduling again while a refresh is pending replaces it instead of
        // queuing a second one.
        JobInfo.Builder builder = new JobInfo.Builder(9, new ComponentName(context.getPackageName(), FIREDeleteToken.class.getName()));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobInfo myJobInfo = builder.build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(myJobInfo);

    }

    /**
     * Hands the upload to UpdateFirebaseTokenService under job id 4, with the token in the "regid"
     * extra; a new call replaces any pending upload with the same id.
     */
    public void SendTokenToRemoteDatabase(Context context, String regid)
    {

        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("regid", regid);
        JobInfo.Builder builder = new JobInfo.Builder(4, new ComponentName(context.getPackageName(), UpdateFirebaseTokenService.class.getName()));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setExtras(bundle);
        JobInfo myJobInfo = builder.build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(myJobInfo);
    }

    public void StartOrCloseAgesic(Context context, String tipo, String data)
    {
        PositionState positionState = controller.getPositionState();

        JSONObject obj = Archivio.getInstance().leggiImpostazioni();
        // If the settings lack an int "forceCloseRedZone", the JSONException is printed and the
        // value stays 0, which lets the red-zone block below apply.
        int forceCloseRedZone = 0;
        try
        {
            forceCloseRedZone = obj.getInt("forceCloseRedZone");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        DebugLog.GetInstance().PrintLogD(LOGTAG, "tipo operazione: "+tipo+ " data: "+data);
        PersistableBundle bundle = new PersistableBundle();
        // Each known type stores an operation code, the send time and the exit-button flag, and
        // picks the operation extra for the job; "12" is stored as "21" and "14" as "22". Any
        // other tipo stores nothing and leaves the bundle empty, and the job below is still
        // scheduled.
        switch (tipo)
        {
            case "11":
                archivio.setTipoOperazione("11");
                archivio.setDataInvioFB(data);
                archivio.setTastoEsci( false );
                bundle.putString("operation", "start");
                break;

            case "12":
                archivio.setTipoOperazione("21");
                archivio.setDataInvioFB(data);
                archivio.setTastoEsci( true );
                bundle.putString("operation", "close");
                break;

            case "13":
                archivio.setTipoOperazione("13");
                archivio.setDataInvioFB(data);
                archivio.setTastoEsci( false );
                bundle.putString("operation", "start");
                break;

            case "14":
                archivio.setTipoOperazione("22");
                archivio.setDataInvioFB(data);
                archivio.setTastoEsci( true );
                bundle.putString("operation", "start");
                break;

            default:
                break;
        }

        // Se vige il blocco dell'arresto in zona rossa ci fermiamo qui a meno che non sia stato forzato
        // attraverso il flag in json
        if ((tipo.equals("12") || tipo.equals("14")) &&
            positionState != null &&
            positionState.isZonaRossa() &&
            forceCloseRedZone == 0)
        {
            // Example: tipo "12" in the red zone with forceCloseRedZone 0 only marks the shutdown
            // as postponed and returns, so no job is scheduled, while the state written in the
            // switch above stays stored.
            positionState.setSpegnimentoRimandato(); // serve per far mostrare il popup con "uscita rimandata" al prox ingresso
            return;
        }
        else
        {
            // Job id 7 is shared by start and close requests, so a later request replaces one that
            // is still pending.
            JobInfo.Builder builder = new JobInfo.Builder(7, new ComponentName(context.getPackageName(), StartCloseAgesicService.class.getName()));
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setExtras(bundle);

            // A close that goes ahead in the red zone, which needs a non-zero forceCloseRedZone,
            // marks the red-zone exit, sets the attached UI's enter view to state 2, and delays
            // the job by at least 5000 ms.
            if ((tipo.equals("12") || tipo.equals("14")) && positionState != null && positionState.isZonaRossa())
            {
                positionState.setUscitaZonaRossa();
                if (( controller.getUiInterface() != null ))
                    controller.getUiInterface().setHideShowVistaEnterVisible(2);

                builder.setMinimumLatency(5000);
            }

            JobInfo myJobInfo = builder.build();
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.schedule(myJobInfo);
        }
    }

    /**
     * Asks the messaging library for the current token asynchronously. On failure nothing happens;
     * on success the token goes out in a "check_token" broadcast that setPackage limits to this
     * app's package.
     */
    public void GetRegisteredToken(Context context)
    {

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
        @Override
        public void onComplete(@NonNull Task<String> task) {
            if (!task.isSuccessful()) {
                return;
            }

            // Get new FCM registration token
            String token = task.getResult();
            DebugLog.GetInstance().PrintLogD(LOGTAG, "token registrato: "+token);

            Intent intent = new Intent("check_token");
            intent.putExtra("token", token);
            intent.setPackage(context.getPackageName());

            context.sendBroadcast(intent);
            }
        });
    }
}
