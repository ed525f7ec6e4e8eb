/*
 * Holds the app's shared constants: the server base address, numeric state and alarm codes,
 * database folder and file names, call-type strings, result codes, intent key strings, and job and
 * pending-intent ids. Only URL is computed, through url, which lets a system property redirect
 * every request built on it.
 */
package it.zaldetia.gesiccontroller;

public class Costanti {
    public static final String URL = url("https://www.app-server.example/APP/");

    /**
     * With the system property zaldetia.server set (for example http://127.0.0.1:8089), the
     * address with its scheme and host replaced by that value; unset, the address as given.
     */
    public static String url(String address) {
        String server = System.getProperty("zaldetia.server");
        // The pattern is anchored at the start, so an address without an http or https scheme
        // comes back unchanged. The property is used as a replacement string, so any $ or
        // backslash in it is treated as a group reference or an escape.
        return server == null ? address : address.replaceFirst("^https?://[^/]*", server);
    }

    public static final int IMM_ALLARME=101;
    public static final int CAD_ALLARME=103;
    public static final int SPE_ALLARME=104;

    /**
     * State codes 1 to 8 are each used once; ESCAPE takes 6 even though it is declared last.
     */
    public static final int NORMALE=1;
    public static final int IMMOBILE=2;
    public static final int CADUTA=5;
    public static final int ENTRATO_RED=3;
    public static final int SCADENZA_RED=4;
    public static final int SEGNALAZIONE_ALLARME=7;
    public static final int FINE_ALLARME=8;
    public static final int ESCAPE=6;

    public static final String DATABASEFOLDER="AGESIC";
    public static final String DBNAME="agesic.db";

    //Chiamate
    public static final String TIPO_CHIAMATA_USCITA_ZONA_ROSSA ="uscita_zona_rossa";
    public static final String TIPO_CHIAMATA_ENTRATA_ZONA_ROSSA ="entrata_zona_rossa";

    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;

    public static final int REQUEST_CHECK_SETTINGS = 1;


    /**
     * PACKAGE_NAME is the prefix of RESULT_DATA_KEY and LOCATION_DATA_EXTRA, which become
     * PACKAGE_NAME followed by ".RESULT_DATA_KEY" and ".LOCATION_DATA_EXTRA".
     */
    public static final String PACKAGE_NAME =
            "com.google.android.gms.location.sample.locationaddress";

    public static final String RECEIVER = "com.google.android.gms.location.sample.locationaddress.RECEIVER";

    public static final String RESULT_DATA_KEY = PACKAGE_NAME +
            ".RESULT_DATA_KEY";

    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME +
            ".LOCATION_DATA_EXTRA";

    public final static boolean PrintLogEnabled = false;

    /**
     * Check database JOBINFO
     */
    public static final int JOBINFO_ESCI_AGESIC = 1;
    /**
     * Job ids 1 to 11 are each taken once, with 6 and 7 declared out of order, so a new job id has
     * to start at 12.
     */
    public static final int JOBINFO_PULIZIA_DB = 2;
    public static final int JOBINFO_REFRESH_POSITION = 3;
    public static final int JOBINFO_UPDATE_TOKEN = 4;
    public static final int JOBINFO_AVVIO_ACTIVITY_CLOSE_DIALOG = 5;
    public static final int JOBINFO_START_CLOSE_AGESIC = 7;
    public static final int JOBINFO_CLOSE_ACTIVITY_CLOSE_DIALOG = 6;
    public static final int JOBINFO_UPDATE_START_STOP_ALARM = 8;
    public static final int JOBINFO_DELETE_TOKEN_FIREBASE = 9;
    public static final int JOBINFO_AVVIO_ACTIVITY = 10;
    public static final int JOBINFO_CLOSE_ACTIVITY = 11;

    /**
     * Check valore DATA NOTI
     **/
    public static final int PENDING_INTENT_APERTURA_AGESIC_1 = 123;
    /**
     * The five pending-intent request codes are distinct, and a new one has to avoid all of them.
     */
    public static final int PENDING_INTENT_APERTURA_AGESIC_2 = 132;
    public static final int PENDING_INTENT_CHIUSURA_AGESIC_1 = 321;
    public static final int PENDING_INTENT_CHIUSURA_AGESIC_2 = 231;
    public static final int PENDING_INTENT_RESTART_AGESIC = 312;


}
