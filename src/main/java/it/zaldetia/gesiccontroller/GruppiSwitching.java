/*
 * Works out which phone numbers are active right now by matching the stored switching groups
 * against today's weekday, holiday status and clock time. getNumeri reads the groups from Archivio
 * and builds today's weekday bit. It asks isFestivo whether today is the patron day or a global
 * public holiday, and appends the numeri objects of every group whose day mask and
 * time_on/time_off window both match, through aggiungiNumeri. isFestivo and isSameDay compare
 * against the device's current date, and isWithinTime against the current time of day. Both entry
 * points initialise StatusMemorySupport first if needed, and only then obtain Archivio.
 */
package it.zaldetia.gesiccontroller;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GruppiSwitching {
    final String LOGTAG = "GruppiSwitching";

    public GruppiSwitching() { }

    // Controlla se oggi è il giorno del patrono o una festività pubblica
    public static boolean isFestivo(Context ctx, int anno) {
        // Never changed below, so any path that finds no match returns false.
        boolean ret = false;

        //se l'init di memorysupport non è stato fatto lo faccio
        if (!StatusMemorySupport.getInstance().isInitDone()) {
            StatusMemorySupport.getInstance().initMemorySupport(ctx);
        }
        Archivio archivio = Archivio.getInstance();

        //recupero dati da memorySupport
        JSONArray publicHolidays = archivio.leggiPublicHolidays();
        JSONObject settings = archivio.leggiImpostazioni();

        String patrono = null;
        // getString throws JSONException when the "patrono" key is missing; patrono then stays
        // null and only the holiday list decides.
        try {
            patrono = settings.getString("patrono");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The literal text "null" counts as unset, the same as an empty string.
        if (patrono != null && !patrono.equals("null") && !patrono.isEmpty()) {
            // patrono holds only the MM-dd part, so prefixing anno and a dash yields the
            // yyyy-MM-dd form that isSameDay parses.
            String patronoDate = anno + "-" + patrono;
            if (isSameDay(patronoDate)) {
                return true;
            }
        }
        // Each holiday must be an object with a yyyy-MM-dd "date" and a boolean "global"; an entry
        // missing either key is logged and skipped, and holidays with global false never count.
        for (int i = 0; i < publicHolidays.length(); i++) {
            JSONObject eventItem = null;
            try {
                eventItem = (JSONObject) publicHolidays.get(i);
                String dataGiorno = eventItem.getString("date");
                boolean ilGirno = eventItem.getBoolean("global");
                if (ilGirno && isSameDay(dataGiorno)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Se oggi rientro in un gruppo di switching restituisce la lista dei numeri,    altrimenti torna una lista vuota!
     **/
    public static JSONArray getNumeri(Context ctx) {
        // Stays empty when there are no groups or none matches, so the caller can detect that with
        // length() == 0.
        JSONArray ret = new JSONArray();
        boolean ilFastivo = false;
        int tab = 0;

        //se l'init di memorysupport non è stato fatto lo faccio
        if (!StatusMemorySupport.getInstance().isInitDone()) {
            StatusMemorySupport.getInstance().initMemorySupport(ctx);
        }
        Archivio archivio = Archivio.getInstance();

        JSONArray listaGruppi = archivio.leggiGruppiSwitching();

        // With no groups at all, the holiday lookup and weekday mapping are skipped.
        if (listaGruppi.length() > 0) {
            Calendar calendario = Calendar.getInstance();

            //è festivo?
            ilFastivo = isFestivo(ctx, calendario.get(Calendar.YEAR));

            //che giorno è?
            int day = calendario.get(Calendar.DAY_OF_WEEK);
            // Maps the weekday to one bit of the group's "giorni" mask, Monday 0x01 up to Sunday
            // 0x40; bit 0x80 is left for holidays. DAY_OF_WEEK is always one of these seven, so
            // tab is never left at 0.
            switch (day) {
                case Calendar.MONDAY:
                    tab = 0x01;
                    break;
                case Calendar.TUESDAY:
                    tab = 0x02;
                    break;
                case Calendar.WEDNESDAY:
                    tab = 0x04;
                    break;
                case Calendar.THURSDAY:
                    tab = 0x08;
                    break;
                case Calendar.FRIDAY:
                    tab = 0x10;
                    break;
                case Calendar.SATURDAY:
                    tab = 0x20;
                    break;
                case Calendar.SUNDAY:
                    tab = 0x40;
                    break;
            }

            for (int i = 0; i < listaGruppi.length(); i++) {
                JSONObject gruppo = null;

                try {
                    gruppo = (JSONObject) listaGruppi.get(i);
                    //giorni
                    int giorni = gruppo.getInt("giorni");
                    // A group matches on its weekday bit, or on any holiday when bit 0x80 is set.
                    // Example: on a Wednesday tab is 0x04, so giorni 0x05 (Mon+Wed) matches, while
                    // giorni 0x81 matches only if isFestivo returned true.
                    if (((giorni & 0x80) == 0x80 && ilFastivo) || ((giorni & tab) == tab)) {
                        // The day match alone is not enough; the current time must also fall
                        // inside the group's window.
                        if (isWithinTime(gruppo.getString("time_on"),
                                gruppo.getString("time_off"))) {
                            aggiungiNumeri(ret, gruppo.getJSONArray("numeri"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Returns true when the current time lies in the window from orarioON to orarioOFF, both as
     * HH:mm:ss and inclusive. A window whose start is later than its end wraps past midnight.
     * Example: "22:00:00" to "06:00:00" is true from 22:00:00 to 23:59:59 and from 00:00:00 to
     * 06:00:00.
     */
    public static boolean isWithinTime(String orarioON, String orarioOFF) {
        boolean ret = false;

        String timeON[] = orarioON.split(":");
        String timeOFF[] = orarioOFF.split(":");

        // Strings without exactly three colon-separated parts give false; a non-numeric part makes
        // Integer.parseInt throw NumberFormatException, which this method does not catch.
        if ((timeON.length == 3) && (timeOFF.length == 3)) {
            Calendar now = Calendar.getInstance();
            Calendar startTime = Calendar.getInstance();
            Calendar endTime = Calendar.getInstance();
            Calendar startOfDay = Calendar.getInstance();
            Calendar endOfDay = Calendar.getInstance();

            // Bounds of today, used only for the wrapping case to split the window into its
            // evening and morning parts.
            startOfDay.set(Calendar.HOUR_OF_DAY, 0);
            startOfDay.set(Calendar.MINUTE, 0);
            startOfDay.set(Calendar.SECOND, 0);
            endOfDay.set(Calendar.HOUR_OF_DAY, 23);
            endOfDay.set(Calendar.MINUTE, 59);
            endOfDay.set(Calendar.SECOND, 59);

            // All five calendars start from the current instant, so setting the time fields places
            // start and end on today's date.
            startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeON[0]));
            startTime.set(Calendar.MINUTE, Integer.parseInt(timeON[1]));
            startTime.set(Calendar.SECOND, Integer.parseInt(timeON[2]));

            endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeOFF[0]));
            endTime.set(Calendar.MINUTE, Integer.parseInt(timeOFF[1]));
            endTime.set(Calendar.SECOND, Integer.parseInt(timeOFF[2]));

            // Start after end means the window crosses midnight, so now matches if it is in either
            // the morning part (up to endTime) or the evening part (from startTime).
            if (startTime.compareTo(endTime) > 0) {
                if ((now.compareTo(startOfDay) >= 0 && now.compareTo(endTime) <= 0) || (now.compareTo(startTime) >= 0 && now.compareTo(endOfDay) <= 0)) {
                    ret = true;
                }
            } else {
                if (now.compareTo(startTime) >= 0 && now.compareTo(endTime) <= 0) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Parses giorno as yyyy-MM-dd and returns true only if its year, month and day of month equal
     * today's; an unparseable string is logged and gives false.
     */
    public static boolean isSameDay(String giorno) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar cal_day = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        Date date;

        try {
            date = sdf.parse(giorno);
            cal_day.setTime(date);
            if (cal_day.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                    cal_day.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                    cal_day.get(Calendar.DATE) == today.get(Calendar.DATE)) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Nel caso il numero inserito sia errato fa niente
     */
    public static void aggiungiNumeri(JSONArray out, JSONArray in) {
        // Appends to out in place; entries of in that are not JSON objects are logged and skipped,
        // and a number present in two matching groups is appended twice.
        for (int i = 0; i < in.length(); i++) {
            try {
                out.put(in.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
