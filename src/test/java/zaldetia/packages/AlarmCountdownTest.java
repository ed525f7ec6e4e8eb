package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The countdowns' branches: the voice one dismissed on its panel; the fall's dismissed on its panel, or cancelled by
 * moving after or within its first 5 s; the immobility pre-alarm dismissed on its panel. */
@RunWith(RobolectricTestRunner.class)
public class AlarmCountdownTest {

    private ZaldetiaMainActivity main;

    @Test
    public void countdownsDismissedOrCancelledSendNoAlarm() throws Exception {
        main = AlarmSupport.mainScreen().get();
        AlarmSupport.activity(DetectedActivity.WALKING);
        AlarmSupport.at(45.47, 9.18);

        AlarmSupport.startedVoiceService();
        AlarmSupport.heard(AlarmSupport.app.getString(R.string.MESSAGGIO_AIUTO));
        assertEquals(View.VISIBLE, main.vistaSpe.getVisibility());
        idle(10);
        main.xStatoSpeech(null);
        assertEquals(View.GONE, main.vistaSpe.getVisibility());
        idle(25);
        assertTrue(server("dispositivo_allarme").isEmpty());

        fallAndCountdown();
        idle(10);
        main.xStatoCaduta(null);                                   // the panel's close button
        assertEquals(View.GONE, main.vistaCad.getVisibility());
        idle(25);
        assertTrue(server("registra_falso_allarme").isEmpty());    // dismissed: no false-alarm record either

        fallAndCountdown();
        idle(3);
        AlarmSupport.walk(80);       // up again within 5 s
        idle(2);
        assertEquals(View.GONE, main.vistaCad.getVisibility());
        assertTrue(server("registra_falso_allarme").isEmpty());

        fallAndCountdown();
        idle(8);
        AlarmSupport.walk(80);       // up again after 5 s
        idle(2);                     // the guard's next check sends the record
        TestSupport.waitFor(() -> !server("registra_falso_allarme").isEmpty());
        assertEquals(View.GONE, main.vistaCad.getVisibility());
        long at = Long.parseLong(server("registra_falso_allarme").get(0).get("timestamp"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - at) < 60);
        idle(30);
        assertEquals(1, server("registra_falso_allarme").size());
        assertTrue(server("dispositivo_allarme").isEmpty());

        AlarmSupport.samples(Sensor.TYPE_ACCELEROMETER, 80, 20, 0, 0, 9.81f); // lying still
        idle(122);
        assertEquals(View.VISIBLE, main.vistaImmob.getVisibility());
        idle(30);                                                  // in the sounding pre-alarm
        main.xStatoImmob(null);
        assertEquals(View.GONE, main.vistaImmob.getVisibility());
        idle(35);
        assertTrue(server("dispositivo_allarme").isEmpty());
    }

    private void fallAndCountdown() throws InterruptedException {
        AlarmSupport.fall();
        idle(20);
        assertEquals(View.VISIBLE, main.vistaCad.getVisibility());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    private static List<Map<String, String>> server(String script) {
        return TestSupport.serverUnchecked().received(script);
    }
}
