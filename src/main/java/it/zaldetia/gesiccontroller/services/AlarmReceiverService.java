/*
 * Periodic job that empties the stored-positions table and the table of unsent calls. It logs the
 * start of the cleanup to the server and then sends the event-log list. StatusMemorySupport is
 * initialised first, if it is not already, before the other singletons are used.
 */
package it.zaldetia.gesiccontroller.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.log.DebugLog;

public class AlarmReceiverService extends JobService {

    final String LOGTAG = "JOB_ALARM_RECEIVER";

    Archivio archivio;

    public AlarmReceiverService(){}

    @Override
    public boolean onStartJob(JobParameters params) {

        if(!StatusMemorySupport.getInstance().isInitDone()){
            StatusMemorySupport.getInstance().initMemorySupport(getApplicationContext());
        }

        archivio = Archivio.getInstance();

        Server.getInstance().inviaEventoLog("avvio pulizia database periodica", false);

        // Svuotamento tabella posizioni e tabella chiamate non effettuate
        Database.deleteAllPosition();
        Database.deleteNotSendingCall();

        DebugLog.GetInstance().PrintLogD(LOGTAG, "onStartJob ");

        // Invio della lista degli eventi
        Server.getInstance().inviaListaEventiLogBeforeDeleteDB(false);

        // Returning false tells JobScheduler the work finished synchronously, so the job ends
        // here; onStopJob's false asks for no reschedule.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
