/*
 * Runs as a sticky foreground service that watches the operator's position, movement and voice and
 * turns them into alarm sounds, UI updates and server calls. onCreate copies the settings into the
 * shared VariabiliGlobali singleton, registers the broadcast receivers and telephony callbacks,
 * and builds MovementState and PositionState in avviaControlliStatoOperatore. It then posts
 * CheckStato, whose inner runnable re-posts itself every INTERVALLO_CHECK seconds on the main
 * looper. That loop resends queued red-zone calls, starts the immobility and fall countdowns and
 * refreshes the zone label, while PositionState callbacks drive the red-zone stay timer in
 * aggiornaTimerZonaRossa. Sound goes through ChoiseWhereSound, which picks the looping alarm
 * player, text-to-speech or a Bluetooth SCO link, and StopSuona undoes it; shutdown runs through
 * stopOperazioni.
 */
package it.zaldetia.gesiccontroller.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.car.app.connection.CarConnection;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Observer;
import androidx.core.content.ContextCompat;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.BleCloseDevice.BLECloseAdvertisingHelper;
import it.zaldetia.gesiccontroller.BleCloseDevice.BLECloseScanDeviceHelper;
import it.zaldetia.gesiccontroller.CommonClass;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.FlashlightController;
import it.zaldetia.gesiccontroller.FotoLib;
import it.zaldetia.gesiccontroller.FusedLocationLibrary;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.R;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.VariabiliGlobali;
import it.zaldetia.gesiccontroller.Zona;
import it.zaldetia.gesiccontroller.alarm.AlarmManagerBuilder;
import it.zaldetia.gesiccontroller.alarm.StartStopSettings;
import it.zaldetia.gesiccontroller.ble_agesicmove.BLEServiceMoveHelper;
import it.zaldetia.gesiccontroller.bluetooth.BluetoothControllerImpl;
import it.zaldetia.gesiccontroller.bluetooth.ConnectedDevice;
import it.zaldetia.gesiccontroller.fidelitas.SocketFidelitasHelper;
import it.zaldetia.gesiccontroller.firebase.FIREHelper;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;
import it.zaldetia.gesiccontroller.monitor.BeaconState;
import it.zaldetia.gesiccontroller.monitor.MovementState;
import it.zaldetia.gesiccontroller.monitor.PositionState;
import it.zaldetia.gesiccontroller.monitor.VoiceState;
import it.zaldetia.gesiccontroller.texttospeech.TextToSpeechServiceHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZaldetiaMainService extends Service implements VoiceState.AggiornaUIVoce {
    /**
     * Retry limit for the public-holiday download. caricaFestivita increments getHolidaysCounter
     * before each request, and RicevitorePublicHolidays retries only while the counter is below
     * this limit, so at most three requests are made before the warning email is sent.
     */
    final int MAX_TENTATIVI_GET_HOLIDAYS = 3;
    int getHolidaysCounter = 0;
    /**
     * Tag used for every debug log line in this class and its nested receivers, including the
     * static ones that cannot reach instance fields.
     */
    static final String LOGTAG = "GESICMAINSERVICE";
    /**
     * Channel id used both for the foreground notification and for the NotificationChannel created
     * in ShowServiceNotification; the two must match or the notification is posted on a channel
     * that does not exist.
     */
    final String NOTIFICATION_CHANNEL_ID = "1001";
    final int NOTIFICATION_ID = 1;
    /**
     * The loop body built by CheckStato. It is kept in a field so that stopOperazioni can remove
     * it from handler; each run of CheckStato replaces it with a new instance.
     */
    Runnable runCheckStato;
    Handler handler;
    MovementState staticitaOperatore;
    PositionState posizioneOperatore;
    VoiceState voceOperatore;
    VariabiliGlobali variabiliGlobali;
    MediaPlayer sound;
    Vibrator vibrator;
    VibratorManager vibManager;
    /**
     * Music-stream volume read in suona just before the alarm raises it; StopSuona writes it back,
     * so the user's volume is restored only if suona ran first.
     */
    int actVol;
    /**
     * Minutes of immobility allowed before the pre-alarm, read from "intervallofermo".
     * timerImmobile runs attesa * 60 * 1000 ms, so a value of 5 gives a 300000 ms countdown.
     */
    int attesa;
    /**
     * Countdowns owned by the service. Each one is cancelled through its field, so a timer created
     * without storing it here could not be stopped by the xStato* methods or stopOperazioni.
     */
    CountDownTimer timerImmobile, timerZonaRossa, timerPranzo, timerSpeech, timerCaduta, timerPreInvioAllarme;
    /**
     * Length of the fall countdown in seconds. It is not final because onCreate replaces the
     * default of 30 with "secCadutaImmob"; when that key is missing the default stays.
     */
    long SECONDI_PRE_INVIO_CADUTA = 30l;
    final long SECONDI_PRE_INVIO_SPEECH = 30l;
    /**
     * Delay of the restart alarm armed when startForeground fails: 1000 * 10 = 10000 ms after the
     * failure.
     */
    final long RESTART_DELAY = 1000 * 10;
    /**
     * Number of consecutive failed foreground starts that still arm a restart. The counter lives
     * in Archivio so it survives the process kill that follows each failure, and a successful
     * start sets it back to 0.
     */
    final int MAX_APP_RESTART = 3;
    JSONObject impostazioni;
    JSONObject parametriApp;
    /**
     * Handed out by onBind; bound clients cast it to LocalBinder and call getService to reach this
     * instance directly.
     */
    Binder binder = new LocalBinder();
    AudioManager am;
    File sdCard, logFile;
    String idutente, iddispositivo;
    GestoreFalsiAllarmi gestFalsiAllarmi;
    Archivio archivio;
    CheckStato controlloStato;
    TelephonyManager telephonyManager;
    PhoneCallListener phoneListener;
    MyTelephonyCallback myTelephonyCallback;
    BroadcastReceiver gpsReceiver, batteryStatusReceiver, mBatInfoReceiver, bluetoothReceiver, volumeChange, tokenCheckReceiver;
    LocationProviderChangedReceiver gpsChangedReceiver;
    RicevitorePublicHolidays ricevitorePublicHolidays;
    RicevitoreJobschedulerChiusura ricevitoreJobschedulerChiusura;
    /**
     * Minimum latency of the job scheduled after leaving a red zone when a shutdown was postponed,
     * so the close or start operation runs at least 5 s later.
     */
    final long MILLISECONDI_DELAY_CHIUSURA_AFTER_RED = 5000;
    /**
     * Stream whose volume suona raises to the configured alarm level and StopSuona restores; it is
     * the music stream even when the player itself is routed to the voice-call stream.
     */
    final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
    /**
     * Seconds between two runs of the check loop; the loop re-posts itself with INTERVALLO_CHECK *
     * 1000L, i.e. every 1000 ms.
     */
    int INTERVALLO_CHECK = 1;
    /**
     * Static so that the static PositionReceiver can store the last received fix here; the check
     * loop reapplies it when no update has arrived for CHECK_POSITION_INTERVAL.
     */
    static Location lastLocation = null;
    /**
     * Static for the same reason as lastLocation: PositionReceiver cannot reach instance fields,
     * yet it must ask the location library to update its frequency.
     */
    static FusedLocationLibrary fusedLocation;
    BluetoothControllerImpl bluetoothController;
    /**
     * Time in ms of the last position handled, written both by PositionReceiver and by the loop's
     * fallback; comparing it with CHECK_POSITION_INTERVAL decides when lastLocation is reapplied.
     */
    static long tsLastPositionUpdate = 0l;
    // Valori per timer uscita zona rossa
    boolean suonaPreavvisoZonaRossa = true;
    /**
     * One-shot flags of the red-zone timer: true means the pre-warning or final alarm has not
     * sounded yet. Each is set to false when its sound starts and back to true by
     * ResetTimerZonaRossa.
     */
    boolean suonaAllarmeZonaRossa = true;
    /**
     * Guards that keep each countdown from being started twice while it runs. The loop checks them
     * every second, so a flag left true blocks any new countdown of that kind until something
     * clears it.
     */
    boolean countdownCadutaStarted = false;
    boolean countdownSpeechStarted = false;
    boolean countdownImmobileStarted = false;
    boolean countdownZonaRossaStarted = false;

    /**
     * Main-looper handler used only to re-run aggiornaTimerZonaRossa later through
     * runCallAggiorna; ResetTimerZonaRossa removes its pending posts.
     */
    Handler esecutoreAggiornaTimerZonaRossa = new Handler(Looper.getMainLooper());
    // Valori per calcolo prolungamento
    Handler aggiornaHandler = new Handler(Looper.getMainLooper());
    /**
     * A single method reference stored once, so that removeCallbacks in ResetTimerZonaRossa
     * receives the very object that postDelayed queued. aggiornaHandler above is a separate
     * main-looper handler used by CallAggiornaTimer for its 5 s delay.
     */
    Runnable runCallAggiorna = this::aggiornaTimerZonaRossa;
    /**
     * Extension minutes already confirmed by the server since the operator entered the current red
     * zone; added to each new request and cleared by ResetTimerZonaRossa.
     */
    int totMinProlungamento = 0;
    /**
     * Time in ms of entry into the current red zone, set by onEnterRedZone, onJumpRossaRossa and
     * CallAggiornaTimer; msFromEnterRedZone is measured from it whenever a new stay timer starts.
     */
    long tsIngressoRedZone = 0;
    long msFromEnterRedZone;
    /**
     * Start of the current stretch of continuous network availability. The red-zone timer asks for
     * an extension only after the network has been up for 50 or 60 s, and resets this value while
     * offline or after a failed attempt.
     */
    long startReteOk; //timestamp ms rilevazione rete
    /**
     * True while an extension request to the server is pending, so the timer's one-second ticks do
     * not send a second one.
     */
    boolean isProlungamentoOnGoing = false;
    /**
     * Seconds of the pre-send countdown that follows the immobility countdown before the automatic
     * alarm is sent.
     */
    final long PREAVVISO_ALLARME_STATO_SEC = 60l;
    /**
     * Keys of the map returned by GetConnectedDevicesStatus, used both for the Bluetooth label in
     * the loop and for routing sounds in ChoiseWhereSound.
     */
    final String KEY_SCO_DEVICE = "SCO_DEVICE";
    final String KEY_NO_SCO_DEVICE = "NO_SCO_DEVICE";
    /**
     * The receiver of "speechdone" events for the text currently being spoken. At most one is
     * registered: MakeSpeechText unregisters the old one first, and the xStato* methods and
     * call-state callbacks unregister it to stop a looping announcement.
     */
    BroadcastReceiver speechReceiver = null;
    /**
     * Makes the airplane-mode announcement happen once per activation; the loop clears it as soon
     * as airplane mode is off.
     */
    boolean isMsgModAereoDone = false;
    CarConnection carConnection;
    /**
     * Stored in a field so that stopOperazioni passes the same observer instance to removeObserver
     * that onCreate gave to observeForever.
     */
    final Observer<Integer> carConnectionObserver = this::onConnectionStateUpdated;

    /**
     * Default of 10000 ms without a position update before the loop reapplies lastLocation;
     * replaced by "checkPositionMsec" in CaricaVariabiliGlobali.
     */
    long CHECK_POSITION_INTERVAL = 1000l*10;

    /**
     * Action of the notification's delete intent; NotificationRemoved listens for it and posts the
     * notification again.
     */
    final String DISMISSED_ACTION = "DISMISSED_ACTION";

    /**
     * Keep the loop from sending a new batch of queued red-zone entry or exit calls while an
     * earlier batch is still waiting for its server response; the response callbacks clear them.
     */
    boolean isRedInSendOngoing = false;
    boolean isRedOutSendOngoing = false;

    public ZaldetiaMainService() {
    }

    /**
     * Appends to aZaldetiaLog.txt on external storage; an IOException is only printed.
     */
    public void writeLog(String testo) {
        // The FileWriter opens logFile in append mode, so each call adds text at the end; no
        // newline is added, so callers must include their own.
        try {
            FileWriter stream = new FileWriter(logFile, true);
            BufferedWriter out = new BufferedWriter(stream);
            out.write(testo);
            // Closing the BufferedWriter flushes its buffer and closes the wrapped stream, so the
            // text reaches the file here.
            out.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binding returns the LocalBinder, which gives a bound client direct access to this service
     * instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Shows a toast at each start and, unless the stored operation type is "13", sends the
     * package-private "move_to_back" broadcast.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        DebugLog.GetInstance().PrintLogD(LOGTAG, "onStartCommand");

        DebugLog.GetInstance().PrintLogD(LOGTAG, "MAIN SERVICE ON START COMMAND");
        Toast.makeText(getApplicationContext(), R.string.avvio_agesic_service, Toast.LENGTH_LONG).show();

        if (!archivio.getTipoOperazione().equals("13")){
            Intent intentBackground = new Intent("move_to_back");
            intentBackground.setPackage(getPackageName());
            sendBroadcast(intentBackground);
        }

        // After logging, the method returns START_STICKY, so the system recreates the service
        // after killing it and calls this again with a null intent, which this method never reads.
        Log_event.getInstance().insertLogEvent("on start command service");

        //il servizio deve restare vivo
        return START_STICKY;
    }

    private void ShowServiceNotification() {
        // Tapping the notification reopens the app through its launch intent. Its delete intent
        // broadcasts DISMISSED_ACTION, which NotificationRemoved answers by calling this method
        // again, so a dismissed notification comes back.
        Intent intentAgesic = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingActivity = PendingIntent.getActivity(getApplicationContext(), 0, intentAgesic, PendingIntent.FLAG_IMMUTABLE);

        Intent intent = new Intent(DISMISSED_ACTION);
        intent.setPackage(getPackageName());
        PendingIntent deleteIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification =
                new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                        .setColor(getColor(R.color.sfondoNotifica))
                        .setSmallIcon(R.drawable.notify_icon)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentTitle(getString(R.string.agesic))
                        .setContentText(getString(R.string.torna_su_agesic))
                        .setPriority(3)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setTicker(getString(R.string.torna_su_agesic))
                        .setOngoing(true)
                        .setDeleteIntent(deleteIntent)
                        .setContentIntent(pendingActivity)
                        .build();

        // The channel is created on every call, including the calls made from NotificationRemoved;
        // creating a channel whose id already exists does not change the importance the user has
        // already set.
        NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.agesic), NotificationManager.IMPORTANCE_NONE);
        // Configura il canale (opzionale)
        mChannel.setDescription("III");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Registra il canale nel sistema
        notificationManager.createNotificationChannel(mChannel);
        try {
            // From Android R the location and microphone foreground types are declared, so that
            // location and audio can still be used in the background. startForeground can throw a
            // RuntimeException, for example when a foreground start is not allowed, and the catch
            // below handles that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTIFICATION_ID,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION|ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);

            } else {
                startForeground(NOTIFICATION_ID,notification);
            }
            // A successful start clears the restart counter, so a later failure again gets the
            // full MAX_APP_RESTART attempts.
            archivio.setNumAppRestart(0);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Each failure arms RestartService for 10 s later with an exact alarm that also fires
            // in idle mode. With a stored counter of 0, 1 or 2 a restart is armed and the counter
            // rises by one; at 3 only the log entry is written and the app stays closed.
            final int restartCounter = archivio.getNumAppRestart();
            if (restartCounter < MAX_APP_RESTART) {
                archivio.setNumAppRestart(restartCounter + 1);
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent restartIntent = new Intent(getApplicationContext(), RestartService.class);
                PendingIntent pendingIntent;
                // From Android S a PendingIntent must declare its mutability, hence
                // FLAG_IMMUTABLE; the fixed request code 312 means a new failure reuses the same
                // PendingIntent and its alarm replaces the earlier one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 312, restartIntent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 312, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RESTART_DELAY, pendingIntent);

            } else {
                Log_event.getInstance().insertLogEvent("Esauriti tentativi di riavvio aZaldetia, chiusura forzata");
            }

            // The message is cut to 255 characters before logging, so a 300-character text keeps
            // its first 255.
            String exString = "RuntimeException start ZaldetiaMainService: "+(e.getMessage()!=null ? e.getMessage() : "Errore sconosciuto");
            if (exString.length()>255){
                exString = exString.substring(0,255);
            }
            Log_event.getInstance().insertLogEvent(exString);

            // The exit flags and operation type "20" are stored before the process is killed, so
            // the next start can read them; the armed restart alarm is the only way the app comes
            // back after killProcess.
            archivio.setTastoEsci(true);
            archivio.setTipoOperazione("20");
            if (controller.getRemoveAppTaskInterface() != null)
                controller.getRemoveAppTaskInterface().onRemoveAppTask();
            stopSelf();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    ZaldetiaController controller;

    /**
     * Builds all the service's state in a fixed order: settings first, then the foreground
     * notification, then receivers and sensors, and finally the check loop. Later steps read
     * objects created by earlier ones.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The service can be the first component created in a fresh process, after a sticky
        // restart or a restart alarm, so the memory support is set up here if nothing has done it
        // yet.
        if (!StatusMemorySupport.getInstance().isInitDone())
            StatusMemorySupport.getInstance().initMemorySupport(getApplicationContext());

        archivio = Archivio.getInstance();
        controller = ZaldetiaController.getInstance();
        // The settings are kept in fields because later steps read them again ("secCadutaImmob",
        // "attivaCaduta", "attivaAiuto", "IsBeaconServiceActivated").
        impostazioni = archivio.leggiImpostazioni();
        parametriApp = archivio.leggiImpostazioniApp();

        DebugLog.GetInstance().PrintLogD(LOGTAG, "onCreate");
        // The notification goes up before the slower setup below. If startForeground fails inside
        // it, the process is killed there and the rest of onCreate never runs.
        ShowServiceNotification();
        Log_event.getInstance().insertLogEvent("on create foreground service");
        // Target file for writeLog in the root of external storage.
        sdCard = Environment.getExternalStorageDirectory();
        logFile = new File(sdCard, "aZaldetiaLog.txt");

        gestFalsiAllarmi = GestoreFalsiAllarmi.getInstance();

        // Job id 1 is the closing job that SetJobSchedulerChiusuraAgesic schedules; one still
        // pending from an earlier session is cancelled so it cannot close the app that is just
        // starting.
        JobScheduler js = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> allPendingJobs = js.getAllPendingJobs();

        for (JobInfo ji : allPendingJobs) {
            if (ji.getId() == 1) {
                js.cancel(ji.getId());
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Cancellazione JOBINFO_ESCI_AGESIC appeso ");
            }

        }

        // Must run before the Enable* flags below are read, since they come from VariabiliGlobali
        // as filled here.
        CaricaVariabiliGlobali();

        if (variabiliGlobali.EnablePausaPranzo == 1){
            if (controller.getUiInterface() != null)
                controller.getUiInterface().setVisibilityPausaPranzo();
        }

        // The BLE move helper starts only when a UI interface is already registered on the
        // controller; if the service starts without the UI, the helper is not started here.
        if (variabiliGlobali.EnableBle == 1) {
            if (controller.getUiInterface() != null) {
                BLEServiceMoveHelper.getInstance().Start(getApplicationContext());
                controller.getUiInterface().setVisibilityButtonScan(true);
            }
        }

        if (variabiliGlobali.EnableZonaGruppo == 1){
            BLECloseScanDeviceHelper.getInstance().Start(getApplicationContext());
            BLECloseAdvertisingHelper.getInstance().Start(getApplicationContext());
        }

        if (variabiliGlobali.EnableFidelitas == 1){
            SocketFidelitasHelper.getInstance().StartService(getApplicationContext());
        }

        // The first entry whose "modello" equals the device model overrides the alarm volume and
        // accelerometer reduction. For example "volume" 7.0 makes suona set the stream to 70% of
        // its maximum. A JSONException ends the scan and keeps the values already set.
        JSONArray modelsArray = archivio.leggiPhoneModels();
        if (modelsArray.length() > 0) {
            String phoneModel = archivio.getPhoneModel();
            try {
                for (int i = 0; i < modelsArray.length(); i++) {
                    JSONObject modelObj = modelsArray.getJSONObject(i);
                    if (modelObj.getString("modello").equals(phoneModel)) {
                        //trovato il modello che corrisponde al dispositivo,
                        //aggiorno i parametri degli attributi VolumeAllarme e RiduzioneSensAccel
                        variabiliGlobali.VolumeAllarme = (float) modelObj.getDouble("volume");
                        variabiliGlobali.RiduzioneSensAccel = (float) modelObj.getDouble("sensibilita");
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // ShutdownReceiver (batteryStatusReceiver) receives shutdown, battery low and okay, and
        // the app's own "batteria_low" broadcast sent by checkBatteryLevel.
        gpsReceiver = new PositionReceiver();
        volumeChange = new VolumeChangeReceiver();
        tokenCheckReceiver = new TokenCheckReceiver();
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(Intent.ACTION_SHUTDOWN);
        localFilter.addAction(Intent.ACTION_BATTERY_LOW);
        localFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        localFilter.addAction("batteria_low");
        batteryStatusReceiver = new ShutdownReceiver();

        mBatInfoReceiver = new BatteryReceiver();
        IntentFilter locationChangedFilter = new IntentFilter();
        locationChangedFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        gpsChangedReceiver = new LocationProviderChangedReceiver();

        am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        AvviaBluetoothController();
        bluetoothReceiver = new BluetoothChangedReceiver();
        IntentFilter sezioneBluetooth = new IntentFilter();
        sezioneBluetooth.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        IntentFilter statoOfflineFilter = new IntentFilter();
        statoOfflineFilter.addAction("stato_offline_ok");
        RicevitoreStatoOffline ricevitoreStatoOffline = new RicevitoreStatoOffline();

        IntentFilter publicholidaysFilter = new IntentFilter();
        publicholidaysFilter.addAction("publicholidays");
        ricevitorePublicHolidays = new RicevitorePublicHolidays();

        IntentFilter jobschedulerChiusuraFilter = new IntentFilter();
        jobschedulerChiusuraFilter.addAction("jobscheduler_chiusura");
        ricevitoreJobschedulerChiusura  = new RicevitoreJobschedulerChiusura();

        // On API 33 and above the platform flag is passed directly. Below that, ContextCompat is
        // used for the app-private actions, while the system broadcasts for volume, battery level,
        // location providers and Bluetooth state are registered without a flag.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            registerReceiver(gpsReceiver, new IntentFilter("position_update"), Context.RECEIVER_NOT_EXPORTED );
            registerReceiver(volumeChange, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"), Context.RECEIVER_NOT_EXPORTED );
            registerReceiver(tokenCheckReceiver, new IntentFilter("check_token"), Context.RECEIVER_NOT_EXPORTED );
            registerReceiver(NotificationRemoved, new IntentFilter(DISMISSED_ACTION), Context.RECEIVER_NOT_EXPORTED );
            registerReceiver(speechAvailableBroadcastReceiver, new IntentFilter("speechavailable"), Context.RECEIVER_NOT_EXPORTED );

            registerReceiver(batteryStatusReceiver, localFilter, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(gpsChangedReceiver, locationChangedFilter, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(bluetoothReceiver, sezioneBluetooth, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(ricevitoreStatoOffline, statoOfflineFilter, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(ricevitorePublicHolidays, publicholidaysFilter, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(ricevitoreJobschedulerChiusura, jobschedulerChiusuraFilter , Context.RECEIVER_NOT_EXPORTED);
        } else {

            ContextCompat.registerReceiver(this, gpsReceiver, new IntentFilter("position_update"), ContextCompat.RECEIVER_NOT_EXPORTED);
            registerReceiver(volumeChange, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
            ContextCompat.registerReceiver(this, tokenCheckReceiver, new IntentFilter("check_token"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, NotificationRemoved, new IntentFilter(DISMISSED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, speechAvailableBroadcastReceiver, new IntentFilter("speechavailable"), ContextCompat.RECEIVER_NOT_EXPORTED);

            ContextCompat.registerReceiver(this, batteryStatusReceiver, localFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            registerReceiver(gpsChangedReceiver, locationChangedFilter);
            registerReceiver(bluetoothReceiver, sezioneBluetooth);
            ContextCompat.registerReceiver(this, ricevitoreStatoOffline, statoOfflineFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, ricevitorePublicHolidays, publicholidaysFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, ricevitoreJobschedulerChiusura, jobschedulerChiusuraFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Runs after the receivers are registered, so the "batteria_low" broadcast it may send is
        // already received by ShutdownReceiver.
        checkBatteryLevel();
        FIREHelper.getInstance().GetRegisteredToken(getApplicationContext());

        // From Android S call and service state arrive through a TelephonyCallback on the main
        // executor; older versions use the PhoneStateListener. stopOperazioni unregisters
        // whichever was chosen with the same version test.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            myTelephonyCallback = new MyTelephonyCallback();
            telephonyManager.registerTelephonyCallback(getMainExecutor(), myTelephonyCallback);
        } else {
            phoneListener = new PhoneCallListener();
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
        }

        // Fall countdown length from the settings; a missing key keeps the default of 30 s.
        try {
            SECONDI_PRE_INVIO_CADUTA = impostazioni.getInt("secCadutaImmob");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DebugLog.GetInstance().PrintLogD(LOGTAG, "Secondi preinvio caduta : " + SECONDI_PRE_INVIO_CADUTA);

        ArrayList<Zona> listaZone = archivio.listaZone();

        for (int i = 0; i < listaZone.size(); i++) {
            String nome = listaZone.get(i).getNome();
            DebugLog.GetInstance().PrintLogD(LOGTAG, "Zona : " + nome);
        }

        // Creates staticitaOperatore and posizioneOperatore. This must precede the posting of
        // CheckStato because every loop run reads both objects.
        avviaControlliStatoOperatore(archivio.listaZone());

        // On Android S and later the default vibrator comes from VibratorManager; older versions
        // read VIBRATOR_SERVICE directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            vibManager = (VibratorManager)
                    getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibManager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        }

        // Stored in the static field that PositionReceiver and the loop use to adjust the location
        // request frequency.
        fusedLocation = FusedLocationLibrary.getIstance();
        fusedLocation.StartLocationAcquiring(getApplicationContext());

        archivio.setFirstPosSend(false);

        // First holiday request; getHolidaysCounter becomes 1.
        caricaFestivita();

        // Job id 3 runs RefreshPositionService periodically with any network. Scheduling the same
        // id again replaces the existing job, so restarts do not pile up copies.
        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(
                3,
                new ComponentName(getPackageName(),
                        RefreshPositionService.class.getName()));
        jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        //PERIOD inferiori a MIN PERIOD Millis verranno comunque resi uguali al min
        long thirtyMinutesMillis = 1000*60*30;
        // The period is the larger of the platform minimum and 30 minutes. With the usual
        // 15-minute minimum this gives 1800000 ms, and the flex window is the platform minimum
        // flex.
        long periodicInterval = Math.max(JobInfo.getMinPeriodMillis(), thirtyMinutesMillis);
        jobInfoBuilder.setPeriodic(periodicInterval,JobInfo.getMinFlexMillis());
        js.schedule(jobInfoBuilder.build());

        StartStopSettings startStopSettings = new StartStopSettings(Database.getStartStopSettings());
        AlarmManagerBuilder AlarmMngBuil = AlarmManagerBuilder.getInstance();

        // Each closing alarm is armed only when its slot and auto-start are both enabled;
        // otherwise it is deleted, so an alarm from an older setting cannot fire.
        if (startStopSettings.GetEnableStartStop1()==1 && startStopSettings.IsAutoStartEnabled()==1){
            AlarmMngBuil.SetAlarmManager(getApplicationContext(), AlarmManagerBuilder.AlarmManagerType.CLOSE_AGESIC_1,false,0);
        } else {
            AlarmMngBuil.DeleteAlarmManager(getApplicationContext(), AlarmManagerBuilder.AlarmManagerType.CLOSE_AGESIC_1);
        }
        if (startStopSettings.GetEnableStartStop2()==1 && startStopSettings.IsAutoStartEnabled()==1){
            AlarmMngBuil.SetAlarmManager(getApplicationContext(), AlarmManagerBuilder.AlarmManagerType.CLOSE_AGESIC_2,false,0);
        } else {
            AlarmMngBuil.DeleteAlarmManager(getApplicationContext(), AlarmManagerBuilder.AlarmManagerType.CLOSE_AGESIC_2);
        }

        try {
            if (parametriApp.getInt("IsBeaconServiceActivated")==1) {
                // The beacon state is created only when "IsBeaconServiceActivated" is 1;
                // stopOperazioni reads the same flag before stopping it.
                controller.SetBeaconState(new BeaconState(getApplicationContext()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // CheckStato.run builds runCheckStato and posts it, so the first loop run comes one
        // message later on the main looper.
        handler = new Handler(Looper.getMainLooper());
        controlloStato = new CheckStato();
        handler.post(controlloStato);

        // The installed version name and code are sent once per service start.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            long versionCode = pInfo.getLongVersionCode();
            Server.getInstance().sendNumberVersion(false, versionName, versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Server.getInstance().sendStatoOnline(false);

        // observeForever keeps the observer until it is removed explicitly, which stopOperazioni
        // does; the IllegalArgumentException thrown by CarConnection is caught so the rest of
        // onCreate still runs.
        try {
            carConnection = new CarConnection(getApplicationContext());
            carConnection.getType().observeForever(carConnectionObserver);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }

        // The speech helper must be stored on the controller before any sound is routed, because
        // ChoiseWhereSound and MakeSpeechText reach it through
        // controller.getSpeechServiceHelper().
        controller.setSpeechServiceHelper(TextToSpeechServiceHelper.getInstance());
        controller.getSpeechServiceHelper().Start(getApplicationContext());

        // A stored version of 0 means first launch; a smaller one means an update. For example
        // stored 41 and installed 42 logs the update and stores 42, while equal codes log nothing.
        try {
            long versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
            if (versionCode > archivio.getAppVersion()) {
                if (archivio.getAppVersion() == 0) {
                    Log_event.getInstance().insertLogEvent("inizializzata versione app");
                } else {
                    Log_event.getInstance().insertLogEvent("eseguito aggiornamento app");
                }
                archivio.setAppVersion(versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every setting into the VariabiliGlobali singleton. It uses local archivio and
     * impostazioni that shadow the fields, so reloading through ReloadVariabiliGlobali does not
     * refresh the impostazioni field.
     */
    private void CaricaVariabiliGlobali() {
        variabiliGlobali = VariabiliGlobali.getVariabiliGlobali();

        final Archivio archivio = Archivio.getInstance();
        final JSONObject impostazioni = archivio.leggiImpostazioni();
        // solo i nomi delle chiavi: le impostazioni contengono anche la password BLE
        DebugLog.GetInstance().PrintLogD(LOGTAG, "impostazioni : " + impostazioni.names());
        // All keys are read in order inside one try, so the first missing or mistyped key stops
        // the copy. That field and every later one, including idutente, iddispositivo and
        // CHECK_POSITION_INTERVAL, then keep their earlier values.
        try {
            attesa = impostazioni.getInt("intervallofermo");
            variabiliGlobali.cadutaMetri = (float) impostazioni.getDouble("caduta_m");
            variabiliGlobali.cadutaImmobilitaSec = impostazioni.getInt("caduta_immobilita_sec");
            variabiliGlobali.attesaInvioAllarme_sec = impostazioni.getInt("attesa_invio_allarme_sec");
            variabiliGlobali.cadutaSogliaMinima = (float) impostazioni.getDouble("caduta_soglia_minima");
            variabiliGlobali.cadutaSogliaMassima = (float) impostazioni.getDouble("caduta_soglia_massima");
            variabiliGlobali.cadutaSpeedCar = impostazioni.getInt("velocita_annulla_caduta");
            variabiliGlobali.timeoutStandby_sec = impostazioni.getInt("timeout_standby");
            variabiliGlobali.timeoutWakeUp_sec = impostazioni.getInt("timeout_wake_up");
            variabiliGlobali.delayControlloSquotimento = impostazioni.getInt("delay_controllo_squotimento");
            variabiliGlobali.sogliaSquotimento = (float) impostazioni.getDouble("soglia_squotimento");
            variabiliGlobali.percScartoCtrlFermo = impostazioni.getInt("percScartoCtrlFermo");
            variabiliGlobali.accMinCaduta = (float) impostazioni.getDouble("accMinCaduta");
            variabiliGlobali.deltaAngoli = (float) impostazioni.getDouble("deltaAngoli");
            variabiliGlobali.gyroSogliaMinima = (float) impostazioni.getDouble("gyroSogliaMinima");
            variabiliGlobali.AutoAlarmSendEnabled = impostazioni.getInt("invioAllarmeAutoOn");
            variabiliGlobali.MinDistZonaRossa = impostazioni.getInt("minDistZonaRossa");
            variabiliGlobali.MaxDelayRefreshPosition = impostazioni.getInt("maxDelayRefreshPosition");
            variabiliGlobali.EnableVoiceStartStop = impostazioni.getInt("enableVoiceStartStop");
            variabiliGlobali.DelayChiusuraModale = impostazioni.getInt("delayChiusuraModale");
            variabiliGlobali.EnableBluetooth = impostazioni.getInt("enableBluetooth");
            variabiliGlobali.EnableTimbratura = impostazioni.getInt("enableTimbratura");
            variabiliGlobali.EnableVoiceTimbratura = impostazioni.getInt("enableVoiceTimbratura");
            variabiliGlobali.EnableZonaGruppo = impostazioni.getInt("enableZonaGruppo");
            variabiliGlobali.EnableDestinatarioSMS = impostazioni.getInt("enableDestinatarioSMS");
            variabiliGlobali.EnableMittenteSMS = impostazioni.getInt("enableMittenteSMS");
            variabiliGlobali.EnablePausaPranzo = impostazioni.getInt("enablePausaPranzo");
            variabiliGlobali.DurataPausaPranzo = impostazioni.getInt("durataPausaPranzo");
            variabiliGlobali.EnablePhoneCall = impostazioni.getInt("enablePhoneCall");
            variabiliGlobali.EnableMultiplePhoneCalls = impostazioni.getInt("enableMultiplePhoneCalls");
            variabiliGlobali.EnableBle = impostazioni.getInt("enableBle");
            variabiliGlobali.AlwaysOn = impostazioni.getInt("alwaysOn");
            variabiliGlobali.EnableBleButton = impostazioni.getInt("enableBleButton");
            variabiliGlobali.EnableBleButtonLong = impostazioni.getInt("enableBleButtonLong");
            variabiliGlobali.EnableBleAccel1 = impostazioni.getInt("enableBleAccel1");
            variabiliGlobali.EnableBleAccel2 = impostazioni.getInt("enableBleAccel2");
            variabiliGlobali.SogliaBleRssiBeep = impostazioni.getInt("sogliaBleRssiBeep");
            variabiliGlobali.SogliaBleRssiIsteresi = impostazioni.getInt("sogliaBleRssiIsteresi");
            variabiliGlobali.ScanBleTimeout = impostazioni.getInt("scanBleTimeout");
            variabiliGlobali.ScanBleBatteryPeriod = impostazioni.getInt("scanBleBatteryPeriod");
            variabiliGlobali.ScanBleRssiPeriod = impostazioni.getInt("scanBleRssiPeriod");
            variabiliGlobali.ScanBleImmobilePeriod = impostazioni.getInt("scanBleImmobilePeriod");
            variabiliGlobali.TimeBleImmobile = impostazioni.getInt("timeBleImmobile");
            variabiliGlobali.BroadcastingSlow = impostazioni.getInt("broadcastingSlow");
            variabiliGlobali.BroadcastingFast = impostazioni.getInt("broadcastingFast");
            variabiliGlobali.FastAverage = impostazioni.getInt("fastAverage");
            variabiliGlobali.PesoAverage = impostazioni.getInt("pesoAverage");
            variabiliGlobali.blePassword = impostazioni.getString("blePassword");
            variabiliGlobali.bleMoveAddress = impostazioni.getString("bleAddress");

            variabiliGlobali.LowPowerEnabled = impostazioni.getInt("lowPowerEnabled");
            variabiliGlobali.TModeAdvTime = impostazioni.getInt("tModeAdvTime");
            variabiliGlobali.MDetectLevelLow = impostazioni.getInt("mDetectLevelLow");
            variabiliGlobali.MDetectLevelHight = impostazioni.getInt("mDetectLevelHight");
            variabiliGlobali.EnableFidelitas = impostazioni.getInt("fidelitasEnabled");
            variabiliGlobali.EnableDualSim = impostazioni.getInt("enableDualSim");
            variabiliGlobali.CheckModAereo = impostazioni.getInt("checkModAereo");
            variabiliGlobali.EnableMoveRemind = impostazioni.getInt("enableMoveRemind");
            variabiliGlobali.LogoutAppEnabled = impostazioni.getInt("logoutAppEnabled");
            variabiliGlobali.ResetMoveEnabled = impostazioni.getInt("resetMoveEnabled");
            variabiliGlobali.SmsOnServerEnabled = impostazioni.getInt("smsOnServerEnabled");
            variabiliGlobali.ReferenteEnabled = impostazioni.getInt("referenteEnabled");
            variabiliGlobali.RefMasterEnabled = impostazioni.getInt("refMasterEnabled");
            variabiliGlobali.RefDeleteEnabled = impostazioni.getInt("refDeleteEnabled");
            variabiliGlobali.RefAggiungiEnabled = impostazioni.getInt("refAggiungiEnabled");
            variabiliGlobali.EscapeEnabled = impostazioni.getInt("escapeEnabled");
            variabiliGlobali.Preposto = impostazioni.getInt("preposto");

            idutente = impostazioni.getString("idutente");
            iddispositivo = impostazioni.getString("iddispositivo");

            // Replaces the default 10000 ms interval of the position fallback in the check loop.
            CHECK_POSITION_INTERVAL = impostazioni.getLong("checkPositionMsec");

        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.GetInstance().PrintLogD(LOGTAG, "impostazioni vuote");
            Log_event.getInstance().insertLogEvent("Exception load variabili globali "+e.getMessage());
        }
    }

    /**
     * Only logs the connection type reported by CarConnection; nothing else in the service depends
     * on it.
     */
    private void onConnectionStateUpdated(int connectionState) {
        switch (connectionState) {
            case CarConnection.CONNECTION_TYPE_NOT_CONNECTED:
                Log_event.getInstance().insertLogEvent("Not connected to a head unit");
                break;
            case CarConnection.CONNECTION_TYPE_NATIVE:
                Log_event.getInstance().insertLogEvent("Connected to Android Automotive OS");
                break;
            case CarConnection.CONNECTION_TYPE_PROJECTION:
                Log_event.getInstance().insertLogEvent("Connected to Android Auto");
                break;
            default:
                Log_event.getInstance().insertLogEvent("Unknown car connection type");
                break;
        }
    }

    /**
     * Asks the server for the current year's holidays for the default locale's country; the result
     * is checked when the "publicholidays" broadcast reaches RicevitorePublicHolidays. Each call
     * raises getHolidaysCounter, which limits the retries.
     */
    private void caricaFestivita() {
        getHolidaysCounter++;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        final Locale locale = Locale.getDefault();
        String country = locale.getCountry();

        Server.getInstance().getHolidays(year, country);
    }

    private void AvviaBluetoothController() {

        // The controller's callback plays the looping alarm on the voice-call stream for ALLARME
        // and speaks every other type with isCallBT true. If start() fails the field is set back
        // to null, and every caller treats null as "no Bluetooth".
        bluetoothController = new BluetoothControllerImpl(getApplicationContext(), am);
        bluetoothController.SetInterface((TipoSuonoAudio allarmeTag) -> {
            if (allarmeTag == TipoSuonoAudio.ALLARME)
                suona(true);
            else
                MakeSpeechText(allarmeTag, true);
        });
        if (!bluetoothController.start())
            bluetoothController = null;

    }

    /**
     * Called when Bluetooth turns off; nulling the field makes ChoiseWhereSound and the loop fall
     * back to local sound and a "no device" label.
     */
    private void ArrestaBluetoothController() {
        if (bluetoothController != null) {
            bluetoothController.stop();
            bluetoothController = null;
        }
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent: registering a null receiver returns the last
     * value without registering anything.
     */
    public void checkBatteryLevel() {
        Intent batteryStatus;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        DebugLog.GetInstance().PrintLogD(LOGTAG, "CHECK BATTERY LEVEL");
        if (batteryStatus != null) {
            int plugged = batteryStatus.getIntExtra("plugged", -1);
            // A raw level of 14 or less while "plugged" is 0 (on battery) sends "batteria_low". So
            // level 14 unplugged triggers, level 15 does not, and any plugged state does not.
            if (batteryStatus.getIntExtra("level", -1) <= 14 && plugged == 0) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "CHECK BATTERY STATO INIZIALE BATTERIA MINORE 15");
                Intent batteriaLow = new Intent("batteria_low");
                batteriaLow.setPackage(getPackageName());
                sendBroadcast(batteriaLow);
            }
        }
    }

    /**
     * Only logs; receivers, timers and listeners are released in stopOperazioni, not here.
     */
    @Override
    public void onDestroy() {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "ON DESTROY MAIN SERVICE");
        super.onDestroy();
    }

    /**
     * This receiver is static, so it reaches the service only through ZaldetiaController and the
     * static lastLocation, fusedLocation and tsLastPositionUpdate.
     */
    public static class PositionReceiver extends BroadcastReceiver {
        /**
         * Reads the "location" extra, hands it to the PositionState held by the controller, and
         * records it as the last known fix.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.GetInstance().PrintLogD(LOGTAG, "POSITION RECEVEIR: " + intent);
            if (intent.hasExtra("location")) {
                Location location;

                // The typed getParcelableExtra overload exists from API 33; older versions use the
                // untyped one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    location = intent.getParcelableExtra("location", Location.class);
                } else {
                    location = intent.getParcelableExtra("location");
                }

                SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("EEE dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                DebugLog.GetInstance().PrintLogD("POSITION_RECEIVER_TIME",simpleDateFormat.format(new Date()));

                if (location != null) {
                    DebugLog.GetInstance().PrintLogD("POSITION RECEVEIR", "Posizione lat: " + location.getLatitude() + " lng: " + location.getLongitude() + " accuratezza: " + location.getAccuracy());
                    if (ZaldetiaController.getInstance().getPositionState() != null) {
                        // lastLocation and tsLastPositionUpdate are updated even when the fix is
                        // rejected, so the loop's fallback waits a full CHECK_POSITION_INTERVAL
                        // after any received fix.
                        boolean posizioneAccettata = ZaldetiaController.getInstance().getPositionState().settaPosizione(location);

                        ZaldetiaMainService.lastLocation = location;
                        FotoLib.getInstance().setLocation(location.getLatitude(), location.getLongitude());
                        tsLastPositionUpdate = System.currentTimeMillis();

                        if (posizioneAccettata) {
                            //location accettata
                            fusedLocation.UpdateLocationFrequency();
                        }

                        // The position button shows whether this particular fix was accepted.
                        if (ZaldetiaController.getInstance().getUiInterface() != null) {
                            ZaldetiaController.getInstance().getUiInterface().setButtonPosizione(posizioneAccettata);
                        }
                    }
                }

            }
        }
    }

    /**
     * Only logs the new, previous and stream-type values of a volume change; nothing else reacts
     * to it.
     */
    static public class VolumeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "android.media.VOLUME_CHANGED_ACTION")
                    && intent.hasExtra("android.media.EXTRA_VOLUME_STREAM_VALUE")
                    && intent.hasExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE")
                    && intent.hasExtra("android.media.EXTRA_VOLUME_STREAM_TYPE")) {
                int volumeValue = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                int volumePreviousValue = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
                int volumeStreamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 0);
                DebugLog.GetInstance().PrintLogD(LOGTAG, "VolumeChangeReceiver In onReceive newVolume" + volumeValue + " oldVolume" + volumePreviousValue + " Type " + volumeStreamType);
            }
        }
    }

    public static class TokenCheckReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The token is saved and sent to the remote database even when it equals the stored
            // one; the changed flag only affects the log text.
            if (Objects.equals(intent.getAction(), "check_token")
                    && intent.hasExtra("token")) {
                String token = intent.getStringExtra("token");

                FIREHelper firebase = FIREHelper.getInstance();
                String regid = firebase.getRegid();

                DebugLog.GetInstance().PrintLogD(LOGTAG, "token ricevuto, cambiato: " + !Objects.equals(token, regid));

                firebase.saveRegid(token);
                firebase.SendTokenToRemoteDatabase(context, token);
            }
        }
    }

    /**
     * Registered in onCreate through a local variable only, so it unregisters itself. On
     * "stato_offline_ok" it removes the app task, stops the service and kills the process.
     */
    public class RicevitoreStatoOffline extends BroadcastReceiver {

        public RicevitoreStatoOffline() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "stato_offline_ok")) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "RICEVITORE STATO OFFLINE");
                unregisterReceiver(this);
                if (controller.getRemoveAppTaskInterface()!=null)
                    controller.getRemoveAppTaskInterface().onRemoveAppTask();
                stopSelf();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /**
     * A non-empty stored holiday list ends the flow. An empty one schedules another request a
     * minute later while fewer than three were made. Traced: onCreate makes request 1, then empty
     * results lead to requests 2 and 3, and the next empty result sends the warning email.
     */
    public class RicevitorePublicHolidays extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "publicholidays")) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "RicevitorePublicHolidays");

                if (archivio.leggiPublicHolidays().length() == 0) {

                    if (getHolidaysCounter < MAX_TENTATIVI_GET_HOLIDAYS) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> caricaFestivita(), 1000 * 60);
                    } else {
                        // The email carries the "url" extra when present, otherwise "no value",
                        // together with the package name and the user and device ids loaded in
                        // CaricaVariabiliGlobali.
                        String info = "no value";
                        if (intent.hasExtra("url"))
                            info = intent.getStringExtra("url");

                        String oggetto = getString(R.string.oggetto_email_holidays);
                        String messaggio = getString(R.string.messaggio_email_holidays) + info
                                + ", package: " + getPackageName()
                                + ", idutente: " + idutente
                                + ", iddispositivo: " + iddispositivo;

                        Server.getInstance().inviaEmailAvviso(oggetto, messaggio);

                        Log_event.getInstance().insertLogEvent("fallito caricamento festività");
                    }
                }
            }
        }
    }

    /**
     * Static, so it reaches the running service only through ZaldetiaController.getMainService().
     * It handles shutdown, system battery low or okay, and the app's own "batteria_low" broadcast.
     */
    public static class ShutdownReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // This receiver may run in a process where the memory support is not set up yet.
            if (!StatusMemorySupport.getInstance().isInitDone())
                StatusMemorySupport.getInstance().initMemorySupport(context);

            if (Objects.equals(intent.getAction(), Intent.ACTION_SHUTDOWN)) {

                DebugLog.GetInstance().PrintLogD(LOGTAG, "SHUTDOWNRECEIVER SHUTDOWN:" + intent);
                Log_event.getInstance().insertLogEvent("power off phone");

                // It stops only when the main service is registered in ZaldetiaController. The exit
                // flags are stored before callStopOperazioni runs.
                if (ZaldetiaController.getInstance().getMainService() != null) {
                    // The stop is done with logout false and the exit values "20" and "12" stored
                    // first.
                    Archivio.getInstance().setTastoEsci(true);
                    Archivio.getInstance().setTipoOperazione("20");
                    Archivio.getInstance().setFireBaseUltimoTipo("12");
                    ZaldetiaController.getInstance().getMainService().callStopOperazioni(false);

                }

            } else if (Objects.equals(intent.getAction(), Intent.ACTION_BATTERY_LOW) || Objects.equals(intent.getAction(), "batteria_low")) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "SHUTDOWNRECEIVER BATTERY LOW:" + intent);
                Log_event.getInstance().insertLogEvent("battery low phone");
                String lat, lng, idZona;

                // Without a stored position, or with missing coordinates, "0" is sent for both. A
                // stored bundle without "IDZONA" passes null as the zone id.
                Bundle bundle = Database.getUltimaPosizione();
                if (bundle != null) {
                    String lastLat = bundle.getString("LATITUDINE");
                    String lastLong = bundle.getString("LONGITUDINE");
                    String lastIdZona = bundle.getString("IDZONA");

                    if (lastLat != null && lastLong != null) {
                        lat = lastLat;
                        lng = lastLong;
                    } else {
                        lat = "0";
                        lng = "0";
                    }
                    idZona = lastIdZona;
                } else {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "NO POSITION SEND");
                    lat = "0";
                    lng = "0";
                    idZona = "";

                }

                // Battery state type 1 is sent for low battery; BatteryReceiver sends type 2 at
                // level 1.
                Server.getInstance().sendBatteryState(false, Long.parseLong(lat), Long.parseLong(lng), idZona, "il dispositivo si sta scaricando", 1);

            } else if (Objects.equals(intent.getAction(), Intent.ACTION_BATTERY_OKAY)) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "SHUTDOWNRECEIVER BATTERY OKAY:" + intent);
                Log_event.getInstance().insertLogEvent("battery okay phone");
            }
        }
    }

    /**
     * Acts only on "jobscheduler_chiusura" carrying a "logout" extra, and unregisters itself
     * first, so only the first such broadcast schedules the closing job; stopOperazioni does not
     * unregister it.
     */
    public class RicevitoreJobschedulerChiusura extends BroadcastReceiver {

        public RicevitoreJobschedulerChiusura() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "jobscheduler_chiusura") && intent.hasExtra("logout")) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "RICEVITORE JOBSCHEDULER CHIUSURA");
                unregisterReceiver(this);

                boolean logout = intent.getBooleanExtra("logout",false);

                SetJobSchedulerChiusuraAgesic(logout);
            }
        }
    }

    /**
     * Schedules job id 1 (OfflineAlarmReceiverService) with any network and the logout flag in its
     * extras. setPersisted keeps it across reboots, and onCreate cancels it if the service starts
     * again before it runs.
     */
    private void SetJobSchedulerChiusuraAgesic(boolean logout){
        DebugLog.GetInstance().PrintLogD(LOGTAG, "Set Job Scheduler Chiusura Agesic");

        PersistableBundle bundle = new PersistableBundle();
        bundle.putBoolean("logout",logout);

        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(1, new ComponentName(getPackageName(), OfflineAlarmReceiverService.class.getName()));
        jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        jobInfoBuilder.setExtras(bundle);
        jobInfoBuilder.setPersisted(true);
        JobInfo myJobInfo = jobInfoBuilder.build();

        JobScheduler js = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        js.schedule(myJobInfo);
    }


    /**
     * Removing the app from recents stops all operations, passing the controller's offline-logout
     * flag to the closing job.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        DebugLog.GetInstance().PrintLogD(LOGTAG, "onTaskRemoved");
        stopOperazioni(controller.isOfflineLogout());
    }

    /**
     * Tears down what onCreate started, in order: widget, location, loop, timers, sound,
     * listeners, receivers, BLE. It ends by scheduling the closing job, either here or through
     * BLEServiceMoveHelper.Stop. It does not call stopSelf.
     */
    private void stopOperazioni(boolean logout) {

        ZaldetiaController zaldetiaController = ZaldetiaController.getInstance();
        if (zaldetiaController.getWidgetInterface() != null)
            zaldetiaController.getWidgetInterface().onStopWidget();
        // Clearing the shutdown timeout keeps the loop from calling EsciDaAgesic later.
        zaldetiaController.setTimeoutSpegnimento(0);
        DebugLog.GetInstance().PrintLogD(LOGTAG, "STOP OPERAZIONI");
        fusedLocation.StopLocationAcquiring(getApplicationContext());
        // Removing runCheckStato ends the check loop, since each run re-posts the same runnable.
        handler.removeCallbacks(runCheckStato);
        if (timerImmobile != null)
            timerImmobile.cancel();
        // fullstop true also closes an open Bluetooth SCO link.
        StopSuona(true);
        if (voceOperatore != null)
            voceOperatore.stopService();

        CommonClass.UnregisterCallBack();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyManager.unregisterTelephonyCallback(myTelephonyCallback);
        } else {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }

        zaldetiaController.getSpeechServiceHelper().Stop(getApplicationContext());

        JSONObject aObj = Archivio.getInstance().leggiImpostazioniApp();

        try {
            if (aObj.getInt("IsBeaconServiceActivated")==1) {
                zaldetiaController.GetBeaconState().stopService();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // One try wraps all the unregister calls, so an IllegalArgumentException from the first
        // receiver that is not registered ends the block and leaves the later ones registered.
        // RicevitoreStatoOffline and RicevitoreJobschedulerChiusura are not listed because they
        // unregister themselves.
        try {
            unregisterReceiver(batteryStatusReceiver);
            unregisterReceiver(mBatInfoReceiver);
            unregisterReceiver(gpsChangedReceiver);
            unregisterReceiver(gpsReceiver);
            unregisterReceiver(bluetoothReceiver);
            unregisterReceiver(volumeChange);
            unregisterReceiver(tokenCheckReceiver);
            unregisterReceiver(ricevitorePublicHolidays);
            unregisterReceiver(NotificationRemoved);
            unregisterReceiver(speechAvailableBroadcastReceiver);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }

        if (carConnection != null)
            carConnection.getType().removeObserver(carConnectionObserver);

        if (variabiliGlobali.EnableFidelitas==1)
            SocketFidelitasHelper.getInstance().StopService(getApplicationContext());

        if (variabiliGlobali.EnableZonaGruppo==1){
            BLECloseScanDeviceHelper.getInstance().Stop(getApplicationContext());
            BLECloseAdvertisingHelper.getInstance().Stop(getApplicationContext());
        }
        // With BLE enabled, the logout flag goes to BLEServiceMoveHelper.Stop and the closing job
        // is not scheduled here; otherwise it is scheduled directly.
        if (variabiliGlobali.EnableBle==1) {
            BLEServiceMoveHelper.getInstance().Stop(getApplicationContext(), logout);
        } else {
            SetJobSchedulerChiusuraAgesic(logout);
        }
    }

    /**
     * Called by VoiceState when a spoken help request is detected. It sounds the alarm and starts
     * a 30 s countdown at the end of which the automatic alarm 104 is sent.
     */
    @Override
    public void onMessaggioVocaleAiuto() {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "invio allarme vocale");
        if (controller.getUiInterface() != null)
            controller.getUiInterface().setShowVistaSpe(true);
        if (controller.getUiInterface() != null)
            controller.getUiInterface().setStateButtonRunning(false);

        // Starts only once; countdownSpeechStarted is not cleared in onFinish, so no new voice
        // countdown can start until xStatoSpeech clears it.
        if (!countdownSpeechStarted) {
            countdownSpeechStarted = true;
            ChoiseWhereSound(TipoSuonoAudio.ALLARME);
            timerSpeech = new CountDownTimer(SECONDI_PRE_INVIO_SPEECH * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The remaining time is shown as minutes and seconds; 29500 ms gives 29 s and
                    // the text "0 m 29 s".
                    long secondi = millisUntilFinished / 1000;
                    long minuti = secondi / 60;
                    secondi = secondi % 60;
                    String conto = String.format(Locale.getDefault(), "%d m %02d s", minuti, secondi);
                    if (controller.getUiInterface() != null)
                        controller.getUiInterface().setTextViewPreavvisoAllarmeSpeech(conto);
                }

                @Override
                public void onFinish() {
                    if (controller.getUiInterface() != null)
                        controller.getUiInterface().setTextViewPreavvisoAllarmeSpeech(getString(R.string.allarme_inviato));
                    // Sends the automatic alarm, then replaces the looping alarm with the spoken
                    // voice-alarm message.
                    posizioneOperatore.allarmeAutomatico(104);
                    StopSuona(true);
                    ChoiseWhereSound(TipoSuonoAudio.ALLARME_VOCALE);
                    Log_event.getInstance().insertLogEvent("fine countdown vocale");
                    Log_event.getInstance().insertLogEvent("allarme inviato vocale");
                }
            }.start();
        }
    }

    /**
     * Given to PositionState so that it can reset the red-zone timer and queue a delayed red-zone
     * entry call in this service.
     */
    public interface IResetCountdown{
        void ResetCountdown();
        void CallAggiornaTimer(Zona zonaInCuiSiEntra, String latitudine, String longitudine);
    }

    /**
     * Posting this runnable starts the check loop: each run builds a new runCheckStato and posts
     * it. enableModNotte(false) posts it again after a night pause.
     */
    class CheckStato implements Runnable {

        @Override
        public void run() {

            // One pass of the loop; it ends by re-posting itself on handler, so everything here
            // runs once per INTERVALLO_CHECK seconds on the main looper.
            runCheckStato = new Runnable() {
                @Override
                public void run() {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "Check periodico");
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "CICLO");

                    // Photos and queued red-zone calls are handled only with network; the
                    // stale-row cleanup and everything after it run on every pass.
                    if (CommonClass.GetInstance(getApplicationContext()).getNetworkState()) {
                        FotoLib.getInstance().checkFoto(getApplicationContext());
                        // Entry calls are sent before exit calls, and only one batch of either
                        // kind is in flight at a time.
                        if (!isRedInSendOngoing && !isRedOutSendOngoing) {

                            // Each queued entry needs a zone that is still in the current zone
                            // list and non-null coordinates; rows failing either check are skipped
                            // without any change.
                            ArrayList<Bundle> arrayChiamate = Database.getListaChiamateNonEffettuate(Database.TipoChiamate.REDINTOSEND);
                            if (!arrayChiamate.isEmpty()) {
                                isRedInSendOngoing = true;
                                boolean richiestaInviata = false;
                                ArrayList<Zona> listaZone = Archivio.getInstance().listaZone();
                                DebugLog.GetInstance().PrintLogD(LOGTAG, "NUMERO CHIAMATE INGRESSO ZONA ROSSA APPESE: " + arrayChiamate.size());
                                for (Bundle bundle : arrayChiamate) {
                                    String id_zona = bundle.getString("IDZONA");
                                    Zona zonaInCuiSiEntra = posizioneOperatore.GetZonaFromId(listaZone, id_zona);
                                    if (zonaInCuiSiEntra != null) {
                                        String timestamp = bundle.getString("TIMESTAMP");
                                        String latitudine = bundle.getString("LATITUDINE");
                                        String longitudine = bundle.getString("LONGITUDINE");
                                        if (latitudine != null && longitudine != null) {
                                            richiestaInviata = true;
                                            // On success the matching REDIN row is deleted; on
                                            // failure it is set back to zero, so it can be queued
                                            // again. The flag is cleared by the first response of
                                            // the batch, even if others are still pending.
                                            Server.getInstance().entrataZona(Long.parseLong(latitudine), Long.parseLong(longitudine), timestamp, zonaInCuiSiEntra, new Server.WaitResponse() {
                                                @Override
                                                public void responseSuccess(String str) {
                                                    Database.DeleteChiamataNonInviataByIdzonaTs(id_zona, timestamp, Database.TipoChiamate.REDIN);
                                                    isRedInSendOngoing = false;
                                                }

                                                @Override
                                                public void responseFailure(String str) {
                                                    Database.SetToZeroChiamataNonInviataByIdzonaTs(id_zona, timestamp, Database.TipoChiamate.REDIN);
                                                    isRedInSendOngoing = false;
                                                }
                                            });
                                        }
                                    }
                                }
                                // When no row qualified, no callback will ever clear the flag, so
                                // it is cleared here; otherwise no batch would ever be sent again.
                                if (!richiestaInviata)
                                    isRedInSendOngoing = false;

                            } else if (Database.getListaChiamateNonEffettuate(Database.TipoChiamate.REDIN).isEmpty()) { //invia uscita zona solo dopo ingressi zona inviati
                                // Exit calls follow the same pattern with REDOUTTOSEND rows and
                                // REDOUT deletion or reset.
                                arrayChiamate = Database.getListaChiamateNonEffettuate(Database.TipoChiamate.REDOUTTOSEND);
                                if (!arrayChiamate.isEmpty()) {
                                    isRedOutSendOngoing = true;
                                    DebugLog.GetInstance().PrintLogD(LOGTAG, "NUMERO CHIAMATE USCITA ZONA ROSSA APPESE: " + arrayChiamate.size());
                                    for (Bundle bundle : arrayChiamate) {
                                        String id_zona = bundle.getString("IDZONA");
                                        String timestamp = bundle.getString("TIMESTAMP");
                                        String latitudine = bundle.getString("LATITUDINE");
                                        String longitudine = bundle.getString("LONGITUDINE");

                                        if (latitudine != null && longitudine != null)
                                            Server.getInstance().uscitaZona(timestamp, id_zona, Long.parseLong(latitudine), Long.parseLong(longitudine), new Server.WaitResponse() {
                                                @Override
                                                public void responseSuccess(String str) {
                                                    Database.DeleteChiamataNonInviataByIdzonaTs(id_zona, timestamp, Database.TipoChiamate.REDOUT);
                                                    isRedOutSendOngoing = false;
                                                }

                                                @Override
                                                public void responseFailure(String str) {
                                                    Database.SetToZeroChiamataNonInviataByIdzonaTs(id_zona, timestamp, Database.TipoChiamate.REDOUT);
                                                    isRedOutSendOngoing = false;
                                                }
                                            });
                                    }
                                }
                            }
                        }
                    }

                    // Rows in state "1" whose last send is older than 5 minutes are deleted.
                    // TSLASTSEND is in seconds and gets "000" appended to become ms; for example
                    // "1000" becomes 1000000 ms and is deleted once the clock passes 1300000 ms.
                    ArrayList<Bundle> arrayChiamate = Database.getListaChiamateNonEffettuate(Database.TipoChiamate.ALL);
                    if (!arrayChiamate.isEmpty()) {
                        for (Bundle bundle : arrayChiamate) {
                            String stato = bundle.getString("STATO");
                            if (stato!=null && stato.equals("1")) {
                                long tsLastSend = Long.parseLong(bundle.getString("TSLASTSEND")+"000");
                                if (tsLastSend + 5*60*1000 < Calendar.getInstance().getTimeInMillis()){
                                    String tipo = bundle.getString("TIPO");
                                    String idZona = bundle.getString("IDZONA");
                                    String timestamp = bundle.getString("TIMESTAMP");
                                    if (tipo!=null) {
                                        switch (tipo) {
                                            case "entrata_zona_rossa":
                                                Database.DeleteChiamataNonInviataByIdzonaTs(idZona, timestamp, Database.TipoChiamate.REDIN);
                                                break;
                                            case "uscita_zona_rossa":
                                                Database.DeleteChiamataNonInviataByIdzonaTs(idZona, timestamp, Database.TipoChiamate.REDOUT);
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The first matching zone type sets the label colour, so a zone that is both
                    // red and green is shown red.
                    if (controller.getUiInterface() != null) {
                        if (posizioneOperatore.isZonaRossa()) {
                            controller.getUiInterface().setEtichettaZonaAllarmata(posizioneOperatore.getNomeZona(),Color.RED);
                        } else if (posizioneOperatore.isZonaVerde()) {
                            controller.getUiInterface().setEtichettaZonaAllarmata(posizioneOperatore.getNomeZona(), Color.GREEN);
                        } else if (posizioneOperatore.isZonaGruppo()) {
                            controller.getUiInterface().setEtichettaZonaAllarmata(getString(R.string.zona_gruppo),Color.parseColor("#f68900"));
                        } else if (posizioneOperatore.isZonaSede()) {
                            controller.getUiInterface().setEtichettaZonaAllarmata(posizioneOperatore.getNomeZona(),Color.parseColor("#0000ff"));
                        } else if (posizioneOperatore.isZonaRaccolta()) {
                            controller.getUiInterface().setEtichettaZonaAllarmata(posizioneOperatore.getNomeZona(), Color.parseColor("#2acaea"));
                        } else
                            controller.getUiInterface().setEtichettaZonaAllarmata(posizioneOperatore.getNomeZona(), Color.WHITE);
                    }

                    DebugLog.GetInstance().PrintLogD(LOGTAG, "CICLO");
                    if (controller.getUiInterface() != null) {

                        // Both map entries must exist for the label to change; a connected non-SCO
                        // device is preferred over an SCO one.
                        if (bluetoothController != null) {
                            Map<String, ConnectedDevice> connectedDevices = bluetoothController.GetConnectedDevicesStatus();
                            ConnectedDevice noScoDevice = connectedDevices.get(KEY_NO_SCO_DEVICE);
                            ConnectedDevice scoDevice = connectedDevices.get(KEY_SCO_DEVICE);

                            if (noScoDevice!=null && scoDevice!=null) {
                                if (noScoDevice.GetConnectionStatus()) {
                                    controller.getUiInterface().setBluetoothUI(true, noScoDevice.GetDeviceName());
                                } else if (scoDevice.GetConnectionStatus()) {
                                    controller.getUiInterface().setBluetoothUI(true, scoDevice.GetDeviceName());
                                } else {
                                    controller.getUiInterface().setBluetoothUI(false, "");
                                }
                            }
                        } else {
                            controller.getUiInterface().setBluetoothUI(false, "");
                        }
                    }

                    // With automatic alarms on, the immobility and fall countdowns run outside
                    // green and group zones; the else branch (manual mode) runs only the fall
                    // countdown.
                    if (variabiliGlobali.AutoAlarmSendEnabled == 1) {
                        // Outside the lunch break the UI shows automatic mode (value 0).
                        if (! archivio.getPausaPranzo() && controller.getUiInterface() != null)
                            controller.getUiInterface().setDisabledAutomaticAlarmUI(0);

                        // In a green or group zone the immobility countdowns are cancelled and the
                        // UI reset. The sound is stopped only when no voice or fall countdown is
                        // running, since those own the sound then.
                        if (posizioneOperatore.isZonaVerde() || posizioneOperatore.isZonaGruppo())
                        {
                            if (countdownImmobileStarted) {
                                countdownImmobileStarted = false;
                                if (controller.getUiInterface() != null) {
                                    controller.getUiInterface().setStateButtonRunning(true);
                                    controller.getUiInterface().checkVistaImmobile();
                                }
                            }
                            if (controller.getUiInterface() != null) {
                                controller.getUiInterface().setTextViewDuration("---");
                                controller.getUiInterface().setProgressBarIndicatore(0);
                            }
                            if (timerImmobile != null) {
                                timerImmobile.cancel();
                                timerImmobile = null;
                            }
                            if (timerPreInvioAllarme != null) {
                                timerPreInvioAllarme.cancel();
                                timerPreInvioAllarme = null;
                            }

                            if (!countdownSpeechStarted && !countdownCadutaStarted) {
                                StopSuona(true);
                            }
                        }

                        else if (staticitaOperatore.isImmobile()) {
                            // inizio countdown immobile standard
                            if ((! countdownImmobileStarted) && ! archivio.getPausaPranzo()) {
                                // A new immobility countdown starts only when none is running and
                                // no lunch break is active. Once finished, the flag stays true
                                // until movement, a green zone, xStatoImmob, lunch mode, night
                                // mode or refreshDevice clears it.
                                countdownImmobileStarted = true;
                                if (timerImmobile != null) {
                                    timerImmobile.cancel();
                                    timerImmobile = null;
                                }

                                if (controller.getUiInterface() != null) {
                                    controller.getUiInterface().setProgressBarIndicatore(0);
                                }
                                timerImmobile = new CountDownTimer((long) attesa * 60 * 1000, 1000) {
                                    // Each tick updates the remaining time and progress. With
                                    // attesa 5 and 150000 ms left, progress is (300 - 150) / 300 *
                                    // 100 = 50. Any movement cancels the countdown and frees the
                                    // flag.
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        int secondoniRest = (int) (millisUntilFinished / 1000);
                                        int minuti = secondoniRest / 60;
                                        secondoniRest = secondoniRest % 60;
                                        String conto = String.format(Locale.getDefault(), "%d m %02d s", minuti, secondoniRest);
                                        DebugLog.GetInstance().PrintLogD("CONTO", "#MCO " + conto);
                                        if (controller.getUiInterface() != null)
                                            controller.getUiInterface().setTextViewDuration(conto);
                                        double op = ((((float) attesa * 60) - ((double) millisUntilFinished / 1000)) / ((float) attesa * 60)) * 100;
                                        if (controller.getUiInterface() != null)
                                            controller.getUiInterface().setProgressBarIndicatore((int) op);
                                        if (!staticitaOperatore.isImmobile()) {
                                            countdownImmobileStarted = false;
                                            if (controller.getUiInterface() != null) {
                                                controller.getUiInterface().setTextViewDuration("---");
                                                controller.getUiInterface().setProgressBarIndicatore(0);
                                            }
                                            this.cancel();
                                            timerImmobile = null;
                                        }
                                    }

                                    // When immobility lasts the whole wait, the alarm sounds, the
                                    // UI switches to state 2, PRE_INVIO_ALLARME_ON is broadcast
                                    // and the 60 s pre-send countdown starts.
                                    @Override
                                    public void onFinish() {
                                        ChoiseWhereSound(TipoSuonoAudio.ALLARME);
                                        if (controller.getUiInterface() != null) {
                                            controller.getUiInterface().cambiaStato(2);
                                            controller.getUiInterface().setProgressBarIndicatore(0);
                                            controller.getUiInterface().setStateButtonRunning(false);
                                        }

                                        Intent preInvioOn = new Intent("PRE_INVIO_ALLARME_ON");
                                        preInvioOn.setPackage(getPackageName());
                                        sendBroadcast(preInvioOn);

                                        // inizio preinvio allarme immobile
                                        if (timerPreInvioAllarme != null) {
                                            // A pre-send timer still held in the field is
                                            // cancelled, so two never run together.
                                            timerPreInvioAllarme.cancel();
                                            timerPreInvioAllarme = null;
                                        }
                                        timerPreInvioAllarme = new CountDownTimer(PREAVVISO_ALLARME_STATO_SEC * 1000, 1000) {
                                            // Progress over 60 s: with 45000 ms left it is (60 -
                                            // 45) / 60 * 100 = 25. Movement cancels the pre-send.
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                                int secondoniRest = (int) (millisUntilFinished / 1000);
                                                int minuti = secondoniRest / 60;
                                                secondoniRest = secondoniRest % 60;
                                                String conto = String.format(Locale.getDefault(), "%d m %02d s", minuti, secondoniRest);
                                                DebugLog.GetInstance().PrintLogD("CONTO", "#MCO " + conto);
                                                float baseCalcolo = (float) (PREAVVISO_ALLARME_STATO_SEC);
                                                double op = ((baseCalcolo - ((double) millisUntilFinished / 1000)) / baseCalcolo) * 100;
                                                if (controller.getUiInterface() != null) {
                                                    controller.getUiInterface().setTextViewPreavvisoAllarmeImmob(conto);
                                                    controller.getUiInterface().setProgressBarIndicatore((int) op);
                                                }

                                                if (!staticitaOperatore.isImmobile()) {
                                                    // The stop is logged only after more than 2 s, so a
                                                    // stop on the first tick leaves no entry.
                                                    if ((PREAVVISO_ALLARME_STATO_SEC * 1000 - millisUntilFinished) > 2000)
                                                        Log_event.getInstance().insertLogEvent("stop countdown pre immobilita");
                                                    countdownImmobileStarted = false;
                                                    this.cancel();
                                                    timerPreInvioAllarme = null;
                                                    // The sound is stopped only when the red-zone
                                                    // pre-warning is not playing and no voice or fall
                                                    // countdown is running, so another alarm's sound is
                                                    // left playing.
                                                    if (suonaPreavvisoZonaRossa && !countdownSpeechStarted && !countdownCadutaStarted)
                                                        StopSuona(true);

                                                    if (controller.getUiInterface() != null) {
                                                        controller.getUiInterface().checkVistaImmobile();
                                                        controller.getUiInterface().setProgressBarIndicatore(0);
                                                        controller.getUiInterface().setTextViewDuration("---");
                                                        if (!posizioneOperatore.isZonaRossa())
                                                            controller.getUiInterface().setStateButtonRunning(true);
                                                    }
                                                }
                                            }
                                            // When the pre-send ends without movement, the spoken
                                            // immobility alarm replaces the looping sound and
                                            // automatic alarm 101 is sent.
                                            @Override
                                            public void onFinish() {
                                                if (controller.getUiInterface() != null) {
                                                    controller.getUiInterface().setTextViewPreavvisoAllarmeImmob(getString(R.string.allarme_inviato));
                                                }
                                                StopSuona(true);
                                                ChoiseWhereSound(TipoSuonoAudio.ALLARME_IMMOBILE);
                                                posizioneOperatore.allarmeAutomatico(101);

                                                Log_event.getInstance().insertLogEvent("fine countdown pre immobilita");
                                                Log_event.getInstance().insertLogEvent("allarme inviato immobilita");
                                            }
                                        }.start();
                                        // fine preinvio allarme immobile
                                    }
                                }.start(); // fine countdown immobile standard
                            }

                            // inizio countdown caduta
                            DebugLog.GetInstance().PrintLogD(LOGTAG,"#BRX CICLO STATUSCADUTA: "+ controller.isFlagStatusCaduta());
                            // The fall countdown needs both immobility and the fall flag set on
                            // the controller, and starts only once; it runs alongside the
                            // immobility countdown.
                            if (controller.isFlagStatusCaduta() && ! countdownCadutaStarted) {
                                countdownCadutaStarted = true;
                                if (controller.getUiInterface() != null) {
                                    ZaldetiaMainService.this.controller.getUiInterface().cambiaStato(5);
                                    ZaldetiaMainService.this.controller.getUiInterface().setStateButtonRunning(false);
                                }
                                ChoiseWhereSound(TipoSuonoAudio.ALLARME);
                                Log_event.getInstance().insertLogEvent("inizio countdown caduta");

                                // Each tick shows the remaining time. On movement the flag and
                                // fall status are cleared and the sound stopped. Elapsed time sets
                                // what is recorded: with 30 s, moving at 24000 ms left (6 s
                                // elapsed) logs and records a false alarm, while 27000 ms left (3
                                // s) only logs.
                                timerCaduta = new CountDownTimer((SECONDI_PRE_INVIO_CADUTA * 1000), 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        long secondi = millisUntilFinished / 1000;
                                        long minuti = secondi / 60;
                                        secondi = secondi % 60;
                                        String conto = String.format(Locale.getDefault(), "%d m %02d s", minuti, secondi);
                                        if (controller.getUiInterface() != null)
                                            controller.getUiInterface().setTextViewPreavvisoAllarmeCaduta(conto);

                                        if (!staticitaOperatore.isImmobile()) {
                                            if (controller.getUiInterface() != null) {
                                                controller.getUiInterface().checkVistaCadute();
                                                if (!posizioneOperatore.isZonaRossa())
                                                    controller.getUiInterface().setStateButtonRunning(true);
                                            }
                                            if ((SECONDI_PRE_INVIO_CADUTA * 1000 - millisUntilFinished) > 2000)
                                                Log_event.getInstance().insertLogEvent("stop countdown caduta");
                                            countdownCadutaStarted = false;
                                            controller.setFlagStatusCaduta(false);
                                            StopSuona(true);
                                            if ((SECONDI_PRE_INVIO_CADUTA * 1000 - millisUntilFinished) > 5000)
                                                gestFalsiAllarmi.InserisciAllarme();
                                            this.cancel();
                                        }
                                    }

                                    // When the fall countdown ends, automatic alarm 103 is sent
                                    // and the spoken fall alarm replaces the looping sound.
                                    @Override public void onFinish() {
                                        if (controller.getUiInterface() != null) {
                                            controller.getUiInterface().setTextViewPreavvisoAllarmeCaduta(getString(R.string.allarme_inviato));
                                        }
                                        posizioneOperatore.allarmeAutomatico(103);
                                        StopSuona(true);
                                        ChoiseWhereSound(TipoSuonoAudio.ALLARME_CADUTO);
                                        DebugLog.GetInstance().PrintLogD(LOGTAG, "#BRX STOP TIMER CADUTA");
                                        Log_event.getInstance().insertLogEvent("fine countdown caduta");
                                        Log_event.getInstance().insertLogEvent("allarme inviato caduta");
                                    }
                                }.start();
                                // fine contdown caduta
                            }
                        }
                    } else //invio allarme manuale
                    {
                        // Manual mode: the UI shows value 4 and, outside green and group zones,
                        // only the fall countdown runs; it is the same logic as the automatic
                        // branch.
                        if (controller.getUiInterface() != null) {
                            controller.getUiInterface().setDisabledAutomaticAlarmUI(4);
                        }

                        if (! posizioneOperatore.isZonaVerde() && ! posizioneOperatore.isZonaGruppo()) {
                            if (staticitaOperatore.isImmobile()) {
                                DebugLog.GetInstance().PrintLogD(LOGTAG, "#BRX CICLO STATUSCADUTA: " + controller.isFlagStatusCaduta());
                                if (controller.isFlagStatusCaduta() && !countdownCadutaStarted) {
                                    countdownCadutaStarted = true;
                                    if (controller.getUiInterface() != null) {
                                        ZaldetiaMainService.this.controller.getUiInterface().cambiaStato(5);
                                        ZaldetiaMainService.this.controller.getUiInterface().setStateButtonRunning(false);
                                    }
                                    ChoiseWhereSound(TipoSuonoAudio.ALLARME);
                                    Log_event.getInstance().insertLogEvent("inizio countdown caduta");

                                    timerCaduta = new CountDownTimer((SECONDI_PRE_INVIO_CADUTA * 1000), 1000) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            long secondi = millisUntilFinished / 1000;
                                            long minuti = secondi / 60;
                                            secondi = secondi % 60;
                                            String conto = String.format(Locale.getDefault(), "%d m %02d s", minuti, secondi);
                                            if (controller.getUiInterface() != null)
                                                controller.getUiInterface().setTextViewPreavvisoAllarmeCaduta(conto);

                                            if (!staticitaOperatore.isImmobile()) {
                                                if (controller.getUiInterface() != null) {
                                                    controller.getUiInterface().checkVistaCadute();
                                                    if (!posizioneOperatore.isZonaRossa())
                                                        controller.getUiInterface().setStateButtonRunning(true);
                                                }
                                                if ((SECONDI_PRE_INVIO_CADUTA * 1000 - millisUntilFinished) > 2000)
                                                    Log_event.getInstance().insertLogEvent("stop countdown caduta");
                                                countdownCadutaStarted = false;
                                                controller.setFlagStatusCaduta(false);
                                                StopSuona(true);
                                                if ((SECONDI_PRE_INVIO_CADUTA * 1000 - millisUntilFinished) > 5000)
                                                    gestFalsiAllarmi.InserisciAllarme();
                                                this.cancel();
                                            }
                                        }

                                        @Override
                                        public void onFinish() {
                                            if (controller.getUiInterface() != null) {
                                                controller.getUiInterface().setTextViewPreavvisoAllarmeCaduta(getString(R.string.allarme_inviato));
                                            }
                                            posizioneOperatore.allarmeAutomatico(103);
                                            StopSuona(true);
                                            ChoiseWhereSound(TipoSuonoAudio.ALLARME_CADUTO);
                                            DebugLog.GetInstance().PrintLogD(LOGTAG, "#BRX STOP TIMER CADUTA");
                                            Log_event.getInstance().insertLogEvent("fine countdown caduta");
                                            Log_event.getInstance().insertLogEvent("allarme inviato caduta");
                                        }
                                    }.start();
                                }
                            }
                        }
                    }

                    // After PosInizio, LeggiAllarme yields an Allarme or null. One whose
                    // presoInCarico is false is marked with PrendiInCarico(true) and reported once
                    // with sendInizioAllarme.
                    gestFalsiAllarmi.PosInizio();
                    Allarme allarme = gestFalsiAllarmi.LeggiAllarme();

                    if (allarme != null && !allarme.presoInCarico) {
                        gestFalsiAllarmi.PrendiInCarico(true);
                        Server.getInstance().sendInizioAllarme(false);
                    }

                    // A non-zero timeout is an absolute time in ms. It is cleared before
                    // EsciDaAgesic is called, so the exit is requested only once.
                    if (ZaldetiaController.getInstance().getTimeoutSpegnimento()>0) {
                        long now = Calendar.getInstance().getTimeInMillis();
                        if (now >= ZaldetiaController.getInstance().getTimeoutSpegnimento()) {
                            ZaldetiaController.getInstance().setTimeoutSpegnimento(0);
                            if (ZaldetiaController.getInstance().getUiInterface() != null)
                                ZaldetiaController.getInstance().getUiInterface().EsciDaAgesic();
                        }
                    }

                    //Gestione modalità volo
                    if (isAirplaneModeOn()) {

                        // The entry is logged once per activation even when speech is unavailable
                        // or CheckModAereo is off; only the spoken warning depends on them.
                        if (!isMsgModAereoDone) {
                            isMsgModAereoDone = true;
                            if (controller.getSpeechServiceHelper().isSpeechServiceAvailable() && variabiliGlobali.CheckModAereo ==1)
                                controller.getSpeechServiceHelper().speech(getString(R.string.mode_airplane));
                            Log_event.getInstance().insertLogEvent("attivata modalità aereo");
                        }
                    } else
                        isMsgModAereoDone = false;


                    // When no position was handled for CHECK_POSITION_INTERVAL and one was
                    // acquired before, the timestamp is renewed and lastLocation reapplied. With
                    // 10000 ms and a last update at time t, the reapply happens on the first pass
                    // after t + 10 s.
                    if (tsLastPositionUpdate + CHECK_POSITION_INTERVAL < System.currentTimeMillis() && posizioneOperatore.isPosizioneAcquisita()) {
                        // nessun aggiornamento recente: riapplico l'ultima posizione nota
                        tsLastPositionUpdate = System.currentTimeMillis();

                        if (lastLocation != null) {
                            posizioneOperatore.settaPosizione(lastLocation);
                            fusedLocation.UpdateLocationFrequency();
                        }
                    }

                    // Re-posting at the end keeps the loop going; removing runCheckStato from
                    // handler ends it.
                    handler.postDelayed(this, (INTERVALLO_CHECK * 1000L));
                }
            };
            handler.post(runCheckStato);
        }
    }

    /**
     * Reads the global airplane-mode setting; a missing value counts as off.
     */
    public boolean isAirplaneModeOn() {

        return Settings.Global.getInt(getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Does nothing when no player exists, so the volume restore, vibration cancel and flash stop
     * run only after suona. fullstop false, used by suona itself, keeps an open SCO link.
     */
    private void StopSuona(boolean fullstop) {
        if (sound != null) {
            sound.stop();
            sound.release();
            sound = null;
            if (bluetoothController != null)
            {
                if (bluetoothController.isOnHeadsetSco() && fullstop) {
                    bluetoothController.stopScoConnection();
                }
            }
            // The sensor sensitivity returns to its normal value, undoing the alarm sensitivity
            // set in suona.
            staticitaOperatore.setSensorSensibilityNoAllarme();
            // Restores the volume saved in actVol.
            am.setStreamVolume(STREAM_TYPE, actVol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            if (vibrator != null && vibrator.hasVibrator())
                vibrator.cancel();

            if (archivio.getFlashing())
                FlashlightController.getInstance(getApplicationContext()).stopFlashing();

        }
    }

    /**
     * Routes a sound type to its output. CALL_* types are always spoken. ALLARME plays the looping
     * sound locally, unless a connected SCO device is in use with Bluetooth enabled; then it and
     * every other type go through startScoConnection.
     */
    private void ChoiseWhereSound(TipoSuonoAudio tipo) {
        boolean isSpeechServiceOn = controller.getSpeechServiceHelper().isSpeechServiceAvailable();

        if (tipo == TipoSuonoAudio.CALL_IMMOBILE
                || tipo == TipoSuonoAudio.CALL_CADUTO
                || tipo == TipoSuonoAudio.CALL_MANUALE
                || tipo == TipoSuonoAudio.CALL_VOCALE) {
            if (isSpeechServiceOn)
                MakeSpeechText(tipo,false);
            else {
                // The toast is posted to the main looper because this branch can run from callers
                // on other threads.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(() -> Toast.makeText(getApplicationContext(), getString(R.string.no_speech_service), Toast.LENGTH_LONG).show());
            }
        } else {
            //Controllo bluetooth
            if (bluetoothController == null)
                if (tipo == TipoSuonoAudio.ALLARME)
                    suona(false);
                else {
                    // The brace-less else above pairs with the ALLARME test, not with the null
                    // test: without a Bluetooth controller, ALLARME plays locally and other types
                    // are spoken.
                    if (isSpeechServiceOn)
                        MakeSpeechText(tipo,false);
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.no_speech_service), Toast.LENGTH_LONG).show();
                }
            else {
                // Reached when a Bluetooth controller exists; the routing depends on the SCO entry
                // of its device map and on EnableBluetooth.
                Map<String, ConnectedDevice> connectedDevicesMap = bluetoothController.GetConnectedDevicesStatus();
                ConnectedDevice connectedSCODevice = connectedDevicesMap.get(KEY_SCO_DEVICE);

                if (connectedSCODevice != null) {
                    if (!connectedSCODevice.GetConnectionStatus() || variabiliGlobali.EnableBluetooth==0) {
                        if (tipo == TipoSuonoAudio.ALLARME)
                            suona(false);
                        else {
                            if (isSpeechServiceOn)
                                MakeSpeechText(tipo,false);
                            else
                                Toast.makeText(getApplicationContext(), getString(R.string.no_speech_service), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // With a connected SCO device and Bluetooth enabled, the controller opens
                        // the link and calls back through the interface set in
                        // AvviaBluetoothController, which plays ALLARME as voice-call audio or
                        // speaks the text.
                        if (isSpeechServiceOn)
                            bluetoothController.startScoConnection(tipo);
                        else
                            Toast.makeText(getApplicationContext(), getString(R.string.no_speech_service), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Speaks the text for the given type and registers a "speechdone" receiver. For the CALL_*
     * types and the immobility and fall alarms, the text is spoken again after each completion
     * until the receiver is removed. Other types unregister after one utterance.
     */
    private void MakeSpeechText(TipoSuonoAudio tipo, boolean isCallBT) {
        String testo = "";
        boolean isLooping = false;

        switch (tipo) {
            case CALL_IMMOBILE:
                isLooping = true;
                testo = getString(R.string.testo_allarme_immobile);
                break;
            case CALL_CADUTO:
                isLooping = true;
                testo = getString(R.string.testo_allarme_caduto);
                break;
            case CALL_MANUALE:
                isLooping = true;
                testo = getString(R.string.testo_allarme_manuale);
                break;
            case CALL_VOCALE:
                isLooping = true;
                testo = getString(R.string.testo_allarme_vocale);
                break;
            case ALLARME_IMMOBILE:
                isLooping = true;
                testo = getString(R.string.audio_allarme_immobile);
                break;
            case ALLARME_CADUTO:
                isLooping = true;
                testo = getString(R.string.audio_allarme_caduto);
                break;
            case ALLARME_MANUALE:
                testo = getString(R.string.audio_allarme_manuale);
                break;
            case ALLARME_VOCALE:
                testo = getString(R.string.audio_allarme_vocale);
                break;
            case APERTURA_AGESIC:
                testo = getString(R.string.apertura_agesic);
                break;
            case CHIUSURA_AGESIC:
                testo = getString(R.string.chiusura_agesic);
                break;
            case ENTRATA_ZONA_ROSSA:
                testo = getString(R.string.entrata_zona_rossa);
                break;
            case USCITA_ZONA_ROSSA:
                testo = getString(R.string.uscita_zona_rossa);
                break;
            case JUMP_ROSSA_ROSSA:
                testo = getString(R.string.jump_rossa_rossa);
                break;
            case TAG_CONNESSO:
                testo = getString(R.string.tag_connesso);
                break;
            case TAG_DISCONNESSO:
                testo = getString(R.string.tag_disconnesso);
                break;
            case TIMBRATURA_IN:
                testo = getString(R.string.timbratura_in);
                break;
            case TIMBRATURA_OUT:
                testo = getString(R.string.timbratura_out);
                break;
        }

        // Through Bluetooth the hands-free audio attributes are set before speaking; after each
        // utterance, if SCO is open, the link is stopped and the attributes reset.
        if (isCallBT)
            controller.getSpeechServiceHelper().setVivavoceAudioAttributes();

        controller.getSpeechServiceHelper().speech(testo);
        boolean isLoopingFinal = isLooping;
        String texToSpeechFinal = testo;

        // Only one "speechdone" receiver may exist, so a looping announcement is stopped before
        // the new one starts.
        if (speechReceiver != null)
            unregisterReceiver(speechReceiver);
        speechReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Objects.equals(intent.getAction(), "speechdone")) {
                    if (bluetoothController!=null && bluetoothController.isOnHeadsetSco() && isCallBT) {
                        bluetoothController.stopScoConnection();
                        controller.getSpeechServiceHelper().resetVivavoceAudioAttributes();
                    }

                    // The final copies are needed because the anonymous receiver can capture only
                    // effectively final locals.
                    if (isLoopingFinal)
                        controller.getSpeechServiceHelper().speech(texToSpeechFinal);
                    else {
                        unregisterReceiver(this);
                        speechReceiver = null;
                    }

                }
            }
        };
        IntentFilter speechFilter = new IntentFilter();
        speechFilter.addAction("speechdone");
        // Same API split as in onCreate: the platform flag from API 33, ContextCompat below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            registerReceiver(speechReceiver, speechFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, speechReceiver, speechFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Plays the raw "allarme" resource in a loop until StopSuona. isBT routes it to the voice-call
     * stream for a Bluetooth headset.
     */
    private void suona(boolean isBT) {

        float volume = variabiliGlobali.VolumeAllarme;
        // A player left by an earlier alarm is released first; false keeps the SCO link.
        StopSuona(false);
        int maxVol = am.getStreamMaxVolume(STREAM_TYPE);
        // Saved so StopSuona can restore the user's volume.
        actVol = am.getStreamVolume(STREAM_TYPE);

        sound = new MediaPlayer();

        if (isBT) {
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                    .build();

            sound.setAudioAttributes(aa);
        }


        try {
            staticitaOperatore.setSensorSensibilityAllarme();

            String path = "android.resource://" + getPackageName() + "/raw/allarme";
            sound.setLooping(true);
            sound.setDataSource(this, Uri.parse(path));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // VolumeAllarme is on a 0–10 scale. With a maximum of 15 and a value of 7, round(15 * 0.7)
        // = round(10.5) = 11.
        int vol = Math.round(maxVol * (volume / 10));

        am.setStreamVolume(STREAM_TYPE, vol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        sound.setVolume(1,1);
        // Playback starts in the prepared listener below, once asynchronous preparation finishes.
        sound.prepareAsync();
        sound.setOnPreparedListener(mp -> {
            mp.start();

            // Vibration is added only with BLE enabled, the TAG connected and vibration turned on
            // in the settings.
            if (variabiliGlobali.EnableBle == 1 && BLEServiceMoveHelper.getInstance().IsTAGConnected()) {
                if (archivio.getVibrazione())
                    if (vibrator != null && vibrator.hasVibrator()) {
                        // Waveform timings in ms: wait 0, vibrate 100, pause 1000, vibrate 300,
                        // pause 200, vibrate 1000. Repeat index 0 loops it from the start until
                        // StopSuona cancels it.
                        long[] mVibratePattern = new long[]{0, 100, 1000, 300, 200, 1000};
                        VibrationEffect effect = VibrationEffect.createWaveform(mVibratePattern, 0);

                        // From API 33 the alarm usage is given through VibrationAttributes; older
                        // versions use AudioAttributes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            VibrationAttributes vibrationAttributes;
                            vibrationAttributes = new VibrationAttributes.Builder()
                                    .setUsage(VibrationAttributes.USAGE_ALARM)
                                    .build();
                            vibrator.vibrate(effect,vibrationAttributes);
                        } else {
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .build();
                            vibrator.vibrate(effect,audioAttributes);
                        }
                    }
            }

            if (archivio.getFlashing())
                FlashlightController.getInstance(getApplicationContext()).startFlashing();
        });
    }

    /**
     * Starts the red-zone stay timer once per stay, in a red zone that is not also green; any
     * other position resets it. It is called from the PositionState callbacks and re-run through
     * runCallAggiorna after each granted extension.
     */
    private void aggiornaTimerZonaRossa() {
        if (posizioneOperatore.isZonaRossa() && !posizioneOperatore.isZonaVerde()) {
            if (!countdownZonaRossaStarted) {
                countdownZonaRossaStarted = true;
                // Zone timing comes from PositionState: the stay limit sets the timer length and
                // the warning time the point at which the pre-warning sounds.
                double secondiAlPreavviso = posizioneOperatore.secondiAlPreavviso();
                double preavvisoMillis = posizioneOperatore.secondiPreavviso() * 1000;
                long maxPermanenzaMillis = posizioneOperatore.secondiMassimaPermanenza() * 1000L;
                startReteOk = System.currentTimeMillis();
                isProlungamentoOnGoing = false;
                // Time already spent in the zone when this timer starts; close to 0 right after
                // entry, larger when the timer is restarted after an extension.
                msFromEnterRedZone = System.currentTimeMillis() - tsIngressoRedZone;
                DebugLog.GetInstance().PrintLogD(LOGTAG, "MS FROM ENTER RED ZONE: " + msFromEnterRedZone);

                timerZonaRossa = new CountDownTimer(maxPermanenzaMillis, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        int secondiRest = (int) (millisUntilFinished / 1000);
                        int minuti = secondiRest / 60;
                        secondiRest = secondiRest % 60;
                        String conto = String.format(Locale.getDefault(), "%d m %02d s", minuti, secondiRest);
                        if (controller.getUiInterface() != null) {
                            controller.getUiInterface().setTextViewTimerUscita(conto);
                            controller.getUiInterface().setTextViewTimerUscitaScad(conto);
                        }

                        // Extensions are requested only for zones with an extension time, after 60
                        // s (or 50 s when the warning is 60 s away or less) of continuous network,
                        // and one request at a time.
                        if (posizioneOperatore.getTempoProlungamentoZona() != 0) {
                            if (CommonClass.GetInstance(getApplicationContext()).getNetworkState()) {
                                // attesa minima con rete disponibile prima di chiedere il prolungamento
                                int attesaSec = secondiAlPreavviso > 60 ? 60 : 50;
                                if (startReteOk + attesaSec * 1000 < System.currentTimeMillis() && !isProlungamentoOnGoing) {
                                    isProlungamentoOnGoing = true;
                                    // Minutes in the zone not yet covered by confirmed extensions;
                                    // a negative value counts as 0.
                                    int minutiDaIngresso = (int) (msFromEnterRedZone / 60000);
                                    DebugLog.GetInstance().PrintLogD(LOGTAG, "MINUTI DA INGRESSO ZONA ROSSA: " + minutiDaIngresso);
                                    int minutiDisallineamento = minutiDaIngresso - totMinProlungamento;
                                    DebugLog.GetInstance().PrintLogD(LOGTAG, "MINUTI DISALLINEAMENTO: " + Math.max(minutiDisallineamento, 0));
                                    int minutiProlungamento;
                                    // Both formulas give minutes spent in the zone and not yet
                                    // confirmed. With a far warning, 90 s into a 600000 ms timer
                                    // (510000 left) plus 0 unconfirmed gives 1. Otherwise the
                                    // entry offset is added and confirmed minutes subtracted:
                                    // (60000 + 120000) / 60000 - 1 = 2.
                                    if (secondiAlPreavviso > 60) {
                                        minutiProlungamento = (int) ((maxPermanenzaMillis - millisUntilFinished) / 60000) + Math.max(minutiDisallineamento, 0);
                                    } else {
                                        minutiProlungamento = (int) ((maxPermanenzaMillis - millisUntilFinished + msFromEnterRedZone) / 60000) - totMinProlungamento;
                                    }
                                    DebugLog.GetInstance().PrintLogD(LOGTAG, "MINUTI  PROLUNGAMENTO: " + minutiProlungamento);

                                    // The server receives the total minutes (confirmed plus new)
                                    // and answers with an outcome and its stored minute count.
                                    Server.getInstance().check_and_update_zona(totMinProlungamento + minutiProlungamento, (esito, minutiDb) -> {
                                        if (esito) {
                                            try {
                                                int minutiRicevuti = Integer.parseInt(minutiDb);
                                                // Confirmed minutes are updated before comparing
                                                // with the server count; a difference is only
                                                // logged.
                                                totMinProlungamento += minutiProlungamento;
                                                DebugLog.GetInstance().PrintLogD(LOGTAG, "MINUTI  PROLUNGAMENTO RICEVUTI DA DB: " + minutiRicevuti);
                                                if (totMinProlungamento != minutiRicevuti) {
                                                    Log_event.getInstance().insertLogEvent("Errore minuti prol. zona rossa, min app: " + totMinProlungamento + " , min db: " + minutiDb);
                                                }
                                                countdownZonaRossaStarted = false;
                                                // cancel() here is the CountDownTimer's own, since
                                                // the lambda is inside the timer. The flag is
                                                // cleared and the method re-run 1 s later, so a
                                                // full-length timer starts again.
                                                cancel();
                                                // If the pre-warning already sounded, the UI returns
                                                // to state 3, the warning can sound again and the
                                                // alarm is silenced.
                                                if (!suonaPreavvisoZonaRossa) {
                                                    if (controller.getUiInterface() != null)
                                                        controller.getUiInterface().cambiaStato(3);
                                                    suonaPreavvisoZonaRossa = true;
                                                    StopSuona(true);
                                                }
                                                if (esecutoreAggiornaTimerZonaRossa != null)
                                                    esecutoreAggiornaTimerZonaRossa.postDelayed(runCallAggiorna, 1000);
                                                DebugLog.GetInstance().PrintLogD(LOGTAG, "HO FINITO check_and_update_zona e AGGIORNATO");
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                DebugLog.GetInstance().PrintLogD(LOGTAG, "ECCEZIONE PARSE INT");
                                                Log_event.getInstance().insertLogEvent("Eccezione prolungamento parse int: " + minutiDb);
                                                // A server count that is not a number restarts the
                                                // network wait, so the request is retried after
                                                // another 50 or 60 s.
                                                startReteOk = System.currentTimeMillis();
                                                isProlungamentoOnGoing = false;
                                            }
                                            return;
                                        }
                                        // A negative outcome also restarts the wait; the timer
                                        // keeps running toward the alarm.
                                        DebugLog.GetInstance().PrintLogD(LOGTAG, "VERA ZONA ROSSA");
                                        startReteOk = System.currentTimeMillis();
                                        isProlungamentoOnGoing = false;
                                    });
                                }
                            } else {
                                startReteOk = System.currentTimeMillis();
                            }
                        }

                        // Sounds once per timer when the remaining time reaches the warning point,
                        // and broadcasts PRE_ALLARME_ROSSA_ON.
                        if (millisUntilFinished <= preavvisoMillis && suonaPreavvisoZonaRossa) {
                            if (controller.getUiInterface() != null)
                                controller.getUiInterface().cambiaStato(4);
                            suonaPreavvisoZonaRossa = false;
                            ChoiseWhereSound(TipoSuonoAudio.ALLARME);
                            Log_event.getInstance().insertLogEvent("allarme avviso uscita zona rossa");
                            Intent preAllarmeOn = new Intent("PRE_ALLARME_ROSSA_ON");
                            preAllarmeOn.setPackage(getPackageName());
                            sendBroadcast(preAllarmeOn);
                        }
                    }

                    // At the end of the stay limit only the alarm sound and a log entry are
                    // produced here, once per stay, since suonaAllarmeZonaRossa stays false until
                    // ResetTimerZonaRossa.
                    @Override
                    public void onFinish() {
                        if (controller.getUiInterface() != null) {
                            controller.getUiInterface().setTextViewTimerUscita(getString(R.string.allarme_inviato));
                            controller.getUiInterface().setTextViewTimerUscitaScad(getString(R.string.allarme_inviato));
                        }
                        if (suonaAllarmeZonaRossa) {
                            suonaAllarmeZonaRossa = false;
                            ChoiseWhereSound(TipoSuonoAudio.ALLARME);
                            Log_event.getInstance().insertLogEvent("allarme inviato zona rossa");
                        }
                    }
                }.start();
            }
        } else {
            ResetTimerZonaRossa();
        }
    }

    /**
     * Ends the red-zone stay. If the pre-warning had sounded, the sound stops and
     * PRE_ALLARME_ROSSA_OFF is broadcast; then the timer, flags, confirmed extension minutes and
     * pending re-runs are cleared.
     */
    public void ResetTimerZonaRossa() {
        if (!suonaPreavvisoZonaRossa) {
            StopSuona(true);
            Intent preAllarmeOff = new Intent("PRE_ALLARME_ROSSA_OFF");
            preAllarmeOff.setPackage(getPackageName());
            sendBroadcast(preAllarmeOff);
        }
        if (timerZonaRossa != null)
            timerZonaRossa.cancel();
        countdownZonaRossaStarted = false;
        suonaPreavvisoZonaRossa = true;
        suonaAllarmeZonaRossa = true;
        totMinProlungamento = 0;
        isProlungamentoOnGoing = false;
        if (esecutoreAggiornaTimerZonaRossa != null)
            esecutoreAggiornaTimerZonaRossa.removeCallbacks(runCallAggiorna);
    }

    /**
     * Creates MovementState with the fall flag from "attivaCaduta" and PositionState with the
     * callbacks that link zone events to the red-zone timer, UI and sounds. Finally it creates
     * VoiceState when "attivaAiuto" is 1.
     */
    protected void avviaControlliStatoOperatore(ArrayList<Zona> listaZone) {
        boolean attivaCaduta = false;
        try {
            if (impostazioni.getInt("attivaCaduta") == 1)
                attivaCaduta = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        controller.setFlagAttivaCaduta(attivaCaduta);
        DebugLog.GetInstance().PrintLogD(LOGTAG, "Caduta attiva : " + attivaCaduta);
        staticitaOperatore = new MovementState(getApplicationContext(), attivaCaduta);

        posizioneOperatore = new PositionState(listaZone, new PositionState.EnterExitListener() {
            // The entry time is set before the timer starts, so msFromEnterRedZone is about 0 for
            // a fresh entry.
            @Override
            public void onEnterRedZone() {
                tsIngressoRedZone = System.currentTimeMillis();
                aggiornaTimerZonaRossa();
                DebugLog.GetInstance().PrintLogD(LOGTAG, "onEnterRedZone");
                if (controller.getUiInterface() != null) {
                    controller.getUiInterface().setEtichettaZonaAllarmata(posizioneOperatore.getNomeZona(), Color.RED);
                    controller.getUiInterface().setLabelTitleEnter(posizioneOperatore.getNomeZona());
                    controller.getUiInterface().setHideShowVistaEnterVisible(1);
                    controller.getUiInterface().setStateButtonRunning(false);
                }
                ChoiseWhereSound(TipoSuonoAudio.ENTRATA_ZONA_ROSSA);
            }

            // aggiornaTimerZonaRossa resets the stay timer once PositionState no longer reports a
            // red zone.
            @Override
            public void onExitRedZone() {
                if (controller.getUiInterface() != null) {
                    controller.getUiInterface().setStateButtonRunning(true);
                    controller.getUiInterface().setHideShowVistaEnterVisible(2);
                    controller.getUiInterface().setEtichettaZonaAllarmata(posizioneOperatore.getNomeZona(), Color.WHITE);
                }
                aggiornaTimerZonaRossa();
                DebugLog.GetInstance().PrintLogD(LOGTAG, "onExitRedZone");
                Archivio.getInstance().setIdAllarmeCorrente("0");
                ChoiseWhereSound(TipoSuonoAudio.USCITA_ZONA_ROSSA);
                // For a shutdown postponed by the red zone, job id 7 runs StartCloseAgesicService
                // at least 5 s later. The "operation" extra is "close" for operation type "21" and
                // "start" for "22"; any other type leaves the bundle empty.
                if (posizioneOperatore.getSpegnimentoRimandato()) {
                    String tipoOperazione = archivio.getTipoOperazione();
                    PersistableBundle bundle = new PersistableBundle();
                    switch (tipoOperazione) {
                        case "21":
                            bundle.putString("operation", "close");
                            break;
                        case "22":
                            bundle.putString("operation", "start");
                            break;
                    }
                    JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(7,
                            new ComponentName(getApplicationContext().getPackageName(), StartCloseAgesicService.class.getName()));
                    jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    jobInfoBuilder.setExtras(bundle);
                    jobInfoBuilder.setMinimumLatency(MILLISECONDI_DELAY_CHIUSURA_AFTER_RED);
                    JobInfo myJobInfo = jobInfoBuilder.build();
                    JobScheduler js = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    js.schedule(myJobInfo);
                }
            }

            // Entering a green zone clears the current alarm id and resets the red timer, since
            // aggiornaTimerZonaRossa runs only in red zones that are not green.
            @Override
            public void onEnterGreenZone() {
                if (controller.getUiInterface() != null)
                    controller.getUiInterface().setEtichettaZonaAllarmata(posizioneOperatore.getNomeZona(), Color.GREEN);
                Archivio.getInstance().setIdAllarmeCorrente("0");
                aggiornaTimerZonaRossa();
            }

            @Override
            public void onExitGreenZone() {
                if (controller.getUiInterface() != null)
                    controller.getUiInterface().setEtichettaZonaAllarmata(posizioneOperatore.getNomeZona(), Color.WHITE);
                aggiornaTimerZonaRossa();
            }

            // Moving from one red zone straight into another restarts the stay timer with a new
            // entry time, so the new zone's limits apply from zero.
            @Override
            public void onJumpRossaRossa() {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "onJumpRossaRossa");
                if (controller.getUiInterface() != null) {
                    controller.getUiInterface().setEtichettaZonaAllarmata(posizioneOperatore.getNomeZona(), Color.RED);
                    controller.getUiInterface().setLabelTitleEnter(posizioneOperatore.getNomeZona());
                    controller.getUiInterface().setHideShowVistaEnterVisible(1);
                }
                ResetTimerZonaRossa();
                ChoiseWhereSound(TipoSuonoAudio.JUMP_ROSSA_ROSSA);
                tsIngressoRedZone = System.currentTimeMillis();
                aggiornaTimerZonaRossa();
            }

            // The clock-in and clock-out announcements are spoken only with
            // "enableVoiceTimbratura" set to 1.
            @Override
            public void onTimbraturaEntrata() {
                if (variabiliGlobali.EnableVoiceTimbratura == 1)
                    ChoiseWhereSound(TipoSuonoAudio.TIMBRATURA_IN);
            }

            @Override
            public void onTimbraturaUscita() {
                if (variabiliGlobali.EnableVoiceTimbratura == 1)
                    ChoiseWhereSound(TipoSuonoAudio.TIMBRATURA_OUT);
            }

            // Only in a "blu" zone with escape enabled: a preposto whose zone is in the stored
            // preposto list gets the send-alarm button; everyone else gets the report button.
            @Override
            public void onEscapeIn(Zona zona) {
                if (variabiliGlobali.EscapeEnabled == 1) {
                    Toast.makeText(getApplicationContext(), R.string.entrata_zona_escape, Toast.LENGTH_SHORT).show();
                    boolean isZonaPreposto = false;
                    JSONArray zonePreposto = Archivio.getInstance().leggiZonePreposto();
                    try {
                        for (int i = 0; i < zonePreposto.length(); i++) {
                            if (zonePreposto.getJSONObject(i).getString("idzona").equals(zona.getId())) {
                                isZonaPreposto = true;
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (controller.getUiInterface() != null && zona.getTipo().equalsIgnoreCase("blu")) {
                        if (variabiliGlobali.Preposto == 1 && isZonaPreposto)
                            controller.getUiInterface().setVisibilityInviaAllarme(true);
                        else
                            controller.getUiInterface().setVisibilityInviaSegnalazione(true);
                    }
                }
            }

            @Override
            public void onEscapeOut() {
                if (variabiliGlobali.EscapeEnabled == 1) {
                    Toast.makeText(getApplicationContext(), R.string.uscita_zona_escape, Toast.LENGTH_SHORT).show();
                    if (controller.getUiInterface() != null) {
                        controller.getUiInterface().setVisibilityInviaAllarme(false);
                        controller.getUiInterface().setVisibilityInviaSegnalazione(false);
                    }
                }
            }
        }, getApplicationContext(), new IResetCountdown() {
            @Override
            public void ResetCountdown() {
                ResetTimerZonaRossa();
            }

            // After 5 s a red-zone entry call is queued with the time in seconds and state "0",
            // and the entry time is reset. The stay timer is re-run 2 s later, 7 s after the call
            // in all.
            @Override
            public void CallAggiornaTimer(Zona zonaInCuiSiEntra, String latitudine, String longitudine) {
                aggiornaHandler.postDelayed(() -> {
                    Database.insertChiamataNonEffettuata(String.valueOf(System.currentTimeMillis() / 1000),
                            zonaInCuiSiEntra.getId(), latitudine, longitudine, "entrata_zona_rossa", "0");
                    tsIngressoRedZone = System.currentTimeMillis();
                    if (esecutoreAggiornaTimerZonaRossa != null)
                        esecutoreAggiornaTimerZonaRossa.postDelayed(runCallAggiorna, 2000);
                }, 5000);
            }
        });
        // Stored on the controller so that PositionReceiver can pass fixes to this PositionState.
        controller.setPositionState(posizioneOperatore);

        try {
            // VoiceState gets this service as its callback and calls onMessaggioVocaleAiuto on a
            // help request.
            if (impostazioni.getInt("attivaAiuto") == 1) {
                voceOperatore = new VoiceState(getApplicationContext(), this);
                if (controller.getUiInterface() != null)
                    controller.getUiInterface().setIconaMicAttiva();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sound types routed by ChoiseWhereSound. ALLARME is the looping alarm, CALL_* are spoken
     * only, and each of the others maps to one text in MakeSpeechText.
     */
    public enum TipoSuonoAudio {
        ALLARME,
        APERTURA_AGESIC,
        CHIUSURA_AGESIC,
        ENTRATA_ZONA_ROSSA,
        USCITA_ZONA_ROSSA,
        JUMP_ROSSA_ROSSA,
        CALL_CADUTO,
        CALL_IMMOBILE,
        CALL_MANUALE,
        CALL_VOCALE,
        ALLARME_CADUTO,
        ALLARME_IMMOBILE,
        ALLARME_VOCALE,
        ALLARME_MANUALE,
        TAG_CONNESSO,
        TAG_DISCONNESSO,
        TIMBRATURA_IN,
        TIMBRATURA_OUT
    }

    /**
     * Posts the notification again whenever the user dismisses it, through the delete intent set
     * in ShowServiceNotification.
     */
    private final BroadcastReceiver NotificationRemoved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.GetInstance().PrintLogD(LOGTAG,"NotificationRemoved");
            ShowServiceNotification();
        }
    };

    /**
     * Fires when the speech service reports it is available. If the installed version is older
     * than "versionAndroidCode" and "disableUpdMsg" is not 1, it announces the new version.
     */
    private final BroadcastReceiver speechAvailableBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("isAvailable")) {
                boolean available = intent.getBooleanExtra("isAvailable", false);
                if (available) {
                    // The update announcement is skipped when the package name is
                    // "zaldetia.packages".
                    if (!getPackageName().equals("zaldetia.packages")) {
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            long versionCode = pInfo.getLongVersionCode();
                            JSONObject aObj = Archivio.getInstance().leggiImpostazioni();

                            // For example installed 41 and remote 42 with "disableUpdMsg" 0 speaks
                            // the message; equal codes or a missing key speak nothing.
                            long androidVersionCode = aObj.getLong("versionAndroidCode");
                            boolean disableNewVersionMsg = aObj.getInt("disableUpdMsg")==1;
                            if (versionCode < androidVersionCode && !disableNewVersionMsg) {
                                TextToSpeechServiceHelper.getInstance().speech(getString(R.string.new_app_version));
                            }

                        } catch (PackageManager.NameNotFoundException | JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    /**
     * Static receiver of ACTION_BATTERY_CHANGED. Only a raw level of exactly 1 acts: it sends
     * battery state type 2 with the last position and stops operations like a shutdown. Other
     * levels are only logged.
     */
    public static class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            int level = intent.getIntExtra("level", -1);

            DebugLog.GetInstance().PrintLogD(LOGTAG, "BATTERIA EXTRA LEVEL: " + level);

            if (level == 1) {

                String lat, lng, idZona;

                // Same position fallback as in ShutdownReceiver: "0" coordinates without a usable
                // stored position.
                Bundle bundle = Database.getUltimaPosizione();
                if (bundle != null) {
                    String lastLat = bundle.getString("LATITUDINE");
                    String lastLong = bundle.getString("LONGITUDINE");
                    String lastIdZona = bundle.getString("IDZONA");

                    if (lastLat != null && lastLong != null) {
                        lat = lastLat;
                        lng = lastLong;
                    } else {
                        lat = "0";
                        lng = "0";
                    }
                    idZona = lastIdZona;
                } else {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "NO POSITION SEND");
                    lat = "0";
                    lng = "0";
                    idZona = "";
                }
                Server.getInstance().sendBatteryState(false, Long.parseLong(lat), Long.parseLong(lng), idZona, "il dispositivo si è spento", 2);

                // Stops only when the running service is registered on the controller; the exit
                // values are stored first.
                if (ZaldetiaController.getInstance().getMainService() != null) {
                    Archivio.getInstance().setTastoEsci(true);
                    Archivio.getInstance().setTipoOperazione("20");
                    Archivio.getInstance().setFireBaseUltimoTipo("12");
                    ZaldetiaController.getInstance().getMainService().callStopOperazioni(false);

                }

            }
        }
    }

    /**
     * Used before Android S. Any call state change first stops a looping spoken announcement; idle
     * and off-hook broadcast CALL_OFF, ringing broadcasts CALL_ON.
     */
    public class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {

            Intent intentOff = new Intent("CALL_OFF");
            intentOff.setPackage(getPackageName());

            Intent intentOn = new Intent("CALL_ON");
            intentOn.setPackage(getPackageName());

            if (speechReceiver != null) {
                unregisterReceiver(speechReceiver);
                speechReceiver = null;
                controller.getSpeechServiceHelper().stopSpeaking();
            }

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:

                    controller.setPhoneState(ZaldetiaController.PhoneState.CALL_STATE_IDLE);
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "CALL_STATE_IDLE");
                    Log_event.getInstance().insertLogEvent("CALL_STATE_IDLE");
                    sendBroadcast(intentOff);

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:

                    controller.setPhoneState(ZaldetiaController.PhoneState.CALL_STATE_OFFHOOK);
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "CALL_STATE_OFFHOOK");
                    Log_event.getInstance().insertLogEvent("CALL_STATE_OFFHOOK");
                    sendBroadcast(intentOff);

                    break;
                case TelephonyManager.CALL_STATE_RINGING:

                    DebugLog.GetInstance().PrintLogD(LOGTAG, "CALL_STATE_RINGING");
                    controller.setPhoneState(ZaldetiaController.PhoneState.CALL_STATE_RINGING);
                    sendBroadcast(intentOn);

                    break;
            }
        }

        /**
         * The mobile line counts as available only in STATE_IN_SERVICE; every other state is
         * logged as no network.
         */
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {

            if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Rete mobile disponibile");
                controller.setPhoneLineAvailable(true);
            } else {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Nessuna rete mobile disponibile");
                controller.setPhoneLineAvailable(false);
                Log_event.getInstance().insertLogEvent("Nessuna rete mobile disponibile");
            }
        }
    }

    /**
     * The Android S and later version of PhoneCallListener, registered through
     * registerTelephonyCallback with the same behaviour.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public class MyTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener, TelephonyCallback.ServiceStateListener {


        @Override
        public void onCallStateChanged(int callState) {

            Intent intentOff = new Intent("CALL_OFF");
            intentOff.setPackage(getPackageName());

            Intent intentOn = new Intent("CALL_ON");
            intentOn.setPackage(getPackageName());

            if (speechReceiver != null) {
                unregisterReceiver(speechReceiver);
                speechReceiver = null;
                controller.getSpeechServiceHelper().stopSpeaking();
            }

            switch (callState) {
                case TelephonyManager.CALL_STATE_IDLE:

                    controller.setPhoneState(ZaldetiaController.PhoneState.CALL_STATE_IDLE);
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "CALL_STATE_IDLE");
                    Log_event.getInstance().insertLogEvent("CALL_STATE_IDLE");
                    sendBroadcast(intentOff);

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:

                    controller.setPhoneState(ZaldetiaController.PhoneState.CALL_STATE_OFFHOOK);
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "CALL_STATE_OFFHOOK");
                    Log_event.getInstance().insertLogEvent("CALL_STATE_OFFHOOK");
                    sendBroadcast(intentOff);

                    break;
                case TelephonyManager.CALL_STATE_RINGING:

                    DebugLog.GetInstance().PrintLogD(LOGTAG, "CALL_STATE_RINGING");
                    controller.setPhoneState(ZaldetiaController.PhoneState.CALL_STATE_RINGING);
                    sendBroadcast(intentOn);

                    break;
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {

            if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Rete mobile disponibile");
                controller.setPhoneLineAvailable(true);
            } else {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Nessuna rete mobile disponibile");
                controller.setPhoneLineAvailable(false);
                Log_event.getInstance().insertLogEvent("Nessuna rete mobile disponibile");

            }
        }
    }

    /**
     * The controller flag makes only the first provider change be handled until a provider comes
     * back. While both GPS and network are off, later broadcasts are ignored, and the settings
     * check is requested once.
     */
    public class LocationProviderChangedReceiver extends BroadcastReceiver {

        boolean isGpsEnabled, isNetworkEnabled;
        boolean received;

        @Override
        public void onReceive(Context context, Intent intent) {

            received = controller != null && controller.GetReceivedLocationProvidersChangedStatus();

            if (Objects.equals(intent.getAction(), LocationManager.PROVIDERS_CHANGED_ACTION) && !received) {
                controller.SetReceivedLocationProvidersChangedStatus(true);
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (!(isGpsEnabled || isNetworkEnabled)) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "GPS SPENTO");
                    // With all providers off the position is marked off and the settings check is
                    // asked for on the controller's activity.
                    posizioneOperatore.set_posizione_off();
                    fusedLocation.checkLocationSettings(getApplicationContext(), controller.getActivity());
                    if (controller.getUiInterface() != null)
                        controller.getUiInterface().setButtonPosizione(false);
                } else{
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "GPS ATTIVO");
                    controller.SetReceivedLocationProvidersChangedStatus(false);
                }
            }
        }


    }

    /**
     * Reacts only when SCO audio outside calls is supported; Bluetooth off drops the controller,
     * Bluetooth on creates a new one.
     */
    public class BluetoothChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), BluetoothAdapter.ACTION_STATE_CHANGED)
                    && am.isBluetoothScoAvailableOffCall()) {
                int stato = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (stato == BluetoothAdapter.STATE_OFF) {
                    ArrestaBluetoothController();
                } else if (stato == BluetoothAdapter.STATE_ON) {
                    AvviaBluetoothController();
                }
            }
        }
    }

    /**
     * Returned by onBind so that bound components can call the public methods of the running
     * service.
     */
    public class LocalBinder extends Binder {
        public ZaldetiaMainService getService() {
            return ZaldetiaMainService.this;
        }
    }

    public interface ISetSound {
        void StartSound(TipoSuonoAudio tipo);
    }

    public void soundStart() {
    }

    /**
     * Sends the manual alarm through PositionState, then speaks the manual-alarm text.
     */
    public void sendManualAlarm() {
        posizioneOperatore.allarmeManuale();
        ChoiseWhereSound(TipoSuonoAudio.ALLARME_MANUALE);
        Log_event.getInstance().insertLogEvent("allarme inviato manuale");
    }

    public void soundStop() {
        StopSuona(true);
    }

    /**
     * Dismisses the immobility alarm: silences it, frees the countdown flag and stops a looping
     * announcement. If a pre-send timer exists it is cancelled and PRE_INVIO_ALLARME_OFF is
     * broadcast; the field keeps the cancelled timer.
     */
    public void xStatoImmob() {
        StopSuona(true);

        countdownImmobileStarted = false;
        if (!posizioneOperatore.isZonaRossa() && controller.getUiInterface() != null)
            controller.getUiInterface().setStateButtonRunning(true);
        if (speechReceiver != null) {
            unregisterReceiver(speechReceiver);
            speechReceiver = null;
            controller.getSpeechServiceHelper().stopSpeaking();
        }

        //CHECK PREAVVISO
        if (timerPreInvioAllarme != null) {
            timerPreInvioAllarme.cancel();
            Intent preInvioOff = new Intent("PRE_INVIO_ALLARME_OFF");
            preInvioOff.setPackage(getPackageName());
            sendBroadcast(preInvioOff);
        }
    }

    /**
     * Dismiss handlers share one pattern: stop the sound, re-enable the running button outside red
     * zones, and stop a looping announcement.
     */
    public void xStatoEscape() {
        StopSuona(true);
        if (!posizioneOperatore.isZonaRossa() && controller.getUiInterface() != null)
            controller.getUiInterface().setStateButtonRunning(true);
        if (speechReceiver != null) {
            unregisterReceiver(speechReceiver);
            speechReceiver = null;
            controller.getSpeechServiceHelper().stopSpeaking();
        }
    }
    public void xStatoSegnalazioneAllarme() {
        StopSuona(true);
        if (!posizioneOperatore.isZonaRossa() && controller.getUiInterface() != null)
            controller.getUiInterface().setStateButtonRunning(true);
        if (speechReceiver != null) {
            unregisterReceiver(speechReceiver);

            speechReceiver = null;
            controller.getSpeechServiceHelper().stopSpeaking();
        }
    }
    public void xStatoFineAllarme() {
        StopSuona(true);
        if (!posizioneOperatore.isZonaRossa() && controller.getUiInterface() != null)
            controller.getUiInterface().setStateButtonRunning(true);
        if (speechReceiver != null) {
            unregisterReceiver(speechReceiver);
            speechReceiver = null;
            controller.getSpeechServiceHelper().stopSpeaking();
        }
    }

    /**
     * Also clears the voice countdown flag and cancels timerSpeech, which lets a new voice
     * countdown start.
     */
    public void xStatoSpeech() {
        StopSuona(true);
        countdownSpeechStarted = false;
        timerSpeech.cancel();
        if (!posizioneOperatore.isZonaRossa() && controller.getUiInterface() != null)
            controller.getUiInterface().setStateButtonRunning(true);
        if (controller.getUiInterface() != null)
            controller.getUiInterface().checkVistaSpeech();
        if (speechReceiver != null) {
            unregisterReceiver(speechReceiver);
            speechReceiver = null;
            controller.getSpeechServiceHelper().stopSpeaking();
        }
    }

    /**
     * Also clears the fall flag on the service and controller and cancels timerCaduta, so the loop
     * can start a new fall countdown on the next fall.
     */
    public void xStatoCaduta() {
        StopSuona(true);
        if (!posizioneOperatore.isZonaRossa() && controller.getUiInterface() != null)
            controller.getUiInterface().setStateButtonRunning(true);
        if (speechReceiver != null) {
            unregisterReceiver(speechReceiver);
            speechReceiver = null;
            controller.getSpeechServiceHelper().stopSpeaking();
        }

        countdownCadutaStarted = false;
        controller.setFlagStatusCaduta(false);
        timerCaduta.cancel();
        if (controller.getUiInterface() != null)
            controller.getUiInterface().checkVistaCadute();
    }

    /**
     * Turning voice on creates a new VoiceState; turning it off stops the current one. In both
     * cases the confirmation flag is stored and "cambiaAiuto" is saved on the server as "1" or
     * "0".
     */
    public void enableVoceOperatore(boolean voce, boolean confermaAiuto) {
        if (voce) {
            voceOperatore = new VoiceState(getApplicationContext(), this);
            Archivio.getInstance().setAllarmeVocale(confermaAiuto);
            Server.getInstance().salvaImpostazioneDispositivo("cambiaAiuto", "1");
        } else {
            if (voceOperatore != null)
                voceOperatore.stopService();
            Archivio.getInstance().setAllarmeVocale(confermaAiuto);
            Server.getInstance().salvaImpostazioneDispositivo("cambiaAiuto", "0");
        }
    }

    /**
     * Night mode removes every callback on handler, which stops the loop, and cancels the
     * immobility timer; other timers keep running. Turning it off posts controlloStato, which
     * starts a new loop runnable.
     */
    public void enableModNotte(boolean abilita) {
        if (abilita) {
            DebugLog.GetInstance().PrintLogD(LOGTAG, "ABILITO MODALITA NOTTE INTERFACE");

            handler.removeCallbacksAndMessages(null);
            if (timerImmobile != null) {
                timerImmobile.cancel();
                timerImmobile = null;
            }
        } else {
            handler.post(controlloStato);
        }
        countdownImmobileStarted = false;
    }

    /**
     * Cancels the immobility countdown and starts a timer of DurataPausaPranzo minutes, for
     * example 60 giving 3600000 ms. The loop skips new immobility countdowns while the archive
     * reports a lunch break, and onFinish writes "0" back.
     */
    public void enableModPranzo() {
        if (timerImmobile != null) {
            timerImmobile.cancel();
            timerImmobile = null;
        }
        countdownImmobileStarted = false;

        if (controller.getUiInterface() != null) {
            controller.getUiInterface().setDisabledAutomaticAlarmUI(4);
            controller.getUiInterface().setIconePausaPranzo(true);
        }

        timerPranzo = new CountDownTimer(variabiliGlobali.DurataPausaPranzo * 60 * 1000L, 5000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                archivio.settaPausaPranzo("0");
                if (controller.getUiInterface() != null)
                    controller.getUiInterface().setIconePausaPranzo(false);
                this.cancel();
                timerPranzo = null;
            }
        }.start();
    }

    /**
     * Escape, alarm report and report end all play the alarm and switch the UI to states 6, 7 and
     * 8.
     */
    public void StartEscape() {
        ChoiseWhereSound(TipoSuonoAudio.ALLARME);
        if (controller.getUiInterface() != null) {
            controller.getUiInterface().cambiaStato(6);
            controller.getUiInterface().setStateButtonRunning(false);
        }
    }

    public void StartSegnalazioneAllarme() {
        ChoiseWhereSound(TipoSuonoAudio.ALLARME);
        if (controller.getUiInterface() != null) {
            controller.getUiInterface().cambiaStato(7);
            controller.getUiInterface().setStateButtonRunning(false);
        }
    }
    /**
     * Unlike the two methods above, it calls the UI interface without a null check.
     */
    public void StopSegnalazioneAllarme() {
        ChoiseWhereSound(TipoSuonoAudio.ALLARME);
        controller.getUiInterface().cambiaStato(8);
        controller.getUiInterface().setStateButtonRunning(false);
    }

    /**
     * Ends the lunch timer early; the stored lunch-break value is left as it is.
     */
    public void disableModPranzo() {
        controller.getUiInterface().setIconePausaPranzo(false);
        if (timerPranzo != null) {
            timerPranzo.cancel();
            timerPranzo = null;
        }
    }

    /**
     * Re-reads the settings and the immobility wait. Clearing the flag lets the loop start a new
     * countdown with the new wait, cancelling the running timer first.
     */
    public void refreshDevice(){
        countdownImmobileStarted = false;
        impostazioni = Archivio.getInstance().leggiImpostazioni();
        try {
            attesa = impostazioni.getInt("intervallofermo");
        } catch (JSONException e) {
            DebugLog.GetInstance().PrintLogD(LOGTAG, "impostazioni vuote");
        }
    }

    /**
     * Public entry used by the static receivers to reach the private stopOperazioni.
     */
    public void callStopOperazioni(boolean logout){
        DebugLog.GetInstance().PrintLogD(LOGTAG, "callStopOperazioni");
        stopOperazioni(logout);
    }

    public void aperturaAgesic(){
        ChoiseWhereSound(TipoSuonoAudio.APERTURA_AGESIC);
    }

    public void chiusuraAgesic(){
        ChoiseWhereSound(TipoSuonoAudio.CHIUSURA_AGESIC);
    }

    /**
     * Each of these stops the current sound and then speaks the matching CALL_* text in a loop
     * until it is dismissed.
     */
    public void soundAllarmeManuale (){
        StopSuona(true);
        ChoiseWhereSound(TipoSuonoAudio.CALL_MANUALE);
    }

    public void soundAllarmeVocale (){
        StopSuona(true);
        ChoiseWhereSound(TipoSuonoAudio.CALL_VOCALE);
    }

    public void soundAllarmeCaduta (){
        StopSuona(true);
        ChoiseWhereSound(TipoSuonoAudio.CALL_CADUTO);
    }

    public void soundAllarmeImmobile (){
        StopSuona(true);
        ChoiseWhereSound(TipoSuonoAudio.CALL_IMMOBILE);
    }

    /**
     * TAG connection messages are spoken only when move messages are enabled in the archive.
     */
    public void soundTAGConnesso(){
        if (archivio.getMoveMsg())
            ChoiseWhereSound(TipoSuonoAudio.TAG_CONNESSO);
    }

    public void soundTAGDisconnesso(){
        if (archivio.getMoveMsg())
            ChoiseWhereSound(TipoSuonoAudio.TAG_DISCONNESSO);
    }

    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * Reloads VariabiliGlobali from the stored settings. SECONDI_PRE_INVIO_CADUTA and the
     * impostazioni field keep the values read in onCreate.
     */
    public void ReloadVariabiliGlobali(){
        CaricaVariabiliGlobali();
    }

}
