package it.zaldetia.gesiccontroller.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import stubs.StubServer;
import zaldetia.packages.AvvioActivity;
import zaldetia.packages.Jobs;
import zaldetia.packages.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class FIRENotificationListenerTest {
    private Application app;
    private StubServer server;
    private Archivio archivio;
    private FIRENotificationListener listener;
    private long sent = 1_700_000_000_000L;

    @Before
    public void logged() throws Exception {
        server = TestSupport.server();
        TestSupport.online();
        app = RuntimeEnvironment.getApplication();
        StatusMemorySupport.getInstance().initMemorySupport(app);
        archivio = Archivio.getInstance();
        archivio.memorizzaImpostazioni(new JSONObject().put("idutente", "12").put("iddispositivo", "34"));
        listener = Robolectric.buildService(FIRENotificationListener.class).create().get();
    }

    /** A data message as Firebase hands it to the service, sent at the given time. */
    private void push(String tipo, long at) {
        listener.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com")
                .setData(Map.of("tipo", tipo, "google.sent_time", String.valueOf(at))).build());
    }

    private void push(String tipo) {
        push(tipo, sent += 1000);
    }

    @Test
    public void pushCommandsSendDownloadAndOpenOrClose() throws Exception {
        Database.insertPosition("45480000000000", "9200000000000", "1700000000", "0", "0");
        push("1");
        assertEquals("45480000000000", server.received("dispositivo_posizione").get(0).get("latitudine"));
        push("3");
        TestSupport.waitFor(() -> !server.received("eventi_log").isEmpty());
        push("4");
        assertEquals("send_versione", server.received("versione_app").get(0).get("azione"));
        push("5");
        assertEquals(4, archivio.listaZone().size());
        push("6");
        assertEquals(2, archivio.leggiNumeri().length());

        push("8");
        assertEquals("34", server.received("scaricaimpostazioni").get(0).get("dispositivo"));
        assertEquals("Mario", archivio.leggiImpostazioni().getString("nome"));
        assertNull(Database.getStartStopSettings());
        assertFalse(Jobs.run(8));
        assertEquals("1", Database.getStartStopSettings().getString("conferma1"));

        push("9");                              // positions deleted, the logs sent, then only the reply's note kept
        assertNull(Database.getUltimaPosizione());
        List<Map<String, String>> logs = server.received("eventi_log");
        assertEquals("avvio pulizia database da notifica", logs.get(logs.size() - 2).get("log"));
        assertTrue(logs.get(logs.size() - 1).get("listaLog").contains("notifica aggiornamento dispositivo ricevuta"));
        TestSupport.waitFor(() -> Database.getAllLogEvent().size() == 1);
        assertEquals(List.of("notifica log risposta"), Database.getAllLogEvent().stream().map(b -> b.getString("EVENTO")).toList());

        Database.insertPosition("45480000000000", "9200000000000", "1700000000", "0", "0");
        push("10");
        assertNull(Database.getUltimaPosizione());

        archivio.setTastoEsci(true);            // the user had left the app
        push("11");
        assertFalse(archivio.getTastoEsci());
        assertEquals("start", Jobs.pending(7).getExtras().getString("operation"));
        Jobs.run(7);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AvvioActivity.class.getName(), started.getComponent().getClassName());

        push("12");
        assertTrue(archivio.getTastoEsci());
        assertEquals("21", archivio.getTipoOperazione());
        assertEquals("close", Jobs.pending(7).getExtras().getString("operation"));
    }

    @Test
    public void newTokenReachesTheBackEndAndTheTopicJobResendsIt() throws Exception {
        listener.onNewToken("token-1");
        assertEquals("token-1", archivio.getTokenFirebase());
        assertTrue(Jobs.run(4));
        TestSupport.waitFor(() -> !server.received("update_token").isEmpty());
        assertEquals(Map.of("iddispositivo", "34", "regid", "token-1"), server.received("update_token").get(0));

        FirebaseApp.initializeApp(app);
        FIREHelper.getInstance().refreshRegid(app);
        assertFalse(Jobs.run(9));
        assertEquals("token-1", Jobs.pending(4).getExtras().getString("regid"));
    }

    @Test
    public void acceptanceByTimeTypeAndExitState() throws Exception {
        push("2", 5000);
        assertEquals(5000, archivio.getFireBaseUltimaData());
        push("2", 6000);                        // same type again: dropped
        push("3", 5000);                        // not later than the last: dropped
        assertEquals(5000, archivio.getFireBaseUltimaData());
        push("5", 7000);
        push("5", 8000);                        // zones may repeat
        assertEquals(8000, archivio.getFireBaseUltimaData());

        archivio.setTastoEsci(false);           // running: an open is dropped, a close taken
        push("11", 9000);
        assertEquals("5", archivio.getFireBaseUltimoTipo());
        push("12", 9200);
        assertEquals("12", archivio.getFireBaseUltimoTipo());
        push("14", 9300);                       // same close as 12: dropped, even after exit
        assertEquals(9200, archivio.getFireBaseUltimaData());

        app.getSharedPreferences("Posticipo", 0).edit().putLong("dataposticipo", System.currentTimeMillis() + 3600_000).commit();
        push("13", 9400);                       // postponed: time kept, type restored, app not opened
        assertEquals(9400, archivio.getFireBaseUltimaData());
        assertEquals("12", archivio.getFireBaseUltimoTipo());
        assertTrue(archivio.getTastoEsci());
        app.getSharedPreferences("Posticipo", 0).edit().putLong("dataposticipo", 0).commit();
        push("13", 9500);
        assertFalse(archivio.getTastoEsci());
        assertEquals("13", archivio.getTipoOperazione());
        push("11", 9600);                       // same open as 13: dropped
        assertEquals("13", archivio.getFireBaseUltimoTipo());
        assertNotNull(Jobs.pending(7));
    }
}
