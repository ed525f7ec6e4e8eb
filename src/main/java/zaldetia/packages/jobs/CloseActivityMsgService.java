/*
 * Runs as a scheduled job for the closing confirmation dialog. It points Archivio at the private
 * preferences first, then reads the saved Android version code from the settings and the installed
 * code from the package manager. Only when the main service exists and the close dialog is showing
 * does it call one of two closing callbacks, chosen by whether the two codes match. The job
 * finishes inside onStartJob.
 */
package zaldetia.packages.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.log.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Se il dialog di chiusura e' visibile, confronta la versione dell'app con quella
 * salvata nelle impostazioni e richiama la callback di chiusura corrispondente
 */

public class CloseActivityMsgService extends JobService {

    private static final String LOGTAG = "JOB_CLOSE_ACTIVITY_MSG_SERVICE";

    PackageInfo pInfo;
    /**
     * Both start at 0, and a failed read keeps the previous value, so two failed reads count as a
     * match.
     */
    int code = 0,versione=0;


    @Override
    public boolean onStartJob(JobParameters arg0) {

        Archivio archivio = Archivio.getInstance();
        // The preferences must be set before leggiImpostazioni, so the settings are read from the
        // private file named DATIAPPLICAZIONE.
        archivio.settaPrefs(getSharedPreferences("DATIAPPLICAZIONE",MODE_PRIVATE));

        JSONObject object = archivio.leggiImpostazioni();
        DebugLog.GetInstance().PrintLogD(LOGTAG, "dialog chiusura con conferma");

        try {
            // A missing or non-numeric key throws JSONException, which is only logged.
            versione = object.getInt("versionAndroidCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }



        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            code = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if( ZaldetiaController.getInstance().getMainService() != null) {

            if (ZaldetiaController.getInstance().getAlertClose() != null) {
                if(ZaldetiaController.getInstance().getAlertClose().isShowing()) {
                    // Example: saved 20 and installed 20 calls chiusuraAgesic, while saved 19 and
                    // installed 20 calls chiusuraAgesicVersione.
                    if (code == versione)
                        ZaldetiaController.getInstance().getMainService().chiusuraAgesic();
                     else
                        ZaldetiaController.getInstance().getMainService().chiusuraAgesicVersione();


                }
            }
        }

        // No reschedule is requested, and returning false marks the work as already complete.
        jobFinished(arg0,false);

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters arg0) {

         DebugLog.GetInstance().PrintLogD(LOGTAG, "onStopJob");
        return false;
    }
}
