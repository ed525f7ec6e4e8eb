/*
 * Runs after the device finishes booting and re-arms the two daily start alarms if the user has
 * not logged out and auto start is on in the saved settings. For each enabled start slot it works
 * out how many minutes remain until that slot's time today and passes the delay to
 * AlarmManagerBuilder. A day-of-week flag goes with it: always true on weekdays, and taken from
 * the Saturday or Sunday setting at the weekend. The shared memory support is set up first if the
 * app process has not done so yet.
 */
package zaldetia.packages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.alarm.AlarmManagerBuilder;
import it.zaldetia.gesiccontroller.alarm.StartStopSettings;
import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class BootReceiver extends BroadcastReceiver
{
    final String LOGTAG = "BootReceiver";
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The broadcast action is checked because only boot completion should re-arm alarms; any
        // other intent is ignored.
        if (Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED))
        {
            DebugLog.GetInstance().PrintLogD(LOGTAG,"BootReceiver");
            AlarmManagerBuilder alarmManagerBuilder = AlarmManagerBuilder.getInstance();

            // Set up here because after a reboot no other component may have run yet; it is done
            // before the Archivio and Database reads below.
            if(!StatusMemorySupport.getInstance().isInitDone())
                StatusMemorySupport.getInstance().initMemorySupport(context);

            // Alarms are only restored while a login is still active.
            if(!Archivio.getInstance().getLogoutEffettutato())
            {
                StartStopSettings startStopSettings = new StartStopSettings(Database.getStartStopSettings());
                if (startStopSettings.IsAutoStartEnabled() == 1)
                {
                    // Taken once and used as "now" for both slots and for the day-of-week switch,
                    // so both slots are measured from the same instant.
                    Calendar calendario = Calendar.getInstance();

                    if (startStopSettings.GetEnableStartStop1() == 1)
                    {
                        Calendar t = Calendar.getInstance();
                        t.set(Calendar.HOUR_OF_DAY, startStopSettings.GetOraStart1());
                        t.set(Calendar.MINUTE, startStopSettings.GetMinStart1());
                        t.set(Calendar.SECOND, 0);

                        // A start time already past today gives a delay of 0. Otherwise the
                        // difference is truncated to whole minutes: booting at 07:45:30 with start
                        // 08:00 gives a difference of 14.5 minutes, so 14.
                        int minutesPosticipati = 0;
                        if (t.before(calendario))
                        {
                            minutesPosticipati = 0;
                        }
                        else
                        {
                            long diff = t.getTimeInMillis() - calendario.getTimeInMillis();
                            minutesPosticipati = (int) TimeUnit.MILLISECONDS.toMinutes(diff);
                        }
                        DebugLog.GetInstance().PrintLogD(LOGTAG,"Min posticipo start1: " + minutesPosticipati);
                        // The same delay is used for every day; only the flag argument changes. It
                        // is always true Monday to Friday, and on Sunday or Saturday it is true
                        // only when GetDomenica or GetSabato returns 1.
                        switch (calendario.get(Calendar.DAY_OF_WEEK)){
                            case Calendar.SUNDAY:
                                alarmManagerBuilder.SetAlarmManager(context, AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_1,startStopSettings.GetDomenica()==1, minutesPosticipati);
                                break;
                            case Calendar.MONDAY:
                            case Calendar.TUESDAY:
                            case Calendar.WEDNESDAY:
                            case Calendar.THURSDAY:
                            case Calendar.FRIDAY:
                                alarmManagerBuilder.SetAlarmManager(context, AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_1,true, minutesPosticipati);
                                break;
                            case Calendar.SATURDAY:
                                alarmManagerBuilder.SetAlarmManager(context, AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_1,startStopSettings.GetSabato()==1, minutesPosticipati);
                                break;
                        }
                    }

                    // Same calculation and weekday rule as the first slot, but independent of it,
                    // so either slot can be on alone.
                    if (startStopSettings.GetEnableStartStop2() == 1)
                    {
                        Calendar t = Calendar.getInstance();
                        t.set(Calendar.HOUR_OF_DAY, startStopSettings.GetOraStart2());
                        t.set(Calendar.MINUTE, startStopSettings.GetMinStart2());
                        t.set(Calendar.SECOND, 0);

                        int minutesPosticipati = 0;
                        if (t.before(calendario))
                        {
                            minutesPosticipati = 0;
                        }
                        else
                        {
                            long diff = t.getTimeInMillis() - calendario.getTimeInMillis();
                            minutesPosticipati = (int) TimeUnit.MILLISECONDS.toMinutes(diff);
                        }
                        DebugLog.GetInstance().PrintLogD(LOGTAG,"Min posticipo start2: " + minutesPosticipati);
                        switch (calendario.get(Calendar.DAY_OF_WEEK)){
                            case Calendar.SUNDAY:
                                alarmManagerBuilder.SetAlarmManager(context, AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_2,startStopSettings.GetDomenica()==1, minutesPosticipati);
                                break;
                            case Calendar.MONDAY:
                            case Calendar.TUESDAY:
                            case Calendar.WEDNESDAY:
                            case Calendar.THURSDAY:
                            case Calendar.FRIDAY:
                                alarmManagerBuilder.SetAlarmManager(context, AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_2,true, minutesPosticipati);
                                break;
                            case Calendar.SATURDAY:
                                alarmManagerBuilder.SetAlarmManager(context, AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_2,startStopSettings.GetSabato()==1, minutesPosticipati);
                                break;
                        }
                    }
                }
            }
        }
    }
}
