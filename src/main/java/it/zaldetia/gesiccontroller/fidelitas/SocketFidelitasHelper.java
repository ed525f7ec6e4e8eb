/*
 * Sends alarm messages to a remote receiver over a socket and records each step in a local log.
 * Alarms are queued by inviaMessaggioAllarme, and scodaMessaggio handles them one at a time,
 * guarded by isAlarmOngoing: it frames the text with makeAlarmMessage, then opens the socket or
 * sends directly. SocketService reports back through the listener callbacks, which reconnect or
 * resend up to configured caps. Any reply, or a reached cap, goes through
 * tryCloseSocketConnection, which starts the next alarm or closes the socket. StartService must
 * run first, since it loads the settings.
 */
package it.zaldetia.gesiccontroller.fidelitas;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.CommonClass;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.R;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;
import it.zaldetia.gesiccontroller.socket.SocketInterfaces;
import it.zaldetia.gesiccontroller.socket.SocketService;

import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketFidelitasHelper implements SocketInterfaces.MessageReceivedListener,
        SocketInterfaces.SendDataListener,
        SocketInterfaces.ConnectionListener {


    /**
     * Shared instance, created lazily by getInstance; all the state below belongs to it.
     */
    static SocketFidelitasHelper instance;
    final String TAG = "SocketFidelitasHelper";

    enum TipoAllarme {
        IMMOBILE,
        VOCALE,
        MANUALE
    }

    enum STATO_CONNESSIONE_SOCKET {
        DISCONNECTED,
        CONNECTED
    }

    final String ACK = "ACK";
    final String NAK = "NAK";
    /**
     * Delay between network checks while an alarm waits for connectivity; the check repeats at
     * this interval until the network returns.
     */
    final long MS_CHECK_RETE_WAIT = 30 * 1000; // 30 sec

    Archivio archivio;
    CommonClass commonClass;
    Context appContext;

    SocketService socketService;
    SocketInterfaces.SendAlarmListener sendAlarmListener;
    STATO_CONNESSIONE_SOCKET connectionState = STATO_CONNESSIONE_SOCKET.DISCONNECTED;

    String HOST;
    int PORT;
    /**
     * Added to idDispositivo to form the peripheral id written into each message, e.g. 1000 + 23
     * gives 1023.
     */
    int SHIFT;
    int GPS_ENABLED;
    String ZONECODE;
    long MAX_ACK_WAIT;
    int MAX_TENTATIVI_INVIO;
    int MAX_TENTATIVI_CONNESSIONE;
    /**
     * Attempt counters for the alarm in progress; both go back to zero only in
     * tryCloseSocketConnection.
     */
    int numTentativiConnessione;
    int numTentativiInvio = 0;
    boolean isLogEnabled = false;
    int idDispositivo;
    String idDispositivoStr;
    String idPerifericaFidelitas;
    /**
     * Sequence number of the messages. It is incremented before use, so the first message carries
     * 0001, and this class never resets it.
     */
    int progressivoAllarme;

    /**
     * Last reply and the framed message of the alarm in progress; every log row written during
     * that alarm uses these two values.
     */
    String msgReceived;
    String msgToSent;

    final Handler mainLoopHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending alarms in arrival order. isAlarmOngoing stops scodaMessaggio from starting a second
     * alarm while one is still being sent.
     */
    ArrayList<AllarmeSocket> bufferAllarmi = new ArrayList<>();
    boolean isAlarmOngoing = false;

    /**
     * Loads the connection settings from the stored JSON. A missing key raises JSONException and
     * stops reading at that key, so the fields after it keep their earlier values, and the error
     * is logged. Logging can only be switched on here, never back off.
     */
    private void InitSocketFidelitasHelper(Context context) {
        appContext = context.getApplicationContext();
        commonClass = new CommonClass(context);
        archivio = Archivio.getInstance();
        JSONObject impostazioni;

        impostazioni = archivio.leggiImpostazioni();
        try {
            HOST = impostazioni.getString("hostFidelitas");
            PORT = impostazioni.getInt("portFidelitas");
            SHIFT = impostazioni.getInt("shiftAmount");
            GPS_ENABLED = impostazioni.getInt("enableGPS");
            ZONECODE = impostazioni.getString("zoneCodeFidelitas");
            MAX_ACK_WAIT = impostazioni.getLong("maxAttesaAck");
            MAX_TENTATIVI_INVIO = impostazioni.getInt("maxTentativiInvio");
            MAX_TENTATIVI_CONNESSIONE = impostazioni.getInt("maxTentativiConnessione");
            idDispositivo = impostazioni.getInt("iddispositivo");
            idDispositivoStr = String.valueOf(idDispositivo);
            if (impostazioni.getInt("logEnabled") == 1)
                isLogEnabled = true;
        } catch (JSONException e) {
            e.printStackTrace();
            Log_event.getInstance().insertLogEvent("Errore inizializzazione socket settings: " + e.getMessage());
        }
    }

    /**
     * Creates the shared instance on first use; its settings are not loaded until StartService is
     * called.
     */
    public static SocketFidelitasHelper getInstance() {
        if (instance == null) {
            instance = new SocketFidelitasHelper();
        }
        return instance;
    }

    public void StartService(Context context) {
        InitSocketFidelitasHelper(context);
        Intent intent = new Intent(context, SocketService.class);
        // socketService is set only when onServiceConnected runs, so an alarm sent before then
        // fails with the service-not-started error.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        DebugLog.GetInstance().PrintLogD(TAG, "Connect service");
    }

    public void StopService(Context context) {
        DebugLog.GetInstance().PrintLogD(TAG, "Disconnect service");
        try {
            // unbindService throws IllegalArgumentException when this connection is not bound,
            // e.g. on a second StopService call; catching it lets stopping twice pass quietly.
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void inviaMessaggioAllarme(int codiceAllarme, Double _latitudine, Double _longitudine, SocketInterfaces.SendAlarmListener _sendAlarmListener) {
        DebugLog.GetInstance().PrintLogD(TAG, "inviaMessaggioAllarme");
        TipoAllarme tipoAllarme;

        // 101 immobile
        // 104 vocale
        switch (codiceAllarme) {
            case 101:
                tipoAllarme = TipoAllarme.IMMOBILE;
                break;
            case 104:
                tipoAllarme = TipoAllarme.VOCALE;
                break;
            default:
                tipoAllarme = TipoAllarme.MANUALE;
        }

        AllarmeSocket allarmeSocket = new AllarmeSocket(tipoAllarme, _latitudine, _longitudine);
        bufferAllarmi.add(allarmeSocket);
        // The listener is replaced on each call, so results for any alarm still in the queue go to
        // the listener passed most recently.
        sendAlarmListener = _sendAlarmListener;
        scodaMessaggio();
    }

    private void checkLogFidelitas() {
        DebugLog.GetInstance().PrintLogD(TAG, "checkLogFidelitas");
        String timestamp;
        String msgOut;
        String msgIn;
        String idDevice;
        String idFidelitas;
        String note;

        ArrayList<Bundle> logLst = Database.getLogFidelitas();
        // Stored rows are forwarded only when the network is up. Each send is posted to the main
        // thread, and the table is emptied right after the loop, without waiting for the server.
        if (!logLst.isEmpty()) {
            if (commonClass.getNetworkState()) {
                for (Bundle b : logLst) {
                    timestamp = b.getString("TIMESTAMP");
                    msgOut = b.getString("MSGOUT");
                    msgIn = b.getString("MSGIN");
                    idDevice = b.getString("IDDISPOSITIVO");
                    idFidelitas = b.getString("IDFIDELITAS");
                    note = b.getString("NOTE");
                    inviaLog(timestamp, msgOut, msgIn, idDevice, idFidelitas, note);
                }
                Database.delLogFidelitas();
            }
        }
    }

    private void scodaMessaggio() {
        DebugLog.GetInstance().PrintLogD(TAG, "scodaMessaggio");
        if (!bufferAllarmi.isEmpty()) {
            // While an alarm is in progress the new one waits in the queue;
            // tryCloseSocketConnection calls back here to pick it up.
            if (!isAlarmOngoing) {
                isAlarmOngoing = true;
                msgReceived = "";
                // makeAlarmMessage also takes this alarm off the head of the queue.
                msgToSent = makeAlarmMessage();
                if (socketService != null) {
                    if (commonClass.getNetworkState()) {
                        insertLogInDb(msgToSent, msgReceived, idDispositivoStr, idPerifericaFidelitas, "Predisposto messaggio di allarme da inviare");
                        // A socket left open by the previous alarm is reused. Otherwise the
                        // message is sent from onConnectionSuccess once the connection is up.
                        if (connectionState == STATO_CONNESSIONE_SOCKET.DISCONNECTED)
                            openSocketConnection();
                        else
                            sendAlarmMsg();
                    } else {
                        DebugLog.GetInstance().PrintLogD(TAG, "Connessione internet non disponibile per invio allarme socket");
                        insertLogInDb(msgToSent, msgReceived, idDispositivoStr, idPerifericaFidelitas, "Invio messaggio di allarme in attesa di una connessione internet disponibile");
                        // The runnable reposts itself every 30 seconds until the network returns,
                        // then opens the socket. isAlarmOngoing stays true meanwhile, so later
                        // alarms keep waiting.
                        mainLoopHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Controllo periodico della rete
                                DebugLog.GetInstance().PrintLogD(TAG, "check rete...");
                                if (commonClass.getNetworkState()) {
                                    insertLogInDb(msgToSent, msgReceived, idDispositivoStr, idPerifericaFidelitas, "Connessione internet disponibile");
                                    openSocketConnection();
                                } else
                                    mainLoopHandler.postDelayed(this, MS_CHECK_RETE_WAIT);
                            }
                        }, MS_CHECK_RETE_WAIT);
                    }
                } else {
                    DebugLog.GetInstance().PrintLogD(TAG, "Service per invio allarme socket non avviato");
                    // socketService e' null: il messaggio viene preso dal context dell'applicazione
                    sendAlarmListener.onSendAlarmError(appContext != null ? appContext.getString(R.string.socket_service_not_started) : "");
                    insertLogInDb(msgToSent, msgReceived, idDispositivoStr, idPerifericaFidelitas, "Invio allarme tentato con service non avviato");
                    // Clearing the flag lets a later call to scodaMessaggio handle the next queued
                    // alarm.
                    isAlarmOngoing = false;
                }
            }
        } else
            closeSocketConnection();
    }

    private String makeAlarmMessage() {
        // Times are in UTC. IMMOBILE alarms carry the time one minute earlier and VOCALE alarms
        // thirty seconds earlier, while the date part always uses the current time.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        DateTimeFormatter formatterHour = DateTimeFormatter.ofPattern("HH:mm:ss");
        // The quoted comma is a literal, giving time and date as HH:mm:ss,MM-dd-yyyy.
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("HH:mm:ss','MM-dd-yyyy");

        AllarmeSocket allarmeSocket = bufferAllarmi.get(0);
        TipoAllarme tipoAllarme = allarmeSocket.getTipoAllarme();
        Double latitudine = allarmeSocket.getLatitudine();
        Double longitudine = allarmeSocket.getLongitudine();
        bufferAllarmi.remove(0);
        LocalDateTime temp;
        String localHour = "";
        String localDate = "";
        String codiceAllarme = "";

        switch (tipoAllarme) {
            case IMMOBILE:
                temp = now.minusMinutes(1);
                codiceAllarme = "NA";
                break;
            case VOCALE:
                temp = now.minusSeconds(30);
                codiceAllarme = "PA";
                break;
            case MANUALE:
                temp = now;
                codiceAllarme = "PA";
                break;
            default:
                temp = now;
                codiceAllarme = "";
        }

        try {
            localHour = temp.format(formatterHour);
            localDate = now.format(formatterDate);
        } catch (DateTimeException e) {
            e.printStackTrace();
        }
        // Recomputed for each message from SHIFT and idDispositivo; the log rows then use it as
        // the peripheral id.
        idPerifericaFidelitas = String.valueOf(SHIFT + idDispositivo);
        progressivoAllarme++;
        // %04d pads to four digits, so 7 gives 0007; values above 9999 print all their digits.
        String progressivo = String.format(Locale.US, "%04d", progressivoAllarme);
        String bodyMessage;

        // With GPS off the body ends with the date right after the bracketed event block; with GPS
        // on the coordinate blocks sit between them.
        if (GPS_ENABLED == 0) {
            bodyMessage = "\"SIA-DCS\"" + progressivo + "#" + idPerifericaFidelitas + "[#" + idPerifericaFidelitas + "|Nti" + localHour + codiceAllarme + ZONECODE + "]_" + localDate;
        } else {
            // Both coordinates are unboxed here, so with GPS enabled they must be non-null.
            String latEmisphere = latitudine >= 0 ? "N" : "S";
            String longEmisphere = longitudine >= 0 ? "E" : "W";
            // Whole degrees plus decimal minutes, longitude first. Longitude 9.19 gives
            // X009E11.4000000 (0.19 × 60 = 11.4) and latitude 45.4642 gives Y45N27.8520000;
            // negative values print their absolute value with W or S.
            String latLongMessage = String.format(Locale.US, "[X%03d%s%.7f][Y%02d%s%.7f]", (int) Math.abs(longitudine), longEmisphere, (Math.abs(longitudine) - (int) Math.abs(longitudine)) * 60.0, (int) Math.abs(latitudine), latEmisphere, (Math.abs(latitudine) - (int) Math.abs(latitudine)) * 60.0);
            bodyMessage = "\"SIA-DCS\"" + progressivo + "#" + idPerifericaFidelitas + "[#" + idPerifericaFidelitas + "|Nti" + localHour + codiceAllarme + ZONECODE + "]" + latLongMessage + "_" + localDate;
        }

        // Frame: a newline, the CRC of the body bytes as four uppercase hex digits, the body
        // length as four hex digits (92 becomes 005C), the body, and a carriage return.
        String finalMessage = String.format("\n%04X%04X%s\r", CrcCalculator.dc09Crc(bodyMessage.getBytes()), bodyMessage.length(), bodyMessage);
        DebugLog.GetInstance().PrintLogD(TAG, "ALARM MSG: " + finalMessage);
        return finalMessage;
    }

    private void sendAlarmMsg() {
        DebugLog.GetInstance().PrintLogD(TAG, "sendAlarmMsg");
        // Each call counts as one attempt, the first send included. With MAX_TENTATIVI_INVIO 3,
        // the first send and two resends go out; the fourth call reports the error and moves on
        // through tryCloseSocketConnection.
        numTentativiInvio++;
        if (connectionState != STATO_CONNESSIONE_SOCKET.CONNECTED || numTentativiInvio > MAX_TENTATIVI_INVIO) {
            sendAlarmListener.onSendAlarmError(socketService.getContext().getString(R.string.socket_fail_send_msg));
            insertLogInDb(msgToSent, msgReceived, idDispositivoStr, idPerifericaFidelitas, "Invio messaggio allarme fallito");
            tryCloseSocketConnection();
        } else
            socketService.sendData(msgToSent.getBytes());
    }

    private void openSocketConnection() {
        // Counts connection attempts the same way. With a cap of 2, the third call reports the
        // connection failure instead of connecting.
        numTentativiConnessione++;

        if (numTentativiConnessione <= MAX_TENTATIVI_CONNESSIONE) {
            // This helper is passed as the listener, so the outcome comes back through
            // onConnectionSuccess or onConnectionError.
            socketService.initialize(HOST, PORT, SocketFidelitasHelper.this, MAX_ACK_WAIT);
            DebugLog.GetInstance().PrintLogD(TAG, "Initializing socket, host: " + HOST + ", port: " + PORT + "...");
        } else {
            sendAlarmListener.onSendAlarmError(socketService.getContext().getString(R.string.socket_fail_connection));
            insertLogInDb(msgToSent, msgReceived, idDispositivoStr, idPerifericaFidelitas, "Messaggio non inviato, fallita connessione socket, host: " + HOST + ", port: " + PORT);
            tryCloseSocketConnection();
        }
    }

    private void closeSocketConnection() {
        DebugLog.GetInstance().PrintLogD(TAG, "closeSocketConnection");
        // Marking the state as disconnected makes the next alarm open a new connection in
        // scodaMessaggio.
        connectionState = STATO_CONNESSIONE_SOCKET.DISCONNECTED;
        socketService.disconnectSocket();
    }

    private void tryCloseSocketConnection() {
        DebugLog.GetInstance().PrintLogD(TAG, "tryCloseSocketConnection");
        // Resets the per-alarm state, then calls scodaMessaggio, which starts the next queued
        // alarm or, if none is left, closes the socket.
        numTentativiConnessione = 0;
        numTentativiInvio = 0;
        isAlarmOngoing = false;
        scodaMessaggio();
    }

    /**
     * Strips the newline and carriage return that frame each alarm message before it is sent to
     * the server; null becomes an empty string.
     */
    private String sanitize(String input) {
        return input != null
                ? input.replace("\n", "").replace("\r", "")
                : "";
    }

    private void inviaLog(String timestamp, String msgOut, String msgIn, String idDevice, String idFidelitas, String note) {
        // The upload runs later on the main thread, so it finishes after checkLogFidelitas has
        // already cleared the table.
        mainLoopHandler.post(() -> {
            String cleanOut = sanitize(msgOut);
            String cleanIn = sanitize(msgIn);
            Server.getInstance().inviaLogFidelitas(timestamp, cleanOut, cleanIn, idDevice, idFidelitas, note);
        });
    }

    private void insertLogInDb(String msgOut, String msgIn, String idDevice, String idFidelitas, String note) {
        // Rows are stamped with the current time in milliseconds and written only when logging is
        // enabled in the settings.
        if (isLogEnabled)
            Database.insertLogFidelitas(String.valueOf(System.currentTimeMillis()), msgOut, msgIn, idDevice, idFidelitas, note);
    }

    // Service
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DebugLog.GetInstance().PrintLogD(TAG, "onServiceConnected");
            // Works only with a binder created in this process by SocketService, which is how a
            // local bound service returns itself.
            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            socketService = binder.getService();
            // Stored log rows are forwarded as soon as the service is available.
            checkLogFidelitas();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            DebugLog.GetInstance().PrintLogD(TAG, "onServiceDisconnected");
            // From here on, scodaMessaggio reports the service-not-started error for new alarms.
            socketService = null;
        }
    };

    // ConnectionListener
    @Override
    public void onConnectionSuccess() {
        DebugLog.GetInstance().PrintLogD(TAG, "Socket initialized");
        // Must be set before sending, since sendAlarmMsg fails the alarm whenever the state is not
        // CONNECTED.
        connectionState = STATO_CONNESSIONE_SOCKET.CONNECTED;
        sendAlarmMsg();
    }

    @Override
    public void onConnectionError(String error) {
        DebugLog.GetInstance().PrintLogD(TAG, "Socket initializing error: " + error);
        insertLogInDb(msgToSent, msgReceived, idDispositivoStr, idPerifericaFidelitas, "Socket connection error: " + error);

        // Each connection error retries at once; openSocketConnection stops once
        // MAX_TENTATIVI_CONNESSIONE is exceeded.
        openSocketConnection();
    }

    // SendDataListener
    @Override
    public void onSendDataSuccess() {
        DebugLog.GetInstance().PrintLogD(TAG, "onSendDataSuccess");
        // Only the write is logged here; the alarm ends when a reply reaches onMessageReceived or
        // the attempts run out.
        insertLogInDb(msgToSent, msgReceived, idDispositivoStr, idPerifericaFidelitas, "Messaggio inviato con successo");
    }

    @Override
    public void onSendDataError(String error) {
        DebugLog.GetInstance().PrintLogD(TAG, "onSendDataError: " + error);
        insertLogInDb(msgToSent, msgReceived, idDispositivoStr, idPerifericaFidelitas, "Errore invio messaggio: " + error);
        // A failed write counts as an attempt and is resent until sendAlarmMsg reaches its cap.
        sendAlarmMsg();
    }

    // MessageReceivedListener
    @Override
    public void onMessageReceived(byte[] data) {
        DebugLog.GetInstance().PrintLogD(TAG, "onMessageReceived");
        msgReceived = new String(data, StandardCharsets.UTF_8);
        DebugLog.GetInstance().PrintLogD(TAG, "Risposta: " + msgReceived);

        // ACK is checked first, so a reply containing both words counts as success. Whatever its
        // content, any reply ends the current alarm.
        if (msgReceived.contains(ACK)) {
            DebugLog.GetInstance().PrintLogD(TAG, "ACK received");
            sendAlarmListener.onSendAlarmSuccess();
            insertLogInDb(msgToSent, msgReceived, idDispositivoStr, idPerifericaFidelitas, "ACK received");
        } else if (msgReceived.contains(NAK)) {
            DebugLog.GetInstance().PrintLogD(TAG, "NAK received");
            insertLogInDb(msgToSent, msgReceived, idDispositivoStr, idPerifericaFidelitas, "NAK received");
            sendAlarmListener.onSendAlarmError("NAK received");
        } else {
            DebugLog.GetInstance().PrintLogD(TAG, "Unexpected message received");
            insertLogInDb(msgToSent, msgReceived, idDispositivoStr, idPerifericaFidelitas, "Unexpected message received");
            sendAlarmListener.onSendAlarmError("Unexpected message received");
        }

        // Passa al prossimo allarme in coda, o chiude il socket se la coda e' vuota
        tryCloseSocketConnection();
    }

    @Override
    public void onMessageError(String error) {
        DebugLog.GetInstance().PrintLogD(TAG, "onMessageError: " + error);
        insertLogInDb(msgToSent, msgReceived, idDispositivoStr, idPerifericaFidelitas, "Errore ricezione messaggio conferma: " + error);
        // A failed read of the reply is handled like a failed write: the same message is resent
        // while attempts remain.
        sendAlarmMsg();
    }

    @Override
    public void noMessageReceived() {
        DebugLog.GetInstance().PrintLogD(TAG, "noMessageReceived");
        insertLogInDb(msgToSent, msgReceived, idDispositivoStr, idPerifericaFidelitas, "Conferma ricezione messaggio non arrivata");
        // A missing reply also uses up an attempt and triggers a resend of the same framed
        // message.
        sendAlarmMsg();
    }

    /**
     * Queued alarm data kept until makeAlarmMessage turns it into a framed message.
     */
    private class AllarmeSocket {
        TipoAllarme tipoAllarme;
        Double latitudine;
        Double longitudine;

        public AllarmeSocket(TipoAllarme _tipoAllarme, Double _latitudine, Double _longitudine) {
            tipoAllarme = _tipoAllarme;
            latitudine = _latitudine;
            longitudine = _longitudine;
        }

        public TipoAllarme getTipoAllarme() {
            return tipoAllarme;
        }

        public Double getLatitudine() {
            return latitudine;
        }

        public Double getLongitudine() {
            return longitudine;
        }
    }
}
