package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.services.AlarmReceiverService;
import it.zaldetia.gesiccontroller.texttospeech.TextToSpeechService;

@RunWith(RobolectricTestRunner.class)
public class AppStartUserTest {

    /** App start with a stored user and every permission: scaricadati stored, job 2 scheduled, the device checks pass, main screen. */
    @Test
    public void startWithUserDownloadsDataSchedulesCleanupAndOpensMainScreen() throws Exception {
        AvvioActivity avvio = startWithUser();
        Application app = RuntimeEnvironment.getApplication();

        assertEquals("34", TestSupport.serverUnchecked().received("scaricadati").get(0).get("dispositivo"));
        Intent next = shadowOf(avvio).getNextStartedActivity();
        assertEquals(ZaldetiaMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, Archivio.getInstance().leggiZone().length());
        assertEquals(2, Archivio.getInstance().leggiNumeri().length());
        assertEquals("Rossi", Archivio.getInstance().leggiImpostazioni().getString("cognome"));
        assertEquals("30", Database.getStartStopSettings().getString("minStart1"));
        assertEquals(AlarmReceiverService.class.getName(),
                app.getSystemService(JobScheduler.class).getPendingJob(2).getService().getClassName());
        assertEquals("10", Archivio.getInstance().getTipoOperazione());
    }

    /** A start with the data file's user stored and the device ready (permissions, battery, GPS, overlay): returns the launcher. */
    static AvvioActivity startWithUser() throws Exception {
        TestSupport.server();
        TestSupport.online();
        TestSupport.bindable(TextToSpeechService.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(AppStartTest.ALL);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowSettings.setCanDrawOverlays(true);
        StatusMemorySupport.getInstance().initMemorySupport(app);
        Archivio.getInstance().memorizzaImpostazioni(new JSONObject().put("idutente", 12).put("iddispositivo", "34"));

        ActivityController<AvvioActivity> avvio = Robolectric.buildActivity(AvvioActivity.class).setup();
        TestSupport.waitFor(() -> avvio.get().isFinishing());
        return avvio.get();
    }
}
