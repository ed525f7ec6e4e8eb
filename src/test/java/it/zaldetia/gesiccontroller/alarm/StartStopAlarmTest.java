package it.zaldetia.gesiccontroller.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.services.RestartService;
import stubs.StubServer;
import zaldetia.packages.AvvioActivity;
import zaldetia.packages.BootReceiver;
import zaldetia.packages.Jobs;
import zaldetia.packages.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class StartStopAlarmTest {
    private Application app;
    private StubServer server;
    private Archivio archivio;
    private ShadowAlarmManager alarms;

    @Before
    public void logged() throws Exception {
        server = TestSupport.server();
        TestSupport.online();
        app = RuntimeEnvironment.getApplication();
        StatusMemorySupport.getInstance().initMemorySupport(app);
        archivio = Archivio.getInstance();
        // giulia.verdi: slot 1 opens by itself at 8:30 every day, without confirmation
        archivio.memorizzaImpostazioni(new JSONObject().put("idutente", "13").put("iddispositivo", "35"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** The start/stop row as UpdateStartStopService writes it. */
    private void row(String en1, String conferma1, String oraStop1, String minStop1, String sabato, String domenica) {
        Database.insertStartStopSettings(en1, "0", conferma1, "0", "8", "30", oraStop1, minStop1, "0", "0", "0", "0", sabato, domenica, "0", "1");
    }

    private ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            if (shadowOf(a.operation).getRequestCode() == requestCode) return a;
        return null;
    }

    private Calendar next(int sabato, int domenica) {
        Calendar c = Calendar.getInstance();
        do c.add(Calendar.DAY_OF_MONTH, 1);
        while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && sabato == 0 || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && domenica == 0);
        c.set(Calendar.HOUR_OF_DAY, 8);
        c.set(Calendar.MINUTE, 30);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    private static boolean weekend() {
        int d = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
    }

    private void fireOpen() throws Exception {
        row("1", "0", "23", "59", "1", "1");
        AlarmManagerBuilder.getInstance().SetAlarmManager(app, AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_1, false, 0);
        ScheduledAlarm open = alarm(123);
        alarms.fireAlarm(open);
        int before = server.received("scaricaimpostazioni").size();
        TestSupport.waitFor(() -> server.received("scaricaimpostazioni").size() > before && Database.getStartStopSettings().getString("isAutoStartEnabled").equals("1")
                && (Jobs.pending(7) != null || alarm(123) != null));
    }

    @Test
    public void alarmsOpenAndCloseTheAppAtTheSetTimes() throws Exception {
        fireOpen();
        assertEquals("35", server.received("scaricaimpostazioni").get(0).get("dispositivo"));
        assertEquals("Giulia", archivio.leggiImpostazioni().getString("nome"));
        assertEquals("11", archivio.getTipoOperazione());
        Jobs.run(7);
        assertEquals(AvvioActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        AlarmManagerBuilder.getInstance().SetAlarmManager(app, AlarmManagerBuilder.AlarmManagerType.CLOSE_AGESIC_1, false, 0);
        alarms.fireAlarm(alarm(321));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(archivio.getTastoEsci());
        assertEquals("21", archivio.getTipoOperazione());
        assertEquals("close", Jobs.pending(7).getExtras().getString("operation"));

        alarms.getScheduledAlarms().forEach(a -> app.getSystemService(AlarmManager.class).cancel(a.operation));
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarm(123));

        new RestartService().onReceive(app, new Intent());
        assertEquals(AvvioActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openSkipsPostponeDateAndHolidays() throws Exception {
        app.getSharedPreferences("Posticipo", 0).edit().putLong("dataposticipo", System.currentTimeMillis() + 3600_000).commit();
        fireOpen();
        assertNull(Jobs.pending(7));
        assertEquals(next(1, 1).getTimeInMillis() / 1000, alarm(123).triggerAtTime / 1000);

        app.getSharedPreferences("Posticipo", 0).edit().putLong("dataposticipo", System.currentTimeMillis() - 1000).commit();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        archivio.salvaPublicHolidays(new JSONArray().put(new JSONObject().put("date", today).put("global", true)));
        fireOpen();
        // a holiday stops only a weekday opening (weekends are already chosen by sabato/domenica)
        assertEquals(weekend(), Jobs.pending(7) != null);
    }

    @Test
    public void nextAlarmTimes() throws Exception {
        AlarmManagerBuilder builder = AlarmManagerBuilder.getInstance();
        for (int sabato = 0; sabato <= 1; sabato++)
            for (int domenica = 0; domenica <= 1; domenica++) {
                row("1", "0", "23", "59", "" + sabato, "" + domenica);
                builder.SetAlarmManager(app, AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_1, false, 0);
                assertEquals(next(sabato, domenica).getTimeInMillis() / 1000, alarm(123).triggerAtTime / 1000);
            }
        long now = System.currentTimeMillis();
        builder.SetAlarmManager(app, AlarmManagerBuilder.AlarmManagerType.OPEN_AGESIC_1, true, 5);
        assertEquals(now + 5 * 60_000, alarm(123).triggerAtTime, 2000);

        row("1", "1", "0", "0", "0", "0");                  // a stop time already past: no close today
        builder.SetAlarmManager(app, AlarmManagerBuilder.AlarmManagerType.CLOSE_AGESIC_1, false, 0);
        assertNull(alarm(321));
        row("1", "1", "23", "59", "0", "0");
        builder.SetAlarmManager(app, AlarmManagerBuilder.AlarmManagerType.CLOSE_AGESIC_1, false, 0);
        Intent close = shadowOf(alarm(321).operation).getSavedIntent();
        assertTrue(close.getBooleanExtra("IsChiusura", false) && close.getBooleanExtra("ConConferma", false));
        builder.DeleteAlarmManager(app, AlarmManagerBuilder.AlarmManagerType.CLOSE_AGESIC_1);
        assertNull(alarm(321));
    }
}
