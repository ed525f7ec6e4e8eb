/*
 * Runs as job 5 when the start-confirmation dialog's timeout elapses and answers that dialog on
 * the user's behalf. It reads the dialog from the shared controller. If the dialog is still
 * showing, it dismisses it, records operation type "10" and broadcasts "move_to_back", the same
 * steps as the dialog's Yes button.
 */
package zaldetia.packages.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;

public class AvvioActivityCloseDialogService extends JobService {
    private static final String LOGTAG="JOB_AVVIO_ACTIVITY_CLOSE_DIALOG_SERVICE";

    @Override
    public boolean onStartJob(JobParameters params) {
        DebugLog.GetInstance().PrintLogD( LOGTAG,"onStartJob");

        // servizio che chiude la modale di Avvio se timeout
        // viene schedulato da AvvioActivityJobService

        if(StatusMemorySupport.getInstance().isInitDone()==false) {
            // Memory support is initialised here when not yet done, so the singletons read below
            // have their backing state.
            StatusMemorySupport.getInstance().initMemorySupport(getApplicationContext());
        }

        // This event is logged on every run, even when no dialog is left to close.
        Log_event.getInstance().insertLogEvent("chiusura auto modale avvio con conferma");

        if (ZaldetiaController.getInstance().getAlertOpen()!=null)
        {
            if (ZaldetiaController.getInstance().getAlertOpen().isShowing()) {
                try {
                    // dismiss can throw IllegalArgumentException when the dialog's window is no
                    // longer attached; in that case the operation type and the broadcast are
                    // skipped.
                    ZaldetiaController.getInstance().getAlertOpen().dismiss();
                    Archivio.getInstance().setTipoOperazione("10");

                    Intent intent = new Intent("move_to_back");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    DebugLog.GetInstance().PrintLogD( LOGTAG,"chiusura forzata dialog");
                } catch(IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returning false tells JobScheduler that all work is done and no jobFinished call will
        // follow.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        DebugLog.GetInstance().PrintLogD( LOGTAG,"onStopJob");
        return false;
    }
}
