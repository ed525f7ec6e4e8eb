/*
 * Records app events in a local log table and uploads them to the server. Each event is a fixed
 * string constant, and a switch maps it to a category code from "1" to "6". The insert methods
 * store that code with the event text, the current time in milliseconds and a version number: the
 * one read from Archivio plus one. The upload method reads every stored row through Database,
 * turns the rows into a JSON array and passes it to Server in one call. All work goes through the
 * single instance returned by getInstance.
 */
package it.zaldetia.gesiccontroller.log;

import android.os.Bundle;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.Server;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Log_event {

    //region *** CATEGORIE EVENTI ***
    public static final String CATEGORIA_ALLARMI = "1";//Allarmi
    /**
     * Each category is a code string paired with a display name; eventoToCategoria returns only
     * the codes, and the code is what gets stored with each row.
     */
    public static final String CATEGORIA_ALLARMI_NOME = "allarmi";//Allarmi
    public static final String CATEGORIA_STATI_APP = "2";//Stati app
    public static final String CATEGORIA_STATI_APP_NOME = "stati app";//Stati app
    public static final String CATEGORIA_ZONE = "3";//Zone
    public static final String CATEGORIA_ZONE_NOME = "zone";//Zone
    public static final String CATEGORIA_NOTIFICHE = "4";//Notifiche
    public static final String CATEGORIA_NOTIFICHE_NOME = "notifiche";//Notifiche
    public static final String CATEGORIA_DEBUG = "5";//Debug
    public static final String CATEGORIA_DEBUG_NOME = "debug";//Debug
    /**
     * Code "6" is the fallback that eventoToCategoria returns for any string matching none of its
     * case labels.
     */
    public static final String CATEGORIA_VARIE = "6";//Varie
    public static final String CATEGORIA_VARIE_NOME = "varie";//Varie
    //endregion *** CATEGORIE EVENTI ***

    //region *** EVENTI ***
    //ALLARMI
    public static final String EVENTO_INIZIO_COUNTDOWN_PRE_IMM = "inizio countdown pre immobilita";
    /**
     * Every event constant is both the text stored in the log row and a case label in
     * eventoToCategoria, so values must stay distinct (a duplicate would be a duplicate case label
     * at compile time); changing a value changes the text sent to the server for that event. The
     * block comments here do not set the category; only the switch does.
     */
    public static final String EVENTO_STOP_COUNTDOWN_PRE_IMM = "stop countdown pre immobilita";
    public static final String EVENTO_FINE_COUNTDOWN_PRE_IMM = "fine countdown pre immobilita";
    public static final String EVENTO_INIZIO_COUNTDOWN_IMM = "inzio countdown immobilita";
    public static final String EVENTO_STOP_COUNTDOWN_IMM = "stop countdown immobilita";
    public static final String EVENTO_FINE_COUNTDOWN_IMM = "fine countdown immobilita";
    public static final String EVENTO_INIZIO_COUNTDOWN_VOCALE = "inzio countdown vocale";
    public static final String EVENTO_STOP_COUNTDOWN_VOCALE = "stop countdown vocale";
    public static final String EVENTO_FINE_COUNTDOWN_VOCALE = "fine countdown vocale";
    public static final String EVENTO_INIZIO_COUNTDOWN_PRE_CADUTA = "inizio countdown caduta";
    public static final String EVENTO_STOP_COUNTDOWN_PRE_CADUTA = "stop countdown caduta";
    public static final String EVENTO_FINE_COUNTDOWN_PRE_CADUTA = "fine countdown caduta";
    public static final String EVENTO_CADUTA_ANNULLATA_ORIENTAMENTO = "caduta annullata per orientamento telefono";
    public static final String EVENTO_ALLARME_INVIATO_CADUTA = "allarme inviato caduta";
    public static final String EVENTO_ALLARME_INVIATO_IMM = "allarme inviato immobilita";
    public static final String EVENTO_ALLARME_INVIATO_MANUALE = "allarme inviato manuale";
    public static final String EVENTO_ALLARME_INVIATO_VOCALE = "allarme inviato vocale";
    public static final String EVENTO_ALLARME_INVIATO_ZONA_ROSSA = "allarme inviato zona rossa";
    public static final String EVENTO_BATTERY_LOW_PHONE = "battery low phone";
    public static final String EVENTO_BATTERY_OKAY_PHONE = "battery okay phone";
    public static final String EVENTO_POWER_OFF_PHONE = "power off phone";
    public static final String EVENTO_SERVICE_ANCORA_ATTIVO = "zaldetia main service ancora attivo";
    public static final String EVENTO_ALLARME_ESCI_ZONA_ROSSA = "allarme avviso uscita zona rossa";
    public static final String EVENTO_FAIL_CARICAMENTO_HOLIDAYS = "fallito caricamento festività";
    /**
     * Although declared with the alarm events, this maps to the app-state code "2".
     */
    public static final String EVENTO_FAIL_UPDATE_RECOVERY = "recupero aggiornamento app fallito";
    //STATI APP
    public static final String EVENTO_ON_CREATE_MAIN_ACTIVITY = "on create main activity";
    /**
     * The activity, service, intent, location and client events in this block map to debug code
     * "5". EVENTO_ON_CREATE_SERVICE is the exception: it maps to "2", together with the
     * hands-free, connect, login, exit, foreground and update events.
     */
    public static final String EVENTO_ON_START_MAIN_ACTIVITY = "on start main activity";
    public static final String EVENTO_ON_RESUME_MAIN_ACTIVITY = "on resume main activity";
    public static final String EVENTO_ON_PAUSE_MAIN_ACTIVITY = "on pause main activity";
    public static final String EVENTO_ON_STOP_MAIN_ACTIVITY = "on stop main activity";
    public static final String EVENTO_ON_DESTROY_MAIN_ACTIVITY = "on destroy main activity";
    public static final String EVENTO_ON_HANDLE_INTENT = "on handle intent service";
    public static final String EVENTO_ON_CREATE_SERVICE = "on create foreground service";
    public static final String EVENTO_ON_START_COMMAND_SERVICE = "on start command service";
    public static final String EVENTO_ON_TASK_REMOVED_SERVICE = "on task removed service";
    public static final String EVENTO_ON_DESTROY_SERVICE = "on destroy service";
    public static final String EVENTO_INIT_GOOGLE_CLIENT = "google client init";
    public static final String EVENTO_GOOGLE_CLIENT_ONCONNECTED = "google client on connected";
    public static final String EVENTO_GOOGLE_CLIENT_ON_CONNECTECTION_SUSP = "google client on connection suspended";
    public static final String EVENTO_GOOGLE_CLIENT_ON_CONNECTECTION_FAILED = "google client on connection failed";
    public static final String EVENTO_START_LOCATION_UPDATE = "start location update";
    public static final String EVENTO_STOP_LOCATION_UPDATE = "stop location update";
    public static final String EVENTO_RECEIVER_POSIZIONE = "broadcast receiver posizione";
    public static final String EVENTO_INVIO_POSIZIONE_SERVER = "invio posizione server";
    public static final String EVENTO_RISPOSTA_POSIZIONE_SERVER = "risposta posizione server";
    public static final String EVENTO_FAILURE_POSIZIONE_SERVER = "risposta failure posizione server";
    public static final String EVENTO_VIVAVOCE_CONNESSO = "vivavoce connesso";
    public static final String EVENTO_VIVAVOCE_DISCONNESSO = "vivavoce disconnesso";
    public static final String EVENTO_APP_AVVIATA = "app avviata";
    public static final String EVENTO_MOVE_CONNESSO = "mOve connesso";
    public static final String EVENTO_MOVE_DISCONNESSO_SGN = "mOve disconnesso da perdita segnale";
    public static final String EVENTO_MOVE_DISCONNESSO_EXIT_APP = "mOve disconnesso uscita app";
    public static final String EVENTO_MOVE_DISCONNESSO_MENU = "mOve disconnesso da menù";
    public static final String EVENTO_MOVE_DISCONNESSO_BLE = "mOve disconnesso da ble off";
    public static final String EVENTO_LOGIN = "login";
    public static final String EVENTO_LOGOUT = "logout";
    public static final String EVENTO_USCITA_ANOMALA_APP = "uscita anomala app";
    public static final String EVENTO_USCITA_APP = "uscita app";
    public static final String EVENTO_ENTRO_FOREGROUND = "entro in foreground";
    public static final String EVENTO_ENTRO_BACKGROUND = "entro in background";
    public static final String EVENTO_UPDATE_AVAILABLE = "aggiornamento app disponibile";
    public static final String EVENTO_UPDATE_STARTED = "aggiornamento app avviato";
    public static final String EVENTO_UPDATE_EXECUTED = "eseguito aggiornamento app";
    public static final String EVENTO_UPDATE_REFUSED = "aggiornamento app rifiutato";
    public static final String EVENTO_UPDATE_READY_TO_INSTALL = "aggiornamento app disponibile per installazione";
    public static final String EVENTO_UPDATE_INSTALL_FAIL = "installazione aggiornamento app fallita";
    //ZONE
    public static final String EVENTO_ENTRATA_ZONA_VERDE = "entrata zona verde";
    public static final String EVENTO_USCITA_ZONA_VERDE = "uscita zona verde";
    public static final String EVENTO_ENTRATA_ZONA_BIANCA = "entrata zona bianca";
    public static final String EVENTO_USCITA_ZONA_BIANCA = "uscita zona bianca";
    public static final String EVENTO_ENTRATA_ZONA_ROSSA = "entrata zona rossa";
    public static final String EVENTO_USCITA_ZONA_ROSSA = "uscita zona rossa";
    public static final String EVENTO_USCITA_ZONA_ROSSA_CHIUSURA_AGESIC = "uscita zona rossa per chiusura app da notifica";
    public static final String EVENTO_JUMP_ZONA_ROSSA = "jump zona rossa";
    /**
     * Although declared with the zone events, this maps to debug code "5", not to zone code "3".
     */
    public static final String EVENTO_FAILURE_SELECT_ALLARME = "non trovato alcun allarme zona rossa attivo";
    //ZONE - GRUPPI
    public static final String EVENTO_ENTRATA_ZONA_GRUPPO = "entrata zona gruppo";
    /**
     * Group zone entry and exit share zone code "3" with the coloured zones.
     */
    public static final String EVENTO_USCITA_ZONA_GRUPPO = "uscita zona gruppo";
    //NOTIFICHE
    public static final String EVENTO_NOTIFICA_DI_SERVIZIO_RICEVUTA = "notifica di servizio ricevuta";
    /**
     * Each received and response notification event in this block, version events included, maps
     * to code "4".
     */
    public static final String EVENTO_NOTIFICA_DI_SERVIZIO_RISPOSTA = "notifica di servizio risposta";
    public static final String EVENTO_NOTIFICA_LOCALIZZAZIONE_RICEVUTA = "notifica localizzazione ricevuta";
    public static final String EVENTO_NOTIFICA_LOCALIZZAZIONE_RISPOSTA = "notifica localizzazione risposta";
    public static final String EVENTO_NOTIFICA_AGGIORNAMENTO_ZONE_RICEVUTA = "notifica aggiornamento zone ricevuta";
    public static final String EVENTO_NOTIFICA_AGGIORNAMENTO_ZONE_RISPOSTA = "notifica aggiornamento zone risposta";
    public static final String EVENTO_NOTIFICA_AGGIORNAMENTO_NUMERI_RICEVUTA = "notifica aggiornamento numeri ricevuta";
    public static final String EVENTO_NOTIFICA_AGGIORNAMENTO_NUMERI_RISPOSTA = "notifica aggiornamento numeri risposta";
    public static final String EVENTO_NOTIFICA_AGGIORNAMENTO_DATI_RICEVUTA = "notifica aggiornamento dispositivo ricevuta";
    public static final String EVENTO_NOTIFICA_AGGIORNAMENTO_DATI_RISPOSTA = "notifica aggiornamento dispositivo risposta";
    public static final String EVENTO_NOTIFICA_LOG_RICEVUTA = "notifica log ricevuta";
    public static final String EVENTO_NOTIFICA_LOG_RISPOSTA = "notifica log risposta";

    public static final String EVENTO_NOTIFICA_VERSIONE_RICEVUTA = "notifica versione ricevuta";

    public static final String EVENTO_NOTIFICA_VERSIONE_RISPOSTA = "notifica versione risposta";

    /**
     * From here to the two dot events, the BLE address, nearby device, alarm send, offline state,
     * confirmation dialog and postpone events all map to debug code "5", although they follow the
     * notification block.
     */
    public static final String EVENTO_CHECK_BLE_ADDRESS = "check ble address server";
    public static final String EVENTO_INVIO_BLE_ADDRESS = "invio ble address server";
    public static final String EVENTO_SUCCESS_CHECK_BLE_ADDRESS = "risposta success check ble address server";
    public static final String EVENTO_SUCCESS_BLE_ADDRESS = "risposta success ble address server";
    public static final String EVENTO_FAILURE_CHECK_BLE_ADDRESS = "risposta failure check ble address server";
    public static final String EVENTO_FAILURE_BLE_ADDRESS = "risposta failure ble address server";

    public static final String EVENTO_INVIO_DISP_VICINI = "invio dispositivi vicini server";
    public static final String EVENTO_SUCCESS_DISP_VICINI = "risposta success dispositivi vicini server";
    public static final String EVENTO_FAILURE_DISP_VICINI = "risposta failure dispositivi vicini server";

    public static final String EVENTO_INVIO_ALLARME_MANUALE_SERVER = "invio allarme manuale server";
    public static final String EVENTO_RISPOSTA_ALLARME_MANUALE_SERVER = "risposta allarme manuale server";
    public static final String EVENTO_FAILURE_ALLARME_MANUALE_SERVER = "risposta failure allarme manuale server";

    public static final String EVENTO_INVIO_ALLARME_AUTOMATICO_SERVER = "invio allarme automatico server";
    public static final String EVENTO_RISPOSTA_ALLARME_AUTOMATICO_SERVER = "risposta allarme automatico server";
    public static final String EVENTO_FAILURE_ALLARME_AUTOMATICO_SERVER = "risposta failure allarme automatico server";

    public static final String EVENTO_INVIO_STATO_OFFLINE = "invio stato offline server";
    public static final String EVENTO_SUCCESS_STATO_OFFLINE = "risposta success stato offline server";
    public static final String EVENTO_FAILURE_STATO_OFFLINE = "risposta failure stato offline server";

    public static final String EVENTO_PREMUTO_SI_AVVIO_CON_CONFERMA = "premuto si avvio con conferma";
    public static final String EVENTO_CHIUSURA_AUTO_MODALE_AVVIO_CON_CONFERMA = "chiusura auto modale avvio con conferma";
    public static final String EVENTO_PREMUTO_NO_AVVIO_CON_CONFERMA = "premuto no avvio con conferma";

    public static final String EVENTO_PREMUTO_SI_CHIUSURA_CON_CONFERMA = "premuto si chiusura con conferma";
    public static final String EVENTO_CHIUSURA_AUTO_MODALE_CHIUSURA_CON_CONFERMA = "chiusura auto modale chiusura con conferma";
    public static final String EVENTO_PREMUTO_NO_CHIUSURA_CON_CONFERMA = "premuto no chiusura con conferma";

    public static final String EVENTO_PREMUTO_ANNULLA_POSTICIPA = "premuto annulla posticipa activity";

    public static final String EVENTO_PREMUTO_APPLICA_POSTICIPA = "premuto applica posticipa activity";
    public static final String EVENTO_PALLINO_ROSSO = "pallino rosso";
    public static final String EVENTO_PALLINO_VERDE = "pallino verde";

    //DEBUG
    public static final String EVENTO_INVIO_SMS = "invio sms";
    /**
     * Each SMS, clocking, zone send, jump and log list event in this block maps to debug code "5".
     */
    public static final String EVENTO_INVIO_TIMBRATURA = "invio timbratura al server";
    public static final String EVENTO_SUCCESS_TIMBRATURA = "risposta success invio timbratura al server";
    public static final String EVENTO_FAILURE_TIMBRATURA = "risposta failure invio timbratura al server";
    public static final String EVENTO_INVIO_ENTRATA_ZONA = "invio entrata zona server";
    public static final String EVENTO_SUCCESS_ENTRATA_ZONA = "risposta success entrata zona server";
    public static final String EVENTO_FAILURE_ENTRATA_ZONA = "risposta failure entrata zona server";
    public static final String EVENTO_INVIO_USCITA_ZONA = "invio uscita zona server";
    public static final String EVENTO_SUCCESS_USCITA_ZONA = "risposta success uscita zona server";
    public static final String EVENTO_FAILURE_USCITA_ZONA = "risposta failure uscita zona server";
    public static final String EVENTO_INVIO_JUMP_ZONA = "invio jump zona server";
    public static final String EVENTO_SUCCESS_JUMP_ZONA = "risposta success jump zona server";
    public static final String EVENTO_FAILURE_JUMP_ZONA = "risposta failure jump zona server";
    public static final String EVENTO_INVIO_LISTA_LOG_SERVER = "invio lista log server";
    public static final String EVENTO_RISPOSTA_LISTA_LOG_SERVER = "risposta lista log server";
    public static final String EVENTO_FAILURE_LISTA_LOG_SERVER = "risposta failure lista log server";

    //endregion *** EVENTI ***

    protected static final String LOGTAG = "LOG_EVENT";
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static Log_event instance = null;

    /**
     * Returns the single instance, creating it on the first call; the private constructor means no
     * other instance can be built outside this class.
     */
    public static Log_event getInstance() {
        if (instance == null) {
            instance = new Log_event();
        }
        return instance;
    }

    private Log_event() {
    }

    /**
     * Maps an event string to its category code by exact, case-sensitive string match. For example
     * "entrata zona verde" gives "3", "login" gives "2", and an undeclared text such as "prova"
     * matches no label and keeps the default "6".
     */
    private String eventoToCategoria(String evento) {

        String categoria = Log_event.CATEGORIA_VARIE;

        // A switch on a String throws NullPointerException when evento is null, so callers must
        // pass a non-null event.
        switch (evento) {
            // Zone entry, exit and jump events, group zones and the exit on app close included,
            // give zone code "3".
            case Log_event.EVENTO_ENTRATA_ZONA_BIANCA:
            case Log_event.EVENTO_ENTRATA_ZONA_GRUPPO:
            case Log_event.EVENTO_ENTRATA_ZONA_ROSSA:
            case Log_event.EVENTO_ENTRATA_ZONA_VERDE:
            case Log_event.EVENTO_USCITA_ZONA_BIANCA:
            case Log_event.EVENTO_USCITA_ZONA_GRUPPO:
            case Log_event.EVENTO_USCITA_ZONA_ROSSA:
            case Log_event.EVENTO_USCITA_ZONA_VERDE:
            case Log_event.EVENTO_JUMP_ZONA_ROSSA:
            case Log_event.EVENTO_USCITA_ZONA_ROSSA_CHIUSURA_AGESIC:
                categoria = Log_event.CATEGORIA_ZONE;
                break;
            // Countdown start, stop and end, fall cancellation, alarm sent, battery, power off,
            // service still active, red zone exit warning and holiday load failure events give
            // alarm code "1".
            case Log_event.EVENTO_ALLARME_ESCI_ZONA_ROSSA:
            case Log_event.EVENTO_ALLARME_INVIATO_CADUTA:
            case Log_event.EVENTO_ALLARME_INVIATO_IMM:
            case Log_event.EVENTO_ALLARME_INVIATO_MANUALE:
            case Log_event.EVENTO_ALLARME_INVIATO_VOCALE:
            case Log_event.EVENTO_ALLARME_INVIATO_ZONA_ROSSA:
            case Log_event.EVENTO_BATTERY_LOW_PHONE:
            case Log_event.EVENTO_BATTERY_OKAY_PHONE:
            case Log_event.EVENTO_INIZIO_COUNTDOWN_IMM:
            case Log_event.EVENTO_INIZIO_COUNTDOWN_PRE_CADUTA:
            case Log_event.EVENTO_INIZIO_COUNTDOWN_PRE_IMM:
            case Log_event.EVENTO_INIZIO_COUNTDOWN_VOCALE:
            case Log_event.EVENTO_CADUTA_ANNULLATA_ORIENTAMENTO:
            case Log_event.EVENTO_FINE_COUNTDOWN_IMM:
            case Log_event.EVENTO_FINE_COUNTDOWN_PRE_CADUTA:
            case Log_event.EVENTO_FINE_COUNTDOWN_PRE_IMM:
            case Log_event.EVENTO_FINE_COUNTDOWN_VOCALE:
            case Log_event.EVENTO_SERVICE_ANCORA_ATTIVO:
            case Log_event.EVENTO_POWER_OFF_PHONE:
            case Log_event.EVENTO_STOP_COUNTDOWN_PRE_IMM:
            case Log_event.EVENTO_STOP_COUNTDOWN_IMM:
            case Log_event.EVENTO_STOP_COUNTDOWN_PRE_CADUTA:
            case Log_event.EVENTO_STOP_COUNTDOWN_VOCALE:
            case Log_event.EVENTO_FAIL_CARICAMENTO_HOLIDAYS:
                categoria = Log_event.CATEGORIA_ALLARMI;
                break;
            // Server send results, lifecycle callbacks, location, dialog buttons and the two dot
            // events give debug code "5".
            case Log_event.EVENTO_FAILURE_DISP_VICINI:
            case Log_event.EVENTO_INVIO_DISP_VICINI:
            case Log_event.EVENTO_SUCCESS_DISP_VICINI:
            case Log_event.EVENTO_INVIO_TIMBRATURA:
            case Log_event.EVENTO_CHIUSURA_AUTO_MODALE_CHIUSURA_CON_CONFERMA:
            case Log_event.EVENTO_PREMUTO_SI_CHIUSURA_CON_CONFERMA:
            case Log_event.EVENTO_PREMUTO_NO_CHIUSURA_CON_CONFERMA:
            case Log_event.EVENTO_PREMUTO_APPLICA_POSTICIPA:
            case Log_event.EVENTO_PREMUTO_ANNULLA_POSTICIPA:
            case Log_event.EVENTO_CHIUSURA_AUTO_MODALE_AVVIO_CON_CONFERMA:
            case Log_event.EVENTO_PREMUTO_SI_AVVIO_CON_CONFERMA:
            case Log_event.EVENTO_PREMUTO_NO_AVVIO_CON_CONFERMA:
            case Log_event.EVENTO_CHECK_BLE_ADDRESS:
            case Log_event.EVENTO_INVIO_BLE_ADDRESS:
            case Log_event.EVENTO_FAILURE_CHECK_BLE_ADDRESS:
            case Log_event.EVENTO_FAILURE_BLE_ADDRESS:
            case Log_event.EVENTO_SUCCESS_CHECK_BLE_ADDRESS:
            case Log_event.EVENTO_SUCCESS_BLE_ADDRESS:
            case Log_event.EVENTO_FAILURE_POSIZIONE_SERVER:
            case Log_event.EVENTO_ON_START_COMMAND_SERVICE:
            case Log_event.EVENTO_FAILURE_TIMBRATURA:
            case Log_event.EVENTO_FAILURE_ALLARME_AUTOMATICO_SERVER:
            case Log_event.EVENTO_FAILURE_ALLARME_MANUALE_SERVER:
            case Log_event.EVENTO_ON_HANDLE_INTENT:
            case Log_event.EVENTO_ON_TASK_REMOVED_SERVICE:
            case Log_event.EVENTO_ON_DESTROY_SERVICE:
            case Log_event.EVENTO_ON_START_MAIN_ACTIVITY:
            case Log_event.EVENTO_INVIO_SMS:
            case Log_event.EVENTO_ON_RESUME_MAIN_ACTIVITY:
            case Log_event.EVENTO_ON_PAUSE_MAIN_ACTIVITY:
            case Log_event.EVENTO_ON_CREATE_MAIN_ACTIVITY:
            case Log_event.EVENTO_ON_STOP_MAIN_ACTIVITY:
            case Log_event.EVENTO_ON_DESTROY_MAIN_ACTIVITY:
            case Log_event.EVENTO_INIT_GOOGLE_CLIENT:
            case Log_event.EVENTO_GOOGLE_CLIENT_ONCONNECTED:
            case Log_event.EVENTO_GOOGLE_CLIENT_ON_CONNECTECTION_FAILED:
            case Log_event.EVENTO_GOOGLE_CLIENT_ON_CONNECTECTION_SUSP:
            case Log_event.EVENTO_START_LOCATION_UPDATE:
            case Log_event.EVENTO_STOP_LOCATION_UPDATE:
            case Log_event.EVENTO_RECEIVER_POSIZIONE:
            case Log_event.EVENTO_INVIO_POSIZIONE_SERVER:
            case Log_event.EVENTO_RISPOSTA_POSIZIONE_SERVER:
            case Log_event.EVENTO_SUCCESS_TIMBRATURA:
            case Log_event.EVENTO_INVIO_ALLARME_MANUALE_SERVER:
            case Log_event.EVENTO_INVIO_ALLARME_AUTOMATICO_SERVER:
            case Log_event.EVENTO_INVIO_ENTRATA_ZONA:
            case Log_event.EVENTO_INVIO_LISTA_LOG_SERVER:
            case Log_event.EVENTO_INVIO_USCITA_ZONA:
            case Log_event.EVENTO_INVIO_JUMP_ZONA:
            case Log_event.EVENTO_RISPOSTA_LISTA_LOG_SERVER:
            case Log_event.EVENTO_SUCCESS_ENTRATA_ZONA:
            case Log_event.EVENTO_FAILURE_LISTA_LOG_SERVER:
            case Log_event.EVENTO_FAILURE_ENTRATA_ZONA:
            case Log_event.EVENTO_SUCCESS_USCITA_ZONA:
            case Log_event.EVENTO_FAILURE_USCITA_ZONA:
            case Log_event.EVENTO_FAILURE_JUMP_ZONA:
            case Log_event.EVENTO_SUCCESS_JUMP_ZONA:
            case Log_event.EVENTO_SUCCESS_STATO_OFFLINE:
            case Log_event.EVENTO_INVIO_STATO_OFFLINE:
            case Log_event.EVENTO_FAILURE_STATO_OFFLINE:
            case Log_event.EVENTO_FAILURE_SELECT_ALLARME:
            case Log_event.EVENTO_PALLINO_ROSSO:
            case Log_event.EVENTO_PALLINO_VERDE:
            case Log_event.EVENTO_RISPOSTA_ALLARME_MANUALE_SERVER:
            case Log_event.EVENTO_RISPOSTA_ALLARME_AUTOMATICO_SERVER:
                categoria = Log_event.CATEGORIA_DEBUG;
                break;
            // Received and response notification events give code "4".
            case Log_event.EVENTO_NOTIFICA_DI_SERVIZIO_RICEVUTA:
            case Log_event.EVENTO_NOTIFICA_LOCALIZZAZIONE_RICEVUTA:
            case Log_event.EVENTO_NOTIFICA_AGGIORNAMENTO_ZONE_RICEVUTA:
            case Log_event.EVENTO_NOTIFICA_DI_SERVIZIO_RISPOSTA:
            case Log_event.EVENTO_NOTIFICA_LOG_RICEVUTA:
            case Log_event.EVENTO_NOTIFICA_AGGIORNAMENTO_ZONE_RISPOSTA:
            case Log_event.EVENTO_NOTIFICA_LOCALIZZAZIONE_RISPOSTA:
            case Log_event.EVENTO_NOTIFICA_AGGIORNAMENTO_NUMERI_RICEVUTA:
            case Log_event.EVENTO_NOTIFICA_LOG_RISPOSTA:
            case Log_event.EVENTO_NOTIFICA_AGGIORNAMENTO_NUMERI_RISPOSTA:
            case Log_event.EVENTO_NOTIFICA_AGGIORNAMENTO_DATI_RICEVUTA:
            case Log_event.EVENTO_NOTIFICA_AGGIORNAMENTO_DATI_RISPOSTA:
            case Log_event.EVENTO_NOTIFICA_VERSIONE_RICEVUTA:
            case Log_event.EVENTO_NOTIFICA_VERSIONE_RISPOSTA:
                categoria = Log_event.CATEGORIA_NOTIFICHE;
                break;
            // Login and logout, device and hands-free connection, app start and exit, foreground
            // and background, and update events give app-state code "2".
            case Log_event.EVENTO_LOGIN:
            case Log_event.EVENTO_MOVE_CONNESSO:
            case Log_event.EVENTO_MOVE_DISCONNESSO_BLE:
            case Log_event.EVENTO_MOVE_DISCONNESSO_EXIT_APP:
            case Log_event.EVENTO_MOVE_DISCONNESSO_MENU:
            case Log_event.EVENTO_MOVE_DISCONNESSO_SGN:
            case Log_event.EVENTO_APP_AVVIATA:
            case Log_event.EVENTO_LOGOUT:
            case Log_event.EVENTO_USCITA_ANOMALA_APP:
            case Log_event.EVENTO_USCITA_APP:
            case Log_event.EVENTO_ENTRO_BACKGROUND:
            case Log_event.EVENTO_ENTRO_FOREGROUND:
            case Log_event.EVENTO_VIVAVOCE_CONNESSO:
            case Log_event.EVENTO_VIVAVOCE_DISCONNESSO:
            case Log_event.EVENTO_ON_CREATE_SERVICE:
            case Log_event.EVENTO_UPDATE_AVAILABLE:
            case Log_event.EVENTO_UPDATE_STARTED:
            case Log_event.EVENTO_UPDATE_EXECUTED:
            case Log_event.EVENTO_UPDATE_READY_TO_INSTALL:
            case Log_event.EVENTO_UPDATE_INSTALL_FAIL:
            case Log_event.EVENTO_FAIL_UPDATE_RECOVERY:
            case Log_event.EVENTO_UPDATE_REFUSED:
                categoria = Log_event.CATEGORIA_STATI_APP;
                break;
        }

        return categoria;

    }

    /**
     * Stores one row for any event: its category code, its text, the current time and the next log
     * version. Unlike the two methods below, an empty stored version still produces a row, with
     * version "0".
     */
    public void insertLogEvent(String evento) {
        String categoria = String.valueOf(eventoToCategoria(evento));
        // Goes through DebugLog, whose print methods have empty bodies, so nothing is actually
        // printed.
        DebugLog.GetInstance().PrintLogD(LOGTAG, "CATEGORIA EVENTO TROVATA:" + categoria);
        // Milliseconds since the Unix epoch, kept as a decimal string.
        String timestamp = (Long.valueOf(System.currentTimeMillis())).toString();
        // The stored version is only read here; nothing in this class writes it back, so two calls
        // that see the same stored value write the same version.
        String versioneLog = Archivio.getInstance().getVersioneLog();

        // A non-empty value must be a decimal integer, or parseInt throws NumberFormatException,
        // which is not caught here and leaves no row. Example: stored "7" gives version "8".
        if (!versioneLog.isEmpty()) {
            versioneLog = String.valueOf(Integer.parseInt(versioneLog) + 1);
        } else {
            // With no stored version the row starts at "0".
            versioneLog = "0";
        }

        Database.insertLog(categoria, evento, timestamp, versioneLog);

    }

    /**
     * Stores the foreground event using the same version rule, but when the stored version is
     * empty it writes nothing at all instead of using "0".
     */
    public void insertLogEntroForeground() {

        String categoria = String.valueOf(eventoToCategoria(Log_event.EVENTO_ENTRO_FOREGROUND));
        String timestamp = (Long.valueOf(System.currentTimeMillis())).toString();
        String versioneLog = Archivio.getInstance().getVersioneLog();
        if (!versioneLog.isEmpty()) {
            // Example: stored "3" writes version "4"; a non-numeric value throws
            // NumberFormatException, which this method does not catch.
            versioneLog = String.valueOf(Integer.parseInt(versioneLog) + 1);
            Database.insertLog(categoria, Log_event.EVENTO_ENTRO_FOREGROUND, timestamp, versioneLog);
        }


    }

    /**
     * Stores the background event; here the stored version is parsed with no empty check, so the
     * catch below decides what happens on bad input.
     */
    public void insertLogEntroInBackground() {

        try {

            String categoria = String.valueOf(eventoToCategoria(Log_event.EVENTO_ENTRO_BACKGROUND));
            String timestamp = (Long.valueOf(System.currentTimeMillis())).toString();
            String versioneLog = Archivio.getInstance().getVersioneLog();
            // An empty or non-numeric value makes parseInt throw NumberFormatException, so the
            // insert is skipped; for example stored "12" writes "13".
            int versione = Integer.parseInt(versioneLog);
            versioneLog = String.valueOf(versione + 1);
            Database.insertLog(categoria, Log_event.EVENTO_ENTRO_BACKGROUND, timestamp, versioneLog);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }


    }

    /**
     * Reads every stored log row and uploads them all together in one JSON array; the return type
     * is void, so the caller gets no result and no count.
     */
    public void getAllLogEvent() {

        // Each Bundle holds one row under the keys CATEGORIA, EVENTO, TIMESTAMP and VERSIONE_LOG.
        ArrayList<Bundle> result = Database.getAllLogEvent();

        // With no rows nothing is sent; only the debug print in the else branch runs.
        if (!result.isEmpty()) {

            JSONArray jArray = new JSONArray();
            JSONObject logEvent;

            // Rows keep the order in which Database returns them.
            for (Bundle element : result) {

                logEvent = new JSONObject();

                // The array gets the object only after all four puts succeed, so a row that throws
                // JSONException is left out while the loop goes on with the next row.
                try {
                    logEvent.put("categoria", element.getString("CATEGORIA"));
                    logEvent.put("evento", element.getString("EVENTO"));
                    logEvent.put("timestamp", element.getString("TIMESTAMP"));
                    // The version is read as an int, whereas the other fields are read as strings;
                    // Bundle.getInt returns 0 when the key is missing or holds another type.
                    logEvent.put("versione_log", element.getInt("VERSIONE_LOG"));
                    jArray.put(logEvent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // The whole array goes out in this one call; nothing in this method marks or deletes
            // the rows it sent.
            Server.getInstance().inviaListaEventiLog(jArray);

        } else
            DebugLog.GetInstance().PrintLogD(LOGTAG, "NESSUN NUOVO EVENTO DA INVIARE");

    }

}
