/*
 * Receives push messages and token changes from the messaging library and routes them into the
 * app. A new token is saved and queued for upload through FIREHelper. Each message carries a
 * "tipo" code in its data. onMessageReceived first checks it against the last accepted type and
 * send time kept in Archivio and records it when accepted. It then runs the action for that type:
 * sending position or version, updating zones, numbers or the device, clearing the database,
 * starting or closing through FIREHelper.StartOrCloseAgesic, or alarm calls on the main service.
 * Type 13 runs only after a postponement time stored in shared preferences.
 */
package it.zaldetia.gesiccontroller.firebase;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

public class FIRENotificationListener extends FirebaseMessagingService
{

    private final String TAG = "FIRENotificationService";
    /**
     * Postponement time loaded by CheckDate, kept so the rejection log for type 13 can print it.
     */
    private Date dataPosticipo;

    public FIRENotificationListener()
    {
        super();
    }

    @Override
    public void onNewToken(final String token)
    {
        DebugLog.GetInstance().PrintLogD("NEW_TOKEN", token);

        FIREHelper helper = FIREHelper.getInstance();
        helper.saveRegid(token);

        // Send the new token to the remote database
        helper.SendTokenToRemoteDatabase( getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);

        // Initialises memory support on demand in case no other entry point has done it yet, since
        // the database calls below depend on it.
        if (! StatusMemorySupport.getInstance().isInitDone())
            StatusMemorySupport.getInstance().initMemorySupport(getApplicationContext());

        FIREHelper firehelper = FIREHelper.getInstance();
        Archivio archivio = Archivio.getInstance();
        DebugLog.GetInstance().PrintLogD(TAG, "notifica arrivata");

        // Get data and timestamp
        Map data = remoteMessage.getData();

        // getSentTime is the server send time in milliseconds since the epoch; this value, not the
        // arrival time, is what gets compared and stored.
        Date data_ora_momento_invio_notifica = new Date(remoteMessage.getSentTime());
        DebugLog.GetInstance().PrintLogD(TAG, "#MCO Notification data : " + data + " - " + data_ora_momento_invio_notifica + " - " + data_ora_momento_invio_notifica);

        long precData =  archivio.getFireBaseUltimaData();
        String precTipo =  archivio.getFireBaseUltimoTipo();
        // Mirrors the exit-button flag that StartOrCloseAgesic sets true for close types 12 and 14
        // and false for start types 11 and 13.
        boolean confermaAvvio = archivio.getTastoEsci();

        String tipo = (String) data.get("tipo");
        // A missing tipo becomes empty so the equals calls below cannot fail; an empty tipo still
        // goes through the filter and, if accepted, ends in the "no type" branch.
        if (tipo == null) tipo = "";

        DebugLog.GetInstance().PrintLogD(TAG, "precData= "+precData+" precTipo= "+precTipo+" ---- Data="+data_ora_momento_invio_notifica.getTime()+" Tipo= "+tipo);

        // These types are never treated as repeats: setting precTipo to "0" makes the same-type
        // test pass, so only a newer send time is required.
        if (tipo.equals("5") || tipo.equals("1") || tipo.equals("6") || tipo.equals("7") || tipo.equals("8")|| tipo.equals("16")|| tipo.equals("17")|| tipo.equals("18") )
            precTipo = "0";

        // Accepts only a newer send time and a type that differs from the last one. 11 and 13
        // count as the same start and 12 and 14 as the same close. Start types need confermaAvvio
        // true and close types need it false. Example: last type "12" with confermaAvvio true, a
        // newer "13" passes every test, while a newer "14" fails the 12/14 test.
        if (precData < data_ora_momento_invio_notifica.getTime() &&
            ! precTipo.equals(tipo) &&
            !(precTipo.equals("11") && tipo.equals("13")) &&
            !(precTipo.equals("13") && tipo.equals("11")) &&
            (confermaAvvio || !(tipo.equals("11") || tipo.equals("13"))) &&
            ! (precTipo.equals("12") && tipo.equals("14")) &&
            ! (precTipo.equals("14") && tipo.equals("12")) &&
            ! (confermaAvvio && tipo.equals("12")) &&
            ! (confermaAvvio && tipo.equals("14")) )
        {
            DebugLog.GetInstance().PrintLogD(TAG, "NOTIFICA ACCETTATA");
            // Send time and type are stored before acting, so a repeat of this message is dropped
            // even if the action below throws.
            archivio.setFireBaseUltimaData(data_ora_momento_invio_notifica.getTime());
            archivio.setFireBaseUltimoTipo(tipo);
        }
        else
        {
            DebugLog.GetInstance().PrintLogD(TAG, "#MCO NOTIFICA SCARTATA");
            return;
        }

        // if arrives data
        if (!tipo.isEmpty())
        {
            // we check the keyword  tipo to check wich kind of notification is
            if (tipo.equals("1"))
            {
                Log_event.getInstance().insertLogEvent("notifica localizzazione ricevuta");
                // if arrives tipo = 1  send the last position
                inviaUltimaPosizione();
            }
            // Type 2 is accepted and recorded but triggers nothing.
            if (tipo.equals("2"))
            {
                // no action for this type
            }
            if (tipo.equals("3"))
            {
                Log_event.getInstance().insertLogEvent("notifica log ricevuta");
                Log_event.getInstance().getAllLogEvent();
            }
            if (tipo.equals("4"))
            {
                Log_event.getInstance().insertLogEvent("notifica versione ricevuta");
                // if arrives tipo = 4 send version
                inviaNumeroVersione();
            }
            if (tipo.equals("5"))
            {
                // if arrives tipo = 5 update zones
                Log_event.getInstance().insertLogEvent("notifica aggiornamento zone ricevuta");
                Server.getInstance().aggiornaZone(true);
            }
            if (tipo.equals("6"))
            {
                // update numeri
                Log_event.getInstance().insertLogEvent("notifica aggiornamento numeri ricevuta");
                Server.getInstance().aggiornaNumeri(true);
            }
            if (tipo.equals("7"))
            {
                Log_event.getInstance().insertLogEvent("notifica di servizio ricevuta");
                // if arrives tipo = 7
                ZaldetiaController controller = ZaldetiaController.getInstance();
                // The title is null when the message has no "title" key; it is passed on as it is,
                // and nothing is shown when no UI is attached.
                String title = (String)data.get("title");
                if (controller.getUiInterface() != null) controller.getUiInterface().notificaDiServizio( title );
            }
            if (tipo.equals("8"))
            {
                Log_event.getInstance().insertLogEvent("notifica aggiornamento dispositivo ricevuta");
                // update device
                Server.getInstance().aggiornaDispositivo(true,getPackageName(),getApplicationContext());
                Server.getInstance().aggiornaNumeri(true);
            }
            // Type 9 logs the event, clears positions and unsent calls, then sends the log list;
            // type 10 below also clears the logs and sends nothing.
            if (tipo.equals("9"))
            {
                Server.getInstance().inviaEventoLog("avvio pulizia database da notifica", true);
                Database.deleteAllPosition();
                Database.deleteNotSendingCall();
                // if arrives tipo = 9 send log then delete all positions and all call but not log
                DebugLog.GetInstance().PrintLogD(TAG, "cancello database ed invio i log ");
                Server.getInstance().inviaListaEventiLogBeforeDeleteDB(true);
            }
            if (tipo.equals("10"))
            {
                Server.getInstance().inviaEventoLog("avvio pulizia database da notifica", true);
                // delete all info from database
                DebugLog.GetInstance().PrintLogD(TAG, "cancello database e basta ");
                Database.deleteAllPosition();
                Database.deleteNotSendingCall();
                Database.deleteAllLog();
            }

            if (tipo.equals("11"))
            {
                Server.getInstance().inviaEventoLog("avvio app da notifica", true);
                // Apro app
                firehelper.StartOrCloseAgesic(getApplicationContext(), "11", data_ora_momento_invio_notifica.toString());
                // After the start request, InitWidget sets the "stato" flags that type 13 also
                // sets.
                InitWidget();
            }
            if (tipo.equals("12")) //  CHIUSURA
            {
                Server.getInstance().inviaEventoLog("chiusura app da notifica", true);
                // Full stop
                firehelper.StartOrCloseAgesic(getApplicationContext(), "12", data_ora_momento_invio_notifica.toString());
            }
            if (tipo.equals("13")) // APRI APP
            {
                // Non-negative means now is at or past the stored postponement; with nothing
                // stored the default 0 maps to the epoch, so the check passes.
                if (CheckDate() >= 0)
                {
                    Server.getInstance().inviaEventoLog("avvio app con conferma da notifica", true);
                    // Apro app
                    firehelper.StartOrCloseAgesic(getApplicationContext(), "13", data_ora_momento_invio_notifica.toString());
                    DebugLog.GetInstance().PrintLogD(TAG, "#MCO FB apro app con richiesta"+data_ora_momento_invio_notifica);
                    InitWidget();
                }
                else
                {
                    // Restores the previous type so a later 13 is not dropped as a repeat; the
                    // send time stored above stays, so only a newer message can be accepted.
                    archivio.setFireBaseUltimoTipo(precTipo);
                    DebugLog.GetInstance().PrintLogD(TAG, "Data posticipo riavvio "+dataPosticipo+ " non raggiunta,app non riavviata");
                    return;
                }
            }
            if (tipo.equals("14")) // CHIUDO APP
            {
                Server.getInstance().inviaEventoLog("chiusura app con conferma da notifica", true);
                firehelper.StartOrCloseAgesic(getApplicationContext(),"14", data_ora_momento_invio_notifica.toString());

            }
            if (tipo.equals("16")) // ESCAPE
            {
                Server.getInstance().inviaEventoLog("allarme evacuazione da notifica", true);
                // Types 16, 17 and 18 are in the reset list above, so each can repeat as long as
                // its send time is newer than the last accepted one.
                ZaldetiaController.getInstance().getMainService().StartEscape();

            }
            if (tipo.equals("17")) // Attivazione allarme
            {
                Server.getInstance().inviaEventoLog("segnalazione allarme da notifica", true);
                ZaldetiaController.getInstance().getMainService().StartSegnalazioneAllarme();

            }
            if (tipo.equals("18")) // Fine allarme
            {
                Server.getInstance().inviaEventoLog("segnalazione fine allarme da notifica", true);
                ZaldetiaController.getInstance().getMainService().StopSegnalazioneAllarme();

            }
        }
        else
        {
            // Reached only when an empty tipo passed the filter; the empty type and its time are
            // already recorded, but no action runs.
            DebugLog.GetInstance().PrintLogD(TAG, "NOTIFICA SENZA TIPO");
            return;

        }
    }

