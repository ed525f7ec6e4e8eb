package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

/** Three failed holiday downloads, a minute apart, send the warning email (invio_email). */
@RunWith(RobolectricTestRunner.class)
public class HolidaysDownloadFailTest {

    @Test
    public void threeFailedDownloadsSendTheWarningEmail() throws Exception {
        Locale.setDefault(new Locale("it")); // a locale without country: the holidays service has no country code and refuses the request
        AlarmSupport.mainScreen();
        StubServer server = TestSupport.serverUnchecked();
        for (int tentativo = 1; tentativo < 3; tentativo++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle(); // the refusal arrives: a new try is due in a minute
            assertTrue(server.received("invio_email").isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        }
        TestSupport.waitFor(() -> !server.received("invio_email").isEmpty());
        Map<String, String> email = server.received("invio_email").get(0);
        assertEquals(AlarmSupport.app.getString(R.string.oggetto_email_holidays), email.get("oggetto"));
        assertTrue(email.get("testo"), email.get("testo").matches(".*/api/v3/publicholidays/" + Calendar.getInstance().get(Calendar.YEAR)
                + "/, package: " + AlarmSupport.app.getPackageName() + ", idutente: 12, iddispositivo: 34"));
        assertEquals(1, server.received("invio_email").size());
    }
}
