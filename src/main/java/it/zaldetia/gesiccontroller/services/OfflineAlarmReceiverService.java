package it.zaldetia.gesiccontroller.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PersistableBundle;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.alarm.AlarmManagerBuilder;
import it.zaldetia.gesiccontroller.alarm.StartStopSettings;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;

import java.util.List;

public class OfflineAlarmReceiverService extends JobService {

    final String LOGTAG = "JOB_OFFLINE_ALARM_SERVICE";
    final long RESTART_DELAY = 10 * 1000;

    @Override
    public boolean onStartJob(final JobParameters params) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "#OfflineAlarmReceiverService onStartJob");
        //Memory Support mi serve per Database
        DebugLog.GetInstance().PrintLogD(LOGTAG, "CANCELLO JOBSCHEDULER PERIODICI");
        if (!StatusMemorySupport.getInstance().isInitDone())
            StatusMemorySupport.getInstance().initMemorySupport(getApplicationContext());

        PersistableBundle extras = params.getExtras();
        //Cancella i job periodici
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(2);
        scheduler.cancel(3);

        // Defaults to false when the job was scheduled without a "logout" extra.
        final boolean logout = extras.getBoolean("logout", false);
        DebugLog.GetInstance().PrintLogD(LOGTAG, "LOGOUT = " + logout);

        // Seconds since the epoch, stored as a pending exit marker until the server confirms the
        // offline state. It is cleared on success.
        Long timestamp = System.currentTimeMillis() / 1000;
        final Archivio archivio = Archivio.getInstance();
        archivio.setUscitaNonInviata(timestamp.toString());

        Server.getInstance().sendStatoOffline(false, new Server.OfflineInterface() {
            public void onFinish(boolean terminated) {

                if (!terminated) {
                    //Il job riparte fino a quando non sarà terminato
                    OfflineAlarmReceiverService.this.jobFinished(params, true);
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "#onFinish non ancora inviato---- provo ancora");
                } else {

                    archivio.setUscitaNonInviata("");
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "#onFinish inteface riuscito");

                    //Cancella tutti i job tranne quello con id 4
                    List<JobInfo> currentJobList = scheduler.getAllPendingJobs();
                    for (JobInfo job : currentJobList) {
                        // Job 4 is the only pending job kept.
                        if ( job.getId() != 4 ) scheduler.cancel(job.getId());
                    }

                    AlarmManagerBuilder manager = AlarmManagerBuilder.getInstance();
                    if (!archivio.getTastoEsci()) {
                        DebugLog.GetInstance().PrintLogD(LOGTAG, "USCITA NON PASSANDO PER ESCI DA AGESIC");
                        AlarmManager alarmManager =
                                (AlarmManager) getSystemService(ALARM_SERVICE);
                        //Schedulo il restart dell'applicazione
                        Intent restartIntent = new Intent(getApplicationContext(), RestartService.class);

                        // The request code identifies this PendingIntent. Reusing 312 with the
                        // same intent targets the same alarm slot.
                        int task5_pending_intent_id=312;
                        PendingIntent restartPendingIntent;
                        // From API 31 a PendingIntent must declare its mutability, so
                        // FLAG_IMMUTABLE is used there.
                        if ( Build.VERSION.SDK_INT >= 31) {
                            restartPendingIntent =
                                    PendingIntent.getBroadcast(getApplicationContext(),
                                            task5_pending_intent_id, restartIntent,
                                            PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            restartPendingIntent =
                                    PendingIntent.getBroadcast(getApplicationContext(),
                                            task5_pending_intent_id, restartIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        // Fires RESTART_DELAY later (10 * 1000 = 10 000 ms), waking the device and
                        // firing even in Doze.
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                                System.currentTimeMillis() + RESTART_DELAY, restartPendingIntent);

                        if (logout) {
                            DebugLog.GetInstance().PrintLogD(LOGTAG, "LOGOUT");
                            //Cancello gli alarm manager per lo start se fatto il logout
                            manager.DeleteAlarmManager(getApplicationContext(),
                                    AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_1);
                            manager.DeleteAlarmManager(getApplicationContext(),
                                    AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_2);
                            // Cleared so that OPEN_AGESIC_2 is armed again the next time
                            // start/stop 2 is enabled.
                            SetStart2State(false);
                        } else {
                            DebugLog.GetInstance().PrintLogD(LOGTAG, "ANOMALO");
                            Log_event.getInstance().insertLogEvent("uscita anomala app");
                        }
                    } else {
                        StartStopSettings settings = new StartStopSettings(Database.getStartStopSettings());
                        //Open aZaldetia sezione settings
                        if (settings.GetEnableStartStop1() == 1 &&
                                settings.IsAutoStartEnabled() == 1) {
                            manager.SetAlarmManager(getApplicationContext(),
                                    AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_1,
                                    false, 0);
                        } else {
                            manager.DeleteAlarmManager(getApplicationContext(),
                                    AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_1);
                        }

                        if (settings.GetEnableStartStop2() == 1 &&
                                settings.IsAutoStartEnabled() == 1) {
                            DebugLog.GetInstance().PrintLogD(LOGTAG, "Start2State: " + GetStart2State());
                            // Start2State keeps OPEN_AGESIC_2 from being set again on every run.
                            // It stays true until the setting is disabled or a logout occurs.
                            if (!GetStart2State()) {
                                manager.SetAlarmManager(getApplicationContext(),
                                        AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_2,
                                        false, 0);
                                SetStart2State(true);
                            }
                        } else {
                            manager.DeleteAlarmManager(getApplicationContext(),
                                    AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_2);
                            SetStart2State(false);
                        }
                    }
                    OfflineAlarmReceiverService.this.jobFinished(params, false);
                }
            }
        });
        //Pulizia del database
        Server.getInstance().inviaEventoLog("avvio pulizia database stop",false);
        // Cleanup runs straight after the send call, whether or not onFinish has fired yet.
        Database.deleteAllPosition();
        Database.deleteNotSendingCall();
        Server.getInstance().inviaListaEventiLogBeforeDeleteDB(false);

        // true keeps the job alive until onFinish calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "#OfflineAlarmReceiverService onStopJob");
        Intent intentBLEAlarm = new Intent("stato_offline_ok");
        // setPackage limits delivery of the broadcast to this app's own receivers.
        intentBLEAlarm.setPackage(getPackageName());
        sendBroadcast(intentBLEAlarm);
        // Returns false, so a job stopped by the system is not rescheduled.
        return false;
    }

    private void SetStart2State(boolean enabled) {
        SharedPreferences settings = getSharedPreferences("Start2State", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isenabled", enabled);
        // commit writes synchronously, so GetStart2State in a later run reads the new value.
        editor.commit();
    }

    private boolean GetStart2State() {
        SharedPreferences settings = getSharedPreferences("Start2State", MODE_PRIVATE);
        // Reads false if the value was never written.
        boolean val_ret = settings.getBoolean("isenabled", false);
        return val_ret;
    }
}
