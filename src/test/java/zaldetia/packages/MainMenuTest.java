package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import it.zaldetia.gesiccontroller.Archivio;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Archivio archivio;
    private ZaldetiaMainActivity main;

    private Menu openMenu(String... off) throws Exception {
        main = MainScreen.start(off);
        archivio = Archivio.getInstance();
        return MainScreen.menu(main);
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
