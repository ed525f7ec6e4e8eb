package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.speech.RecognitionService;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.services.VoiceService;

/** The help phrase heard by the speech recogniser raises alarm 104 after its countdown; mic button and menu switch it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAlarmTest {

    @Test
    public void helpPhraseRaisesAlarm104AndMicSwitchesVoiceHelp() throws Exception {
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.serviceInfo = new ServiceInfo();
        recogniser.serviceInfo.packageName = "com.example.speech";
        recogniser.serviceInfo.name = "Recogniser";
        shadowOf(AlarmSupport.app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recogniser);
        ZaldetiaMainActivity main = AlarmSupport.mainScreen().get();
        AlarmSupport.at(45.47, 9.18);
        AlarmSupport.startedVoiceService(); // attivaAiuto is 1: the guard service starts listening

        AlarmSupport.heard("che ore sono");
        assertEquals(View.GONE, main.vistaSpe.getVisibility());
        AlarmSupport.heard("chiamo " + AlarmSupport.app.getString(R.string.MESSAGGIO_AIUTO).toLowerCase());
        assertEquals(View.VISIBLE, main.vistaSpe.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(29, TimeUnit.SECONDS);
        assertTrue(TestSupport.server().received("dispositivo_allarme").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Map<String, String> alarm = AlarmSupport.alarmSent();
        assertEquals(AlarmSupport.app.getString(R.string.allarme_vocale), alarm.get("tipo"));

        assertTrue(Archivio.getInstance().getAllarmeVocale());
        main.premutoBottoneMic(null);
        apply(false);
        assertEquals(VoiceService.class.getName(), shadowOf(AlarmSupport.app).getNextStoppedService().getComponent().getClassName());
        assertFalse(Archivio.getInstance().getAllarmeVocale());
        shadowOf(AlarmSupport.app).clearStartedServices();
        main.onMenuItemClick(MainScreen.menu(main).findItem(R.id.allarme_vocale_menu));
        apply(true);
        assertEquals(VoiceService.class.getName(), shadowOf(AlarmSupport.app).getNextStartedService().getComponent().getClassName());
        assertTrue(Archivio.getInstance().getAllarmeVocale());
        // Applica with the switch left as it was (already on, so setting it fires no change) keeps voice help on
        main.premutoBottoneMic(null);
        apply(true);
        assertTrue(Archivio.getInstance().getAllarmeVocale());
        TestSupport.waitFor(() -> TestSupport.serverUnchecked().received("salva_impostazioni_test").stream()
                .filter(f -> "cambiaAiuto".equals(f.get("azione"))).count() == 2);
        List<Map<String, String>> saved = TestSupport.serverUnchecked().received("salva_impostazioni_test");
        assertEquals("1", saved.get(saved.size() - 1).get("attivaAiuto"));
    }

    /** Sets the voice help switch of the dialog and applies it. */
    private static void apply(boolean on) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        SwitchCompat sw = dialog.findViewById(R.id.allarmeVocale);
        sw.setChecked(on);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
