package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CalendarView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.ZaldetiaController;

/** Scheduled start and stop with conferma: the dialog of job 10 / 11 asks first; No leads to the postpone date or the closing delay. */
@RunWith(RobolectricTestRunner.class)
public class StartStopConfirmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ZaldetiaMainActivity main;

    /** Opens the main screen as the alarm's type 13 / 14 leaves it, runs the confirm job and answers No; returns the screen it asks for. */
    private IntentForResult answerNo(String tipoOperazione, int job, int autoClose, int question) throws Exception {
        StatusMemorySupport.getInstance().initMemorySupport(app);
        Archivio.getInstance().setTipoOperazione(tipoOperazione);
        main = MainScreen.start();
        Archivio.getInstance().memorizzaImpostazioni(Archivio.getInstance().leggiImpostazioni().put("delayChiusuraModale", 30));
        Jobs.run(job);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(question), shadowOf(dialog).getMessage().toString());
        assertEquals(30_000, Jobs.pending(autoClose).getMinLatencyMillis());    // it closes by itself after delayChiusuraModale
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Jobs.pending(autoClose));
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void openingNoPostponesToTheChosenDay() throws Exception {
        IntentForResult asked = answerNo("13", 10, 5, R.string.Conferma_Avvio);
        assertEquals(PosticipaActivity.class.getName(), asked.intent.getComponent().getClassName());
        PosticipaActivity posticipa = Robolectric.buildActivity(PosticipaActivity.class, asked.intent).setup().get();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        CalendarView calendar = posticipa.findViewById(R.id.calendarView2);
        CalendarView.OnDateChangeListener picked = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        picked.onSelectedDayChange(calendar, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        posticipa.findViewById(R.id.button5).performClick();                // Apply
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        day.set(Calendar.SECOND, 59);
        assertEquals(day.getTimeInMillis() / 1000, app.getSharedPreferences("Posticipo", 0).getLong("dataposticipo", 0) / 1000);

        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(posticipa).getResultIntent());
        assertTrue(main.isFinishing() && Archivio.getInstance().getTastoEsci());   // not today: the app closes
        assertEquals("20", Archivio.getInstance().getTipoOperazione());
    }

    @Test
    public void closingNoDelaysByTheChosenHours() throws Exception {
        IntentForResult asked = answerNo("22", 11, 6, R.string.Conferma_Chiusura);
        assertEquals("12", Archivio.getInstance().getFireBaseUltimoTipo());
        assertEquals(RitardaActivity.class.getName(), asked.intent.getComponent().getClassName());
        RitardaActivity ritarda = Robolectric.buildActivity(RitardaActivity.class, asked.intent).setup().get();
        RadioGroup hours = ritarda.findViewById(R.id.radioGroupRitardo);
        long now = System.currentTimeMillis();
        hours.getChildAt(2).performClick();                                 // "3 ore"
        ritarda.findViewById(R.id.button6).performClick();                  // Apply
        assertEquals(now + 3 * 3600_000L, ZaldetiaController.getInstance().getTimeoutSpegnimento(), 2000);

        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(ritarda).getResultIntent());
        assertFalse(main.isFinishing());                                    // the app keeps running
    }
}
