/*
 * Runs as a scheduled job for the opening confirmation dialog. It reads the saved Android version
 * code from the settings held by Archivio and the installed version code from the package manager.
 * Only when the main service exists and the open dialog is showing does it call one of two opening
 * callbacks, chosen by whether the two codes match. All work happens in onStartJob, which reports
 * the job finished at once.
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
 * Se il dialog di apertura e' visibile, confronta la versione dell'app con quella
 * salvata nelle impostazioni e richiama la callback di apertura corrispondente
 *
 */

public class AvvioActivityMsgService extends JobService {



    private static final String LOGTAG = "JOB_AVVIO_ACTIVITY_MSG_SERVICE";

    PackageInfo pInfo;
    /**
     * Both codes start at 0, and a failed read below leaves the old value in place, so two failed
     * reads compare as equal.
     */
    int code = 0,versione=0;




    @Override
    public boolean onStartJob(JobParameters arg0) {

        JSONObject object = Archivio.getInstance().leggiImpostazioni();
        DebugLog.GetInstance().PrintLogD(LOGTAG, "dialog apertura con conferma");

        try {
            // getInt throws JSONException when the key is missing or not a number, and the
            // exception is only logged.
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

            if (ZaldetiaController.getInstance().getAlertOpen() != null) {
                if (ZaldetiaController.getInstance().getAlertOpen().isShowing()) {

                    // Example: saved 12 and installed 12 calls aperturaAgesic, while saved 11 and
                    // installed 12 calls aperturaAgesicVersione.
                    if (code == versione)
                        ZaldetiaController.getInstance().getMainService().aperturaAgesic();
                    else
                        ZaldetiaController.getInstance().getMainService().aperturaAgesicVersione();

                }
            }
        }

        // Passing false asks for no reschedule, and returning false tells the system that no work
        // continues on another thread.
        jobFinished(arg0,false);

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters arg0) {

        DebugLog.GetInstance().PrintLogD(LOGTAG, "onStopJob");
        return false;
    }
}
