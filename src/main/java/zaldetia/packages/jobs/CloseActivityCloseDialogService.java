/*
 * Runs as job 6 after the close-confirmation dialog's delay and answers that dialog by timeout. If
 * the controller still holds a showing close dialog, it dismisses it and broadcasts
 * "uscita_agesic", the same broadcast as the dialog's Yes button, so an unanswered dialog ends in
 * exit.
 */
package zaldetia.packages.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;

public class CloseActivityCloseDialogService extends JobService {
    private static final String LOGTAG="JOB_CLOSE_ACTIVITY_CLOSE_DIALOG_SERVICE";

    @Override
    public boolean onStartJob(JobParameters params) {
        DebugLog.GetInstance().PrintLogD( LOGTAG,"onStartJob");
        if(StatusMemorySupport.getInstance().isInitDone()==false) {
            StatusMemorySupport.getInstance().initMemorySupport(getApplicationContext());
        }

        // This event is logged on every run, even when no dialog remains.
        Log_event.getInstance().insertLogEvent("chiusura auto modale chiusura con conferma");

        if (ZaldetiaController.getInstance().getAlertClose()!=null)
        {
            if (ZaldetiaController.getInstance().getAlertClose().isShowing()) {
                try {
                    // If dismiss throws IllegalArgumentException, the exit broadcast below is
                    // skipped.
                    ZaldetiaController.getInstance().getAlertClose().dismiss();
                    Intent intent = new Intent("uscita_agesic");
                    intent.setPackage(this.getPackageName());
                    this.sendBroadcast(intent);
                    DebugLog.GetInstance().PrintLogD( LOGTAG,"chiusura forzata dialog");
                }catch(IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        // All work is synchronous, so the job is reported as finished at once.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        DebugLog.GetInstance().PrintLogD( LOGTAG,"onStopJob");
        return false;
    }
}
