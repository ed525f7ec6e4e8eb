package it.zaldetia.gesiccontroller.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Log_eventTest {

    /** Events land in table LOG with their category and version, go to eventi_log, and the server's version numbers the next. */
    @Test
    public void eventsReachTableLogAndEventiLog() throws Exception {
        StubServer server = StubServer.start(URI.create(System.getProperty("zaldetia.server")).getPort(), Paths.get("stubs/data.json"));
        try {
            StatusMemorySupport.getInstance().initMemorySupport(RuntimeEnvironment.getApplication());
            Archivio.getInstance().memorizzaImpostazioni(new JSONObject().put("idutente", 12).put("iddispositivo", "34"));
            Log_event.getInstance().insertLogEvent(Log_event.EVENTO_ALLARME_INVIATO_CADUTA);
            rows(1);
            Log_event.getInstance().insertLogEvent("evento non in elenco");
            List<Bundle> rows = rows(2);
            assertEquals(Log_event.CATEGORIA_ALLARMI, rows.get(0).getString("CATEGORIA"));
            assertEquals(Log_event.CATEGORIA_VARIE, rows.get(1).getString("CATEGORIA"));
            assertEquals(0, rows.get(1).getInt("VERSIONE_LOG"));

            Log_event.getInstance().getAllLogEvent();
            Map<String, String> sent = server.received("eventi_log").get(0);
            assertEquals("34", sent.get("iddispositivo"));
            JSONArray lista = new JSONArray(sent.get("listaLog"));
            assertEquals("allarme inviato caduta", lista.getJSONObject(0).getString("evento"));
            assertEquals("evento non in elenco", lista.getJSONObject(1).getString("evento"));
            // The reply's version is kept; the next event carries the one after it.
            assertEquals("0", Archivio.getInstance().getVersioneLog());
            rows(3);
            Log_event.getInstance().insertLogEvent(Log_event.EVENTO_LOGIN);
            assertEquals(1, rows(4).get(3).getInt("VERSIONE_LOG"));

            // The device settings downloaded at the next start carry the server's version: numbering goes on.
            Log_event.getInstance().getAllLogEvent();
            Server.getInstance().aggiornaDispositivo(true, RuntimeEnvironment.getApplication().getPackageName(), RuntimeEnvironment.getApplication());
            assertEquals("1", Archivio.getInstance().getVersioneLog());
        } finally {
            server.stop();
        }
    }

    /** The rows of table LOG once there are n (each insert runs on its own thread). */
    static List<Bundle> rows(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        ArrayList<Bundle> rows;
        while ((rows = Database.getAllLogEvent()).size() < n) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return rows;
    }
}
