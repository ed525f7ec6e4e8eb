package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/** No movement for intervallofermo minutes raises the immobility panel, then alarm 101. */
@RunWith(RobolectricTestRunner.class)
public class StillnessAlarmTest {

    @Test
    public void stillnessForIntervallofermoRaisesAlarm101() throws Exception {
        ActivityController<ZaldetiaMainActivity> main = AlarmSupport.mainScreen();
        AlarmSupport.at(45.47, 9.18);
        AlarmSupport.samples(Sensor.TYPE_ACCELEROMETER, 80, 20, 0, 0, 9.81f); // lying still
        shadowOf(Looper.getMainLooper()).idleFor(119, TimeUnit.SECONDS); // intervallofermo is 2 minutes
        assertEquals(View.GONE, main.get().vistaImmob.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, main.get().vistaImmob.getVisibility());
        assertTrue(TestSupport.server().received("dispositivo_allarme").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS); // the sounding pre-alarm
        Map<String, String> alarm = AlarmSupport.alarmSent();
        assertEquals(AlarmSupport.app.getString(R.string.allarme_immobile), alarm.get("tipo"));
        assertEquals("45470000000000", alarm.get("latitudine"));
    }
}
