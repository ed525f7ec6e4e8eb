/*
 * Builds alarm text messages and sends them by SMS to a list of contacts, on one or two SIMs, and
 * can also ask a server to send them. Both public invia overloads fill the shared static fields
 * message1, message2, message3 and tipoAllarme from the alarm code, the operator's settings, the
 * position and, in one overload, nearby operators. They then call checkAndPrepareSims, which sets
 * serviceAvailable and the managers sm1 and sm2, and finally the private invia, which reads all of
 * these. SMS sends are posted to the main looper with a delay. Send results for the first message
 * come back to sentReceiver through PendingIntents made by getSentIntents.
 */
package it.zaldetia.gesiccontroller;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and method is static, so the class is used without instances, and each public invia
 * call replaces the message fields left by the previous one.
 */
public class SmsHandler {
    /**
     * The log calls in this class pass the literal "SMS_HANDLER" rather than this constant.
     */
    static final String LOGTAG = "SMS_HANDLER";
    //per la gestione di uno o due sim
    static List<Integer> sims;
    /**
     * Set by checkAndPrepareSims; the ids of subInfoList are copied into sims in list order, so
     * sims.get(0) backs sm1 and sims.get(1) backs sm2.
     */
    static SubscriptionManager mSubscriptionManager;
    static List<SubscriptionInfo> subInfoList;
    /**
     * True only when READ_PHONE_STATE is granted, at least one active subscription exists and
     * airplane mode is off; when false the private invia skips all SMS sends but may still reach
     * the server path.
     */
    static boolean serviceAvailable;
    // contesto usato per stringhe, receiver e pending intent
    static Context contesto;
    // dichiarazione di variabili che contengono il testo da inviare
    static String message1, message2, message3;
    /**
     * Contact-list text, rebuilt for every contact inside the SMS loop and again before the server
     * requests, so its value after invia depends on which path ran last.
     */
    static String message4;
    // riferimento al gestore della variabili di sistema
    static VariabiliGlobali variabiliGlobali = VariabiliGlobali.getVariabiliGlobali();
    // riferimento all'oggetto che gestisce l'archivio dati JSON
    static Archivio archivio = Archivio.getInstance();
    // riferimento al motore dell'app
    static ZaldetiaController zaldetiaController = ZaldetiaController.getInstance();
    // riferimento SmsManager per gestire l'invio dell'SMS
    static SmsManager sm1, sm2;
    /**
     * Copied from EnableDualSim on each send; both SIMs are used only when this is true and both
     * sm1 and sm2 are non-null.
     */
    private static boolean enable2Sim = false;

