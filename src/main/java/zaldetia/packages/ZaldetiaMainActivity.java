/*
 * Drives the monitoring screen and connects the user with the background monitoring service.
 * Startup is gated: the Bluetooth state and the outcome of the in-app update decide whether the
 * screen goes on, closes, or kills its own process. Once running, ZaldetiaController pushes alarm
 * states, countdowns and Bluetooth tag status into the views through the updateUI callbacks.
 * Layout click handlers and the popup menu send user decisions back to the bound
 * ZaldetiaMainService, to settings stored in Archivio, to BLEServiceMoveHelper or to Server.
 * Broadcasts let other parts of the app send the task to the background, open the postpone screens
 * or start the exit path, which records state in Archivio before finishAndRemoveTask.
 */
package zaldetia.packages;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import zaldetia.dpi.DPIService;
import zaldetia.packages.jobs.AvvioActivityJobService;
import zaldetia.packages.jobs.CloseActivityJobService;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.CommonClass;
import it.zaldetia.gesiccontroller.FusedLocationLibrary;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.VariabiliGlobali;
import it.zaldetia.gesiccontroller.Zona;
import it.zaldetia.gesiccontroller.ble_agesicmove.BLEServiceMoveHelper;
import it.zaldetia.gesiccontroller.firebase.FIREHelper;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;
import it.zaldetia.gesiccontroller.services.ZaldetiaMainService;
import it.zaldetia.gesiccontroller.texttospeech.TextToSpeechServiceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry screen. onCreate first requires Bluetooth to be on (or absent), then runs the optional
 * Play update check, and only then calls startOperations. startOperations inflates maindue, starts
 * and binds ZaldetiaMainService and hands ZaldetiaController the UI callbacks. Until that has run, the
 * view fields, zaldetiaController, archivio and contesto are null.
 */
public class ZaldetiaMainActivity extends AppCompatActivity implements ZaldetiaController.StopWidget, PopupMenu.OnMenuItemClickListener, ZaldetiaController.RemoveAppTask{

    final String LOGTAG = "MAIN";
    /**
     * Tag for lifecycle logging (onCreate, onStart, onResume, onPause, onStop, onDestroy), kept
     * apart from LOGTAG so state transitions can be filtered on their own.
     */
    final String TAG_STATI = "MAIN_STATI";

    /**
     * Several updateUI callbacks below catch NullPointerException or check for null on these
     * fields, because the controller can call them before agganciaOggettiGrafici has bound the
     * views.
     */
    TextView etichettazonaallarmata;
    ProgressBar progressBarIndicatore;
    TextView textViewPreavvisoAllarmeImmob;
    private TextView textViewTimerUscita;
    private TextView textViewTimerUscitaScad;
    TextView textViewPreavvisoAllarmeCaduta;
    TextView textViewPreavvisoAllarmeSpeech;
    TextView textViewDuration;
    FrameLayout vistaGenerale;
    LinearLayout vistaExit;
    LinearLayout vistaEnter;
    LinearLayout vistaImmob;
    LinearLayout vistaCad;
    LinearLayout vistaSpe;
    LinearLayout vistaEscape;
    LinearLayout vistaSegnalazioneAllarme;
    LinearLayout vistaFineAllarme;
    LinearLayout vistaRunning;
    TextView labelTitleEnter;
    Button buttonSendAlarm;
    Button btnInviaAllarme;
    Button btnInviaSegnalazione;
    FrameLayout frameViewRunning;
    FrameLayout frameViewRunning2;
    Button btnTest;
    Button buttonBlocca;
    Button buttonSblocca;
    Animation gpsAnimation;
    ImageButton posizioneNO;
    ImageButton posizioneSI;
    ImageButton settings;
    ImageButton buttonMic;
    Animation bleAnimation;
    ImageButton pausaPranzo;
    ImageButton pausaPranzoZona;
    /**
     * Set to true by the exit and logout paths so that the onStop triggered by finishAndRemoveTask
     * does not log the app as having gone to the background.
     */
    boolean notInsertLog = false;
    ImageButton batteryBle;
    ImageButton bluetooth;
    ImageButton startScanZona;
    /**
     * Text shown by the battery dialog. setTAGBatteryUI replaces it with the reported level, and
     * setTAGConnectionUI resets it to the not-connected text when the tag disconnects.
     */
    String batteryValue;
    /**
     * Text shown by the Bluetooth dialog. setBluetoothUI fills it with the connected device name
     * or the not-connected string. Until the first such callback it is still null.
     */
    String bluetoothDevice;
    BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;
    ZaldetiaController zaldetiaController;

    /**
     * Shared by the menu dialogs, the scan dialog and notificaDiServizio. Button listeners dismiss
     * whatever dialog this field holds when they are clicked, so each new dialog replaces the
     * reference.
     */
    AlertDialog alert;
    /**
     * No-network warning created in onResume and dismissed in onPause.
     */
    AlertDialog avviso;
    AlertDialog alertBluetooth;
    AlertDialog alertBle;
    /**
     * Set in startOperations to the parent activity when there is one, otherwise to this activity.
     * It is used to initialize Firebase, to build service notification dialogs and to resolve
     * night-mode colors.
     */
    Context contesto;
    /**
     * Two-letter country code of the default locale. The terms and privacy menu items use it to
     * pick the URL variant.
     */
    String country;
    VariabiliGlobali variabiliGlobali;
    Archivio archivio;
    BLEServiceMoveHelper bleServiceMoveHelper;
    String url;
    /**
     * Lock for the manual alarm button. While it is true, premutoAllarmeManuale only shows a
     * toast. premutoBlocca, premutoSblocca and modificaModalitaNotte change it.
     */
    boolean tastobloccato = true;

    /**
     * Night mode flag, 1 for on and 0 for off. It lives only in this instance, so a recreated
     * activity starts with night mode off.
     */
    private int modalitaNotte = 0;

    /**
     * Checked by onDestroy, which kills the process when it is true. It is set on three paths: a
     * refused Bluetooth request, a failed Bluetooth request launch, and a declined forced update.
     */
    boolean isProcessToKill = false;

    ZaldetiaMainService zaldetiaService;
    AppUpdateManager appUpdateManager;
    InstallStateUpdatedListener installStateUpdatedListener;
    /**
     * True when the stored forceUpdateApp is 1. It selects IMMEDIATE over FLEXIBLE updates, and it
     * makes a declined update close the app instead of continuing.
     */
    boolean isUpdForced = false;
    /**
     * True when the stored disableUpd is 1. onCreate and mStartForResult then call startOperations
     * directly and skip checkForUpdate.
     */
    boolean isUpdDisabled = false;
    /**
     * Text waiting to be spoken once the speech service reports it is available. It is cleared
     * after speaking.
     */
    String msgToSpeech = "";
    /**
     * True while the two speech receivers are registered. Whichever of the receivers or onDestroy
     * runs first clears it, so the unregistering happens once.
     */
    boolean speechReceiversRegistered;

