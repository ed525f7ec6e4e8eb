package it.zaldetia.gesiccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Which switching groups are active: day mask, holiday bit (public holidays, patron saint's day), on/off hours. GruppiSwitching reads the real clock. */
@RunWith(RobolectricTestRunner.class)
public class GruppiSwitchingTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final Archivio archivio = Archivio.getInstance();

    @Test
    public void daysAndHolidaysChooseTheGroups() throws Exception {
        StatusMemorySupport.getInstance().initMemorySupport(ctx);
        assertEquals(0, GruppiSwitching.getNumeri(ctx).length()); // no groups
        int oggi = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday 0x01 .. Sunday 0x40
        archivio.salvaGruppiSwitching(new JSONArray().put(gruppo(oggi, ora(-60), ora(60), "1")).put(gruppo(0x7F & ~oggi, "00:00:00", "23:59:59", "2"))
                .put(gruppo(0x80, "00:00:00", "23:59:59", "3")).put(gruppo(oggi, ora(60), ora(120), "4")).put(gruppo(oggi | 0x80, ora(-60), ora(60), "1")));
        archivio.memorizzaImpostazioni(new JSONObject().put("patrono", giorno(1, "MM-dd")));
        assertEquals("[1, 1]", numeri()); // today's groups in their hours, duplicates kept

        archivio.salvaPublicHolidays(new JSONArray().put(new JSONObject().put("date", giorno(0, "yyyy-MM-dd")).put("global", false)));
        assertEquals("[1, 1]", numeri()); // a regional holiday does not count
        archivio.salvaPublicHolidays(new JSONArray().put(new JSONObject().put("date", giorno(0, "yyyy-MM-dd")).put("global", true)));
        assertEquals("[1, 3, 1]", numeri());
        archivio.salvaPublicHolidays(new JSONArray());
        archivio.memorizzaImpostazioni(new JSONObject().put("patrono", giorno(0, "MM-dd")));
        assertEquals("[1, 3, 1]", numeri());
    }

    @Test
    public void hoursIncludeNowAndMayCrossMidnight() {
        assertTrue(GruppiSwitching.isWithinTime(ora(-60), ora(60)));
        assertFalse(GruppiSwitching.isWithinTime(ora(60), ora(120)));
        assertFalse(GruppiSwitching.isWithinTime(ora(-120), ora(-60)));
        assertTrue(GruppiSwitching.isWithinTime(ora(60), ora(30))); // start after end: all but the next half hour
        assertFalse(GruppiSwitching.isWithinTime(ora(30), ora(-30)));
        assertFalse(GruppiSwitching.isWithinTime("08:00", "18:00")); // not HH:mm:ss
        assertTrue(GruppiSwitching.isSameDay(giorno(0, "yyyy-MM-dd")));
        assertFalse(GruppiSwitching.isSameDay(giorno(-365, "yyyy-MM-dd")));
        assertFalse(GruppiSwitching.isSameDay("Natale"));
    }

    String numeri() throws Exception {
        JSONArray n = GruppiSwitching.getNumeri(ctx);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n.length(); i++) s.append(i == 0 ? "" : ", ").append(n.getJSONObject(i).getString("numero"));
        return "[" + s + "]";
    }

    static JSONObject gruppo(int giorni, String on, String off, String numero) throws Exception {
        return new JSONObject().put("giorni", giorni).put("time_on", on).put("time_off", off)
                .put("numeri", new JSONArray().put(new JSONObject().put("numero", numero).put("intPrefix", "+39")));
    }

    /** The time minuti minutes from now, HH:mm:ss. */
    static String ora(int minuti) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minuti);
        return new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(c.getTime());
    }

    static String giorno(int giorni, String formato) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, giorni);
        return new SimpleDateFormat(formato, Locale.ROOT).format(c.getTime());
    }
}
