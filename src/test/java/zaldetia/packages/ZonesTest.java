package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.services.LocationUpdateService;
import it.zaldetia.gesiccontroller.services.ZaldetiaMainService;
import it.zaldetia.gesiccontroller.socket.SocketService;
import it.zaldetia.gesiccontroller.texttospeech.TextToSpeechService;
import stubs.StubServer;

/** Zones of the stand-in's user mario.rossi, reached by locations as Play services delivers them. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "it.zaldetia.gesiccontroller")
public class ZonesTest {

    /** Settings, zones and numbers as the app downloads them, then the main screen and its guard service. */
    public static ZaldetiaMainActivity mainScreen() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        TestSupport.server();
        TestSupport.online();
        Context c = RuntimeEnvironment.getApplication();
        StatusMemorySupport.getInstance().initMemorySupport(c);
        Archivio.getInstance().memorizzaImpostazioni(new JSONObject().put("idutente", "12").put("iddispositivo", "34"));
        Archivio.getInstance().memorizzaImpostazioniApp(new JSONObject().put("mSecondUpdateLocation", 5000).put("IsBeaconServiceActivated", 0));
        Server.getInstance().aggiornaDispositivo(true, c.getPackageName(), c);
        Server.getInstance().aggiornaZone(true);
        Server.getInstance().aggiornaNumeri(true);
        FirebaseApp.initializeApp(c);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        TestSupport.bindable(TextToSpeechService.class, SocketService.class, ZaldetiaMainService.class);
        network(true);
        shadowOf(c.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        ZaldetiaMainActivity a = Robolectric.buildActivity(ZaldetiaMainActivity.class).setup().get();
        idle(Duration.ofSeconds(1));
        return a;
    }

    /** Location updates as Play services sends them to the PendingIntent FusedLocationLibrary gave it. */
    public static void fix(double lat, double lon, float accuracy) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent i = new Intent(c, LocationUpdateService.class).setAction(LocationUpdateService.ACTION_PROCESS_UPDATES).setPackage(c.getPackageName());
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        Intent fill = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(LocationResult.create(List.of(l)), fill, "com.google.android.gms.location.EXTRA_LOCATION_RESULT_BYTES");
        PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_MUTABLE).send(c, 0, fill);
        idle(Duration.ofSeconds(1));
    }

    /** Enough fixes to fill the averaging window. */
    static void at(double lat, double lon) throws Exception {
        for (int k = 0; k < 5; k++) fix(lat, lon, 10);
    }

    public static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** The network comes and goes as Android reports it to the app's callbacks. */
    static void network(boolean up) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (up) cb.onAvailable(cm.getActiveNetwork());
            else cb.onLost(cm.getActiveNetwork());
        }
    }

    static List<Map<String, String>> sent(String script, String field, String value) throws Exception {
        StubServer s = TestSupport.server();
        TestSupport.waitFor(() -> s.received(script).stream().anyMatch(f -> value.equals(f.get(field))));
        return s.received(script);
    }

    static boolean logged(String event) {
        for (Bundle b : Database.getAllLogEvent()) if (event.equals(b.getString("EVENTO"))) return true;
        return false;
    }

    static final double[] TIMBRATURA = {45.478, 9.195}, ROSSA = {45.482, 9.205}, SEDE = {45.485, 9.21}, FUORI = {45.486, 9.2};

    @Test
    public void zonesReportEntriesExitsTimerAndEvacuation() throws Exception {
        ZaldetiaMainActivity main = mainScreen();
        StubServer s = TestSupport.server();

        at(TIMBRATURA[0], TIMBRATURA[1]);
        sent("timbratura", "tipotimbratura", "entrata");
        at(FUORI[0], FUORI[1]);
        assertEquals("3", sent("timbratura", "tipotimbratura", "uscita").get(1).get("idzona"));

        at(ROSSA[0], ROSSA[1]);
        assertEquals("2", sent("dispositivo_zona", "tipo", "entrata").get(0).get("idzona"));
        idle(Duration.ofSeconds(61));
        sent("aggiorna_tempo_zona_rossa", "tempo_prolungamento", "1");
        network(false);
        idle(Duration.ofMinutes(26));
        assertTrue(logged("allarme avviso uscita zona rossa"));
        idle(Duration.ofMinutes(5));
        assertTrue(logged("allarme inviato zona rossa"));
        at(FUORI[0], FUORI[1]);
        idle(Duration.ofSeconds(5));
        assertEquals(1, s.received("dispositivo_zona").size());
        network(true);
        idle(Duration.ofSeconds(2));
        sent("dispositivo_zona", "tipo", "uscita");

        at(SEDE[0], SEDE[1]);
        sent("dispositivo_in_sede", "idIngressoSede", "0");
        View evacuazione = main.findViewById(R.id.buttonEscape);
        assertEquals(View.VISIBLE, evacuazione.getVisibility());
        evacuazione.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("4", sent("allarme_evacuazione", "tipoSegnalazione", "0").get(0).get("idzona"));
        at(FUORI[0], FUORI[1]);
        TestSupport.waitFor(() -> s.received("dispositivo_in_sede").size() == 2);
        assertEquals(View.GONE, evacuazione.getVisibility());
    }
}