    /**
     * The same action string is used for the IntentFilter of sentReceiver and for the Intent
     * wrapped in each PendingIntent, so the two must stay equal for results to arrive.
     */
    static final String SENT = "SMS_SENT";
    /**
     * Only message1 sends carry PendingIntents, so only their results reach this receiver;
     * messages 2 to 4 pass null and are never logged here. Result codes not listed in the switch
     * produce no log entry.
     */
    private static final BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "n.d." stays in the log text when the broadcast lacks the extra that getSentIntents
            // normally adds.
            String num = "n.d.";
            String sim = "n.d.";
            if (intent.hasExtra("numero")) {
                num = intent.getStringExtra("numero");
            }
            if (intent.hasExtra("sim")) {
                sim = intent.getStringExtra("sim");
            }

            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Log_event.getInstance().insertLogEvent("SMS " + tipoAllarme + " INVIATO con " + sim + " A " + num);
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Log_event.getInstance().insertLogEvent("SMS " + tipoAllarme + " GENERIC FAILURE con " + sim + " A " + num);
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Log_event.getInstance().insertLogEvent("SMS " + tipoAllarme + " NO SERVICE con " + sim + " A " + num);
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Log_event.getInstance().insertLogEvent("SMS " + tipoAllarme + " NULL PDU con " + sim + " A " + num);
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Log_event.getInstance().insertLogEvent("SMS " + tipoAllarme + " RADIO OFF con " + sim + " A " + num);
                    break;
            }
        }
    };
    /**
     * Localized alarm label set by the public invia overloads; sentReceiver reads it when a result
     * arrives, not when the send was posted.
     */
    static String tipoAllarme;
    /**
     * Keeps sentReceiver from being registered again on later calls; registration uses the context
     * of the first call that reaches a send.
     */
    static boolean broadRegistered = false;
    /**
     * Request code for each PendingIntent, incremented per intent so that getBroadcast creates a
     * new PendingIntent with its own extras instead of matching an earlier one.
     */
    static int counter = 0;

    /**
     * Precondition: contesto, message1, message2 and message3 are non-null, which both public
     * overloads ensure before calling this. Contacts are read first, then up to four delayed SMS
     * are posted per contact, then the server path is decided.
     */
    private static void invia() {
        DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "INVIANDO SMS");
        DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "NUMERO CARATTERI SMS1: " + message1.length());
        DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "NUMERO CARATTERI SMS2: " + message2.length());
        DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "NUMERO CARATTERI SMS3: " + message3.length());
        // Lambdas can capture only effectively final locals, so the static texts are copied into
        // finals here.
        final String msg1 = message1, msg2 = message2, msg3 = message3;
        // richiede all'archivio l'array JSON con i riferimenti da avvisare
        JSONArray elencoReferenti = GruppiSwitching.getNumeri(contesto);
        // An empty group list falls back to every stored number, so an alarm still has recipients
        // when the active group has none.
        if (elencoReferenti.length() == 0) {
            // recupero i numeri con accesso al dato indipendentemente da quale sia il gruppo attivo
            elencoReferenti = archivio.leggiNumeri();
        }
        // se c'è un sim, procede all'invio dell'SMS, altrimenti lancia un messaggio
        if (serviceAvailable) {

            // The flag is set before the call, so a failure inside registerReceiver is not retried
            // on later alarms.
            if(!broadRegistered) {
                broadRegistered = true;
                // Android 13 and later accept an explicit exported flag here, and apps targeting
                // Android 14 must pass one when registering for non-system broadcasts.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    contesto.registerReceiver(sentReceiver, new IntentFilter(SENT), Context.RECEIVER_EXPORTED);
                }
                else {
                    contesto.registerReceiver(sentReceiver, new IntentFilter(SENT));
                }
            }

            // Read on every call, so a change to the dual-SIM setting takes effect at the next
            // alarm.
            enable2Sim = variabiliGlobali.EnableDualSim == 1;

            // The try sits inside the loop, so one bad entry is logged and the remaining contacts
            // are still processed.
            for (int i = 0; i < elencoReferenti.length(); i++) {
                try {
                    JSONObject numero = elencoReferenti.getJSONObject(i);
                    DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "SMS :" + numero);
                    DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "messaggio1 :" + message1);
                    DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "messaggio2 :" + message2);

                    if (numero != null) {
                        // scarta i numeri che iniziano con 0
                        char primo = numero.getString("numero").charAt(0);
                        if (primo != '0') {
                            //invia l'SMS
                            //variabile finale con il numero da usare negli invii ritardati
                            final String singoliNumero = numero.getString("intPrefix") + numero.getString("numero");
                            // All sends are posted to the main looper with the same 500 ms delay,
                            // so for each contact they run in posting order: message1, message3,
                            // message2, message4. The lambdas use the texts taken when invia started,
                            // and read sm1/sm2 when they run, not when they are posted.
                            Handler handler = new Handler(Looper.getMainLooper());
                            // With dual SIM active the same text goes out once from each SIM, so
                            // the contact receives message1 twice.
                            handler.postDelayed(() -> {
                                        try {
                                            if (sm1 != null && sm2 != null && enable2Sim) {
                                                // Two single-element lists are returned, tagged "SIM
                                                // 1" and "SIM 2", so sentReceiver can tell which SIM
                                                // each result belongs to.
                                                ArrayList<ArrayList<PendingIntent>> pendingIntents = getSentIntents(2, singoliNumero);
                                                ArrayList<PendingIntent> sentPI1 = pendingIntents.get(0);
                                                ArrayList<PendingIntent> sentPI2 = pendingIntents.get(1);
                                                // divideMessage splits the text into parts that fit
                                                // one SMS each; sendMultipartTextMessage sends them
                                                // as one concatenated message, and the null delivery
                                                // list means no delivery report is requested.
                                                ArrayList<String> parts1 = sm1.divideMessage(msg1);
                                                ArrayList<String> parts2 = sm2.divideMessage(msg1);
                                                sm1.sendMultipartTextMessage(singoliNumero, null, parts1, sentPI1, null);
                                                sm2.sendMultipartTextMessage(singoliNumero, null, parts2, sentPI2, null);
                                            } else if (sm1 != null) {
                                                ArrayList<PendingIntent> sentPI1 = (ArrayList<PendingIntent>) getSentIntents(1, singoliNumero).get(0);
                                                ArrayList<String> parts1 = sm1.divideMessage(msg1);
                                                sm1.sendMultipartTextMessage(singoliNumero, null, parts1, sentPI1, null);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            Log_event.getInstance().insertLogEvent("Exception invio SMS 1: " + ex.getMessage());
                                        }
                                    },
                                    500);

                            // Texts of three characters or fewer count as empty and are not sent,
                            // e.g. "" or a lone "\n"; when EnableMittenteSMS is 1 and the map link
                            // is present, message3 always passes.
                            if (message3.length() > 3) {
                                DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "invio anche sms 3");
                                Handler handler3 = new Handler(Looper.getMainLooper());
                                handler3.postDelayed(() -> {
                                            try {
                                                if (sm1 != null && sm2 != null && enable2Sim) {
                                                    //lista oggetti che rappresentano le varie parti di message 3
                                                    ArrayList<String> parts1 = sm1.divideMessage(msg3);
                                                    ArrayList<String> parts2 = sm2.divideMessage(msg3);
                                                    // Null sent intents mean no result broadcast for
                                                    // message3.
                                                    sm1.sendMultipartTextMessage(singoliNumero, null, parts1, null, null);
                                                    sm2.sendMultipartTextMessage(singoliNumero, null, parts2, null, null);
                                                } else if (sm1 != null) {
                                                    //lista oggetti che rappresentano le varie parti di message 3
                                                    ArrayList<String> parts = sm1.divideMessage(msg3);
                                                    sm1.sendMultipartTextMessage(singoliNumero, null, parts, null, null);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                Log_event.getInstance().insertLogEvent("Exception invio SMS 3: " + ex.getMessage());
                                            }
                                        },
                                        500);
                            }

                            // The overload without nearby operators sets message2 to "", so this
                            // branch is skipped; the else log only records that message2 is
                            // absent, while message3 and message4 are decided separately.
                            if (message2.length() > 3) {
                                DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "invio anche sms 2");
                                Handler handler3 = new Handler(Looper.getMainLooper());
                                handler3.postDelayed(() -> {
                                            try {
                                                if (sm1 != null && sm2 != null && enable2Sim) {
                                                    //lista oggetti che rappresentano le varie parti di message 2
                                                    ArrayList<String> parts1 = sm1.divideMessage(msg2);
                                                    ArrayList<String> parts2 = sm2.divideMessage(msg2);
                                                    //invio
                                                    sm1.sendMultipartTextMessage(singoliNumero, null, parts1, null, null);
                                                    sm2.sendMultipartTextMessage(singoliNumero, null, parts2, null, null);
                                                } else if (sm1 != null) {
                                                    //lista oggetti che rappresentano le varie parti di message 2
                                                    ArrayList<String> parts1 = sm1.divideMessage(msg2);
                                                    sm1.sendMultipartTextMessage(singoliNumero, null, parts1, null, null);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                Log_event.getInstance().insertLogEvent("Exception invio SMS 2: " + ex.getMessage());
                                            }
                                        },
                                        500);
                            } else {
                                DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "invio solo sms 1");
                            }

                            // Every recipient gets the full list of names and numbers, built from
                            // all contacts including those skipped for a leading '0', and without
                            // the international prefix.
                            if (variabiliGlobali.EnableDestinatarioSMS == 1) {
                                message4 = contesto.getString(R.string.elenco_referenti) + "\n";
                                StringBuilder referenti = new StringBuilder();
                                // A missing nominativo or numero throws here, after message1 to
                                // message3 have already been posted for this contact, so only this
                                // contact's message4 is lost.
                                for (int j = 0; j < elencoReferenti.length(); j++) {
                                    JSONObject single = elencoReferenti.getJSONObject(j);
                                    referenti.append(single.getString("nominativo"))
                                            .append(" : ")
                                            .append(single.getString("numero"))
                                            .append("\n");
                                }
                                message4 += referenti.toString();
                                // The static message4 is overwritten by the next contact and by
                                // the server path before the 500 ms delay ends, so the lambda
                                // needs this local copy.
                                final String msg4 = message4;

                                DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "NUMERO CARATTERI SMS4: " + message4.length());
                                DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "invio anche sms 4");

                                Handler handler4 = new Handler(Looper.getMainLooper());
                                handler4.postDelayed(() -> {
                                            try {
                                                if (sm1 != null && sm2 != null && enable2Sim) {

                                                    //lista oggetti che rappresentano le varie parti di message 4
                                                    ArrayList<String> parts1 = sm1.divideMessage(msg4);
                                                    ArrayList<String> parts2 = sm2.divideMessage(msg4);
                                                    //invio
                                                    sm1.sendMultipartTextMessage(singoliNumero, null, parts1, null, null);
                                                    sm2.sendMultipartTextMessage(singoliNumero, null, parts2, null, null);

                                                } else if (sm1 != null) {
                                                    //lista oggetti che rappresentano le varie parti di message 4
                                                    ArrayList<String> parts1 = sm1.divideMessage(msg4);
                                                    sm1.sendMultipartTextMessage(singoliNumero, null, parts1, null, null);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                Log_event.getInstance().insertLogEvent("Exception invio SMS 4: " + ex.getMessage());
                                            }
                                        },
                                        500);
                            }
                        }
                        else{
                            // Numbers starting with '0' get no SMS but are logged, so a bad entry
                            // can be found in the event log.
                            DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "non è numero cellulare valido");
                            Log_event.getInstance().insertLogEvent("Numero cellulare non valido per invio SMS: " + numero.getString("numero"));
                        }
                    }
                } catch (Exception e) {
                    DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "errore sms");
                    e.printStackTrace();
                    Log_event.getInstance().insertLogEvent("Exception invio SMS: " + e.getMessage());
                }
            }
        } else {
            // Posting to the main looper lets the toast be created on a thread with a looper
            // whatever thread invia runs on.
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> Toast.makeText(contesto, "SIM non presente o telefono in modalità aereo", Toast.LENGTH_LONG).show(), 1000);

            Log_event.getInstance().insertLogEvent("Impossibile inviare SMS allarme: SIM non presente o telefono in modalità aereo");
        }

        // Se serve, si invia anche al server l'SMS
        if (variabiliGlobali.SmsOnServerEnabled == 1) {
            if (!zaldetiaController.isPhoneLineAvailable()) {
                // c'è connessione dati?
                if (CommonClass.GetInstance(contesto).getNetworkState()) {
                    DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "richiedi invio sms al server");
                    Log_event.getInstance().insertLogEvent("Richiesta invio SMS allarme al server");

                    try {
                        if (variabiliGlobali.EnableDestinatarioSMS == 1) {
                            // Rebuilt here so that message4 is "" when the contact list is
                            // disabled, instead of keeping the last text from the SMS loop.
                            message4 = contesto.getString(R.string.elenco_referenti) + "\n";
                            StringBuilder referenti = new StringBuilder();
                            for (int j = 0; j < elencoReferenti.length(); j++) {
                                JSONObject single = elencoReferenti.getJSONObject(j);
                                referenti.append(single.getString("nominativo"))
                                        .append(" : ")
                                        .append(single.getString("numero"))
                                        .append("\n");
                            }
                            message4 += referenti.toString();
                        } else {
                            message4 = "";
                        }
                        // Unlike the SMS loop, the try wraps the whole loop, so an entry with a
                        // missing key or an empty number stops the requests for every later
                        // contact.
                        for (int j = 0; j < elencoReferenti.length(); j++) {
                            JSONObject single = elencoReferenti.getJSONObject(j);
                            if (single != null) {
                                // scarta i numeri che iniziano con 0
                                char p = single.getString("numero").charAt(0);
                                if (p != '0') {
                                    // Messages are passed in the order message1, message3,
                                    // message2, message4, the same order the SMS are posted in.
                                    Server.getInstance().sendSMS(single.getString("intPrefix"), single.getString("numero"), message1, message3, message2, message4);
                                }
                            }
                        }
                    } catch (JSONException | StringIndexOutOfBoundsException e) {
                        e.printStackTrace();
                        Log_event.getInstance().insertLogEvent("Exception invio SMS al server: " + e.getMessage());
                    }
                } else {
                    Log_event.getInstance().insertLogEvent("Connessione dati non disponibile. Impossibile inviare SMS allarme al server");
                }
            } else {
                Log_event.getInstance().insertLogEvent("Connessione telefonica disponibile. Richiesta invio SMS al server non eseguita");
            }
        } else {
            DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "invio sms al server disabilitato");
        }
    }

    /**
     * Returns size lists holding one PendingIntent each, for SIM i+1 at index i. Example: size 2
     * with counter at 5 uses request codes 5 and 6, tags "SIM 1" and "SIM 2", and leaves counter
     * at 7.
     */
    private static ArrayList<ArrayList<PendingIntent>> getSentIntents(int size, String singoliNumero) {
        ArrayList<ArrayList<PendingIntent>> pendingIntents = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            ArrayList<PendingIntent> sentPIs = new ArrayList<>();

            Intent sentIntent = new Intent(SENT);
            sentIntent.putExtra("numero", singoliNumero);
            sentIntent.putExtra("sim", "SIM " + (i + 1));

            PendingIntent piSent;
            // From API 31 a PendingIntent must declare FLAG_IMMUTABLE or FLAG_MUTABLE or creation
            // throws; immutable is enough because the system only reads the extras.
            if (Build.VERSION.SDK_INT >= 31){
                piSent = PendingIntent.getBroadcast(contesto, counter, sentIntent, PendingIntent.FLAG_IMMUTABLE);
            }
            else{
                piSent = PendingIntent.getBroadcast(contesto, counter, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            sentPIs.add(piSent);
            pendingIntents.add(sentPIs);

            counter++;
        }
        return pendingIntents;
    }


    /**
     * Builds message1 with alarm label, timestamp, operator data and possibly the position,
     * message3 with position and/or detail text, and message2 with up to three nearby operators.
     * text and operatoriVicini must not be null.
     */
    public static void invia(boolean trovato, double lat, double lon, int typeAlarm, String text, Context context, JSONArray operatoriVicini){
        // contestualizza il contesto della classe SmsHandler
        message3 = "";
        // contesto must be set before any getString call and before the private invia, which uses
        // it for strings, receiver and PendingIntents.
        contesto = context;
        // imposta la data per la formattazione
        DateFormat formatoData = new SimpleDateFormat("EEE dd/MM/yyyy HH:mm", Locale.getDefault());
        //checking SIM card number
        checkAndPrepareSims(context);
        // identifica il tipo di allarme
        switch (typeAlarm) {
            // Codes 101, 103 and 104 select their labels; any other code, including ones not
            // listed, falls to the manual label.
            case 101:
                tipoAllarme = contesto.getString(R.string.allarme_immobile);
                message1 = contesto.getString(R.string.allarme_immobile);
                break;
            case 103:
                tipoAllarme = contesto.getString(R.string.allarme_caduta);
                message1 = contesto.getString(R.string.allarme_caduta);
                break;
            case 104:
                tipoAllarme = contesto.getString(R.string.allarme_vocale);
                message1 = contesto.getString(R.string.allarme_vocale);
                break;
            default:
                tipoAllarme = contesto.getString(R.string.allarme_manuale);
                message1 = contesto.getString(R.string.allarme_manuale);
                break;
        }
        message1 += ("\n");
        message1 += contesto.getString(R.string.inviato_il) + formatoData.format(new Date()) + "\n";
        // richiede all'archivio JSON i dati dell'operatore
        JSONObject operatore = Archivio.getInstance().leggiImpostazioni();
        // costruisce il primo messaggio per i riferimenti
        try {
            message1 += (contesto.getString(R.string.operatore) + operatore.getString("nome") + " " + operatore.getString("cognome"));
            message1 += "\n";
            message1 += (contesto.getString(R.string.tel) + operatore.getString("cellulare"));
            message1 += ("\n");
            if (variabiliGlobali.EnableMittenteSMS == 1) {
                message1 += contesto.getString(R.string.azienda) + operatore.getString("azienda");
                message1 += ("\n");
            }
        } catch (JSONException e) {
            DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "impostazioni vuote");
            e.printStackTrace();
        }
        // inserisce i dati della posizione nei messaggi, se del caso
        if (variabiliGlobali.EnableMittenteSMS == 1) {
            // setta il messaggio con mittente SMS
            if (trovato) {
                // Double.toString formats the coordinates, e.g. lat 45.5 and lon 9.2 give the
                // query "45.5,9.2".
                message3 = ("https://maps.google.com/?q=" + lat + "," + lon);
            } else {
                message3 = (contesto.getString(R.string.posizione_non_disponibile));
            }
            message3 += ("\n\n");
            //aggiungo dettaglio se disponibile
            if (!text.isEmpty()) {
                message3 += (text);
                message3 += ("\n");
            }
        } else {
            // setta il messagio senza mittente SMS
            if (trovato) {
                message1 += ("https://maps.google.com/?q=" + lat + "," + lon);
            } else {
                message1 += contesto.getString(R.string.posizione_non_disponibile);
            }
            message1 += ("\n");

            if (!text.isEmpty()) {
                message3 = (text);
                message3 += ("\n");
            }
        }
        // compone il secondo messaggio con l'elenco degl operatori vicini
        message2 = contesto.getString(R.string.operatori_vicini) + "\n";
        StringBuilder vicini = new StringBuilder();
        // Every entry is visited, but the check keeps only the first three.
        for (int i = 0; i < operatoriVicini.length(); i++) {
            // contiene fino a tre operatori
            if (i < 3) {
                try {
                    JSONObject distaccato = operatoriVicini.getJSONObject(i);
                    vicini.append(distaccato.getString("nome") + " " + distaccato.getString("cognome"));
                    // A cellulare of "0" is shown as " : n.a.", e.g. "Name Surname : n.a.".
                    if (!distaccato.getString("cellulare").equals("0")) {
                        vicini.append(" : ").append(distaccato.getString("cellulare"));
                    } else {
                        vicini.append(" : n.a.");
                    }
                    vicini.append("\n");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        message2 += vicini.toString();

        // invia l'SMS ai riferimenti
        invia();
    }


    /**
     * Same texts as the overload above, without nearby operators; message2 is left empty so the
     * private invia sends no second message.
     */
    public static void invia(boolean trovato, double lat, double lon, int typeAlarm, String text, Context context){
        // contestualizza il contesto della classe SmsHandler
        contesto = context;
        // imposta la data per la formattazione
        DateFormat formatoData = new SimpleDateFormat("EEE dd/MM/yyyy HH:mm", Locale.getDefault());
        //checking SIM card number
        checkAndPrepareSims(context);
        // Reset because the position branch below appends with +=, which would otherwise add to
        // the previous alarm's text.
        message3 = "";

        // identifica il tipo di allarme
        switch (typeAlarm) {
            case 101:
                tipoAllarme = contesto.getString(R.string.allarme_immobile);
                message1 = contesto.getString(R.string.allarme_immobile);
                break;
            case 103:
                tipoAllarme = contesto.getString(R.string.allarme_caduta);
                message1 = contesto.getString(R.string.allarme_caduta);
                break;
            case 104:
                tipoAllarme = contesto.getString(R.string.allarme_vocale);
                message1 = contesto.getString(R.string.allarme_vocale);
                break;
            default:
                tipoAllarme = contesto.getString(R.string.allarme_manuale);
                message1 = contesto.getString(R.string.allarme_manuale);
                break;
        }
        message1 += ("\n");
        message1 += contesto.getString(R.string.inviato_il) + formatoData.format(new Date())+"\n";
        // richiede all'archivio JSON i dati dell'operatore
        JSONObject operatore = Archivio.getInstance().leggiImpostazioni();
        try {
            message1 += (contesto.getString(R.string.operatore) + operatore.getString("nome") + " " + operatore.getString("cognome"));
            message1 += ("\n");
            message1 += (contesto.getString(R.string.tel) + operatore.getString("cellulare"));
            message1 += ("\n");
            if (variabiliGlobali.EnableMittenteSMS == 1) {
                message1 += contesto.getString(R.string.azienda) + operatore.getString("azienda");
                message1 += ("\n");
            }
        } catch (JSONException e) {
            DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "impostazioni vuote");
            e.printStackTrace();
        }

        // inserisce i dati della posizione nei messaggi, se del caso
        if (variabiliGlobali.EnableMittenteSMS == 1) {
            // setta il messaggio con mittente SMS
            if (trovato) {
                // Appends to the "" set above.
                message3 += ("https://maps.google.com/?q=" + lat + "," + lon);
            } else {
                message3 += (contesto.getString(R.string.posizione_non_disponibile));
            }
            message3 += ("\n\n");

            if (!text.isEmpty()) {
                message3 += (text);
                message3 += ("\n");
            }

        } else {
            // setta il messagio senza mittente SMS
            if (trovato) {
                message1 += "https://maps.google.com/?q=" + lat + "," + lon;
            } else {
                message1 += (contesto.getString(R.string.posizione_non_disponibile));
            }
            message1 += ("\n");
            if (!text.isEmpty()) {
                message3 = (text);
                message3 += ("\n");
            }
        }
        // il messaggio non prevede riferimenti ad altri operatori
        message2 = "";
        // invia l'SMS ai riferimenti
        invia();
    }

    /**
     * Resets sims and serviceAvailable on every call. On the early returns sm1 and sm2 keep the
     * values from an earlier call, which the private invia does not use while serviceAvailable is
     * false.
     */
    public static void checkAndPrepareSims(Context context){
        //checking SIM card number
        sims = new ArrayList<>();
        serviceAvailable = true;
        mSubscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // getActiveSubscriptionInfoList needs READ_PHONE_STATE, so without it the method stops
        // before calling it.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            serviceAvailable = false;
            return;
        }
        // Can return null, which the next check treats like an empty list.
        subInfoList = mSubscriptionManager.getActiveSubscriptionInfoList();
        DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "subInfoList: " + subInfoList);
        if(subInfoList ==null || subInfoList.isEmpty() || isAirplaneModeOn(context)) {
            serviceAvailable = false;
            return;
        }

        for(int i=0 ;i< subInfoList.size(); i++){
            DebugLog.GetInstance().PrintLogD("SMS_HANDLER", "sim: " + subInfoList.get(i).getSubscriptionId());
            sims.add(subInfoList.get(i).getSubscriptionId());
        }
        // With more than two active subscriptions only the first two are used.
        if(sims.size()>1) {
            // From API 31 the SmsManager is obtained from the system service and tied to a
            // subscription with createForSubscriptionId; older levels use the static factory.
            if(Build.VERSION.SDK_INT >= 31) {
                sm1 = context.getSystemService(SmsManager.class).createForSubscriptionId(sims.get(0));
                sm2 = context.getSystemService(SmsManager.class).createForSubscriptionId(sims.get(1));
            }
            else {
                sm1 = SmsManager.getSmsManagerForSubscriptionId(sims.get(0));
                sm2 = SmsManager.getSmsManagerForSubscriptionId(sims.get(1));
            }
        }
        else{
            if(Build.VERSION.SDK_INT >= 31) {
                sm1 = context.getSystemService(SmsManager.class).createForSubscriptionId(sims.get(0));
            }
            else {
                sm1 = SmsManager.getSmsManagerForSubscriptionId(sims.get(0));
            }
            // sm2 is cleared so that the dual-SIM branch in the private invia is not taken even
            // when EnableDualSim is 1.
            sm2 = null;
        }
    }

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, so the device is then treated as not in airplane mode.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
