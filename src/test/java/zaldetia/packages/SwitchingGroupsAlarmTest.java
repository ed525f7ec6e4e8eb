package zaldetia.packages;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import it.zaldetia.gesiccontroller.Archivio;

/** The main service fetches this year's holidays from the holidays service; the switching groups active today get the alarm SMS. */
@RunWith(RobolectricTestRunner.class)
public class SwitchingGroupsAlarmTest {

    @Test
    public void holidaysAndActiveGroupsChooseTheSmsRecipients() throws Exception {
        ZaldetiaMainActivity main = AlarmSupport.mainScreen().get();
        TestSupport.waitFor(() -> Archivio.getInstance().leggiPublicHolidays().length() > 0);
        Map<String, String> asked = TestSupport.serverUnchecked().received("publicholidays").get(0);
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), asked.get("year"));
        assertEquals(Locale.getDefault().getCountry(), asked.get("country"));
        boolean festivo = Archivio.getInstance().leggiPublicHolidays().toString()
                .contains(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()));

        // GruppiSwitching reads the real clock: today's group, the other days' group, the holidays' group
        int oggi = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        Archivio.getInstance().salvaGruppiSwitching(new JSONArray().put(gruppo(oggi, "3331111111"))
                .put(gruppo(0x7F & ~oggi, "3332222222")).put(gruppo(0x80, "3333333333")));
        main.premutoSblocca(null);
        main.premutoAllarmeManuale(null);
        List<String> to = new ArrayList<>();
        for (String sms : AlarmSupport.smsSent())
            if (!to.contains(sms.substring(0, sms.indexOf(':')))) to.add(sms.substring(0, sms.indexOf(':')));
        assertEquals(festivo ? List.of("+393331111111", "+393333333333") : List.of("+393331111111"), to);
    }

    static JSONObject gruppo(int giorni, String numero) throws Exception {
        return new JSONObject().put("giorni", giorni).put("time_on", "00:00:00").put("time_off", "23:59:59").put("numeri", new JSONArray()
                .put(new JSONObject().put("nominativo", "Turno " + giorni).put("numero", numero).put("intPrefix", "+39").put("master", 1).put("referente", 0)));
    }
}
