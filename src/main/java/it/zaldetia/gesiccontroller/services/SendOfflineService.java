/*
 * IntentService that loads the stored preferences into Archivio for each request. It reads logout
 * and activity parameters from the extras, initializes the database and asks Server to send an
 * offline status. When Server calls onFinish, it broadcasts "stato_offline_ok" and calls stopSelf.
 * onHandleIntent runs on the IntentService worker thread.
 */
package it.zaldetia.gesiccontroller.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.DBManager;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.log.DebugLog;

public class SendOfflineService extends IntentService {


    private static final String LOGTAG = "SEND_OFFLINE_SERVICE";
    public Archivio archivio;
    /**
     * As a field, logout keeps its last value between intents handled by the same instance, since
     * it is only assigned when the "logout" extra is present.
     */
    boolean logout = false;

    public SendOfflineService() {
        super("SendOfflineService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        DebugLog.GetInstance().PrintLogD(LOGTAG, "#MCO STO USCENDOOOOOOOOOOOOOO");
        DebugLog.GetInstance().PrintLogD(LOGTAG, "#MCO HANDLE INTENT");

        //AGESIC: inizializzo archivio e database con contesto
        archivio = Archivio.getInstance();
        SharedPreferences shared;

        shared = getSharedPreferences("DATIAPPLICAZIONE", MODE_PRIVATE);
        archivio.settaPrefs(shared);
        String idutente = "";
        String iddispositivo = "";
        String idattivita = "";
        boolean attivitaEnable=false;

        // Without a "logout" extra, the ids stay empty strings and attivitaEnable stays false.
        if (intent.getExtras() != null && intent.hasExtra("logout")) {
            logout = intent.getBooleanExtra("logout", false);
            // when user click logout update field
            Archivio.getInstance().setLogoutEffettutato(logout);


            // The ids are read only on logout with both ids present; in every other case the else
            // branch takes attivitaEnable from the flag stored in Archivio.
            if (logout && intent.hasExtra("idutente") && intent.hasExtra("iddispositivo")) {
                idutente = intent.getStringExtra("idutente");
                iddispositivo = intent.getStringExtra("iddispositivo");


                // The "attivitaenable" extra is an int in which 1 means enabled; idattivita is
                // optional and stays empty when it is missing.
                if(intent.getIntExtra("attivitaenable",0)==1){
                    if(intent.hasExtra("idattivita")) {
                        idattivita = intent.getStringExtra("idattivita");
                    }
                    attivitaEnable=true;
                }

            }else{

               if( Archivio.getInstance().getAttivitaEnable()==1){
                   attivitaEnable=true;
               }
            }

        }


        // The database and the Server context are set up on every intent, before the send call.
        DBManager.initialize(getApplicationContext(), "AGESIC", "agesic.db");
        Database.initDatabase();

        Server.getInstance().settaContesto(getApplicationContext());
        Server.getInstance().sendStatoOffline(true, attivitaEnable, idutente, iddispositivo, idattivita, new Server.OfflineInterface() {
            @Override
            public void onFinish(boolean flagLogout) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "#MCO onFinish inteface");
                // Receivers listening for this action learn that the offline status was sent.
                Intent it = new Intent("stato_offline_ok");
                sendBroadcast(it);
                stopSelf();


            }
        });


    }
}
