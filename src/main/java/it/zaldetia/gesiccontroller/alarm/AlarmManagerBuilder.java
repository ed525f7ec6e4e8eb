/*
 * Schedules, cancels and clears four exact wake-up alarms that each deliver a broadcast to
 * StartStopAlarm: two closing slots and two opening slots, with times and flags read from
 * Database.getStartStopSettings(). Callers get the shared object through getInstance(), then call
 * SetAlarmManager to arm one slot, DeleteAlarmManager to cancel one, or ResetAllAlarmManager to
 * cancel all four. Each slot is tied to a fixed request code (321, 123, 231, 132), and every
 * method uses the same codes, so a cancel matches the alarm that SetAlarmManager armed for that
 * slot. Closing slots fire only later on the current day. Opening slots fire on the next allowed
 * day, or a given number of minutes from now.
 */
package it.zaldetia.gesiccontroller.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.Calendar;

public class AlarmManagerBuilder {
    final String LOGTAG = "ALARM_MANAGER_BUILDER";
    /**
     * Created lazily by getInstance() and then kept for as long as the class stays loaded.
     */
    static AlarmManagerBuilder instance;
    /**
     * Every set, delete and reset call overwrites this field and pendingStartStop, so they hold
     * only the most recent intent and pending intent and carry nothing from one call to the next.
     */
    Intent startStopIntent;
    PendingIntent pendingStartStop;

    /**
     * Names the four alarm slots, each bound to one request code in every method below:
     * CLOSE_AGESIC_1 321, OPEN_AGESIC_1 123, CLOSE_AGESIC_2 231, OPEN_AGESIC_2 132.
     */
    public enum AlarmManagerType
    {
        OPEN_AGESIC_1,
        CLOSE_AGESIC_1,
        OPEN_AGESIC_2,
        CLOSE_AGESIC_2
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AlarmManagerBuilder getInstance()
    {
        if(instance == null)
        {
            instance = new AlarmManagerBuilder();
        }
        return instance;
    }

