package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.Map;

import it.zaldetia.gesiccontroller.firebase.FIRENotificationListener;
import stubs.StubServer;

/** The push types that reach the running main screen: 7 service notice, 16 evacuation, 17 alarm report, 18 alarm over. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenPushTest {
    private ZaldetiaMainActivity main;
    private FIRENotificationListener listener;
    private long sent = 1_700_000_000_000L;

    private void push(Map<String, String> data) {
        listener.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com").setData(data).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The push of this type; returns which of the evacuation, alarm report and alarm over panels show. */
    private String panels(String tipo) {
        push(Map.of("tipo", tipo, "google.sent_time", String.valueOf(sent += 1000)));
        String shown = "";
        for (int id : new int[]{R.id.viewEscape, R.id.viewSegnalazioneAllarme, R.id.viewFineAllarme})
            shown += main.findViewById(id).getVisibility() == View.VISIBLE ? "x" : "-";
        return shown;
    }

    @Test
    public void noticeAndAlarmPanelsShowOnTheMainScreen() throws Exception {
        main = MainScreen.start();
        StubServer server = TestSupport.server();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse("android.resource://" + main.getPackageName() + "/raw/allarme")),
                new ShadowMediaPlayer.MediaInfo(3000, -1)); // the alarm sound, left preparing
        listener = Robolectric.buildService(FIRENotificationListener.class).create().get();

        push(Map.of("tipo", "7", "title", "Riunione alle 10", "google.sent_time", String.valueOf(sent)));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notifica", shadowOf(notice).getTitle().toString());
        assertEquals("Riunione alle 10", shadowOf(notice).getMessage().toString());

        AudioManager audio = main.getSystemService(AudioManager.class);
        assertEquals("-x-", panels("17"));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // alarm sound
        assertEquals("x--", panels("16"));          // evacuation replaces the report
        assertEquals("--x", panels("18"));
        assertEquals("--x", panels("17"));          // a report never covers the alarm-over panel
        List<String> logs = server.received("eventi_log").stream().map(f -> f.get("log")).toList();
        assertEquals(List.of("segnalazione allarme da notifica", "allarme evacuazione da notifica",
                "segnalazione fine allarme da notifica", "segnalazione allarme da notifica"), logs.subList(logs.size() - 4, logs.size()));
    }
}
