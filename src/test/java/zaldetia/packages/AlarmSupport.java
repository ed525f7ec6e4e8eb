package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.speech.SpeechRecognizer;
import android.telecom.TelecomManager;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.FusedLocationLibrary;
import it.zaldetia.gesiccontroller.GruppiSwitching;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.services.ActivityRecognitionUpdateService;
import it.zaldetia.gesiccontroller.services.LocationUpdateService;
import it.zaldetia.gesiccontroller.services.ZaldetiaMainService;
import it.zaldetia.gesiccontroller.services.VoiceService;
import it.zaldetia.gesiccontroller.socket.SocketService;
import it.zaldetia.gesiccontroller.texttospeech.TextToSpeechService;

/** The main screen with its guard service running for mario.rossi, and the phone around it, for the alarm tests. */
public final class AlarmSupport {
    static final Application app = RuntimeEnvironment.getApplication();

    /** mario.rossi's settings, numbers and zones downloaded from the stand-in, a phone with a SIM and Bluetooth on, then the main screen. */
    static ActivityController<ZaldetiaMainActivity> mainScreen() throws Exception {
        TestSupport.server();
        TestSupport.online();
        StatusMemorySupport.getInstance().initMemorySupport(app);
        Archivio.getInstance().memorizzaImpostazioni(new JSONObject().put("idutente", "12").put("iddispositivo", "34"));
        Server.getInstance().aggiornaDispositivo(true, app.getPackageName(), app);
        Server.getInstance().aggiornaNumeri(true);
        Server.getInstance().aggiornaZone(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(List.of(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo()));
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE}) {
            Sensor sensor = ShadowSensor.newInstance(type);
            shadowOf(sensor).setMaximumRange(39.2f);
            shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/allarme")),
                new ShadowMediaPlayer.MediaInfo(3000, -1)); // the alarm sound, left preparing: Robolectric spins on a started looping player
        FirebaseApp.initializeApp(app); // as the main screen does before it starts the service
        TestSupport.bindable(TextToSpeechService.class, SocketService.class);
        // the guard service is created after the screen that starts it, as Android does (its onCreate finds the screen)
        ServiceController<ZaldetiaMainService> service = Robolectric.buildService(ZaldetiaMainService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ZaldetiaMainService.class),
                new ComponentName(app, ZaldetiaMainService.class), service.get().onBind(null));
        ActivityController<ZaldetiaMainActivity> main = Robolectric.buildActivity(ZaldetiaMainActivity.class).setup();
        service.create();
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(inService);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Fixes as Play services delivers them to the app's location receiver. */
    static void at(double lat, double lon) {
        for (int i = 0; i < 3; i++) {
            Location l = new Location("fused");
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setAccuracy(10);
            app.sendBroadcast(new Intent(app, LocationUpdateService.class)
                    .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(List.of(l))));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The activity Play services recognises, delivered as it does to the app's receiver (without Play services the app
     * assumes a vehicle, where it ignores falls); the next accepted fix applies it. */
    static void activity(int type) throws InterruptedException {
        TestSupport.waitFor(() -> { // first the failed request to Play services
            FusedLocationLibrary.getIstance().UpdateLocationFrequency();
            return FusedLocationLibrary.getIstance().isInVehicle();
        });
        app.sendBroadcast(new Intent(app, ActivityRecognitionUpdateService.class).putExtra(
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(type, 100), System.currentTimeMillis(), SystemClock.elapsedRealtime())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SMS sent in the next seconds, as "number: text". */
    public static List<String> smsSent() {
        ShadowSmsManager sms = shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(1));
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (sms.getLastSentMultipartTextMessageParams() != null) {
                sent.add(sms.getLastSentMultipartTextMessageParams().getDestinationAddress() + ": "
                        + String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
                sms.clearLastSentMultipartTextMessageParams();
            }
        }
        return sent;
    }

    /** n samples of one sensor, every ms milliseconds, as the sensor framework delivers them. */
    static void samples(int type, int n, long ms, float x, float y, float z) {
        SensorManager sm = app.getSystemService(SensorManager.class);
        for (int i = 0; i < n; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(type))
                    .setValues(new float[]{x, y, z}).setTimestamp(System.nanoTime()).build());
            shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        }
    }

    /** A worker walking falls (4 s of free fall, real time too: AccelLib times the drop by the wall clock, the impact while
     * turning), then lies flat and still. */
    static void fall() throws InterruptedException {
        walk(40);
        for (int i = 0; i < 40; i++) {
            samples(Sensor.TYPE_ACCELEROMETER, 1, 100, 0, 0.5f, 0);
            Thread.sleep(10);
        }
        samples(Sensor.TYPE_GYROSCOPE, 5, 10, 6, 6, 6);
        samples(Sensor.TYPE_ACCELEROMETER, 2, 20, 0, 30, 0);
        samples(Sensor.TYPE_ACCELEROMETER, 80, 20, 0, 0, 9.7f);
    }

    /** n accelerometer samples of a worker walking, every 20 ms. */
    static void walk(int n) {
        for (int i = 0; i < n; i++) samples(Sensor.TYPE_ACCELEROMETER, 1, 20, 0, 10 + 2 * (i % 2), 0);
    }

    /** Android starts the voice service the guard asked for. */
    static void startedVoiceService() {
        for (Intent i; (i = shadowOf(AlarmSupport.app).getNextStartedService()) != null; )
            if (VoiceService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(VoiceService.class, i).create().startCommand(0, 1);
                return;
            }
        throw new AssertionError("voice service not started");
    }

    /** The speech recogniser's result. */
    static void heard(String phrase) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(phrase)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Map<String, String> alarmSent() throws InterruptedException {
        TestSupport.waitFor(() -> !TestSupport.serverUnchecked().received("dispositivo_allarme").isEmpty());
        return TestSupport.serverUnchecked().received("dispositivo_allarme").get(0);
    }

    static String firstMaster(JSONArray numeri) throws Exception {
        for (int i = 0; ; i++)
            if (numeri.getJSONObject(i).getInt("master") == 1)
                return numeri.getJSONObject(i).getString("intPrefix") + numeri.getJSONObject(i).getString("numero");
    }

}
