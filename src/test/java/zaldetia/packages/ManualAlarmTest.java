package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.Location;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.telecom.TelecomManager;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.location.LocationResult;
import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.GruppiSwitching;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.services.LocationUpdateService;
import it.zaldetia.gesiccontroller.services.ZaldetiaMainService;
import it.zaldetia.gesiccontroller.socket.SocketService;
import it.zaldetia.gesiccontroller.texttospeech.TextToSpeechService;

/** The manual alarm from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ManualAlarmTest {

    @Test
    public void manualAlarmSendsPositionAddressSmsAndCall() throws Exception {
        ActivityController<ZaldetiaMainActivity> main = AlarmSupport.mainScreen();
        AlarmSupport.at(45.47, 9.18);

        main.get().premutoSblocca(null);
        main.get().premutoAllarmeManuale(null);
        Map<String, String> alarm = AlarmSupport.alarmSent();
        assertEquals("0", alarm.get("noposizione"));
        assertEquals("45470000000000", alarm.get("latitudine"));
        // Robolectric's geocoder answers only on the instance a test holds: the app's own lookup finds none
        assertEquals(AlarmSupport.app.getString(R.string.no_address), alarm.get("indirizzo"));
        JSONArray numeri = GruppiSwitching.getNumeri(AlarmSupport.app).length() > 0 ? GruppiSwitching.getNumeri(AlarmSupport.app) : Archivio.getInstance().leggiNumeri();
        List<String> sms = AlarmSupport.smsSent();
        assertEquals(2 * numeri.length(), sms.size());
        for (int i = 0; i < numeri.length(); i++) {
            String to = numeri.getJSONObject(i).getString("intPrefix") + numeri.getJSONObject(i).getString("numero");
            assertTrue(sms.get(2 * i), sms.get(2 * i).startsWith(to + ": " + AlarmSupport.app.getString(R.string.allarme_manuale)));
            assertTrue(sms.get(2 * i).contains("https://maps.google.com/?q=45.47,9.18"));
            assertEquals(to + ": " + AlarmSupport.app.getString(R.string.no_address) + "\n", sms.get(2 * i + 1));
        }
        assertEquals(AlarmSupport.firstMaster(numeri), shadowOf(AlarmSupport.app.getSystemService(TelecomManager.class)).getOnlyOutgoingCall().address.getSchemeSpecificPart());
    }

}
