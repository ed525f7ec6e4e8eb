/*
 * Runs as a scheduled job that sends a registration token to the server. The token is read from
 * the job extras under "regid". onStartJob first makes sure the memory support is initialised. It
 * calls Server.updateToken only when Archivio returns settings and a token is present. The
 * asynchronous callback then ends the job.
 */
package it.zaldetia.gesiccontroller.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.log.DebugLog;

public class UpdateFirebaseTokenService extends JobService {

    final String LOGTAG = "JOB_REFRESH_TOKEN_SERVICE";

    @Override
    public boolean onStartJob(final JobParameters params) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "#UpdateFirebaseTokenService onStartJob");
        // The job can start before anything else in the process has set up the memory support, so
        // it is initialised here on demand.
        if(!StatusMemorySupport.getInstance().isInitDone()){
            StatusMemorySupport.getInstance().initMemorySupport(getApplicationContext());
        }
        Archivio db = Archivio.getInstance();
        PersistableBundle persist = params.getExtras();
        String regid = null;
        if(persist.containsKey("regid")){
            regid = persist.getString("regid", null);
        }
        // Copied to a final local so the anonymous callback can capture it.
        final String token = regid;
        if(db.leggiImpostazioni() != null && token != null) {
            Server.getInstance().updateToken(token, new Server.WaitResponse() {
                @Override
                public void responseSuccess(String response) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "#UpdateFirebaseTokenService responseSuccess, send token: "+token);
                    // Passing false tells JobScheduler not to reschedule. The failure branch
                    // passes true to ask for a retry under the job's backoff policy.
                    jobFinished(params, false);
                }

                @Override
                public void responseFailure(String error) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "#UpdateFirebaseTokenService responseFailure");
                    jobFinished(params, true);
                }
            });
            // Returning true keeps the job alive until a callback calls jobFinished. The false
            // below ends the job at once with no work done.
            return true;
        }
        DebugLog.GetInstance().PrintLogD(LOGTAG, "#UpdateFirebaseTokenService no call to server");
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "#UpdateFirebaseTokenService onStopJob");
        // Returning false means a job stopped by the system is not rescheduled.
        return false;
    }
}
