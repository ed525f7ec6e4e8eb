/*
 * A scheduled job that copies the start/stop settings from Archivio's JSON into Database and reads
 * them back as a StartStopSettings. It then arms or cancels the OPEN_AGESIC_1 and OPEN_AGESIC_2
 * alarms through AlarmManagerBuilder. Slot 2's on/off outcome is also saved under "isenabled" in
 * the "Start2State" preferences. All work finishes inside onStartJob.
 */
package it.zaldetia.gesiccontroller.alarm;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.log.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateStartStopService extends JobService {

    final String LOGTAG = "JOB_UPDATE_START_STOP_SERVICE";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        // The isInitDone guard keeps repeated job runs from initialising again, and initialisation
        // happens before Archivio is read.
        if (!StatusMemorySupport.getInstance().isInitDone())
            StatusMemorySupport.getInstance().initMemorySupport(getApplicationContext());

        JSONObject settings = Archivio.getInstance().leggiImpostazioni();

        // If any of the sixteen keys is missing, getString throws JSONException before
        // insertStartStopSettings runs. Nothing is then written, and the alarms below use whatever
        // Database already holds.
        try {
            Database.insertStartStopSettings(settings.getString("enableStartStop1"), settings.getString("enableStartStop2"),
                                            settings.getString("conferma1"), settings.getString("conferma2"),
                                            settings.getString("oraStart1"), settings.getString("minStart1"),
                                            settings.getString("oraStop1"), settings.getString("minStop1"),
                                            settings.getString("oraStart2"), settings.getString("minStart2"),
                                            settings.getString("oraStop2"), settings.getString("minStop2"),
                                            settings.getString("sabato"), settings.getString("domenica"),
                                            settings.getString("festivo"), settings.getString("isAutoStartEnabled"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The schedule is read back from Database rather than from the JSON. If the returned
        // bundle is null or holds bad values, StartStopSettings falls back to its defaults.
        StartStopSettings startStopSettings = new StartStopSettings(Database.getStartStopSettings());
        AlarmManagerBuilder builder = AlarmManagerBuilder.getInstance();

        // An alarm is armed only when its slot flag and the auto-start flag both equal 1. Any
        // other value, such as 2, cancels it.
        if (startStopSettings.GetEnableStartStop1() == 1 && startStopSettings.IsAutoStartEnabled() == 1)
            builder.SetAlarmManager(getApplicationContext(), AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_1, false, 0);
        else
            builder.DeleteAlarmManager(getApplicationContext(), AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_1);

        if (startStopSettings.GetEnableStartStop2() == 1 && startStopSettings.IsAutoStartEnabled() == 1) {
            builder.SetAlarmManager(getApplicationContext(), AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_2, false, 0);
            SetStart2State(true);
        } else {
            builder.DeleteAlarmManager(getApplicationContext(), AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_2);
            SetStart2State(false);
        }

        DebugLog.GetInstance().PrintLogD(LOGTAG, "UpdateStartStopService executed");

        // Returning false tells JobScheduler the work is already finished, so jobFinished is not
        // called.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the system not to reschedule the job if it is stopped.
        return false;
    }

    private void SetStart2State(boolean isEnabled) {

        SharedPreferences sp = getSharedPreferences("Start2State", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean("isenabled", isEnabled);
        // commit writes the preference synchronously, before onStartJob returns.
        editor.commit();
    }

}