    /**
     * Handles the speechavailable broadcast. With isAvailable true it speaks and clears the
     * pending msgToSpeech. Otherwise it stops the engine and removes both speech receivers.
     */
    private final BroadcastReceiver speechAvailableBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that lacks the isAvailable extra is treated as unavailable.
            if (intent.hasExtra("isAvailable") && intent.getBooleanExtra("isAvailable", false)) {
                TextToSpeechServiceHelper.getInstance().speech(msgToSpeech);
                msgToSpeech = "";
            } else {
                TextToSpeechServiceHelper.getInstance().Stop(getApplicationContext());

                // Both receivers are unregistered together and the flag is cleared, so onDestroy
                // does not try to unregister them a second time, which would throw
                // IllegalArgumentException.
                unregisterReceiver(speechDoneBroadcastReceiver);
                unregisterReceiver(this);
                speechReceiversRegistered = false;
            }

        }
    };

    /**
     * Fires when speaking ends. It stops the engine and removes both receivers, so each
     * speechMessage call registers a fresh pair.
     */
    private final BroadcastReceiver speechDoneBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TextToSpeechServiceHelper.getInstance().Stop(getApplicationContext());

            unregisterReceiver(speechAvailableBroadcastReceiver);
            unregisterReceiver(this);
            speechReceiversRegistered = false;
        }
    };

    /**
     * Startup entry. It reads the update flags from stored settings, then either continues toward
     * startOperations or, with Bluetooth off, shows a blocking dialog. mStartForResult then
     * resumes the same choice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);

        super.onCreate(savedInstanceState);
        DebugLog.GetInstance().PrintLogD(TAG_STATI, "onCreate");

        // Initialization is guarded by isInitDone, so a later onCreate in the same process skips
        // it once the helper reports it has been done.
        if (!StatusMemorySupport.getInstance().isInitDone()) {
            StatusMemorySupport.getInstance().initMemorySupport(getApplicationContext());
        }

        JSONObject jImpostazioni = Archivio.getInstance().leggiImpostazioni();

        // getInt throws when a key is absent or not numeric. Both reads share one try, so a
        // missing forceUpdateApp also skips disableUpd. Both flags then stay false, which means a
        // flexible update check runs.
        try {
            isUpdForced = jImpostazioni.getInt("forceUpdateApp") == 1;
            isUpdDisabled = jImpostazioni.getInt("disableUpd") == 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // getAdapter returns null on hardware without Bluetooth. The test below lets such devices
        // continue startup instead of waiting for a radio that cannot be turned on.
        bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Example: with Bluetooth on and disableUpd set to 1, startOperations runs at once; with
        // disableUpd set to 0, the Play update check decides. With Bluetooth off, the else branch
        // waits on the user instead.
        if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()){
            if (isUpdDisabled) {
                startOperations();
            } else {
                checkForUpdate();
            }
        } else {
            // The spoken warning starts the text-to-speech helper. The waiting layout stays until
            // mStartForResult continues startup or closes the activity.
            speechMessage(getString(R.string.msg_bluetooth_disabled));

            setContentView(R.layout.waiting);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // Not cancelable, so the back key and outside taps cannot dismiss it. Its single
            // button leads to the system request to enable Bluetooth.
            alert.setCancelable(false);
            alert.setTitle(R.string.agesic);
            alert.setMessage(R.string.ble_message);
            alert.setNeutralButton(R.string.chiudi, (dialogInterface, i) -> {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                // mStartForResult handles the user's answer. If the launch throws, the catch
                // treats it as the missing BLUETOOTH_CONNECT permission its log names, flags the
                // process for killing in onDestroy and closes the task.
                try {
                    mStartForResult.launch(enableBtIntent);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Log_event.getInstance().insertLogEvent("Missing permission BLUETOOTH_CONNECT");
                    isProcessToKill = true;
                    finishAndRemoveTask();
                }
            });
            alert.create().show();
        }
    }

    private void checkForUpdate() {
        // The Play update check runs only for the package name zaldetia.packages. Any other
        // application id goes straight to startOperations in the else branch.
        if (getPackageName().equals("zaldetia.packages")) {
            appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                // The requested update type must be allowed: IMMEDIATE when forceUpdateApp is 1,
                // FLEXIBLE otherwise. Example: an update that allows only FLEXIBLE, checked with
                // isUpdForced true, fails isUpdateTypeAllowed, so startOperations runs as if no
                // update existed.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(isUpdForced ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE)) {
                    // Settings are read again because this listener runs later, asynchronously. A
                    // missing disableUpdMsg key leaves the flag false, so the new-version message
                    // is spoken.
                    JSONObject jImpostazioni = Archivio.getInstance().leggiImpostazioni();
                    boolean disableUpdMsg = false;
                    try {
                        disableUpdMsg = jImpostazioni.getInt("disableUpdMsg") == 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (!disableUpdMsg) {
                        speechMessage(getString(R.string.new_app_version));
                    }

                    // From here startOperations is not called directly. updateLauncher receives
                    // the user's choice and then continues startup, closes the app, or leaves the
                    // screen waiting for the install listener.
                    setContentView(R.layout.waiting);
                    AppUpdateOptions updateOptions = AppUpdateOptions.newBuilder(isUpdForced ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE).build();
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateLauncher, updateOptions);
                    Log_event.getInstance().insertLogEvent("aggiornamento app disponibile");
                } else {
                    startOperations();
                }
            });

            // A failed query is logged and does not block the app: startup goes on as if no update
            // existed.
            appUpdateInfoTask.addOnFailureListener(ex -> {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Errore nel recupero delle informazioni sull'aggiornamento");
                Log_event.getInstance().insertLogEvent("recupero aggiornamento app fallito");
                startOperations();
            });

            // Created and registered on every check, whether or not an update flow starts, and
            // unregistered in onDestroy. DOWNLOADED shows a Snackbar that stays up and whose
            // action calls completeUpdate to install. FAILED shows one whose action starts normal
            // operations.
            installStateUpdatedListener = installState -> {
                if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                    Snackbar.make(
                                    findViewById(android.R.id.content),
                                    R.string.installa_aggiornamento,
                                    Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.installa, view -> appUpdateManager.completeUpdate())
                            .show();
                    Log_event.getInstance().insertLogEvent("aggiornamento app disponibile per installazione");
                } else if (installState.installStatus() == InstallStatus.FAILED) {
                    Snackbar.make(
                                    findViewById(android.R.id.content),
                                    R.string.update_failed,
                                    Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.avvia, view -> startOperations())
                            .show();
                    Log_event.getInstance().insertLogEvent("installazione aggiornamento app fallita");
                }
            };

            appUpdateManager.registerListener(installStateUpdatedListener);
        } else {
            startOperations();
        }
    }

    /**
     * Stores the text before starting the speech service. The text is spoken later, when
     * speechavailable arrives with isAvailable true.
     */
    private void speechMessage(String msg) {
        msgToSpeech = msg;

        startSpeechService();
    }

    /**
     * Both receivers are registered before Start, so a broadcast sent as soon as the engine is
     * ready still finds them.
     */
    private void startSpeechService() {
        ContextCompat.registerReceiver(this, speechAvailableBroadcastReceiver, new IntentFilter("speechavailable"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, speechDoneBroadcastReceiver, new IntentFilter("speechdone"), ContextCompat.RECEIVER_NOT_EXPORTED);
        speechReceiversRegistered = true;
        TextToSpeechServiceHelper.getInstance().Start(getApplicationContext());
    }

    /**
     * Builds the running screen and wires every collaborator, and the order of steps matters.
     * maindue must be inflated before getImpostazioni and agganciaOggettiGrafici look up views.
     * Those views must be bound before the click listeners and controller callbacks below use
     * them.
     */
    private void startOperations() {
        setContentView(R.layout.maindue);

        String name = "get_name_exception";
        // getName can throw, for example a SecurityException without Bluetooth permission. A null
        // adapter raises NullPointerException. Both are RuntimeExceptions, so in either case the
        // log records get_name_exception.
        try {
            name = bluetoothAdapter.getName();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        Log_event.getInstance().insertLogEvent("BLE_NAME_" + name);

        archivio = Archivio.getInstance();
        bleServiceMoveHelper =  BLEServiceMoveHelper.getInstance(); // BLE MOVE

        // Only the country part of the default locale is kept. The terms and privacy items map IT
        // and ES to their own URLs and every other code to the UK one.
        country = Locale.getDefault().getCountry();
        zaldetiaController = ZaldetiaController.getInstance();
        zaldetiaController.setActivity(this);
        // AttivitaActivity asks with dpi_enable for the equipment check by beacons.
        if (getIntent().getBooleanExtra("dpi_enable", false)) {
            JSONObject dispositivo = archivio.leggiImpostazioni();
            // The equipment service gets the user and device ids from stored settings. optString
            // does not throw when a key is absent.
            startService(new Intent(this, DPIService.class).putExtra("idutente", dispositivo.optString("idutente")).putExtra("iddispositivo", dispositivo.optString("iddispositivo")));
        }
        variabiliGlobali = VariabiliGlobali.getVariabiliGlobali();

        // Loaded before agganciaOggettiGrafici, which starts gpsAnimation on the no-fix icon.
        // bleAnimation is used later by setTAGScanningUI.
        bleAnimation = AnimationUtils.loadAnimation(ZaldetiaMainActivity.this, R.anim.move_gif);
        gpsAnimation = AnimationUtils.loadAnimation(ZaldetiaMainActivity.this, R.anim.gps_gif);

        zaldetiaController.setWidgetInterface(ZaldetiaMainActivity.this);
        // MoveAgesicToBackground acts on the controller's close dialog only while
        // getTimeoutSpegnimento() is above 0. Here the timeout is set to 0 as the screen starts.
        zaldetiaController.setTimeoutSpegnimento(0);
        // creo l'interfaccia del widget

        istanziaWidget();

        // Records the current time as the postpone reference each time operations start.
        resetPosticipoAvvio();

        // The five receivers are registered with RECEIVER_NOT_EXPORTED. Broadcasts from other apps
        // are not delivered to them, while system broadcasts such as ACTION_SCREEN_OFF still are.
        IntentFilter lockFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        ReceiverLockScreen receiverLockScreen = new ReceiverLockScreen();
        IntentFilter moveToBackFilter = new IntentFilter("move_to_back");
        ReceiverMoveToBack receiverMoveToBack = new ReceiverMoveToBack();
        IntentFilter launchPosticipaFilter = new IntentFilter("launch_posticipa");
        ReceiverLaunchPosticipa receiverLaunchPosticipa = new ReceiverLaunchPosticipa();
        IntentFilter launchRitardaFilter = new IntentFilter("launch_ritarda");
        ReceiverLaunchRitarda receiverLaunchRitarda= new ReceiverLaunchRitarda();
        IntentFilter uscitaAgesicFilter = new IntentFilter("uscita_agesic");
        ReceiverUscitaAgesic receiverUscitaAgesic = new ReceiverUscitaAgesic();

        ContextCompat.registerReceiver(this, receiverLockScreen, lockFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, receiverMoveToBack, moveToBackFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, receiverLaunchPosticipa, launchPosticipaFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, receiverLaunchRitarda, launchRitardaFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, receiverUscitaAgesic, uscitaAgesicFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        FIREHelper.getInstance().refreshRegid(getApplicationContext());

        // Sets the Context to the Fireserver
        if (getParent() != null) {
            // getParent is non-null only when this activity is embedded in another one.
            contesto = getParent();
        } else {
            contesto = this;
        }
        FirebaseApp.initializeApp(contesto);
        FirebaseCrashlytics.getInstance().log("E/TAG:contesto= " + contesto);

        // Fills the name label from the stored nome and cognome. It relies on maindue already
        // being the content view.
        getImpostazioni();

        agganciaOggettiGrafici();

        btnTest = (Button) findViewById(R.id.btnTest);
        btnTest.setOnClickListener(v -> {
            // -- code --
            Toast.makeText(contesto, R.string.prova_bottone, Toast.LENGTH_SHORT).show();
        });

        // Enter su Avvio
        if (archivio.getTipoOperazione().equals("13")) {
            // When the stored operation type is 13, job 10 runs AvvioActivityJobService once any
            // network is available. Scheduling the same id again replaces a pending job, so
            // repeated starts do not pile up copies.
            JobScheduler js2 = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo jobInfo = new JobInfo.Builder(10, new ComponentName(getPackageName(), AvvioActivityJobService.class.getName()))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            js2.schedule(jobInfo);
        }
        // Enter su Avvio

        batteryValue =  getString(R.string.not_tag_connected);
        // The battery dialog shows batteryValue as it is when tapped. Its button dismisses through
        // alertBle, which holds the dialog by the time the button can be clicked.
        batteryBle.setOnClickListener(view -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.tag_battery_status);
            alert.setMessage(batteryValue);
            alert.setNegativeButton(R.string.chiudi, (dialog, which) -> alertBle.dismiss());
            alert.setCancelable(false);
            alertBle = alert.create();
            alertBle.show();
        });

        // Shows the last device name or not-connected text stored by setBluetoothUI, through the
        // same pattern as the battery dialog.
        bluetooth.setOnClickListener(view -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.bluetooth_connected_device);
            alert.setMessage(bluetoothDevice);
            alert.setNegativeButton(R.string.chiudi, (dialog, which) -> alertBluetooth.dismiss());
            alert.setCancelable(false);
            alertBluetooth = alert.create();
            alertBluetooth.show();
        });

        // -- start zaldetia service --
        Intent zaldetiaServiceIntent = new Intent(this, ZaldetiaMainService.class);
        // Started as a foreground service so it keeps running apart from this binding. The bind
        // only gives the activity a direct reference for calls such as soundStart or
        // sendManualAlarm.
        startForegroundService(zaldetiaServiceIntent);

        // The binding supplies zaldetiaService through serviceConnection. It stays null until
        // onServiceConnected, which is why every use below checks it first.
        bindService(zaldetiaServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        DebugLog.GetInstance().PrintLogD(LOGTAG, "STARTFOREGROUNDSERVICE");
        // -- start zaldetia service --
        zaldetiaController.setRemoveAppTaskInterface(ZaldetiaMainActivity.this);

        // GESTIONE DELLE ISTANZE DI UpdateUI
        zaldetiaController.setUpdateUI(new ZaldetiaController.updateUI() {

            // These callbacks come from ZaldetiaController. Those wrapped in runOnUiThread may be
            // called from any thread. The TAG and Bluetooth ones below touch views directly, so
            // their callers must already be on the main thread.
            @Override
            public void notificaDiServizio(final String text) {
                // Builds the dialog on the UI thread with contesto. It stores the dialog in the
                // shared alert field, replacing the reference that other dialogs' buttons dismiss.
                runOnUiThread(() -> {
                    // stuff that updates ui
                    AlertDialog.Builder builder = new AlertDialog.Builder(contesto);
                    builder.setTitle(R.string.notifica);
                    builder.setMessage(text);
                    builder.setPositiveButton(
                            R.string.chiudi, null);
                    ZaldetiaMainActivity.this.alert = builder.create();
                    ZaldetiaMainActivity.this.alert.show();
                });
            }

            @Override
            public void setTextViewDuration(String dur) {
                final String duration = dur;
                // The catch covers calls that arrive before agganciaOggettiGrafici has bound
                // textViewDuration.
                runOnUiThread(() -> {
                    // stuff that updates ui
                    try {
                        textViewDuration.setText(duration);
                    } catch (NullPointerException ignored) {
                        ignored.printStackTrace();
                    }
                });
            }

            @Override
            public void setEtichettaZonaAllarmata(String zona, int color) {
                final String zonaF = zona;
                final int colorF = color;
                // Uses a null check instead of a catch, so calls made before the views are bound
                // are dropped.
                runOnUiThread(() -> {
                    // stuff that updates ui
                    if (etichettazonaallarmata != null) {
                        etichettazonaallarmata.setText(zonaF);
                        etichettazonaallarmata.setTextColor(colorF);
                    }
                });
            }

            @Override
            public void setProgressBarIndicatore(int val) {
                final int val2 = val;
                runOnUiThread(() -> {
                    // stuff that updates ui
                    progressBarIndicatore.setProgress(val2);
                });
            }

            /**
             * 1 tutto normale <br>
             * 2 allarme immobile <br>
             * 3 allarme da geofence <br>
             * 4 uscita da zona <br>
             * 5 allarme da caduta <br>
             * 6 allarme da speech <br>
             * 7 segnalazione allarme <br>
             * 8 fine allarme in corso <br>
             * */
            @Override
            public void cambiaStato(final int val) {
                final int val2 = val;
                // Switches to the UI thread, then changes panel visibility for the state. States
                // add panels on top of what is already shown rather than resetting the screen, so
                // several panels can be visible at once.
                runOnUiThread(() -> {
                    // stuff that updates ui
                    switch (val2) {
                        // State 1 hides six panels but leaves vistaCad and vistaSpe as they are.
                        // Those two are hidden by their own buttons or by checkVistaCadute and
                        // checkVistaSpeech. Values outside 1 to 8 match no case and change
                        // nothing.
                        case 1:
                            vistaEnter.setVisibility(View.GONE);
                            vistaExit.setVisibility(View.GONE);
                            vistaImmob.setVisibility(View.GONE);
                            vistaEscape.setVisibility(View.GONE);
                            vistaSegnalazioneAllarme.setVisibility(View.GONE);
                            vistaFineAllarme.setVisibility(View.GONE);
                            break;
                        case 2:
                            // Each sound call is guarded because the binding may not have
                            // delivered zaldetiaService yet. The panel is shown either way.
                            vistaImmob.setVisibility(View.VISIBLE);
                            // Suono breve
                            if (zaldetiaService != null) zaldetiaService.soundStart();
                            break;
                        case 3:
                            // A geofence alarm shows vistaEnter and hides vistaExit. State 4 does
                            // the reverse, without sound.
                            vistaEnter.setVisibility(View.VISIBLE);
                            vistaExit.setVisibility(View.GONE);
                            // Suono breve
                            if (zaldetiaService != null) zaldetiaService.soundStart();
                            break;
                        case 4:
                            vistaEnter.setVisibility(View.GONE);
                            vistaExit.setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            vistaCad.setVisibility(View.VISIBLE);
                            // Suono breve
                            if (zaldetiaService != null) zaldetiaService.soundStart();
                            break;
                        case 6:
                            // Hides the report and end-of-alarm panels before showing vistaEscape,
                            // so state 6 takes over from 7 or 8.
                            vistaSegnalazioneAllarme.setVisibility(View.GONE);
                            vistaFineAllarme.setVisibility(View.GONE);
                            vistaEscape.setVisibility(View.VISIBLE);
                            // Suono lungo
                            if (zaldetiaService != null) zaldetiaService.soundStart();
                            break;
                        case 7:
                            // State 7 gives way to panels already shown: with vistaEscape or
                            // vistaFineAllarme visible, nothing changes and no sound plays.
                            // Example: state 6 then 7 leaves only vistaEscape up; state 7 then 6
                            // hides the report panel and shows vistaEscape.
                            if ((vistaEscape.getVisibility() != View.VISIBLE) && vistaFineAllarme.getVisibility() != View.VISIBLE) {
                                vistaSegnalazioneAllarme.setVisibility(View.VISIBLE);
                                // Suono lungo
                                if (zaldetiaService != null) zaldetiaService.soundStart();
                            }
                            break;
                        case 8:
                            // State 8 replaces both the report panel and the escape panel with the
                            // end-of-alarm panel.
                            vistaSegnalazioneAllarme.setVisibility(View.GONE);
                            vistaEscape.setVisibility(View.GONE);
                            vistaFineAllarme.setVisibility(View.VISIBLE);
                            // Suono lungo
                            if (zaldetiaService != null) zaldetiaService.soundStart();
                            break;
                    }
                });
            }

            @Override
            public void setTextViewPreavvisoAllarmeImmob(String sec) {
                final String sec2 = sec;
                runOnUiThread(() -> {
                    // stuff that updates ui
                    textViewPreavvisoAllarmeImmob.setText(sec2);
                });
            }

            @Override
            public void setTextViewTimerUscita(String sec) {
                final String sec2 = sec;
                runOnUiThread(() -> {
                    // stuff that updates ui
                    textViewTimerUscita.setText(sec2);
                });
            }

            @Override
            public void setTextViewTimerUscitaScad(String sec) {
                final String sec2 = sec;
                runOnUiThread(() -> {
                    // stuff that updates ui
                    textViewTimerUscitaScad.setText(sec2);
                });
            }

            @Override
            public void setTextViewPreavvisoAllarmeSpeech(String sec) {
                final String sec2 = sec;
                runOnUiThread(() -> {
                    // stuff that updates ui
                    textViewPreavvisoAllarmeSpeech.setText(sec2);
                });
            }

            @Override
            public void setTextViewPreavvisoAllarmeCaduta(String sec) {
                final String sec2 = sec;
                runOnUiThread(() -> {
                    // stuff that updates ui
                    textViewPreavvisoAllarmeCaduta.setText(sec2);
                });
            }

            @Override
            public void setLabelTitleEnter(String message) {
                final String message2 = message;
                runOnUiThread(() -> labelTitleEnter.setText(message2));
            }

            @Override
            public void setButtonPosizione(boolean gpsFixed) {
                final boolean gpsFixed2 = gpsFixed;
                // A fix stops the blinking animation before hiding the no-fix icon. Losing the fix
                // shows that icon again and restarts gpsAnimation. The catch covers calls made
                // before the icons are bound.
                runOnUiThread(() -> {
                    try {
                        if (gpsFixed2) {
                            posizioneNO.clearAnimation();
                            posizioneNO.setVisibility(View.GONE);
                            posizioneSI.setVisibility(View.VISIBLE);
                        } else {
                            posizioneNO.setVisibility(View.VISIBLE);
                            posizioneNO.startAnimation(gpsAnimation);
                            posizioneSI.setVisibility(View.GONE);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void setShowVistaSpe(boolean isVisibile) {
                final boolean isVisibile2 = isVisibile;
                runOnUiThread(() -> {
                    if (isVisibile2) {
                        vistaSpe.setVisibility(View.VISIBLE);
                    } else {
                        vistaSpe.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void setHideShowVistaEnterVisible(int val) {
                final int val2 = val;
                // Code 1 shows the enter panel and hides the exit panel, and code 2 hides both.
                // Any other value leaves them unchanged.
                runOnUiThread(() -> {
                    if (val2 == 1) {
                        vistaEnter.setVisibility(View.VISIBLE);
                        vistaExit.setVisibility(View.GONE);
                    }
                    else if (val2 == 2) {
                        vistaEnter.setVisibility(View.GONE);
                        vistaExit.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void checkVistaImmobile() {
                // Hides the immobility panel only if it is showing. Unlike checkVistaCadute, it
                // returns nothing to the caller.
                runOnUiThread(() -> {
                    try {
                        if (vistaImmob.getVisibility() == View.VISIBLE) {
                            vistaImmob.setVisibility(View.GONE);
                            }
                    } catch (NullPointerException ignored) {
                        ignored.printStackTrace();
                    }
                });
            }

            @Override
            public boolean checkVistaCadute() {
                // Visibility is read on the caller's thread and returned at once, while the hide
                // is posted to the UI thread. The caller therefore learns whether the fall panel
                // was up before it actually disappears. Example: a visible panel returns true and
                // queues the hide; a hidden one returns false.
                boolean toReturn;
                if (vistaCad.getVisibility() == View.VISIBLE) {
                    toReturn = true;
                }
                else {
                    toReturn = false;
                }
                final boolean finalToReturn = toReturn;
                runOnUiThread(() -> {
                    if (finalToReturn) {
                        vistaCad.setVisibility(View.GONE);
                    }
                });
                return toReturn;
            }

            @Override
            public boolean checkVistaSpeech() {
                // Same read-then-post pattern as checkVistaCadute, applied to the speech panel.
                boolean toReturn;
                if (vistaSpe.getVisibility() == View.VISIBLE) {
                    toReturn = true;
                }
                else {
                    toReturn = false;
                }
                final boolean finalToReturn = toReturn;
                runOnUiThread(() -> {
                    if (finalToReturn)
                        vistaSpe.setVisibility(View.GONE);
                });
                return toReturn;
            }

            @Override
            public void refreshDevice() {
                // ECO TABLET
                runOnUiThread(() -> {
                    // il device e' in ecotablet
                    // Ricarica impostazioni per vedere se la pausa pranzo e' stata disabilito in ecotablet
                    getImpostazioni();
                    // Both keys are read with getInt inside one try. If enablePausaPranzo is
                    // missing, DurataPausaPranzo and the button visibility keep their earlier
                    // values. A value of 1 shows both lunch-break buttons, and any other value
                    // hides both.
                    try {
                        JSONObject jImpostazioni = Archivio.getInstance().leggiImpostazioni();
                        VariabiliGlobali.getVariabiliGlobali().EnablePausaPranzo = jImpostazioni.getInt("enablePausaPranzo");
                        VariabiliGlobali.getVariabiliGlobali().DurataPausaPranzo = jImpostazioni.getInt("durataPausaPranzo");
                        int pausaPranzoAbilit = VariabiliGlobali.getVariabiliGlobali().EnablePausaPranzo;

                        if (pausaPranzoAbilit == 1) {
                            pausaPranzo.setVisibility(View.VISIBLE);
                            pausaPranzoZona.setVisibility(View.VISIBLE);
                        } else {
                            pausaPranzo.setVisibility(View.GONE);
                            pausaPranzoZona.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // FINE ECO TABLET
                });
            }

            @Override
            public void setDisabledAutomaticAlarmUI(int visibility) {
                runOnUiThread(() -> {
                    try {
                        // visibility is a View constant such as View.VISIBLE or View.GONE. Only
                        // textViewDuration is compared, and the progress bar follows it, so both
                        // change together whenever the label differs.
                        if (textViewDuration.getVisibility() != visibility) {
                            textViewDuration.setVisibility(visibility);
                            progressBarIndicatore.setVisibility(visibility);
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void setBluetoothUI(boolean bluetoothEnabled, String deviceName) {
                // There is no runOnUiThread here. bluetoothDevice keeps the connected name or the
                // not-connected text for the dialog opened from the Bluetooth icon.
                try {
                    if (bluetoothEnabled) {
                        bluetooth.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.icon_bluetooth_on));
                        bluetoothDevice = deviceName;
                    } else {
                        bluetooth.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.icon_bluetooth_off));
                        bluetoothDevice = getString(R.string.not_connected);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void setTAGConnectionUI(boolean connected) {
                // The null check skips calls made before the views are bound. While a tag is
                // connected, the rescan icon looks disabled. On disconnect, batteryValue falls
                // back to the not-connected text, so the battery dialog no longer shows the last
                // reported level.
                if (batteryBle != null) {
                    if (connected) {
                        batteryBle.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.icon_tag_on));
                        startScanZona.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.icon_rescan_disabled));
                    } else {
                        batteryBle.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.icon_tag_off));
                        batteryValue = getString(R.string.not_tag_connected);
                        startScanZona.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.icon_rescan));
                    }
                }
            }

            @Override
            public void setTAGScanningUI(boolean isScanning) {
                if (batteryBle != null) {
                    // Scanning makes the tag icon blink with bleAnimation and shows the rescan
                    // icon as disabled. When scanning ends, the animation is cleared and the
                    // normal rescan icon returns.
                    if (isScanning) {
                        batteryBle.startAnimation(bleAnimation);
                        startScanZona.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.icon_rescan_disabled));
                    } else {
                        batteryBle.clearAnimation();
                        startScanZona.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.icon_rescan));
                    }
                }
            }

            @Override
            public void setTAGBatteryUI(String batteryLevel) {
                // Only stores the text, which is shown the next time the battery icon is tapped.
                // The icon itself changes through setTAGBatteryIconUI.
                batteryValue = batteryLevel;
            }

            @Override
            public void setTAGBatteryIconUI(float batteryPercentage) {
                if (batteryBle != null) {
                    // Each threshold includes its lower bound: 75 or more gives the full icon, 25
                    // up to just below 75 gives the 75 icon, and anything below 25 gives the 25
                    // icon. Example: 74.9 and 25.0 both give icon_tag_on_75, while 24.9 gives
                    // icon_tag_on_25.
                    if (75 <= batteryPercentage) {
                        batteryBle.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.icon_tag_on_100));
                    } else if (25 <= batteryPercentage) {
                        batteryBle.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.icon_tag_on_75));
                    } else {
                        batteryBle.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.icon_tag_on_25));
                    }
                }
            }

            @Override
            public void setIconePausaPranzo(boolean attivato) {
                // Both lunch-break buttons, the one on the running view and the one on the zone
                // view, get the same active or inactive icon.
                runOnUiThread(() -> {
                    if (attivato) {
                        pausaPranzo.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.pause_icon_active));
                        pausaPranzoZona.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.pause_icon_active));
                    } else {
                        pausaPranzo.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.pause_icon_inactive));
                        pausaPranzoZona.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.pause_icon_inactive));
                    }
                });
            }

            @Override
            public void setIconaMicAttiva() {
                runOnUiThread(() -> buttonMic.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.icon_vocal_on)));
            }

            @Override
            public void setVisibilityPausaPranzo() {
                // Shows the two lunch-break buttons. refreshDevice hides them again when
                // enablePausaPranzo is not 1.
                runOnUiThread(() -> {
                    pausaPranzo.setVisibility(View.VISIBLE);
                    pausaPranzoZona.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void setVisibilityInviaAllarme(boolean visibility) {
                runOnUiThread(() -> {
                    if (visibility) {
                        btnInviaAllarme.setVisibility(View.VISIBLE);
                    } else {
                        btnInviaAllarme.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void setVisibilityInviaSegnalazione(boolean visibility) {
                runOnUiThread(() -> {
                    if (visibility) {
                        btnInviaSegnalazione.setVisibility(View.VISIBLE);
                    } else {
                        btnInviaSegnalazione.setVisibility(View.GONE);
                    }
                });
            }

            // esci da agesic (uguale alla parte code dell'option menu)
            @Override
            public void EsciDaAgesic() {
                // Same exit path as the menu and the uscita_agesic broadcast, so the Archivio
                // updates in UscitaAgesic happen here too.
                UscitaAgesic();
            }

            @Override
            public void setStateButtonRunning(Boolean stateButton) {
                // Enables or disables five controls together. startScanZona and pausaPranzoZona
                // are not part of this set.
                runOnUiThread(() -> {
                    settings.setEnabled(stateButton);
                    buttonMic.setEnabled(stateButton);
                    pausaPranzo.setEnabled(stateButton);
                    batteryBle.setEnabled(stateButton);
                    bluetooth.setEnabled(stateButton);
                });
            }

            @Override
            public void setVisibilityButtonScan(Boolean visibleButton) {
                runOnUiThread(() -> {
                    if (visibleButton) startScanZona.setVisibility(View.VISIBLE);
                    else startScanZona.setVisibility(View.GONE);
                });
            }
        });
    }

    /**
     * Tells the controller the app is in the foreground, and onPause reverses this. When
     * CommonClass reports no network, a non-cancelable warning is shown on every resume and kept
     * in avviso so onPause can dismiss it.
     */
    @Override
    public void onResume() {
        super.onResume();

        DebugLog.GetInstance().PrintLogD(TAG_STATI, "onResume");

        // Set state
        ZaldetiaController.getInstance().setAppState(true);

        boolean networkState = CommonClass.GetInstance(getApplicationContext()).getNetworkState();
        if (!networkState) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.titoloAvviso);
            alert.setMessage(R.string.no_connessione_internet);
            alert.setNegativeButton(R.string.chiudi,
                    (dialog, which) -> avviso.dismiss()

            );
            alert.setCancelable(false);
            avviso = alert.create();
            avviso.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.GetInstance().PrintLogD(TAG_STATI, "OnStop");
        // A background entry is logged on each stop, except after exit or logout has set
        // notInsertLog.
        if (!notInsertLog) Log_event.getInstance().insertLogEntroInBackground();
    }

    @Override
    protected void onPause() {
        DebugLog.GetInstance().PrintLogD(TAG_STATI, "#SLV onPause");
        super.onPause();
        // SET STATE
        ZaldetiaController.getInstance().setAppState(false);
        // Dismisses a still-showing no-network warning, so the warning from the next onResume does
        // not stack on top of an old one.
        if (avviso != null) {
            if (avviso.isShowing()) {
                avviso.dismiss();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.GetInstance().PrintLogD(TAG_STATI,"onStart");
        // A foreground entry is logged on every start.
        Log_event.getInstance().insertLogEntroForeground();
        // Check per invio log appeso in ecotablet uscita 20
        if (Archivio.getInstance().getTipoOperazione().equals("22")) {
            // While the stored operation type stays 22, each start schedules job 11 for
            // CloseActivityJobService once any network is available. Using the same id replaces a
            // pending copy.
            JobScheduler js2 = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo jobInfo = new JobInfo.Builder(11, new ComponentName(getPackageName(), CloseActivityJobService.class.getName()))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            js2.schedule(jobInfo);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Controllo se l'utente ha risposto "SI" ad attivare il GPS
        if (requestCode == 1) {
            ZaldetiaController.getInstance().SetReceivedLocationProvidersChangedStatus(false);
            final FusedLocationLibrary loc = FusedLocationLibrary.getIstance();
            switch (resultCode) {
                case RESULT_OK: {
                    // Accepted: location acquisition restarts and the task goes back to the
                    // background.
                    loc.RestartLocationAcquiring();
                    moveTaskToBack(true);
                    break;
                }
                case RESULT_CANCELED: {
                    // Refused: the dialog offers to run checkLocationSettings again or to leave
                    // through UscitaAgesic.
                    AlertDialog.Builder builderS = new AlertDialog.Builder(this);
                    builderS.setTitle(R.string.attenzione);
                    builderS.setMessage(R.string.per_poter_utilizzare_applicazione);
                    builderS.setPositiveButton(
                            R.string.attiva,
                            (dialog, which) ->
                                    loc.checkLocationSettings(getApplicationContext(), ZaldetiaMainActivity.this)
                    );
                    builderS.setNegativeButton(R.string.esci_da_agesic, (dialog, which) -> UscitaAgesic());
                    AlertDialog alert = builderS.create();
                    alert.show();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Writes the current time in epoch milliseconds to the Posticipo preferences under
     * dataposticipo. commit writes synchronously, so the value is stored before startOperations
     * continues. Date plus Calendar yields the same number as System.currentTimeMillis.
     */
    private void resetPosticipoAvvio() {
        Date currentDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        long mS = cal.getTimeInMillis();
        SharedPreferences sharedPref = getSharedPreferences("Posticipo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("dataposticipo", mS);
        editor.commit();
    }

    /**
     * Exit path shared by the menu, the controller callback, the uscita_agesic broadcast, the
     * postpone result and the location dialog. notInsertLog is set first, so the onStop that
     * follows finishAndRemoveTask skips the background log.
     */
    private void UscitaAgesic() {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "STATO OFFLINE OK");
        // Stop log in onstop
        notInsertLog = true;

        // Insert close app log
        Log_event.getInstance().insertLogEvent("uscita app");
        // Chiudo applicazione
        Archivio archivioIstanza = Archivio.getInstance();
        // The lunch break is switched off in storage as part of leaving.
        archivioIstanza.settaPausaPranzo("0");
        archivioIstanza.setFireBaseUltimoTipo("12");

        // Se ho ancora l'operazione LOGOUT OPPURE USCITA DA ECOTABLET, quindi non chiudo
        if (!archivioIstanza.getTipoOperazione().equals("21") && !archivioIstanza.getTipoOperazione().equals("22") ) {
            // The operation type becomes 20 unless it is 21 or 22, which are kept. Example: 13
            // becomes 20, while 22 stays 22.
            archivioIstanza.setTipoOperazione("20");
        }

        // The exit is recorded in Archivio before the task is finished and removed from recents.
        Archivio.getInstance().setTastoEsci(true);
        finishAndRemoveTask();
    }

    /**
     * Sets the running header from the full_name format with the stored nome and cognome. The
     * catch also covers NullPointerException, which occurs when labelTitleRunning is missing from
     * the current layout or the settings object is null.
     */
    private void getImpostazioni() {
        JSONObject jImpostazioni =  Archivio.getInstance().leggiImpostazioni();
        TextView name = (TextView) findViewById(R.id.labelTitleRunning);
        try {
            String nome = jImpostazioni.getString("nome");
            String cognome = jImpostazioni.getString("cognome");
            name.setText(getString(R.string.full_name, nome, cognome));
            DebugLog.GetInstance().PrintLogD(LOGTAG, "Settato : " + nome + " " + cognome);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds every view field from maindue and puts the screen in its idle state. All eight alarm
     * panels are hidden, and the GPS icon blinks in no-fix mode until setButtonPosizione(true)
     * replaces it. gpsAnimation must be loaded before this runs.
     */
    private void agganciaOggettiGrafici(){
        vistaGenerale = (FrameLayout) findViewById(R.id.vistaGenerale);

        vistaRunning = (LinearLayout) findViewById(R.id.viewRunning);
        vistaImmob = (LinearLayout) findViewById(R.id.viewImmob);
        vistaEnter = (LinearLayout) findViewById(R.id.viewEnterZone);
        vistaExit = (LinearLayout) findViewById(R.id.viewExitZone);
        vistaCad = (LinearLayout) findViewById(R.id.viewCaduta);
        vistaSpe = (LinearLayout) findViewById(R.id.viewSpeech);
        vistaEscape = (LinearLayout) findViewById(R.id.viewEscape);
        vistaSegnalazioneAllarme = (LinearLayout) findViewById(R.id.viewSegnalazioneAllarme);
        vistaFineAllarme = (LinearLayout) findViewById(R.id.viewFineAllarme);
        frameViewRunning = (FrameLayout) findViewById(R.id.frameViewRunning);
        frameViewRunning2 = (FrameLayout) findViewById(R.id.frameViewRunning2);


        vistaImmob.setVisibility(View.GONE);
        vistaEnter.setVisibility(View.GONE);
        vistaExit.setVisibility(View.GONE);
        vistaCad.setVisibility(View.GONE);
        vistaSpe.setVisibility(View.GONE);
        vistaEscape.setVisibility(View.GONE);
        vistaSegnalazioneAllarme.setVisibility(View.GONE);
        vistaFineAllarme.setVisibility(View.GONE);

        labelTitleEnter = (TextView) findViewById(R.id.labelTitleEnter);
        textViewTimerUscita = (TextView) findViewById(R.id.timerZona);
        textViewTimerUscitaScad = (TextView) findViewById(R.id.timerZonaScad);

        textViewDuration = (TextView) findViewById(R.id.tempo);
        textViewPreavvisoAllarmeImmob = (TextView) findViewById(R.id.timerImmob);
        textViewPreavvisoAllarmeCaduta = (TextView) findViewById(R.id.timerCaduta);
        textViewPreavvisoAllarmeSpeech = (TextView) findViewById(R.id.timerSpeech);
        etichettazonaallarmata = (TextView) findViewById(R.id.labelZonaVal);
        // The alarmed-zone label starts empty until setEtichettaZonaAllarmata fills it.
        etichettazonaallarmata.setText("");
        progressBarIndicatore = (ProgressBar) findViewById(R.id.progressBar1);

        buttonSendAlarm = (Button) findViewById(R.id.invioallarme);
        btnInviaAllarme = (Button) findViewById(R.id.buttonEscape);
        btnInviaSegnalazione = (Button) findViewById(R.id.buttonSegnalazioneAllarme);
        buttonSblocca = (Button) findViewById(R.id.sblocca);
        buttonBlocca = (Button) findViewById(R.id.blocca);

        posizioneNO = (ImageButton) findViewById(R.id.gps_no);
        posizioneSI = (ImageButton) findViewById(R.id.gps_si);

        posizioneNO.setVisibility(View.VISIBLE);
        posizioneSI.setVisibility(View.GONE);

        posizioneNO.startAnimation(gpsAnimation);

        settings = (ImageButton) findViewById(R.id.buttonMute);
        pausaPranzo = (ImageButton) findViewById(R.id.pausa_pranzo);
        pausaPranzoZona = (ImageButton) findViewById(R.id.pausaPranzoZone);
        buttonMic = (ImageButton) findViewById(R.id.mic);
        startScanZona = (ImageButton) findViewById(R.id.start_scan_zona);
        bluetooth = (ImageButton) findViewById(R.id.bluetooth);
        batteryBle = (ImageButton) findViewById(R.id.tag_ble);
    }

    /**
     * The manual alarm works only while the button is unlocked. With the service bound, it shows a
     * toast, sends the alarm and locks the button again through premutoBlocca. Without a bound
     * service nothing happens, and the button stays unlocked.
     */
    public void premutoAllarmeManuale(View view) {
        if (!tastobloccato) {
            DebugLog.GetInstance().PrintLogD(LOGTAG, "invio allarme manuale");

            if (zaldetiaService != null) {
                Toast.makeText(ZaldetiaMainActivity.this, R.string.invio_in_corso, Toast.LENGTH_LONG).show();

                zaldetiaService.sendManualAlarm();

                premutoBlocca(null);
            }

        } else {
            Toast.makeText(ZaldetiaMainActivity.this, R.string.devi_sbloccare_tasto, Toast.LENGTH_SHORT).show();
        }
    }

    public void premutoBottoneMic(View view) {
        // The speech alarm settings open only when the device has a recognition service. Otherwise
        // a dialog says the service is missing.
        if (SpeechRecognizer.isRecognitionAvailable(getApplicationContext())) {
            // Speech recognizer
            setAllarmeVocale();
        } else {
            AlertDialog.Builder builder0 = new AlertDialog.Builder(this);
            builder0.setTitle(R.string.agesic);

            builder0.setMessage(R.string.No_Speech_Recognition_Service)
                    .setCancelable(false)
                    .setPositiveButton(R.string.chiudi, null);
            AlertDialog alert0 = builder0.create();
            alert0.setCancelable(false);
            alert0.show();
        }
    }

    public void premutoBottonePausaPranzo(View view) {
        // The lunch-break dialog is offered only when AutoAlarmSendEnabled is 1. The catch keeps
        // an inflate or lookup failure from crashing the click.
        if (variabiliGlobali.AutoAlarmSendEnabled == 1) {
            try {
                // ECO TABLET
                DebugLog.GetInstance().PrintLogD(LOGTAG,"PREMUTO PAUSA PRANZO");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Get the layout inflater
                LayoutInflater inflater = getLayoutInflater();
                View layoutDialog = inflater.inflate(R.layout.pausa_pranzo_layout, null);
                final SwitchCompat switchPausa = (SwitchCompat) layoutDialog.findViewById(R.id.switch_pausa);
                final TextView textPausa = (TextView) layoutDialog.findViewById(R.id.text_pausa);

                // The switch is set from storage before its listener is attached, so the initial
                // state does not fire a toggle. Each later toggle stores 1 or 0 at once and, if
                // the service is bound, switches its lunch mode.
                switchPausa.setChecked(archivio.getPausaPranzo());
                // The message is built from two fixed fragments and the current DurataPausaPranzo
                // in VariabiliGlobali.
                textPausa.setText(getString(R.string.msg_pausa_pranzo, getString(R.string.pausa_pranzo_1), String.valueOf(variabiliGlobali.DurataPausaPranzo), getString(R.string.pausa_pranzo_2)));

                switchPausa.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    if (isChecked) {
                        archivio.settaPausaPranzo("1");

                        if (zaldetiaService != null) {
                            zaldetiaService.enableModPranzo();
                        }
                    } else {
                        archivio.settaPausaPranzo("0");
                        if (zaldetiaService != null) {
                            zaldetiaService.disableModPranzo();
                        }
                    }
                });

                builder.setView(layoutDialog);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog alert2 = builder.create();
                alert2.setCancelable(false);
                alert2.show();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(ZaldetiaMainActivity.this, R.string.funzione_non_disponibile, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Locks the manual alarm and swaps which of the two buttons is shown. view may be null,
     * because code calls these methods directly.
     */
    public void premutoBlocca(View view) {
        buttonBlocca.setVisibility(View.VISIBLE);
        buttonSblocca.setVisibility(View.GONE);
        tastobloccato = true;
    }
    public void premutoSblocca (View view) {
        buttonBlocca.setVisibility(View.GONE);
        buttonSblocca.setVisibility(View.VISIBLE);
        tastobloccato = false;
    }

    /**
     * The panel is hidden locally first, so the tap takes effect even when the service is not
     * bound. The service call then updates its own state.
     */
    public void xStatoImmob(View view) {
        vistaImmob.setVisibility(View.GONE);
        if (zaldetiaService != null) {
            zaldetiaService.xStatoImmob();
        }
    }

    public void xStatoEscape(View view) {
        vistaEscape.setVisibility(View.GONE);
        if (zaldetiaService != null) {
            zaldetiaService.xStatoEscape();
        }
    }

    public void xStatoSegnalazioneAllarme(View view) {
        vistaSegnalazioneAllarme.setVisibility(View.GONE);
        if (zaldetiaService != null) {
            zaldetiaService.xStatoSegnalazioneAllarme();
        }
    }

    public void xStatoFineAllarme(View view) {
        vistaFineAllarme.setVisibility(View.GONE);
        if (zaldetiaService != null) {
            zaldetiaService.xStatoFineAllarme();
        }
    }

    /**
     * The enter and exit panels stay visible; these taps only stop the short sound.
     */
    public void xStatoEnter(View view) {
        // Stop Suono breve
        if (zaldetiaService != null) zaldetiaService.soundStop();
    }

    public void xStatoExit(View view) {
        // Stop Suono breve
        if (zaldetiaService != null) zaldetiaService.soundStop();
    }

    public void xStatoSpeech(View view) {
        vistaSpe.setVisibility(View.GONE);
        if (zaldetiaService != null) {
            zaldetiaService.xStatoSpeech();
        }
    }

    public void xStatoCaduta(View view) {
        vistaCad.setVisibility(View.GONE);
        if (zaldetiaService != null) {
            zaldetiaService.xStatoCaduta();
        }
    }

    public void InviaAllarmeEvacuazione(View view){
        // The evacuation report reaches Server only after the user confirms. No closes the dialog
        // without any action.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.attenzione);
        alert.setCancelable(false);
        alert.setMessage(R.string.invia_evacuazione);
        alert.setPositiveButton(
                R.string.si,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Server.getInstance().segnalaAllarmeEvacuazione();
                    }
                }
        );
        alert.setNegativeButton(
                R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
        AlertDialog alert1 = alert.create();
        alert1.show();
    }

    /**
     * Pulsante "Invia segnalazione allarme"
     * @param view la view invocante
     */
    public void InviaSegnalazioneAllarme(View view)
    {
        // Same confirm-then-send pattern, for the ordinary alarm report through segnalaAllarme.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.attenzione);
        alert.setCancelable(false);
        alert.setMessage(R.string.invia_segnalazione);
        alert.setPositiveButton(
                R.string.si,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Server.getInstance().segnalaAllarme();
                    }
                }
        );
        alert.setNegativeButton(
                R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
        AlertDialog alert1 = alert.create();
        alert1.show();
    }

    /**
     * Called by ZaldetiaController. It closes the task directly, without the Archivio updates that
     * UscitaAgesic performs.
     */
    @Override
    public void onRemoveAppTask() {
        finishAndRemoveTask();
    }

    public void premiBottoneZaldetia(View view) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "Premuto bottone zaldetia");
        // Opening the menu also stops the short sound. Items are then hidden or disabled from
        // VariabiliGlobali flags. With EnableBle at 0 the agesic_move item is disabled as a whole.
        // Otherwise move_remind and mac_reset depend on their own flags.
        if (zaldetiaService != null) zaldetiaService.soundStop();

        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflator = popup.getMenuInflater();
        inflator.inflate(R.menu.main_menu, popup.getMenu());
        if (variabiliGlobali.LogoutAppEnabled == 0) {
            popup.getMenu().findItem(R.id.cambia_utente).setVisible(false);
        }
        popup.getMenu().findItem(R.id.lista_numeri).setVisible(false);
        popup.getMenu().findItem(R.id.lista_zone).setVisible(false);
        if (variabiliGlobali.ReferenteEnabled == 0)
            popup.getMenu().findItem(R.id.modifica_referenti).setVisible(false);

        if (variabiliGlobali.EnableBle == 0) popup.getMenu().findItem(R.id.agesic_move).setEnabled(false);
        else {
            if (variabiliGlobali.EnableMoveRemind == 0) popup.getMenu().findItem(R.id.move_remind).setEnabled(false);
            if (variabiliGlobali.ResetMoveEnabled == 0) popup.getMenu().findItem(R.id.mac_reset).setVisible(false);
        }
        popup.show();
        popup.setOnMenuItemClickListener(this);
    }

    /**
     * Dispatches on the item id. Each handled branch returns true, and unknown ids fall through to
     * onOptionsItemSelected. Several branches store their dialog in the shared alert field, which
     * their button listeners dismiss when clicked.
     */
    public boolean onMenuItemClick (MenuItem item) {
        if (item.getItemId() == R.id.esci_da_agesic) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.termine_agesic);
            builder.setMessage(R.string.esco_applicazione);
            builder.setCancelable(false);
            // The listeners read alert when clicked, and by then it holds the dialog created
            // below.
            OnClickListener cancel = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alert.dismiss();
                }};
            OnClickListener yes = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alert.dismiss();
                    UscitaAgesic();
                }};
            // The positive button cancels and the negative button exits.
            builder.setPositiveButton(R.string.annulla, cancel);
            builder.setNegativeButton(R.string.esci, yes);
            alert = builder.create();
            alert.setCancelable(false);
            alert.show();
            return true;

        } else if (item.getItemId() == R.id.credits) {
            // Crediti
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.agesic);
            // If the package lookup fails, the message shows the nd string and version code 0. It
            // reads versione, then the name, then the code in parentheses.
            String versionName = getString(R.string.nd);
            long versionCode = 0;
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = packageInfo.versionName;
                versionCode = packageInfo.getLongVersionCode();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            builder.setMessage(getString(R.string.versione) + versionName + " (" + versionCode + ")");
            builder.setPositiveButton(R.string.chiudi, null);
            alert = builder.create();
            alert.show();
            return true;
        } else  if ( item.getItemId() == R.id.cambia_utente) {
            // Logout differs from UscitaAgesic. It also tells the controller about an offline
            // logout, clears the liberatoria flag and marks the logout as done. It sets the
            // operation type to 20 whatever its current value, and it does not call setTastoEsci.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.logout_agesic);
            builder.setMessage(R.string.logout_applicazione);
            builder.setCancelable(false);
            OnClickListener cancel0 = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alert.dismiss();
                }};
            OnClickListener yes0 = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alert.dismiss();

                    // Stop del log onstop, onpause
                    notInsertLog = true;

                    // Passa stato offline al managediot agesic logout
                    zaldetiaController.setOfflineLogout(true);

                    // Insert close app log
                    Log_event.getInstance().insertLogEvent("logout");

                    // Chiudo applicazione
                    Archivio archivioIstanza = Archivio.getInstance();
                    archivioIstanza.settaPausaPranzo("0");
                    archivioIstanza.settaLiberatoria("0");
                    archivioIstanza.setLogoutEffettutato(true);
                    archivioIstanza.setFireBaseUltimoTipo("12");
                    archivioIstanza.setTipoOperazione("20");
                    finishAndRemoveTask();
                }};
            builder.setPositiveButton(R.string.annulla, cancel0);
            builder.setNegativeButton(R.string.logout, yes0);
            alert = builder.create();
            alert.setCancelable(false);
            alert.show();
            return true;
        } else  if ( item.getItemId() == R.id.imposta_inattivita) {
            // The postpone screen answers through mStartPosticipaForResult, which sends the app to
            // the background or exits depending on result_key.
            Intent intent = new Intent(getApplicationContext(), PosticipaActivity.class);
            mStartPosticipaForResult.launch(intent);
            return true;
        } else  if ( item.getItemId() == R.id.imposta_volume) {
            setVolumeMsgVocali();
            return true;
        } else  if ( item.getItemId() == R.id.modifica_referenti) {
            // Referents are edited in a dialog fragment shown through the support fragment
            // manager.
            ModificaReferentiDialog mRDialog = new ModificaReferentiDialog();
            mRDialog.show(getSupportFragmentManager(),"modifica_referenti");
            return true;
        } else  if ( item.getItemId() == R.id.imposta_flashing) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            // Get the layout inflater
            View layoutDialog = inflater.inflate( R.layout.flashing_layout, null);
            SwitchCompat flashing = layoutDialog.findViewById( R.id.flashing);
            boolean isFlashingActive = Archivio.getInstance().getFlashing();
            flashing.setChecked(isFlashingActive);
            // Each toggle is saved at once, and Chiudi only closes the dialog. The move reminder,
            // move beep, voice message and vibration items below follow the same pattern.
            flashing.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    Archivio.getInstance().setFlashing( "1");
                } else {
                    Archivio.getInstance().setFlashing( "0");

                }
            });
            builder.setView(layoutDialog);
            builder.setNeutralButton( R.string.chiudi, null);
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        } else if (item.getItemId() == R.id.start_scanning) {
            // Verifica move ble address
            boolean isScanRunning =  bleServiceMoveHelper.IsScanRunning();
            // Three outcomes. A scan already running or a tag already connected only informs the
            // user. Otherwise, confirming restarts the scan. premutoBottoneScan repeats this logic
            // for the on-screen button.
            boolean isConnected = bleServiceMoveHelper.IsTAGConnected();

            AlertDialog.Builder builder = new AlertDialog.Builder(ZaldetiaMainActivity.this);
            builder.setTitle(R.string.scansione_move);

            if (isScanRunning) {
                builder.setMessage(R.string.scansione_gia_avviata);

                OnClickListener cancel0 = (dialog, which) -> alert.dismiss();
                builder.setNegativeButton(R.string.chiudi, cancel0);
            } else if (isConnected) {
                builder.setMessage(R.string.agesicmove_gia_connesso);

                OnClickListener cancel0 = (dialog, which) -> alert.dismiss();
                builder.setNegativeButton(R.string.chiudi, cancel0);
            } else {
                builder.setMessage(R.string.avvia_scansione_agesicmove);

                OnClickListener cancel0 = (dialog, which) -> alert.dismiss();
                OnClickListener yes0 = (dialog, which) -> {
                    alert.dismiss();

                    bleServiceMoveHelper.RestartScan();
                };

                builder.setNegativeButton(R.string.annulla, cancel0);
                builder.setPositiveButton(R.string.start, yes0);
            }

            builder.setCancelable(false);
            alert = builder.create();
            alert.setCancelable(false);
            alert.show();
            return true;
        } else if (item.getItemId() == R.id.disconnect_tag) {
            boolean isConnected = bleServiceMoveHelper.IsTAGConnected();

            AlertDialog.Builder builder = new AlertDialog.Builder(ZaldetiaMainActivity.this);
            builder.setTitle(R.string.disconnect_tag);

            // Disconnecting is offered only while a tag is connected. Otherwise the dialog just
            // says no tag is connected.
            if (!isConnected) {
                builder.setMessage(R.string.not_tag_connected);

                OnClickListener cancel0 = (dialog, which) -> alert.dismiss();
                builder.setNegativeButton(R.string.chiudi, cancel0);
            } else {
                builder.setMessage(R.string.vuoi_disconnettere_agesicmove);

                OnClickListener cancel0 = (dialog, which) -> alert.dismiss();
                OnClickListener yes0 = (dialog, which) -> {
                    alert.dismiss();

                    // Devo disconnettere il mOve
                    bleServiceMoveHelper.DisconnectBeacon();
                };

                builder.setNegativeButton(R.string.annulla, cancel0);
                builder.setPositiveButton(R.string.disconnetti, yes0);
            }

            builder.setCancelable(false);
            alert = builder.create();
            alert.setCancelable(false);
            alert.show();
            return true;
        } else if (item.getItemId() == R.id.mac_tag) {
            boolean isConnected = bleServiceMoveHelper.IsTAGConnected();

            AlertDialog.Builder builder = new AlertDialog.Builder(ZaldetiaMainActivity.this);
            builder.setTitle(R.string.indirizzo_mac);

            // The MAC address is read from the helper only when a tag is connected.
            if (!isConnected) {
                builder.setMessage(R.string.not_tag_connected);
            } else {
                builder.setMessage(bleServiceMoveHelper.getMacAddress());
            }

            OnClickListener cancel0 = (dialog, which) -> alert.dismiss();
            builder.setNegativeButton(R.string.chiudi, cancel0);

            builder.setCancelable(false);
            alert = builder.create();
            alert.setCancelable(false);
            alert.show();
            return true;
        } else  if ( item.getItemId() == R.id.mac_reset) {
            // Vedo il messaggio di rimozione
            AlertDialog.Builder builder = new AlertDialog.Builder(ZaldetiaMainActivity.this);
            // Asks the server to reset the move tag. On stato ok, the tag is disconnected if
            // connected, bleMoveAddress is cleared, a scan restarts unless one is running, and the
            // removed address is logged. Any other stato, or a failed request, shows an error
            // toast.
            builder.setTitle(R.string.reset_move);
            builder.setMessage(R.string.rimozione_move);

            OnClickListener cancel =  (dialog, which) -> alert.dismiss();
            OnClickListener yes =  (dialog, which) -> {
                alert.dismiss();
                // Chiamo il reset_mOve del server
                Server.getInstance().resetMove(new Server.WaitResponse() {
                    @Override
                    public void responseSuccess(String xmlResult) {
                        try {
                            JSONObject jObj = new JSONObject(xmlResult);
                            // Controllando la risposta del server
                            if (jObj.getString("stato").equals("ok")) {
                                if (bleServiceMoveHelper.IsTAGConnected()) {
                                    bleServiceMoveHelper.DisconnectBeacon();
                                }

                                Toast.makeText(ZaldetiaMainActivity.this, R.string.reset_move_ok , Toast.LENGTH_SHORT).show();

                                VariabiliGlobali.getVariabiliGlobali().bleMoveAddress = "";
                                if (!bleServiceMoveHelper.IsScanRunning()) {
                                    bleServiceMoveHelper.RestartScan();
                                }

                                // address is read last, so if it is missing the exception skips
                                // only the log entry, after the reset steps have already run.
                                Log_event.getInstance().insertLogEvent("Rimosso mOve con mac address: " + jObj.getString("address"));
                            } else {
                                Toast.makeText(ZaldetiaMainActivity.this, R.string.reset_move_ko , Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void responseFailure(String xmlResult) {
                        Toast.makeText(ZaldetiaMainActivity.this, R.string.errore_reset_move , Toast.LENGTH_SHORT).show();
                    }
                });
            };

            builder.setNegativeButton(R.string.annulla, cancel);
            builder.setPositiveButton(R.string.rimuovi, yes);
            alert = builder.create();
            alert.setCancelable(false);
            alert.show();
            return true;
        } else  if (item.getItemId() == R.id.pre_alarm_tag) {
            setBeepPreallarme();
            return true;
        } else  if (item.getItemId() == R.id.pre_alarm_red_tag) {
            setBeepPreallarmeRossa();
            return true;
        } else  if (item.getItemId() == R.id.phonecall_tag) {
            setBeepRing();
            return true;
        } else if (item.getItemId() == R.id.move_remind) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            // Get the layout inflater
            View layoutDialog = inflater.inflate( R.layout.promemoria_move_layout, null);
            SwitchCompat switchRemind = layoutDialog.findViewById( R.id.promemoriaMove);
            boolean isStateActive = Archivio.getInstance().getMoveRemind();
            switchRemind.setChecked(isStateActive);
            switchRemind.setOnCheckedChangeListener((compoundButton, isChecked) -> Archivio.getInstance().settaMoveRemind(isChecked ? "1" : "0"));
            builder.setView(layoutDialog);
            builder.setNeutralButton( R.string.chiudi, null);
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        } else if (item.getItemId() == R.id.move_beep) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            // Get the layout inflater
            View layoutDialog = inflater.inflate( R.layout.beep_move_layout, null);
            SwitchCompat switchBeep = layoutDialog.findViewById( R.id.beepMove);
            boolean isStateActive = Archivio.getInstance().getMoveBeep();
            switchBeep.setChecked(isStateActive);
            switchBeep.setOnCheckedChangeListener((compoundButton, isChecked) -> Archivio.getInstance().setMoveBeep(isChecked ? "1" : "0"));
            builder.setView(layoutDialog);
            builder.setNeutralButton( R.string.chiudi, null);
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }   else if (item.getItemId() == R.id.imposta_msg_vocali) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            // Get the layout inflater
            View layoutDialog = inflater.inflate( R.layout.msg_move_layout, null);
            SwitchCompat msgVocali = layoutDialog.findViewById( R.id.msgMove);
            boolean isMsgActive = Archivio.getInstance().getMoveMsg();
            msgVocali.setChecked(isMsgActive);
            msgVocali.setOnCheckedChangeListener((compoundButton, isChecked) -> Archivio.getInstance().setMoveMsg(isChecked ? "1" : "0"));

            builder.setView(layoutDialog);
            builder.setNeutralButton( R.string.chiudi, null);
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        } else if (item.getItemId() == R.id.imposta_vibrazione) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            // Get the layout inflater
            View layoutDialog = inflater.inflate( R.layout.vibrazione_layout, null);
            SwitchCompat switchVibrazione = (SwitchCompat) layoutDialog.findViewById( R.id.vibrazione);
            boolean state = Archivio.getInstance().getVibrazione();
            switchVibrazione.setChecked(state);
            switchVibrazione.setOnCheckedChangeListener((compoundButton, isChecked) -> Archivio.getInstance().settaVibrazione(isChecked ? "1" : "0"));
            builder.setView(layoutDialog);
            builder.setNeutralButton( R.string.chiudi, null);
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        else  if ( item.getItemId() == R.id.allarme_vocale_menu) { // Comando vocale
            // Same availability check as the mic button.
            if (SpeechRecognizer.isRecognitionAvailable(getApplicationContext())) {
                // Speech recognizer
                setAllarmeVocale();
            } else {
                AlertDialog.Builder builder0 = new AlertDialog.Builder(this);
                builder0.setTitle(R.string.agesic);

                builder0.setMessage(R.string.No_Speech_Recognition_Service)
                        .setCancelable(false)
                        .setPositiveButton(R.string.chiudi, null);
                AlertDialog alert0 = builder0.create();
                alert0.show();
            }

            return true;
        } else  if (item.getItemId() == R.id.modalita_notte ) {
            setModalitaNotte();
            return true;
        } else if ( item.getItemId() == R.id.termini) {
            JSONObject jImpostazioniApp = Archivio.getInstance().leggiImpostazioniApp();

            try {
                // country picks the key: IT and ES get their own URL, and any other code falls to
                // the UK URL. On a missing key the exception is only logged, and url keeps the
                // value it held before, since it is a field.
                switch (country) {
                    case "IT": {
                        url = jImpostazioniApp.getString("urlTerminiIT");
                        break;
                    }
                    case "ES": {
                        url = jImpostazioniApp.getString("urlTerminiES");
                        break;
                    }
                    default: {
                        url = jImpostazioniApp.getString("urlTerminiUK");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } else if ( item.getItemId() == R.id.privacy) {
            JSONObject jImpostazioniApp = Archivio.getInstance().leggiImpostazioniApp();
            try {

                // Same country mapping as the terms item, using the privacy keys.
                switch (country) {
                    case "IT": {
                        url = jImpostazioniApp.getString("urlPrivacyIT");
                        break;
                    }
                    case "ES": {
                        url = jImpostazioniApp.getString("urlPrivacyES");
                        break;
                    }
                    default: {
                        url = jImpostazioniApp.getString("urlPrivacyUK");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } else if ( item.getItemId() == R.id.lista_numeri) {
            listaNumeri();
            return true;
        } else if ( item.getItemId() == R.id.lista_zone) {
            listaZone();
            return true;
        } else if ( item.getItemId() == R.id.activity) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.agesic);
            // Shows the activity currently reported by FusedLocationLibrary after its label.
            builder.setMessage(getString(R.string.activity_recognition) + ": " + FusedLocationLibrary.getIstance().GetActivityRecognized(getApplicationContext()));
            builder.setPositiveButton(R.string.chiudi, null);
            alert = builder.create();
            alert.show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // For the back key this returns false without calling super, so Activity's default back
        // handling in onKeyDown does not run. HOME only logs and then goes on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DebugLog.GetInstance().PrintLogD(LOGTAG, " Tasto indietro premuto ");
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            DebugLog.GetInstance().PrintLogD(LOGTAG, " Tasto indietro premuto ");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        DebugLog.GetInstance().PrintLogD(TAG_STATI, "onDestroy");
        super.onDestroy();

        // Speech receivers are unregistered only if neither of them has already done so.
        if (speechReceiversRegistered) {
            unregisterReceiver(speechAvailableBroadcastReceiver);
            unregisterReceiver(speechDoneBroadcastReceiver);
            speechReceiversRegistered = false;
        }

        try {
            // The update manager and listener exist only when checkForUpdate ran, hence the null
            // checks.
            if (appUpdateManager != null && installStateUpdatedListener != null) {
                appUpdateManager.unregisterListener(installStateUpdatedListener);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        // Killing the process comes last, after the cleanup above, and only on the paths that set
        // isProcessToKill.
        if (isProcessToKill) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public void listaNumeri () {
        // Leggo i file da lista numeri
        JSONArray jNumeri = Archivio.getInstance().leggiNumeri();
        List<String> listaNumeri = new ArrayList<>();
        for (int iDelIt = 0; iDelIt < jNumeri.length(); iDelIt++) {
            JSONObject jNumero = null;
            try {
                jNumero = jNumeri.getJSONObject(iDelIt);
                listaNumeri.add(jNumero.getString("nominativo") + "\n" + jNumero.getString("numero"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        CharSequence[] items = listaNumeri.toArray(new String[listaNumeri.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.lista_numeri);
        builder.setItems(items, (dialog, item) -> {
            });
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void listaZone() {
        // Lists only the zone names, in Archivio order. Tapping an item does nothing.
        ArrayList<Zona> listazone = Archivio.getInstance().listaZone();
        List<String> listaZoneS = new ArrayList<>();
        for (int i = 0; i < listazone.size(); i++) {
            listaZoneS.add(listazone.get(i).getNome());
        }
        CharSequence[] items = listaZoneS.toArray ( new String[listaZoneS.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.lista_zone);
        builder.setItems(items, (dialog, item) -> {
                                }
                            );
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void setAllarmeVocale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        // Get the layout inflater
        View layoutDialog = inflater.inflate( R.layout.allarme_vocale_layout, null);
        SwitchCompat switchVocale = (SwitchCompat) layoutDialog.findViewById( R.id.allarmeVocale);
        // The switch choice is buffered in check[0], a one-element array so the lambdas can update
        // it, and is applied only on Applica. Only a change acts: off to on enables the operator
        // voice and turns the mic icon on, on to off disables it. The icon changes even if the
        // service is not bound.
        final boolean state = Archivio.getInstance().getAllarmeVocale();
        final boolean[] check = new boolean[1];
        check[0] = state;
        switchVocale.setChecked(state);
        switchVocale.setOnCheckedChangeListener((compoundButton, isChecked) -> check[0] = isChecked);
        builder.setView(layoutDialog);
        builder.setNegativeButton(R.string.annulla, null);
        builder.setPositiveButton(R.string.applica, (dialog, which) -> {
            DebugLog.GetInstance().PrintLogD(LOGTAG, "CHECK AIUTO: " + check[0]);
            // Se precedentemente era false e lo scelgo true
            if (!state && check[0]) {
                // Abilito allarme vocale
                if (zaldetiaService != null)
                    zaldetiaService.enableVoceOperatore(true, true);
                // Modifica grafica icona mic
                buttonMic.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.icon_vocal_on));
            } else
                // Se precedentemente era true e lo scelgo false
                if (state && !check[0])
                {
                // Disabilito allarme vocale
                if (zaldetiaService != null)
                    zaldetiaService.enableVoceOperatore(false, false);
                // Modifica grafica icona mic
                buttonMic.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.icon_vocal_off));
            }

        });
        AlertDialog dialog1 = builder.create();
        dialog1.show();
    }

    public void setBeepPreallarme() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        // Get the layout inflater
        View layoutDialog = inflater.inflate( R.layout.beep_preallarme_layout, null);
        SwitchCompat switchVocale = (SwitchCompat) layoutDialog.findViewById( R.id.beepPreallarme);

        // Verifica prima se il beep deve essere attivo
        JSONObject jObj = Archivio.getInstance().leggiStatoBeepMove();
        try {
            switchVocale.setChecked(jObj.getBoolean("stato_immobile"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        switchVocale.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                // Nel database salvo la preferenza di beep durante il preallarme immobile
                try {
                    jObj.put("stato_immobile", isChecked);
                    Archivio.getInstance().salvaStatoBeepMove(jObj);
                    bleServiceMoveHelper.SetBeepPreallarmeImmobile(isChecked);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        });
        builder.setView(layoutDialog);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.chiudi, null);
        AlertDialog dialog1 = builder.create();
        dialog1.show();
    }

    public void setBeepPreallarmeRossa() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        // Get the layout inflater
        View layoutDialog = inflater.inflate( R.layout.beep_preallarme_rossa_layout, null);
        SwitchCompat switchVocale = (SwitchCompat) layoutDialog.findViewById( R.id.beepPreallarmeRossa);

        // Verifica prima se il beep deve essere attivo
        JSONObject jObj = Archivio.getInstance().leggiStatoBeepMove();
        try {
            switchVocale.setChecked(jObj.getBoolean("stato_rossa"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        switchVocale.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                // Nel database salvo la preferenza di beep durante il preallarme rossa
                try {
                    jObj.put("stato_rossa", isChecked);
                    Archivio.getInstance().salvaStatoBeepMove(jObj);
                    bleServiceMoveHelper.SetBeepPreallarmeRossa(isChecked);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        });
        builder.setView(layoutDialog);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.chiudi, null);
        AlertDialog dialog1 = builder.create();
        dialog1.show();
    }

    public void setBeepRing() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        // Get the layout inflater
        View layoutDialog = inflater.inflate( R.layout.beep_ring_layout, null);
        SwitchCompat switchVocale = (SwitchCompat) layoutDialog.findViewById( R.id.beepRing);

        // Verifica prima se il beep deve essere attivo
        JSONObject jObj = Archivio.getInstance().leggiStatoBeepMove();
        try {
            switchVocale.setChecked( jObj.getBoolean("stato_ring"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        switchVocale.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                // Nel database salvo la preferenza di beep durante la telefonata
                try {
                    jObj.put("stato_ring", isChecked);
                    Archivio.getInstance().salvaStatoBeepMove(jObj);
                    bleServiceMoveHelper.SetBeepRing(isChecked);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        });
        builder.setView(layoutDialog);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.chiudi, null);
        AlertDialog dialog1 = builder.create();
        dialog1.show();
    }

    public void setVolumeMsgVocali() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        // Get the layout inflater
        View layoutDialog = inflater.inflate( R.layout.volume_messaggi_layout, null);
        final SeekBar progressBar = (SeekBar) layoutDialog.findViewById( R.id.seekBarVolume);
        // The stored volume, or 1 if the key is missing, sets the bar before the listener is
        // attached. progVal follows onProgressChanged and is saved with a toast when the touch
        // ends. Example: dragging to 7 and releasing stores 7.
        final JSONObject jVolume = archivio.leggiVolumeVocali();
        int val = 1;
        try {
            val = jVolume.getInt("volume");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressBar.setProgress(val);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progVal = 1;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progVal = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // salva il volume scelto
                Toast.makeText(ZaldetiaMainActivity.this, getString(R.string.volume_value) + " " + progVal, Toast.LENGTH_SHORT).show();
                try {
                    jVolume.put("volume", progVal);
                    archivio.salvaVolumeVocali(jVolume);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setView(layoutDialog);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.chiudi, null);
        AlertDialog dialog1 = builder.create();
        dialog1.show();
    }

    /*
     * Modalita Notte
     */
    public void setModalitaNotte() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        // Get the layout inflater
        View layoutDialog = inflater.inflate( R.layout.modalita_notte_layout, null);
        SwitchCompat switchVocale = layoutDialog.findViewById( R.id.switchmodnotte);
        switchVocale.setChecked(modalitaNotte == 1);
        switchVocale.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                modalitaNotte = 1;
                // Tutorial trace: on first use the value is empty and is set to 1. The next check
                // sees 1, sets 0 and shows the popup. Later uses find 0 and skip it, so the
                // tutorial appears once.
                String getTutorialModNotteVal = Archivio.getInstance().getTutorialModNotte();
                DebugLog.GetInstance().PrintLogD(LOGTAG, "SHARED MODALITATUTORIAL_NOTTE: " + getTutorialModNotteVal);
                if (getTutorialModNotteVal.isEmpty()) { // Prima volta che accede a mod notte
                    Archivio.getInstance().setTutorialModNotteVisto("1"); // Setto a 1 il tutorial
                }
                getTutorialModNotteVal = Archivio.getInstance().getTutorialModNotte();
                if(getTutorialModNotteVal != null && getTutorialModNotteVal.equals("1")) { // Il tutorial della modalita' notte non e' stato ancora visualizzato
                    Archivio.getInstance().setTutorialModNotteVisto("0"); // Setto a 0 il tutorial
                    showPopupModNotte();
                }
            } else {
                modalitaNotte = 0;
            }
            // Applied on every toggle, on or off.
            modificaModalitaNotte();
        });

        builder.setView(layoutDialog);
        builder.setNegativeButton(R.string.ok, null);
        AlertDialog dialog1 = builder.create();
        dialog1.show();
    }

    public void showPopupModNotte() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.modalita_notte_tutorial);
        builder.setNegativeButton(R.string.ok,
                (dialog3, which) -> {

                        }
                );
        // avviso here is a local that shadows the field, so onPause does not dismiss this popup.
        AlertDialog avviso = builder.create();
        avviso.show();
    }

    public void modificaModalitaNotte() {
        //abilita modalita notte
        if (modalitaNotte == 1) {
            // Night mode keeps the screen on, switches to night colors, tells the service if
            // bound, and blanks the duration text and progress indicator. It also unlocks the
            // manual alarm button. Turning night mode off restores the day backgrounds, tells the
            // service, and locks the button again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            vistaGenerale.setBackgroundColor(ContextCompat.getColor(contesto, R.color.modalita_notte));
            frameViewRunning.setBackgroundColor(ContextCompat.getColor(contesto, R.color.modalita_notte_header));
            frameViewRunning2.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.gradient_blue_top_night));

            // Avverto il servizio che l'applicazione si attiva in modalita notte
            if (zaldetiaService != null) {
                zaldetiaService.enableModNotte(true);
            }

                // Stop Textview e progressbar indicatore
                textViewDuration.setText("");
                progressBarIndicatore.setProgress(0);

                // tastobloccato is set before premutoSblocca, which also sets it to false and
                // swaps the two buttons.
                if (tastobloccato) { // Se ha il tasto bloccato lo sblocco visto che la modalita notte lo permette di sbloccare
                    tastobloccato = false;
                    premutoSblocca(null);
                }
            } else { // Disabilita modalita notte
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                vistaGenerale.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.gradient_blue));
                frameViewRunning.setBackgroundColor(ContextCompat.getColor(contesto, R.color.labelSuBackground));
                frameViewRunning2.setBackground(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.gradient_blue_top));

                // Avverto il servizio che la modalita notte e' disattiva
                if (zaldetiaService != null) {
                    zaldetiaService.enableModNotte(false);
                }

                // Riattivo blocco
                if (!tastobloccato) {
                    tastobloccato = true;
                    premutoBlocca(null);
                }
            }
    }

    @Override
    public void onStopWidget() {
        // Sets the widget state stato to false in the zaldetia preferences. commit writes
        // synchronously before every placed widget instance is redrawn.
        SharedPreferences sp = getSharedPreferences("zaldetia", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("stato", false);
        editor.commit();

        // Aggiorno la vista dell'app widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName thisWidget = new ComponentName(this, MyAppWidget.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            MyAppWidget.updateAppWidget(getApplicationContext(), appWidgetManager, widgetId);
        }
    }

    public void MoveAgesicToBackground(boolean isFromPosticipa) {
        ZaldetiaController zaldetia = ZaldetiaController.getInstance();
        // Acts on the controller's close dialog only when a shutdown timeout is set and the dialog
        // is showing. It then dismisses the dialog, resets the operation type to 20, cancels
        // pending job 6 and moves the task back. Separately, isFromPosticipa moves the task back
        // in any case.
        if (zaldetia.getTimeoutSpegnimento() > 0L &&  zaldetia.getAlertClose() != null && zaldetia.getAlertClose().isShowing()) {
            try {
                zaldetia.getAlertClose().dismiss();
                archivio.setTipoOperazione("20"); // Il dato ritorna al suo default
                JobScheduler js2 = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // Pending jobs are scanned and only id 6 is cancelled; jobs such as 10 and 11 stay
                // scheduled.
                List<JobInfo> allPendingJobs = js2.getAllPendingJobs();

                for (JobInfo jobInfo : allPendingJobs) {
                    int jobId = jobInfo.getId();
                    if (jobId == 6) {
                        js2.cancel(jobInfo.getId());

                        DebugLog.GetInstance().PrintLogD(LOGTAG, "Cancellazione JOBINFO_CLOSE_ACTIVITY_CLOSE_DIALOG appeso ");
                    }
                }
                // Riporto alla vista del Running
                moveTaskToBack(true);
            } catch (IllegalArgumentException e) { // almeno evito il crash
                e.printStackTrace();
            }
        }

        // --- Riporta l'app in background
        if (isFromPosticipa) {
            moveTaskToBack(true);
        }
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts, as the Activity
     * Result API requires. It handles the Bluetooth enable request: cancel flags the process for
     * killing and closes; OK continues startup as onCreate does; other codes leave the waiting
     * screen as it is.
     */
    private final ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Here, no request code
        DebugLog.GetInstance().PrintLogD(LOGTAG, "onActivityResult: " + result.getResultCode());
        switch (result.getResultCode()) {
            case RESULT_CANCELED:
                isProcessToKill = true;
                finishAndRemoveTask();
                break;
            case RESULT_OK:
                if (isUpdDisabled) {
                    startOperations();
                } else {
                    checkForUpdate();
                }
                break;
        }
    });

    /**
     * Result of the Play update flow. Declined: a flexible update continues startup, while a
     * forced one closes and kills the process. Accepted: a flexible update shows progress_waiting
     * and startup waits on the install listener. The catch covers a layout without that view.
     */
    private final ActivityResultLauncher<IntentSenderRequest> updateLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
        if (result.getResultCode() != RESULT_OK) {
            DebugLog.GetInstance().PrintLogD(LOGTAG, "Aggiornamento rifiutato.");
            Log_event.getInstance().insertLogEvent("aggiornamento app rifiutato");
            if (!isUpdForced) {
                startOperations();
            } else {
                isProcessToKill = true;
                finishAndRemoveTask();
            }
        } else {
            DebugLog.GetInstance().PrintLogD(LOGTAG, "Aggiornamento avviato.");
            Log_event.getInstance().insertLogEvent("aggiornamento app avviato");
            if (!isUpdForced) {
                try {
                    findViewById(R.id.progress_waiting).setVisibility(View.VISIBLE);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    });

    /**
     * The binding reports its state through these callbacks. Every path that loses the service
     * clears zaldetiaService and also clears the reference held by ZaldetiaController.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            DebugLog.GetInstance().PrintLogD(LOGTAG, "onServiceConnected");

            // The cast to LocalBinder works because the service runs in this process and returns
            // its local binder. The reference is also passed to the controller so it can reach the
            // service.
            zaldetiaService = ((ZaldetiaMainService.LocalBinder) iBinder).getService();
            zaldetiaController.setMainService(zaldetiaService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            DebugLog.GetInstance().PrintLogD(LOGTAG, "onServiceDisconnected");

            zaldetiaService = null;
            zaldetiaController.setMainService(zaldetiaService);
        }

        @Override
        public void onBindingDied(ComponentName name) {
            DebugLog.GetInstance().PrintLogD(LOGTAG, "onBindingDied");
            zaldetiaService = null;
            zaldetiaController.setMainService(null);
            // After clearing the references, a rebind is posted to the main looper 1500 ms later.
            // It is skipped if the activity is finishing or destroyed by then, and a failed bind
            // is only logged.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    try {
                        Intent zaldetiaServiceIntent = new Intent(ZaldetiaMainActivity.this, ZaldetiaMainService.class);
                        bindService(zaldetiaServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                        DebugLog.GetInstance().PrintLogD(LOGTAG, "Tentativo rebind dopo onBindingDied");
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }, 1500);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // The binding succeeded but returned no binder, which is treated like a disconnect.
            DebugLog.GetInstance().PrintLogD(LOGTAG, "onNullBinding");

            zaldetiaService = null;
            zaldetiaController.setMainService(zaldetiaService);
        }
    };

    public class ReceiverLockScreen extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every screen-off event sends the task to the background.
            moveTaskToBack(true);
            DebugLog.GetInstance().PrintLogD("TTT" , "#MCO SCHERMO BLOCCATO");
        }
    }

    public class ReceiverMoveToBack extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "move_to_back")) {
                // Riporto alla vista del Running
                moveTaskToBack(true);
                DebugLog.GetInstance().PrintLogD(LOGTAG, "MOVE TO BACK");
            }

        }
    }

    public class ReceiverLaunchPosticipa extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "launch_posticipa")) {
                // Opens PosticipaActivity, whose answer mStartPosticipaForResult handles.
                Intent intent2 = new Intent(getApplicationContext(), PosticipaActivity.class);
                mStartPosticipaForResult.launch(intent2);
                DebugLog.GetInstance().PrintLogD(LOGTAG, "LAUNCH POSTICIPA");
            }
        }
    }

    public class ReceiverLaunchRitarda extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "launch_ritarda")) {
                // RitardaActivity uses the same launcher, so its result_key is handled in the same
                // way.
                Intent intent2 = new Intent(getApplicationContext(), RitardaActivity.class);
                mStartPosticipaForResult.launch(intent2);
                DebugLog.GetInstance().PrintLogD(LOGTAG, "LAUNCH POSTICIPA");
            }
        }
    }

    private final ActivityResultLauncher<Intent> mStartPosticipaForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        DebugLog.GetInstance().PrintLogD(LOGTAG, "onActivityResult: " + result.getResultCode());
        // Only RESULT_OK with data acts. result_key background calls MoveAgesicToBackground with
        // isPosticipa, which is true when that extra is absent. uscita exits. A null key throws in
        // requireNonNull and is caught, and other keys do nothing.
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                String action = data.getStringExtra("result_key");
                boolean isPosticipa = data.getBooleanExtra("isPosticipa", true);
                try {
                    switch (Objects.requireNonNull(action)) {
                        case "background":
                            MoveAgesicToBackground(isPosticipa);
                            break;
                        case "uscita":
                            UscitaAgesic();
                            break;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    });

    public class ReceiverUscitaAgesic extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "uscita_agesic")) {
                // Same exit path as the menu item.
                UscitaAgesic();
                DebugLog.GetInstance().PrintLogD(LOGTAG, "USCITA AGESIC");
            }
        }
    }

    private void istanziaWidget() {
        // creo l'interfaccia del widget
        if (!MyAppWidget.isWidgetInizializzato()) {
            new MyAppWidget();
            // Aggiorno la vista dell'app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            ComponentName thisWidget = new ComponentName(this, MyAppWidget.class);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : allWidgetIds) {
                MyAppWidget.updateAppWidget(getApplicationContext(), appWidgetManager, widgetId);
            }
        }
    }

    /**
     * Gestione click bottone start scansione su maindue.xml
     * @param view la view invocante
     */
    public void premutoBottoneScan(View view) {
        // Mirrors the start_scanning menu branch and stores the dialog in alert for its button
        // listeners.
        DebugLog.GetInstance().PrintLogD(LOGTAG, "Premuto pulsante scan");

        // Verifica move ble address
        boolean isScanRunning =  bleServiceMoveHelper.IsScanRunning();
        boolean isConnected = bleServiceMoveHelper.IsTAGConnected();

        AlertDialog.Builder builder = new AlertDialog.Builder(ZaldetiaMainActivity.this);
        builder.setTitle(R.string.scansione_move);

        if (isScanRunning) {
            builder.setMessage(R.string.scansione_gia_avviata);

            OnClickListener cancel0 = (dialog, which) -> alert.dismiss();
            builder.setNegativeButton(R.string.chiudi, cancel0);
        } else if (isConnected) {
            builder.setMessage(R.string.agesicmove_gia_connesso);

            OnClickListener cancel0 = (dialog, which) -> alert.dismiss();
            builder.setNegativeButton(R.string.chiudi, cancel0);
        } else {
            builder.setMessage(R.string.avvia_scansione_agesicmove);

            OnClickListener cancel0 = (dialog, which) -> alert.dismiss();
            OnClickListener yes0 = (dialog, which) -> {
                alert.dismiss();

                bleServiceMoveHelper.RestartScan();
            };

            builder.setNegativeButton(R.string.annulla, cancel0);
            builder.setPositiveButton(R.string.start, yes0);
        }

        builder.setCancelable(false);
        alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }
}
