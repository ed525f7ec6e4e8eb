package it.zaldetia.gesiccontroller;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Lazy singleton that runs database and preference setup and records whether it finished.
 */
public class StatusMemorySupport {

    static StatusMemorySupport istance;
    private boolean isInitDone = false;

    public static StatusMemorySupport getInstance() {

        if(istance == null)
            istance = new StatusMemorySupport();

        return istance;
    }

    /**
     * Order matters: DBManager must be initialised before Database and getInstance use it, and
     * Archivio needs its prefs before the archive check.
     */
    public void initMemorySupport(Context 	context){
        // inizializza il supporto al database
        DBManager.initialize(context, "AGESIC", "agesic.db");
        // inizializza il database
        Database.initDatabase();
        // cancella l'eventuale file di journal rimasto
        DBManager.getInstance().deleteJournalFile();
        // settaggio del contenitore delle preferenze in contesto
        SharedPreferences preferenze = context.getSharedPreferences("DATIAPPLICAZIONE", 0);
        // imposta le preferenze nell'archivio
        Archivio.getInstance().settaPrefs(preferenze);
        // se la struttura dati non esiste, viene creato l'archivio
        if(!Archivio.controlloArchivio(preferenze))
            Archivio.creaArchivio(preferenze);

        // Set only after every step has returned, so an exception leaves it false.
        isInitDone = true;
    }

    public boolean isInitDone() {
        return isInitDone;
    }
}
