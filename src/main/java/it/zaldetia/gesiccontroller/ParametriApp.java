package it.zaldetia.gesiccontroller;

/*

        P a r a m e t r i A p p
        Singleton

 */
public class ParametriApp {
    private static final int PRINT_LOG_ENABLED = 0; //0 = disabilitato, non 0 = abilitato
    private static final  int FORCE_PHONE_LOGIN = 0; //0 = disabilitato, non 0 = abilitato
    private static final  int PHONE_LOGIN_ATTIVO = 0; //0 = disabilitato, non 0 = abilitato
    private static final  int IS_BEACON_SERVICE_ACTIVATED = 0; //0 = disabilitato, non 0 = abilitato
    /**
     * 5000 ms means one position update every 5 seconds.
     */
    private static final  int MSECOND_UPDATE_LOCATION = 5000; //millisecondi con cui aggiorna la posizione

    /**
     * Public and not final: they start from the constants above, but any holder of the instance
     * can change them at runtime.
     */
    public int PrintLogEnabled;
    public int ForcePhoneLogin;
    public int PhoneLoginAttivo;
    public int IsBeaconServiceActivated;
    public int mSecondUpdateLocation;

    /**
     * volatile so that the unlocked null check in getParametriApp reads the reference last written
     * inside the synchronized block.
     */
    private static volatile ParametriApp istanza;

    private ParametriApp() { // è privato quindi non può essere instanziato se non attraverso il metodo getParametriApp
    }

    public static ParametriApp getParametriApp() {
        if (istanza == null) {
            synchronized (ParametriApp.class) {
                // Checked again under the lock because two threads can both pass the first check;
                // only the first to get the lock creates the instance.
                if (istanza == null) {
                    ParametriApp nuova = new ParametriApp();

                    nuova.PrintLogEnabled = PRINT_LOG_ENABLED;
                    nuova.ForcePhoneLogin = FORCE_PHONE_LOGIN;
                    nuova.PhoneLoginAttivo = PHONE_LOGIN_ATTIVO;
                    nuova.IsBeaconServiceActivated = IS_BEACON_SERVICE_ACTIVATED;
                    nuova.mSecondUpdateLocation = MSECOND_UPDATE_LOCATION;
                    istanza = nuova;
                }
            }
        }
        return istanza;
    }

}