    /**
     * Send the last position stored in the database
     */
    private void inviaUltimaPosizione()
    {
        if (! StatusMemorySupport.getInstance().isInitDone())
            StatusMemorySupport.getInstance().initMemorySupport(getApplicationContext());

        // A null bundle means there is no position to send, which is only logged.
        Bundle b = Database.getUltimaPosizione();
        if (b !=null)
        {

            String latitudine = b.getString("LATITUDINE");
            String longitudine = b.getString("LONGITUDINE");

            // The timestamp is the current time in seconds, not the time the position was taken;
            // the row ID goes with it.
            Long tsLong = System.currentTimeMillis() / 1000;
            String timestamp = tsLong.toString();
            String idposizione = String.valueOf(b.getInt("ID"));

            // Coordinates come out as strings and are parsed with Long.parseLong, which throws for
            // a null or non-integer string.
            long lat = Long.parseLong(latitudine);
            long lon = Long.parseLong(longitudine);

            Server.getInstance().inviaPosizioneFromService(lat,lon,timestamp,idposizione);
        }
        else
        {
            DebugLog.GetInstance().PrintLogD(TAG, "NO POSITION SEND");
        }

    }

    /**
     * Sends the version name and code. If the package lookup fails, the defaults "nd" and 0 remain
     * and nothing is sent; a code of 0 or the name "nd" also stops the send.
     */
    private void inviaNumeroVersione()
    {

        String versionName = "nd";
        long versionCode = 0;
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.getLongVersionCode();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        if (Objects.equals(versionName, "nd")|| versionCode == 0 )
            return;
        else
        {
            Server.getInstance().sendNumberVersion(true, versionName, versionCode);
        }

    }

    /**
     * Loads the "dataposticipo" milliseconds from the "Posticipo" preferences into dataPosticipo
     * and compares now with it. A negative result means the postponement is still ahead; for
     * example, a stored time one hour in the future refuses type 13.
     */
    private int CheckDate()
    {
        SharedPreferences pref = getSharedPreferences("Posticipo", MODE_PRIVATE);
        long tstamp = pref.getLong("dataposticipo", 0);

        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(tstamp);
        dataPosticipo=c.getTime();

        Date currDate = new Date();

        return currDate.compareTo(dataPosticipo);
    }

    /**
     * Writes "stato" true in both the "lock" and "zaldetia" preference files with a synchronous
     * commit, so the flags are saved before onMessageReceived continues.
     */
    private void InitWidget()
    {
        SharedPreferences shared = getSharedPreferences("lock", MODE_PRIVATE);
        shared.edit().putBoolean("stato", true).commit();
        shared = getSharedPreferences("zaldetia", MODE_PRIVATE);
        shared.edit().putBoolean("stato", true).commit();
    }
}
