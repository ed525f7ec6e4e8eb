/*
 * Shows the start-confirmation dialog from a scheduled job and keeps the job alive until an answer
 * or a speech-availability broadcast arrives. onStartJob registers a receiver for
 * "speechavailable" and reads the delay and voice settings. It then shows the dialog on the
 * controller's activity, stores it there, and schedules job 5 (AvvioActivityCloseDialogService) to
 * dismiss it after the delay. The receiver and both buttons end the job through jobFinished, and
 * isJobClosed stops the buttons from finishing a job the receiver already ended. Yes broadcasts
 * "move_to_back" and No broadcasts "launch_posticipa", and each first cancels job 5 so the timeout
 * no longer fires.
 */
package zaldetia.packages.jobs;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import zaldetia.packages.R;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;

import org.json.JSONException;
import org.json.JSONObject;

public class AvvioActivityJobService extends JobService {
    final String LOGTAG="JOB_AVVIO_ACTIVITY_SERVICE";
    /**
     * Kept from onStartJob so that the receiver and the button callbacks, which run later, can
     * pass it to jobFinished.
     */
    JobParameters params;
    /**
     * Only the receiver sets this flag; the buttons check it so jobFinished is not called again
     * for a job that is already finished.
     */
    boolean isJobClosed=false;
    /**
     * Set from enableVoiceStartStop after the receiver is registered, so it still holds false if a
     * broadcast arrives before the settings are read.
     */
    boolean isVocalMsgEnabled;

    /* alla ricezione del broadcast vado in finished del job */
    private final BroadcastReceiver speechAvailableBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.GetInstance().PrintLogD( LOGTAG,"Speech available");

            if(intent.hasExtra("isAvailable")){
                boolean isAvailable = intent.getBooleanExtra("isAvailable", false);
                // The opening is voiced only when the broadcast reports availability, the setting
                // is 1 and a main service exists; if the extra is missing this is skipped, but the
                // job still ends.
                if(isAvailable && isVocalMsgEnabled && ZaldetiaController.getInstance().getMainService()!=null) {
                    ZaldetiaController.getInstance().getMainService().aperturaAgesic();
                }
            }
            try {
                unregisterReceiver(this);
            }catch(RuntimeException e){
                e.printStackTrace();
            }finally {
                // Placed in finally so the job ends even if unregistering throws.
                jobFinished(params, false);
                isJobClosed=true;
            }
        }
    };

    @Override
    public boolean onStartJob(JobParameters params) {
        DebugLog.GetInstance().PrintLogD(LOGTAG,"dialog apertura con conferma");
        this.params = params;

        // jobservice che apre la modale di Avvio
        // attende broadcast per chiusura

        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the receiver is registered as not exported, so broadcasts from other
            // apps cannot reach it.
            registerReceiver(this.speechAvailableBroadcastReceiver, new IntentFilter("speechavailable"), RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(this.speechAvailableBroadcastReceiver, new IntentFilter("speechavailable"));
        }

        if(StatusMemorySupport.getInstance().isInitDone()==false) {
            StatusMemorySupport.getInstance().initMemorySupport(getApplicationContext());
        }

        JobScheduler scheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ZaldetiaController controller = ZaldetiaController.getInstance();

        JSONObject jdata = Archivio.getInstance().leggiImpostazioni(); // dati dal file di impostazioni

        int enableVoiceStartStop =0;
        long delayChiusuraModale = 60; // valore di default di delay
        try {
            // Both values are read in one try. If "delayChiusuraModale" is missing, the exception
            // skips the voice read and voice stays disabled. If only the voice key is missing, the
            // delay value read here is kept.
            delayChiusuraModale = jdata.getInt("delayChiusuraModale");
            enableVoiceStartStop = jdata.getInt("enableVoiceStartStop"); // 0 Disabilitato;1 Abilitato
        } catch (JSONException e) {
            e.printStackTrace();
        }
        isVocalMsgEnabled = enableVoiceStartStop == 1;

        try {
            // finestra di dialogo che viene aperta dal jobservice
            AlertDialog.Builder builder = new AlertDialog.Builder(controller.getActivity());
            builder.setTitle(R.string.agesic);
            builder.setMessage(R.string.Conferma_Avvio);
            builder.setPositiveButton(R.string.si, (dialog, which) -> {
                // Cancelling job 5 stops the timeout service from dismissing a dialog that has
                // already been answered.
                if (scheduler.getPendingJob(5) != null) {
                    scheduler.cancel(5);
                }
                Archivio.getInstance().setTipoOperazione("10");

                Intent intent = new Intent("move_to_back");
                intent.setPackage(this.getPackageName());
                this.sendBroadcast(intent);

                if (!isJobClosed) {
                    jobFinished(params, false);
                }

                Log_event.getInstance().insertLogEvent("premuto si avvio con conferma");
            });
            builder.setNegativeButton(R.string.no, (dialog, which) -> {
                if (scheduler.getPendingJob(5) != null) {
                    scheduler.cancel(5);
                } // elimino il job dal jobscheduler
                Intent intent = new Intent("launch_posticipa");
                intent.setPackage(this.getPackageName());
                this.sendBroadcast(intent);

                if (!isJobClosed) {
                    jobFinished(params, false);
                }
                Log_event.getInstance().insertLogEvent("premuto no avvio con conferma");

            });
            // The dialog is not cancelable, so Back or a touch outside cannot close it; only one
            // of the two answers or the timeout job can.
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
            // Stored on the controller so AvvioActivityCloseDialogService can find and dismiss
            // this dialog later.
            controller.setAlertOpen(alert);

            // servizio nascosto che ha un tempo di attesa X e attiva il servizio AvvioActivityCloseDialogService
            if (delayChiusuraModale > 0){

                JobInfo.Builder builderJob = new JobInfo.Builder(5, new ComponentName(this.getPackageName(), AvvioActivityCloseDialogService.class.getName())); // crea info job
                builderJob.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
                // The delay is converted from seconds to milliseconds: the default 60 gives 60000
                // ms. A setting of 0 or below schedules no timeout, leaving the dialog open until
                // answered.
                builderJob.setMinimumLatency(delayChiusuraModale * 1000); // tempo minimo da aspettare (delayChiusuraModale in secondi)
                scheduler.schedule(builderJob.build());
            }

            // Returning true keeps the job running after onStartJob returns; it ends only through
            // jobFinished from the receiver or a button.
            return true;
        }catch (RuntimeException e){ // ad esempio activity non disponibile: si manda la main activity in background
            e.printStackTrace();
            Log_event.getInstance().insertLogEvent("Activity null in AvvioActivityJobService");
            Intent intent = new Intent("move_to_back");
            intent.setPackage(this.getPackageName());
            this.sendBroadcast(intent);
        }

        // This is reached only through the catch: the job is reported as done, while the receiver
        // stays registered until onDestroy.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        DebugLog.GetInstance().PrintLogD(LOGTAG,"onStopJob");
        return false;
    }

    @Override
    public void onDestroy() {
        try {
            // This covers the case where no "speechavailable" broadcast arrived before the service
            // is destroyed.
            unregisterReceiver(this.speechAvailableBroadcastReceiver);
        } catch (RuntimeException e) {
            // already unregistered by the receiver itself
        }
        super.onDestroy();
    }

}