    /**
     * Arms the alarm for one slot. Only the two opening slots read isPostpone and minutiPosticipo;
     * closing slots ignore them. Arming a slot again replaces its earlier alarm, because
     * AlarmManager matches the pending intent by request code and intent target, and
     * FLAG_UPDATE_CURRENT swaps in the new extras.
     */
    public void SetAlarmManager(Context context, AlarmManagerType alarmManagerType, boolean isPostpone, int minutiPosticipo)
    {

        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Below API 31 exact alarms need no check. From 31 on, if the app may not schedule exact
        // alarms, the method returns without arming or logging anything.
        if (android.os.Build.VERSION.SDK_INT < 31 || alarm.canScheduleExactAlarms()) {
            // Settings are read fresh from Database on each call, so a change saved there applies
            // to the next alarm armed.
            StartStopSettings startStopSettings = new StartStopSettings(Database.getStartStopSettings());
            Calendar calendar = Calendar.getInstance();
            switch (alarmManagerType) {
                case CLOSE_AGESIC_1:
                    // The close is armed only if its time is still ahead today. With the stop at
                    // 17:30, a call at 17:20 passes (same hour, 20 < 30) and fires today at
                    // 17:30:00. A call at 17:40 arms nothing and leaves any alarm already armed
                    // for this slot untouched.
                    if (calendar.get(Calendar.HOUR_OF_DAY) < startStopSettings.GetOraStop1() ||
                            (calendar.get(Calendar.HOUR_OF_DAY) == startStopSettings.GetOraStop1() && calendar.get(Calendar.MINUTE) < startStopSettings.GetMinStop1())) {
                        startStopIntent = new Intent(context, StartStopAlarm.class);
                        startStopIntent.putExtra("IsChiusura", true);
                        // ConConferma is true only when the stored setting equals 1;
                        // StartStopAlarm uses it to choose which command code it sends.
                        startStopIntent.putExtra("ConConferma", startStopSettings.GetConferma1() == 1);
                        // From API 31 a pending intent must state its mutability, hence
                        // FLAG_IMMUTABLE. FLAG_UPDATE_CURRENT makes the new extras replace those
                        // of an existing pending intent with the same request code.
                        if (android.os.Build.VERSION.SDK_INT >= 31)
                            pendingStartStop = PendingIntent.getBroadcast(context, 321, startStopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        else
                            pendingStartStop = PendingIntent.getBroadcast(context, 321, startStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        calendar.set(Calendar.HOUR_OF_DAY, startStopSettings.GetOraStop1());
                        calendar.set(Calendar.MINUTE, startStopSettings.GetMinStop1());
                        // Seconds are zeroed so the alarm fires on the minute; milliseconds stay
                        // as taken from the current time.
                        calendar.set(Calendar.SECOND, 0);
                        // setExactAndAllowWhileIdle fires at the set time even while the device is
                        // idle. RTC_WAKEUP uses wall-clock time and wakes the device.
                        alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingStartStop);
                        DebugLog.GetInstance().PrintLogD(LOGTAG, "SetAlarmManager " + alarmManagerType);
                        DebugLog.GetInstance().PrintLogD(LOGTAG, "orario alarm manager :" + calendar.getTime());
                    }
                    break;
                case OPEN_AGESIC_1:
                    // A normal arming moves to the next allowed day and sets the start time there.
                    // A postpone instead adds minutiPosticipo to the current time and keeps its
                    // seconds, e.g. a retry at 08:02:17 with 5 minutes fires at 08:07:17.
                    if (!isPostpone) {
                        calendar = getRightCalendar(startStopSettings);
                        calendar.set(Calendar.HOUR_OF_DAY, startStopSettings.GetOraStart1());
                        calendar.set(Calendar.MINUTE, startStopSettings.GetMinStart1());
                        calendar.set(Calendar.SECOND, 0);
                    } else calendar.add(Calendar.MINUTE, minutiPosticipo);
                    startStopIntent = new Intent(context, StartStopAlarm.class);
                    startStopIntent.putExtra("IsChiusura", false);
                    // IsOpen1 tells the receiver which opening slot fired, so a failed download
                    // can re-arm that same slot; closing intents do not carry it.
                    startStopIntent.putExtra("IsOpen1", true);
                    startStopIntent.putExtra("ConConferma", startStopSettings.GetConferma1() == 1);
                    if (android.os.Build.VERSION.SDK_INT >= 31)
                        pendingStartStop = PendingIntent.getBroadcast(context, 123, startStopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    else
                        pendingStartStop = PendingIntent.getBroadcast(context, 123, startStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingStartStop);
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "SetAlarmManager " + alarmManagerType);
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "orario alarm manager :" + calendar.getTime());
                    break;
                case CLOSE_AGESIC_2:
                    if (calendar.get(Calendar.HOUR_OF_DAY) < startStopSettings.GetOraStop2() ||
                            (calendar.get(Calendar.HOUR_OF_DAY) == startStopSettings.GetOraStop2() && calendar.get(Calendar.MINUTE) < startStopSettings.GetMinStop2())) {
                        startStopIntent = new Intent(context, StartStopAlarm.class);
                        startStopIntent.putExtra("IsChiusura", true);
                        startStopIntent.putExtra("ConConferma", startStopSettings.GetConferma2() == 1);
                        if (android.os.Build.VERSION.SDK_INT >= 31)
                            pendingStartStop = PendingIntent.getBroadcast(context, 231, startStopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        else
                            pendingStartStop = PendingIntent.getBroadcast(context, 231, startStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        calendar.set(Calendar.HOUR_OF_DAY, startStopSettings.GetOraStop2());
                        calendar.set(Calendar.MINUTE, startStopSettings.GetMinStop2());
                        calendar.set(Calendar.SECOND, 0);
                        alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingStartStop);
                        DebugLog.GetInstance().PrintLogD(LOGTAG, "SetAlarmManager " + alarmManagerType);
                        DebugLog.GetInstance().PrintLogD(LOGTAG, "orario alarm manager :" + calendar.getTime());
                    }
                    break;
                case OPEN_AGESIC_2:
                    // Same date logic as the first opening slot, using the second slot's start
                    // hour and minute.
                    if (!isPostpone) {
                        calendar = getRightCalendar(startStopSettings);
                        calendar.set(Calendar.HOUR_OF_DAY, startStopSettings.GetOraStart2());
                        calendar.set(Calendar.MINUTE, startStopSettings.GetMinStart2());
                        calendar.set(Calendar.SECOND, 0);
                    } else calendar.add(Calendar.MINUTE, minutiPosticipo);
                    startStopIntent = new Intent(context, StartStopAlarm.class);
                    startStopIntent.putExtra("IsChiusura", false);
                    // False marks the second opening slot; the receiver clears its Start2State
                    // flag after opening from it.
                    startStopIntent.putExtra("IsOpen1", false);
                    startStopIntent.putExtra("ConConferma", startStopSettings.GetConferma2() == 1);
                    if (android.os.Build.VERSION.SDK_INT >= 31)
                        pendingStartStop = PendingIntent.getBroadcast(context, 132, startStopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    else
                        pendingStartStop = PendingIntent.getBroadcast(context, 132, startStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingStartStop);
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "SetAlarmManager " + alarmManagerType);
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "orario alarm manager :" + calendar.getTime());
                    break;
            }
        }

    }

