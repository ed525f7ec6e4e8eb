package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import it.zaldetia.gesiccontroller.texttospeech.TextToSpeechService;

@RunWith(RobolectricTestRunner.class)
public class AppStartFailureTest {

    /** App start offline: its dialog, whose only button closes the app; then online with the server down: the server's dialog. */
    @Test
    public void noNetworkAndServerFailureEachEndInTheirDialog() throws Exception {
        TestSupport.bindable(TextToSpeechService.class);
        AvvioActivity offline = Robolectric.buildActivity(AvvioActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(offline.getString(R.string.no_connessione_internet), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.isFinishing());

        // The network comes up, as the system reports it; nothing answers at the server's address.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) c.onAvailable(cm.getActiveNetwork());
        String server = System.getProperty("zaldetia.server");
        System.setProperty("zaldetia.server", "http://127.0.0.1:1");
        try {
            AvvioActivity down = Robolectric.buildActivity(AvvioActivity.class).setup().get();
            TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
            AlertDialog failure = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(down.getString(R.string.no_sever), shadowOf(failure).getMessage().toString());
        } finally {
            System.setProperty("zaldetia.server", server);
        }
    }
}
