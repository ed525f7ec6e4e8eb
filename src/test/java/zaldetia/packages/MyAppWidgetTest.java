package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import it.zaldetia.gesiccontroller.ZaldetiaController;

/** The home-screen widget follows the app's state; unlock then send raises the manual alarm. */
@RunWith(RobolectricTestRunner.class)
public class MyAppWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    private int id;

    private String text() {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.textView)).getText().toString();
    }

    private int lockIcon() {
        return shadowOf(((ImageView) widgets.getViewFor(id).findViewById(R.id.btnLock)).getDrawable()).getCreatedFromResId();
    }

    private int circle() {
        return shadowOf(widgets.getViewFor(id).findViewById(R.id.imegeZaldetiaStatus).getBackground()).getCreatedFromResId();
    }

    private int send() {
        return widgets.getViewFor(id).findViewById(R.id.btnSend).getVisibility();
    }

    private void press(int button) {
        widgets.getViewFor(id).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void widgetDrawsTheAppStateAndSendsTheManualAlarm() throws Exception {
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        id = widgets.createWidget(MyAppWidget.class, R.layout.my_app_widget);
        // the launcher's last step (AvvioActivity.initializeWidget): the app is active, the widget locked
        app.getSharedPreferences("lock", 0).edit().putBoolean("stato", true).commit();
        app.getSharedPreferences("zaldetia", 0).edit().putBoolean("stato", true).commit();
        MainScreen.start();
        assertEquals("Widget activation...", text());
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals("Press to unlock", text());                            // locked
        assertEquals(R.drawable.widget_circle_green, circle());
        assertEquals(R.drawable.agesic_lock, lockIcon());
        assertEquals(View.INVISIBLE, send());

        press(R.id.btnLock);                                                // unlocked
        assertEquals(R.drawable.agesic_unlock, lockIcon());
        assertEquals(View.VISIBLE, send());

        press(R.id.btnSend);
        assertEquals("Alarm sent", text());
        assertEquals(R.drawable.agesic_lock, lockIcon());
        TestSupport.waitFor(() -> !TestSupport.serverUnchecked().received("dispositivo_allarme").isEmpty());
        Map<String, String> alarm = TestSupport.serverUnchecked().received("dispositivo_allarme").get(0);
        assertEquals("34", alarm.get("iddispositivo"));
        assertEquals(app.getString(R.string.allarme_manuale_nopos), alarm.get("tipo"));

        ZaldetiaController.getInstance().getMainService().onTaskRemoved(new Intent());   // the app is swiped away
        assertEquals("Widget not active", text());                          // inactive
        assertEquals(R.drawable.widget_circle_red, circle());
        assertEquals(View.INVISIBLE, send());
    }
}
