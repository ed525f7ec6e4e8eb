/*
 * Shows the close-confirmation dialog from a scheduled job, voices the closing when enabled, and
 * schedules job 6 (CloseActivityCloseDialogService) to answer the dialog after a delay. Unlike the
 * start dialog's job, onStartJob returns false at once, so the buttons act after the job has ended
 * and never call jobFinished. Yes cancels job 6 and broadcasts "uscita_agesic". No cancels job 6,
 * records Firebase type "12" and broadcasts "launch_ritarda". If the dialog cannot be built or
 * shown, the exit broadcast is sent immediately.
 */
package zaldetia.packages.jobs;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import zaldetia.packages.R;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseActivityJobService extends JobService {
    final String LOGTAG="JOB_CLOSE_ACTIVITY_SERVICE";


    @Override
    public boolean onStartJob(JobParameters params) {
        DebugLog.GetInstance().PrintLogD( LOGTAG,"dialog chiusura con conferma");
        // jobservice che apre la modale di chiusura

        if(StatusMemorySupport.getInstance().isInitDone()==false) {
            StatusMemorySupport.getInstance().initMemorySupport(getApplicationContext());
        }

        JobScheduler scheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ZaldetiaController controller = ZaldetiaController.getInstance();
        Archivio archivio = Archivio.getInstance();

        JSONObject jdata = archivio.leggiImpostazioni();  // dati dal file di impostazioni

        long delayChiusuraModale = 60; // valore di default di delay
        int enableVoiceStartStop = 0;

        try {
            // Here the voice key is read first. If it is missing, the exception skips the delay
            // read too, and the 60-second default stays. If only the delay key is missing, voice
            // keeps the value already read.
            enableVoiceStartStop = jdata.getInt("enableVoiceStartStop"); // tipo di impostazione 0 Disabilitato;1 Abilitato
            delayChiusuraModale = jdata.getInt("delayChiusuraModale");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The controller's activity is the dialog's window context; a RuntimeException
            // anywhere from here through the scheduling leads to the catch below.
            AlertDialog.Builder builder = new AlertDialog.Builder(controller.getActivity());
            builder.setTitle(R.string.agesic);
            builder.setMessage(R.string.Conferma_Chiusura);
            builder.setPositiveButton(R.string.si, (dialog, which) -> {
                // Cancelling job 6 keeps the timeout service from acting on a dialog the user has
                // already answered.
                if (scheduler.getPendingJob(6) != null) {
                    scheduler.cancel(6);
                } // elimino il job dal jobscheduler

                Intent intent = new Intent("uscita_agesic");
                intent.setPackage(this.getPackageName());
                this.sendBroadcast(intent);

                Log_event.getInstance().insertLogEvent("premuto si chiusura con conferma");

            });
            builder.setNegativeButton(R.string.no, (dialog, which) -> {
                if (scheduler.getPendingJob(6) != null) {
                    scheduler.cancel(6);
                } // elimino il job dal jobscheduler

                archivio.setFireBaseUltimoTipo("12");

                Intent intent = new Intent("launch_ritarda");
                intent.setPackage(this.getPackageName());
                this.sendBroadcast(intent);

                Log_event.getInstance().insertLogEvent("premuto no chiusura con conferma");

            });
            // The dialog is not cancelable, so only a button or the timeout job can close it.
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
            // Stored on the controller so CloseActivityCloseDialogService can dismiss it on
            // timeout.
            controller.setAlertClose(alert);

            // The closing message is voiced only after the dialog is on screen and only if a main
            // service exists; a missing voice setting leaves it off.
            if(enableVoiceStartStop ==1 && controller.getMainService()!=null) {
                controller.getMainService().chiusuraAgesic();
            }

            // servizio nascosto che ha un tempo di attesa X e attiva il servizio CloseActivityCloseDialogService
            if (delayChiusuraModale > 0){
                JobInfo.Builder builderJob = new JobInfo.Builder(6, new ComponentName(this.getApplicationContext().getPackageName(), CloseActivityCloseDialogService.class.getName())); // crea info job
                builderJob.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
                // The delay is converted from seconds to milliseconds: 60 becomes 60000 ms. A
                // setting of 0 or below schedules nothing, so the dialog waits for an answer.
                builderJob.setMinimumLatency(delayChiusuraModale * 1000); // tempo minimo da aspettare (delayChiusuraModale in secondi)
                scheduler.schedule(builderJob.build());
            }
        }catch (RuntimeException e){ // ad esempio activity non disponibile: si chiude direttamente Agesic
            e.printStackTrace();
            Intent intent = new Intent("uscita_agesic");
            intent.setPackage(this.getPackageName());
            this.sendBroadcast(intent);
            Log_event.getInstance().insertLogEvent("Activity null in CloseActivityJobService");
        }

        // Both the normal path and the catch reach this return, so the job always ends here. A
        // later schedule with id 6 replaces any pending job with that id.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        DebugLog.GetInstance().PrintLogD( LOGTAG,"onStopJob");
        return false;
    }
}
