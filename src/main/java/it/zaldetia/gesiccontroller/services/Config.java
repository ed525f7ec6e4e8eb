package it.zaldetia.gesiccontroller.services;

/**
 * All fields are compile-time constants inlined into callers, so changing one requires recompiling
 * every class that reads it.
 */
public class Config {
    public static final String NOMECARTELLA = "AGESIC";
    public static final boolean zoneOn = true; //true: controlla lo stato della zona
    public static final boolean databaseOn = true; //true: utilizzare database
    public static final boolean appindexOn = true; //true: utilizzare app index
    public static final boolean useServer = true;  //true: utilizzare il server
    public static final boolean batteryCheck = true;  //true: controllo livello batteria
    /**
     * 5000 ms means one position update every 5 seconds.
     */
    public static final int mSecondUpdateLocation = 5000; //ogni quanti ms aggiornare la posizione
    public static final int REQUEST_CHECK_SETTINGS = 1;
    public static final String APP_INDEX_URI="android-app://zaldetia.packages/http/host/path";
}
