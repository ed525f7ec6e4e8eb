package it.zaldetia.gesiccontroller.fidelitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.R;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.socket.SocketInterfaces;
import it.zaldetia.gesiccontroller.socket.SocketService;
import zaldetia.packages.TestSupport;

/** An alarm goes as a SIA DC-09 frame to the receiving centre, ACK awaited, retries, LOG_FIDELITAS. */
@RunWith(RobolectricTestRunner.class)
public class SocketFidelitasHelperTest {
    final List<String> esiti = new CopyOnWriteArrayList<>();
    final SocketInterfaces.SendAlarmListener listener = new SocketInterfaces.SendAlarmListener() {
        @Override
        public void onSendAlarmSuccess() {
            esiti.add("ok");
        }

        @Override
        public void onSendAlarmError(String error) {
            esiti.add(error);
        }
    };

    /** The device's settings as the stand-in gives them (mario.rossi: fidelitasEnabled 1, the receiving centre's port). */
    static JSONObject impostazioni(Context app) throws Exception {
        TestSupport.server();
        TestSupport.online();
        StatusMemorySupport.getInstance().initMemorySupport(app);
        Archivio.getInstance().memorizzaImpostazioni(new JSONObject().put("idutente", "12").put("iddispositivo", "34"));
        Server.getInstance().aggiornaDispositivo(true, app.getPackageName(), app);
        return Archivio.getInstance().leggiImpostazioni();
    }

    static List<String> note() {
        List<String> n = new ArrayList<>();
        for (Bundle b : Database.getLogFidelitas()) n.add(b.getString("NOTE"));
        return n;
    }

    /** Asks for the bind; the service connects when the main looper next runs. */
    static SocketFidelitasHelper avviaSenzaAttendere(Context app) {
        TestSupport.bindable(SocketService.class);
        SocketFidelitasHelper helper = new SocketFidelitasHelper();
        helper.StartService(app);
        return helper;
    }

    SocketFidelitasHelper avvia(Context app) throws Exception {
        SocketFidelitasHelper helper = avviaSenzaAttendere(app);
        TestSupport.waitFor(() -> helper.socketService != null);
        return helper;
    }

    @Test
    public void alarmFrameAcknowledgedLoggedAndLogSent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(1, impostazioni(app).getInt("fidelitasEnabled"));
        SocketFidelitasHelper helper = avvia(app);

        helper.inviaMessaggioAllarme(104, 45.48, -9.2, listener);
        TestSupport.waitFor(() -> !esiti.isEmpty());

        assertEquals(List.of("ok"), esiti);
        List<String> frames = TestSupport.serverUnchecked().receiver().frames();
        assertEquals(1, frames.size());
        assertTrue(frames.get(0), frames.get(0).matches(
                "\"SIA-DCS\"0001#1034\\[#1034\\|Nti\\d\\d:\\d\\d:\\d\\dPA001]\\[X009W12\\.0000000]\\[Y45N28\\.8000000]_\\d\\d:\\d\\d:\\d\\d,\\d\\d-\\d\\d-\\d{4}"));
        TestSupport.waitFor(() -> note().contains("ACK received"));
        // the sending and the reading threads each write their row: the two may come in either order
        assertEquals("Predisposto messaggio di allarme da inviare", note().get(0));
        assertEquals(Set.of("Messaggio inviato con successo", "ACK received"), Set.copyOf(note().subList(1, 3)));
        assertEquals(3, note().size());

        // The next bind sends the log rows to save_log_fidelitas and empties the table.
        helper.StopService(app);
        helper.StartService(app);
        TestSupport.waitFor(() -> TestSupport.serverUnchecked().received("save_log_fidelitas").size() == 3);
        assertTrue(TestSupport.serverUnchecked().received("save_log_fidelitas").stream().anyMatch(f -> "ACK received".equals(f.get("note"))));
        assertTrue(note().isEmpty());
    }

    @Test
    public void noAckIsResentNakAndRefusedConnectionFailTheAlarm() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONObject imp = impostazioni(app);
        SocketFidelitasHelper helper;
        int porta;
        try (ServerSocket centro = new ServerSocket(0)) {
            porta = centro.getLocalPort();
            // A centre that accepts and never answers: each send waits maxAttesaAck, then is resent, 3 times.
            Archivio.getInstance().memorizzaImpostazioni(imp.put("portFidelitas", porta).put("maxAttesaAck", 300));
            SocketFidelitasHelper avviato = avviaSenzaAttendere(app);
            // An alarm before the service is bound fails at once, and the next one is still sent.
            avviato.inviaMessaggioAllarme(101, 45.48, 9.2, listener);
            assertEquals(app.getString(R.string.socket_service_not_started), esiti.remove(0));
            TestSupport.waitFor(() -> avviato.socketService != null);
            helper = avviato;
            helper.inviaMessaggioAllarme(101, 45.48, 9.2, listener);
            TestSupport.waitFor(() -> !esiti.isEmpty());
            assertEquals(app.getString(R.string.socket_fail_send_msg), esiti.remove(0));
            List<String> n = note();
            assertEquals(3, n.stream().filter("Conferma ricezione messaggio non arrivata"::equals).count());
            assertEquals("Invio messaggio allarme fallito", n.get(n.size() - 1));

            // A centre that answers NAK.
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = centro.accept();
                        try {
                            if (s.getInputStream().read(new byte[512]) > 0) s.getOutputStream().write("\n0000000D\"NAK\"0000R0L0A0[]\r".getBytes());
                        } catch (IOException gone) {
                            // the connection of the first alarm, closed by the app
                        }
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            t.setDaemon(true);
            t.start();
            helper.inviaMessaggioAllarme(0, 45.48, 9.2, listener);
            TestSupport.waitFor(() -> !esiti.isEmpty());
            assertEquals("NAK received", esiti.remove(0));
        }
        // No centre listening: maxTentativiConnessione attempts, then the alarm fails.
        helper.inviaMessaggioAllarme(0, 45.48, 9.2, listener);
        TestSupport.waitFor(() -> !esiti.isEmpty());
        assertEquals(app.getString(R.string.socket_fail_connection), esiti.remove(0));
        TestSupport.waitFor(() -> note().get(note().size() - 1).startsWith("Messaggio non inviato")); // logged after the listener is told
        List<String> n = note();
        assertEquals(3, n.stream().filter(x -> x.startsWith("Socket connection error")).count());
        assertEquals("Messaggio non inviato, fallita connessione socket, host: 127.0.0.1, port: " + porta, n.get(n.size() - 1));
    }
}