    /**
     * Returns the current time moved forward to the next day on which opening is allowed; the
     * caller then overwrites hour, minute and second. Sunday to Thursday move one day. From Friday
     * the result is Saturday if sabato is 1, else Sunday if domenica is 1, else Monday (+3). From
     * Saturday it is Sunday if domenica is 1, else Monday (+2). The current time of day plays no
     * part in the choice.
     */
    private Calendar getRightCalendar(StartStopSettings startStopSettings)
    {
        Calendar calendar = Calendar.getInstance();
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
            case Calendar.MONDAY:
            case Calendar.TUESDAY:
            case Calendar.WEDNESDAY:
            case Calendar.THURSDAY:
                // Adding to DAY_OF_MONTH rolls over month and year ends, e.g. 31 January plus one
                // becomes 1 February.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case Calendar.FRIDAY:
                if (startStopSettings.GetSabato() == 1) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                } else if (startStopSettings.GetDomenica() == 1) {
                    calendar.add(Calendar.DAY_OF_MONTH, 2);
                } else {
                    calendar.add(Calendar.DAY_OF_MONTH, 3);
                }
                break;
            case Calendar.SATURDAY:
                if (startStopSettings.GetDomenica() == 1) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                } else {
                    calendar.add(Calendar.DAY_OF_MONTH, 2);
                }
                break;
        }
        return calendar;
    }

    /**
     * Cancels the alarm of one slot. The intent carries no extras and still matches the armed
     * alarm, because pending-intent matching compares the request code and the intent's action,
     * data, type, component and categories, but not its extras.
     */
    public void DeleteAlarmManager(Context context, AlarmManagerType alarmManagerType)
    {
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        switch(alarmManagerType)
        {
            case CLOSE_AGESIC_1:
                startStopIntent = new Intent(context, StartStopAlarm.class);
                if(android.os.Build.VERSION.SDK_INT >= 31)
                    pendingStartStop = PendingIntent.getBroadcast(context, 321, startStopIntent, PendingIntent.FLAG_IMMUTABLE);
                else
                    pendingStartStop = PendingIntent.getBroadcast(context, 321, startStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarm.cancel(pendingStartStop);
                DebugLog.GetInstance().PrintLogD(LOGTAG, "DeleteAlarmManager CHIUSURA_AGESIC_1");
                break;
            case OPEN_AGESIC_1:
                startStopIntent = new Intent(context, StartStopAlarm.class);
                if(android.os.Build.VERSION.SDK_INT >= 31)
                    pendingStartStop = PendingIntent.getBroadcast(context, 123, startStopIntent, PendingIntent.FLAG_IMMUTABLE);
                else
                    pendingStartStop = PendingIntent.getBroadcast(context, 123, startStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarm.cancel(pendingStartStop);
                DebugLog.GetInstance().PrintLogD(LOGTAG, "DeleteAlarmManager APERTURA_AGESIC_1");
                break;
            case CLOSE_AGESIC_2:
                startStopIntent = new Intent(context, StartStopAlarm.class);
                if(android.os.Build.VERSION.SDK_INT >= 31)
                    pendingStartStop = PendingIntent.getBroadcast(context, 231, startStopIntent, PendingIntent.FLAG_IMMUTABLE);
                else
                    pendingStartStop = PendingIntent.getBroadcast(context, 231, startStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarm.cancel(pendingStartStop);
                DebugLog.GetInstance().PrintLogD(LOGTAG, "DeleteAlarmManager CHIUSURA_AGESIC_2");
                break;
            case OPEN_AGESIC_2:
                startStopIntent = new Intent(context, StartStopAlarm.class);
                if(android.os.Build.VERSION.SDK_INT >= 31)
                    pendingStartStop = PendingIntent.getBroadcast(context, 132, startStopIntent, PendingIntent.FLAG_IMMUTABLE);
                else
                    pendingStartStop = PendingIntent.getBroadcast(context, 132, startStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarm.cancel(pendingStartStop);
                DebugLog.GetInstance().PrintLogD(LOGTAG, "DeleteAlarmManager APERTURA_AGESIC_2");
                break;
        }
    }

    /**
     * Cancels all four slots in the order 321, 123, 231, 132, using one shared intent matched the
     * same way as in DeleteAlarmManager. Cancelling a slot with nothing armed has no effect.
     */
    public void ResetAllAlarmManager(Context context)
    {
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        startStopIntent = new Intent(context, StartStopAlarm.class);
        if(android.os.Build.VERSION.SDK_INT >= 31)
            pendingStartStop = PendingIntent.getBroadcast(context, 321, startStopIntent, PendingIntent.FLAG_IMMUTABLE);
        else
            pendingStartStop = PendingIntent.getBroadcast(context, 321, startStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.cancel(pendingStartStop);
        if(android.os.Build.VERSION.SDK_INT >= 31)
            pendingStartStop = PendingIntent.getBroadcast(context, 123, startStopIntent, PendingIntent.FLAG_IMMUTABLE);
        else
            pendingStartStop = PendingIntent.getBroadcast(context, 123, startStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.cancel(pendingStartStop);
        if(android.os.Build.VERSION.SDK_INT >= 31)
            pendingStartStop = PendingIntent.getBroadcast(context, 231, startStopIntent, PendingIntent.FLAG_IMMUTABLE);
        else
            pendingStartStop = PendingIntent.getBroadcast(context, 231, startStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.cancel(pendingStartStop);
        if(android.os.Build.VERSION.SDK_INT >= 31)
            pendingStartStop = PendingIntent.getBroadcast(context, 132, startStopIntent, PendingIntent.FLAG_IMMUTABLE);
        else
            pendingStartStop = PendingIntent.getBroadcast(context, 132, startStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.cancel(pendingStartStop);
        DebugLog.GetInstance().PrintLogD(LOGTAG, "Reset all Alarm Manager done");
    }
}
