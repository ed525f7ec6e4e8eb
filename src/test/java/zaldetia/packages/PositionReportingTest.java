package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaldetia.packages.ZonesTest.at;
import static zaldetia.packages.ZonesTest.fix;
import static zaldetia.packages.ZonesTest.idle;
import static zaldetia.packages.ZonesTest.mainScreen;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import it.zaldetia.gesiccontroller.DBManager;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.services.RefreshPositionService;
import stubs.StubServer;

/** Positions go to table POSIZIONI and to dispositivo_posizione; an alarm's SMS names the operators nearby. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "it.zaldetia.gesiccontroller")
public class PositionReportingTest {

    @Test
    public void positionsAreStoredSentAndNameNearbyOperatorsInAlarmSms() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        shadowOf(c.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        ZaldetiaMainActivity main = mainScreen();
        StubServer s = TestSupport.server();
        // giulia.verdi's phone, 100 m away, has reported its position
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(System.getProperty("zaldetia.server") + "/APP/dispositivo_posizione.php"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("idutente=13&iddispositivo=35&timestamp=1&latitudine=45487000000000&longitudine=9200000000000")).build(),
                HttpResponse.BodyHandlers.ofString());
        int altri = s.received("dispositivo_posizione").size();

        fix(45.486, 9.2, 10);
        TestSupport.waitFor(() -> s.received("dispositivo_posizione").size() == altri + 1);
        assertNull(Database.getUltimaPosizione());
        fix(45.486, 9.2, 10);
        TestSupport.waitFor(() -> Database.getLastSendPosition() != null);
        assertEquals("45486000000000", Database.getUltimaPosizione().getString("LATITUDINE"));
        at(45.4861, 9.2);
        assertEquals(altri + 2, s.received("dispositivo_posizione").size());
        // Fixes come seconds apart on a phone: each position sent is confirmed before the next fix.
        for (int k = 0; k < 5; k++) {
            fix(45.489, 9.2, 10);
            TestSupport.waitFor(() -> DBManager.getInstance().execSQLWithResult("SELECT ID FROM POSIZIONI WHERE INVIATA = 0").isEmpty());
        }
        assertEquals(altri + 3, s.received("dispositivo_posizione").size());

        JobScheduler js = c.getSystemService(JobScheduler.class);
        JobInfo job3 = js.getPendingJob(3);
        assertEquals(RefreshPositionService.class.getName(), job3.getService().getClassName());
        assertTrue(job3.isPeriodic());
        assertFalse(Robolectric.buildService(RefreshPositionService.class).create().get().onStartJob(null));

        main.premutoSblocca(null);
        main.premutoAllarmeManuale(null);
        TestSupport.waitFor(() -> !s.received("dispositivo_allarme").isEmpty() && !s.received("dispositivi_in_mappa").isEmpty());
        idle(Duration.ofSeconds(1));
        SmsManager sim = c.getSystemService(SmsManager.class).createForSubscriptionId(1);
        assertNotNull(shadowOf(sim).getLastSentMultipartTextMessageParams());
        String sms = String.join("", shadowOf(sim).getLastSentMultipartTextMessageParams().getParts());
        assertTrue(sms, sms.contains("Giulia Verdi : 3330000002"));

        // The pruning keeps the newest MAX_LOCATION_ROWS positions.
        long ora = System.currentTimeMillis() / 1000L;
        for (int i = 0; i < 25; i++) Database.insertPosition("45486000000000", "9200000000000", String.valueOf(ora + i), "0", "1");
        Database.deleteSurplusPositions();
        TestSupport.waitFor(() -> posizioni() <= 20);
        assertEquals(20, posizioni());
    }

    static int posizioni() {
        return DBManager.getInstance().execSQLWithResult("SELECT COUNT(*) AS N FROM POSIZIONI").getRow(0).getInt("N");
    }
}
