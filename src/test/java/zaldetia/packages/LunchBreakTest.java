package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

import it.zaldetia.gesiccontroller.Archivio;

/** The lunch break holds back the stillness countdown and ends by itself after durataPausaPranzo (60) minutes. */
@RunWith(RobolectricTestRunner.class)
public class LunchBreakTest {

    @Test
    public void lunchBreakPausesAutomaticAlarmsAndEndsByItself() throws Exception {
        ZaldetiaMainActivity main = AlarmSupport.mainScreen().get();
        AlarmSupport.at(45.47, 9.18);
        assertEquals(View.VISIBLE, main.findViewById(R.id.pausa_pranzo).getVisibility()); // enablePausaPranzo 1

        main.premutoBottonePausaPranzo(main.findViewById(R.id.pausa_pranzo));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((SwitchCompat) dialog.findViewById(R.id.switch_pausa)).setChecked(true);
        dialog.dismiss();
        assertTrue(Archivio.getInstance().getPausaPranzo());

        // the worker lies still: no stillness countdown starts during the break (the looper's clock, CountDownTimer)
        AlarmSupport.samples(Sensor.TYPE_ACCELEROMETER, 80, 20, 0, 0, 9.81f);
        TextView conto = main.findViewById(R.id.tempo);
        shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.MINUTES);
        assertTrue(Archivio.getInstance().getPausaPranzo());
        assertEquals(View.INVISIBLE, conto.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(65, TimeUnit.SECONDS);
        assertFalse(Archivio.getInstance().getPausaPranzo());
        assertEquals(View.VISIBLE, conto.getVisibility());
        assertTrue(conto.getText().toString(), conto.getText().toString().matches("1 m \\d\\d s")); // intervallofermo 2 minutes running
    }
}
