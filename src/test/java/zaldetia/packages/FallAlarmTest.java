package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/** A fall, then lying still, raises the fall countdown panel and then alarm 103. */
@RunWith(RobolectricTestRunner.class)
public class FallAlarmTest {

    @Test
    public void fallThenStillnessRaisesAlarm103() throws Exception {
        ActivityController<ZaldetiaMainActivity> main = AlarmSupport.mainScreen();
        AlarmSupport.activity(DetectedActivity.WALKING);
        AlarmSupport.at(45.47, 9.18);
        AlarmSupport.fall();
        assertEquals(View.GONE, main.get().vistaCad.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS); // caduta_immobilita_sec without moving
        assertEquals(View.VISIBLE, main.get().vistaCad.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(25, TimeUnit.SECONDS);
        assertTrue(TestSupport.server().received("dispositivo_allarme").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS); // the 30 s fall countdown
        Map<String, String> alarm = AlarmSupport.alarmSent();
        assertEquals(AlarmSupport.app.getString(R.string.allarme_caduta), alarm.get("tipo"));
        assertEquals("45470000000000", alarm.get("latitudine"));
        assertTrue(TestSupport.server().received("registra_falso_allarme").isEmpty());
    }
}
