package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;
import java.util.Map;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.texttospeech.TextToSpeechService;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** Privacy box, waiver accepted, the data file's user logs in: device, zones, numbers stored, waiver time sent, app relaunched. */
    @Test
    public void loginStoresDeviceSendsWaiverAndRelaunches() throws Exception {
        TestSupport.server();
        TestSupport.online();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Archivio.getInstance().settaLiberatoria("0");
        type(login, "mario.rossi", "Prova.1234");
        ((CheckBox) login.findViewById(R.id.checkbox_privacy)).performClick();
        tap(login, R.string.accedi);
        answer(login, R.string.liberatoria_messaggio, AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> login.isFinishing() && !TestSupport.serverUnchecked().received("update_liberatoria").isEmpty());

        assertEquals("Prova.1234", TestSupport.serverUnchecked().received("login_completo").get(0).get("password"));
        Map<String, String> waiver = TestSupport.serverUnchecked().received("update_liberatoria").get(0);
        assertEquals("12", waiver.get("utente"));
        assertEquals("34", waiver.get("dispositivo"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(waiver.get("timestamp"))) < 60);
        Archivio archivio = Archivio.getInstance();
        assertEquals(34, archivio.leggiImpostazioni().getInt("iddispositivo"));
        assertEquals(4, archivio.leggiZone().length());
        assertEquals(2, archivio.leggiNumeri().length());
        assertTrue(archivio.getLiberatoria());
        assertFalse(archivio.getLogoutEffettutato());
        Intent relaunch = shadowOf(login).getNextStartedActivity();
        assertEquals(AvvioActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    /** The login's refusals and the branches of the login reply (stato, numOfRows, a bad zone list). */
    @Test
    public void refusalsShowTheirMessagesAndTheReplyBranches() throws Exception {
        TestSupport.server();
        TestSupport.online();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Archivio.getInstance().settaLiberatoria("0");
        tap(login, R.string.accedi);
        answer(login, R.string.liberatoria_messaggio, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(Archivio.getInstance().getLiberatoria());
        tap(login, R.string.accedi);
        answer(login, R.string.liberatoria_messaggio, AlertDialog.BUTTON_POSITIVE);
        assertMessage(login, R.string.permesso_privacy);
        ((CheckBox) login.findViewById(R.id.checkbox_privacy)).performClick();
        type(login, "mario.rossi", "");
        tap(login, R.string.accedi);
        assertMessage(login, R.string.campivuoti);
        type(login, "mario.rossi", "Sbagliata");
        tap(login, R.string.accedi);
        TestSupport.waitFor(() -> message(login).equals(login.getString(R.string.nonesistente)));
        assertFalse(login.isFinishing());

        int waivers = TestSupport.serverUnchecked().received("update_liberatoria").size();
        int shown = ShadowAlertDialog.getShownDialogs().size();
        login.salvaImpostazioni("{\"stato\":0,\"numOfRows\":2}");
        login.salvaImpostazioni("{\"numOfRows\":0}");
        assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
        assertFalse(login.isFinishing());
        // Accepted but the zone list unreadable: settings stored, login completes, no waiver sent.
        login.salvaImpostazioni("{\"stato\":1,\"dispositivo\":{\"idutente\":13,\"iddispositivo\":35},\"zone\":\"x\",\"numeri\":[]}");
        assertEquals(35, Archivio.getInstance().leggiImpostazioni().getInt("iddispositivo"));
        assertTrue(login.isFinishing());
        Thread.sleep(500);
        assertEquals(waivers, TestSupport.serverUnchecked().received("update_liberatoria").size());
    }

    /** Web links on the login screen: registration and the privacy link open the app parameters' address for the device's country. */
    @Test
    public void registrationAndPrivacyLinksOpenTheCountrysAddress() throws Exception {
        TestSupport.server();
        TestSupport.online();
        TestSupport.bindable(TextToSpeechService.class);
        // The app parameters, as every start fetches them.
        Robolectric.buildActivity(AvvioActivity.class).setup();
        TestSupport.waitFor(() -> !TestSupport.serverUnchecked().received("parametri_app").isEmpty()
                && Archivio.getInstance().leggiImpostazioniApp().has("urlSitoIT"));
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ITALY);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            tap(login, R.string.registrati);
            Intent view = shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://www.alarmvendor.example/it", view.getDataString());
            TextView privacy = login.findViewById(R.id.text_privacy);
            URLSpan[] links = ((Spanned) privacy.getText()).getSpans(0, privacy.length(), URLSpan.class);
            links[0].onClick(privacy);
            assertEquals("https://www.alarmvendor.example/it/privacy.html", shadowOf(login).getNextStartedActivity().getDataString());

            Locale.setDefault(Locale.US);
            LoginActivity other = Robolectric.buildActivity(LoginActivity.class).setup().get();
            tap(other, R.string.registrati);
            assertEquals("https://www.alarmvendor.example/en", shadowOf(other).getNextStartedActivity().getDataString());
        } finally {
            Locale.setDefault(before);
        }
    }

    static void type(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    /** Taps the button that shows that text, as the user does. */
    static void tap(android.app.Activity activity, int text) {
        button(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = button(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static String message(android.app.Activity activity) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    static void assertMessage(android.app.Activity activity, int text) {
        assertEquals(activity.getString(text), message(activity));
    }

    /** Checks the latest dialog's message and presses one of its buttons. */
    static void answer(android.app.Activity activity, int text, int which) {
        assertMessage(activity, text);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
