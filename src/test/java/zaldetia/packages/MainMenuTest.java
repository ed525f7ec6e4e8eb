package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuAdapter;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.services.ZaldetiaMainService;
import it.zaldetia.gesiccontroller.socket.SocketService;
import it.zaldetia.gesiccontroller.texttospeech.TextToSpeechService;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private Application app;
    private Archivio archivio;
    private ZaldetiaMainActivity main;

    @Before
    public void logged() throws Exception {
        TestSupport.server();
        TestSupport.online();
        app = RuntimeEnvironment.getApplication();
        StatusMemorySupport.getInstance().initMemorySupport(app);
        archivio = Archivio.getInstance();
        archivio.memorizzaImpostazioni(new JSONObject().put("idutente", "12").put("iddispositivo", "34"));
        Server.getInstance().aggiornaDispositivo(true, app.getPackageName(), app);
        Server.getInstance().aggiornaNumeri(true);
    }

    private Menu openMenu(String... settings) throws Exception {
        JSONObject impostazioni = archivio.leggiImpostazioni();
        for (String s : settings) impostazioni.put(s, 0);
        archivio.memorizzaImpostazioni(impostazioni);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        FirebaseApp.initializeApp(app);        // as Firebase's init provider does at process start
        TestSupport.bindable(TextToSpeechService.class, SocketService.class, ZaldetiaMainService.class);
        main = Robolectric.buildActivity(ZaldetiaMainActivity.class).setup().get();
        main.premiBottoneZaldetia(main.findViewById(android.R.id.content));
        // the popup's window is the last one shown; its list holds the menu the activity filled
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        return ((MenuAdapter) list(windows.get(windows.size() - 1)).getAdapter()).getAdapterMenu();
    }

    private static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** Chooses a menu item as the user does; returns the dialog it opens. */
    private AlertDialog choose(Menu menu, int item) {
        main.onMenuItemClick(menu.findItem(item));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void menuItemsStoreOrShowTheirSettings() throws Exception {
        Menu menu = openMenu();
        assertFalse(menu.findItem(R.id.lista_numeri).isVisible() || menu.findItem(R.id.lista_zone).isVisible());
        assertTrue(menu.findItem(R.id.cambia_utente).isVisible() && menu.findItem(R.id.modifica_referenti).isVisible());
        assertFalse(menu.findItem(R.id.agesic_move).isEnabled());          // no tag: enableBle 0

        choose(menu, R.id.imposta_flashing).findViewById(R.id.flashing).performClick();
        assertTrue(archivio.getFlashing());
        choose(menu, R.id.imposta_vibrazione).findViewById(R.id.vibrazione).performClick();
        assertTrue(archivio.getVibrazione());
        choose(menu, R.id.move_beep).findViewById(R.id.beepMove).performClick();
        assertFalse(archivio.getMoveBeep());
        choose(menu, R.id.pre_alarm_tag).findViewById(R.id.beepPreallarme).performClick();
        assertTrue(archivio.leggiStatoBeepMove().getBoolean("stato_immobile"));

        SeekBar volume = choose(menu, R.id.imposta_volume).findViewById(R.id.seekBarVolume);
        volume.setProgress(7);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(7, archivio.leggiVolumeVocali().getInt("volume"));

        View notte = choose(menu, R.id.modalita_notte).findViewById(R.id.switchmodnotte);
        notte.performClick();                                               // first night: the tutorial
        AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.modalita_notte_tutorial), shadowOf(tutorial).getMessage().toString());
        notte.performClick();
        notte.performClick();                                               // the next: none
        assertEquals(tutorial, ShadowAlertDialog.getLatestAlertDialog());

        assertTrue(shadowOf(choose(menu, R.id.credits)).getMessage().toString().endsWith("6.3.10 (310)"));
        assertEquals(2, shadowOf(choose(menu, R.id.lista_numeri)).getItems().length);
    }

    @Test
    public void itemsHiddenBySettings() throws Exception {
        Menu menu = openMenu("logoutAppEnabled", "referenteEnabled");
        assertFalse(menu.findItem(R.id.cambia_utente).isVisible() || menu.findItem(R.id.modifica_referenti).isVisible());
    }
}
