package it.zaldetia.gesiccontroller.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.Objects;

public class StartCloseAgesicService extends JobService {

    final String LOGTAG = "JOB_START_CLOSE_AGESIC_SERVICE";

    @Override
    public boolean onStartJob(JobParameters params) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "#StartCloseAgesicService onStartJob");

        PersistableBundle extras = params.getExtras();
        // Without an "operation" extra the job does nothing. Any value other than "start", null
        // included, takes the close branch.
        if ( extras.containsKey("operation")) {
            if (Objects.equals(extras.getString("operation"), "start")) {
                // The launch activity is started only when the app is not already in the
                // foreground.
                if (!ZaldetiaController.getInstance().isAppForegrund()) {
                    Intent startA = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getPackageName());
                    if (null != startA) {
                        startA.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        DebugLog.GetInstance().PrintLogD(LOGTAG, "start aZaldetia from StartCloseAgesicService");
                        Context contest = getApplicationContext();
                        contest.startActivity(startA);
                    }
                }
            } else {
                // Closing needs a running main service. Without one, the job ends silently.
                if (ZaldetiaController.getInstance().getMainService() != null) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "close aZaldetia from StartCloseAgesicService");
                    ZaldetiaController.getInstance().getMainService().callStopOperazioni(false);
                }
            }
        }

        // All work is done synchronously, so the job ends here without a reschedule.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
