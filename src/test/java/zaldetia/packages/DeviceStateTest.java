package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.services.ZaldetiaMainService;
import stubs.StubServer;

/** Battery and power reports to batteria, the airplane-mode warning spoken, GPS and Bluetooth switched off. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {

    @Test
    public void deviceStateChangesAreReportedAndSpoken() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "GB")); // the voice the app asks for outside Italy and Spain
        shadowOf(AlarmSupport.app.getSystemService(AudioManager.class)).setIsBluetoothScoAvailableOffCall(true); // as phones have
        ZaldetiaMainActivity main = AlarmSupport.mainScreen().get();
        AlarmSupport.at(45.48, 9.20); // in zone 1
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        StubServer server = TestSupport.serverUnchecked();

        AlarmSupport.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        TestSupport.waitFor(() -> !server.received("batteria").isEmpty());
        Map<String, String> low = server.received("batteria").get(0);
        assertEquals("1", low.get("tipologia"));
        assertEquals("il dispositivo si sta scaricando", low.get("tipo"));
        assertEquals("45480000000000", low.get("latitudine")); // the last position stored, with its zone
        assertEquals("1", low.get("idzona"));

        // airplane mode: the guard's next check speaks the warning (checkModAereo 1)
        Settings.Global.putInt(AlarmSupport.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(AlarmSupport.app.getString(R.string.mode_airplane), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        assertEquals(View.GONE, main.findViewById(R.id.gps_no).getVisibility());
        // location off: the position is dropped and the screen shows no fix
        LocationManager lm = AlarmSupport.app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.gps_no).getVisibility());

        // Bluetooth off stops the headset router (speech then goes to the phone's speaker), on starts it again
        ZaldetiaMainService service = ZaldetiaController.getInstance().getMainService();
        assertNotNull(ReflectionHelpers.getField(service, "bluetoothController"));
        for (int stato : new int[]{BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            shadowOf(AlarmSupport.app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(stato == BluetoothAdapter.STATE_ON);
            AlarmSupport.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, stato));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(stato == BluetoothAdapter.STATE_ON, ReflectionHelpers.getField(service, "bluetoothController") != null);
        }

        // the phone switching itself off at 1%: reported, and the guard stops as on power off
        AlarmSupport.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 1));
        TestSupport.waitFor(() -> server.received("batteria").size() == 2);
        Map<String, String> off = server.received("batteria").get(1);
        assertEquals("2", off.get("tipologia"));
        assertEquals("il dispositivo si è spento", off.get("tipo"));
        assertEquals("1", off.get("idzona"));
        assertEquals("20", Archivio.getInstance().getTipoOperazione());
    }
}
