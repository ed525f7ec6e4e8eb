package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

/**
 * Stand-in for the alarm receiving centre the app reaches over TCP (settings hostFidelitas and
 * portFidelitas, SocketFidelitasHelper). It reads SIA DC-09 frames: LF, CRC in 4 hex digits, body
 * length in 4 hex digits, body, CR. It checks the CRC (CRC-16, reflected polynomial 0xA001, start
 * 0, over the body bytes, as CrcCalculator) and the length, keeps each valid body (frames()) and
 * answers it with an ACK frame: "ACK" + the frame's sequence number, receiver and prefix
 * (L0 when absent), #account, [] and _HH:mm:ss,MM-dd-yyyy in UTC. A frame failing a check gets a
 * NAK frame. Started by StubServer, or alone with start(port).
 */
public final class SiaReceiver {
    static final Pattern HEAD = Pattern.compile("\"[^\"]+\"(\\d{4})(R[0-9A-F]{1,6})?(L[0-9A-F]{1,6})?#([0-9A-Fa-f]+)\\[.*");

    final ServerSocket server;
    final List<String> frames = new CopyOnWriteArrayList<>();

    public static SiaReceiver start(int port) throws IOException {
        return new SiaReceiver(port);
    }

    private SiaReceiver(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    daemon(() -> serve(s));
                }
            } catch (IOException closed) {
                // stop() closed the socket
            }
        });
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Bodies of the valid frames received, oldest first. */
    public List<String> frames() {
        return new ArrayList<>(frames);
    }

    public void stop() throws IOException {
        server.close();
    }

    void serve(Socket s) {
        try (Socket c = s; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                if (b == '\n') f.reset();
                else if (b != '\r') f.write(b);
                else {
                    out.write(frame(answer(f.toString(ISO_8859_1))).getBytes(ISO_8859_1));
                    out.flush();
                    f.reset();
                }
            }
        } catch (IOException gone) {
            // the app closed the connection
        }
    }

    /** The body of the reply to one frame given without its LF and CR. */
    String answer(String f) {
        String body = f.length() < 8 ? "" : f.substring(8), time = "_" + LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("HH:mm:ss,MM-dd-yyyy"));
        Matcher m = HEAD.matcher(body);
        if (f.length() < 8 || !f.substring(0, 8).equalsIgnoreCase(String.format("%04X%04X", crc(body.getBytes(ISO_8859_1)), body.length())) || !m.matches())
            return "\"NAK\"0000R0L0A0[]" + time;
        frames.add(body);
        return "\"ACK\"" + m.group(1) + (m.group(2) == null ? "" : m.group(2)) + (m.group(3) == null ? "L0" : m.group(3)) + "#" + m.group(4) + "[]" + time;
    }

    static String frame(String body) {
        return String.format("\n%04X%04X%s\r", crc(body.getBytes(ISO_8859_1)), body.length(), body);
    }

    static int crc(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes)
            for (int i = 0, d = b & 0xFF; i < 8; i++, d >>= 1)
                crc = ((d ^ crc) & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
        return crc;
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
