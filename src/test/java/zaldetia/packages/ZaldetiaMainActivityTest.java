package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.Map;

import it.zaldetia.gesiccontroller.Costanti;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.services.ZaldetiaMainService;
import it.zaldetia.gesiccontroller.socket.SocketService;

@RunWith(RobolectricTestRunner.class)
public class ZaldetiaMainActivityTest {

    /** The main screen as the launcher opens it for the data file's user, with its guard service bound. */
    static ZaldetiaMainActivity openMainScreen() throws Exception {
        Intent main = shadowOf(AppStartUserTest.startWithUser()).getNextStartedActivity();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // bindable makes the service before the activity; on a phone the activity's startOperations runs first and
        // initialises Firebase, which the service's onCreate then uses.
        FirebaseApp.initializeApp(app);
        TestSupport.bindable(SocketService.class, ZaldetiaMainService.class);
        ZaldetiaMainActivity activity = Robolectric.buildActivity(ZaldetiaMainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The guard service started in the foreground and bound; version and online state sent; panels follow updateUI. */
    @Test
    public void mainScreenStartsGuardServiceAndShowsControllerStates() throws Exception {
        ZaldetiaMainActivity main = openMainScreen();
        Intent started;
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(ZaldetiaMainService.class.getName()));
        ZaldetiaMainService service = ZaldetiaController.getInstance().getMainService();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        TestSupport.waitFor(() -> !TestSupport.serverUnchecked().received("versione_app").isEmpty()
                && !TestSupport.serverUnchecked().received("salva_impostazioni_test").isEmpty());
        Map<String, String> version = TestSupport.serverUnchecked().received("versione_app").get(0);
        assertEquals("12", version.get("idutente"));
        assertEquals(BuildConfig.VERSION_NAME + " - " + BuildConfig.VERSION_CODE, version.get("num_versione"));
        Map<String, String> online = TestSupport.serverUnchecked().received("salva_impostazioni_test").get(0);
        assertEquals("online", online.get("azione"));
        assertEquals("1", online.get("stato_online"));

        ZaldetiaController.updateUI ui = ZaldetiaController.getInstance().getUiInterface();
        ui.cambiaStato(Costanti.CADUTA);
        ui.cambiaStato(Costanti.ENTRATO_RED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewCaduta).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewEnterZone).getVisibility());
        ui.cambiaStato(Costanti.NORMALE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.viewEnterZone).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewCaduta).getVisibility());
    }

    /** Web links from the menu: terms and privacy open the app parameters' address for the device's country. */
    @Test
    public void menuTermsAndPrivacyOpenTheCountrysAddress() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("es", "ES"));
        try {
            ZaldetiaMainActivity main = openMainScreen();
            assertEquals("https://www.alarmvendor.example/es/termini.html", menu(main, R.id.termini).getDataString());
            assertEquals("https://www.alarmvendor.example/es/privacy.html", menu(main, R.id.privacy).getDataString());
        } finally {
            Locale.setDefault(before);
        }
    }

    /** Opens the menu with the app's button and taps one of its items; returns the activity started, if any. */
    static Intent menu(ZaldetiaMainActivity main, int item) {
        main.findViewById(R.id.buttonMute).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getCount(); i++)
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == item) list.performItemClick(null, i, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = list(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
