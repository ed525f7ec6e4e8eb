/*
 * Runs the app's startup sequence: it downloads the app parameters, then checks runtime
 * permissions, device settings and vendor settings. The chain is onStart → scaricaParametriApp →
 * startOperations → permission dialogs and onRequestPermissionsResult → roba_on_create. From there
 * the user either goes to login or aggiorna downloads user data and hands over to
 * controlloAvvioApp, which starts ZaldetiaMainActivity only when every check passes. The fields
 * idutente, iddispositivo, archivio and the dialog references are shared by these steps. Exit
 * paths set isProcessToKill so that onDestroy ends the whole process, while the success path only
 * finishes the activity.
 */
package zaldetia.packages;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.CommonClass;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;
import it.zaldetia.gesiccontroller.services.AlarmReceiverService;
import it.zaldetia.gesiccontroller.texttospeech.TextToSpeechServiceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * Startup screen: downloads app parameters, walks the user through permissions and device
 * settings, and then either opens login or starts ZaldetiaMainActivity. onDestroy kills the whole
 * process when one of the exit paths has set isProcessToKill.
 */
public class AvvioActivity extends AppCompatActivity {
    /**
     * Sum of the checkSelfPermission results from checkMultiplePermission. A granted permission
     * adds 0 and a denied one adds -1 (PERMISSION_DENIED), so 0 means all granted and, for
     * example, -3 means three are missing.
     */
    int permissionsMissing;
    /**
     * Chooses PhoneLoginActivity over LoginActivity. It is set only in roba_on_create from the
     * downloaded app settings, so avvisoEsecuzioneLogin uses the last value read there, or false
     * if roba_on_create never reached that line.
     */
    boolean PhoneLoginAttivo;
    /**
     * Text waiting to be spoken. speechAvailableBroadcastReceiver reads it when the speech helper
     * reports it is available, then empties it so the same text is not spoken twice.
     */
    String msgToSpeech;

    /**
     * Application-wide helper; here it is used only by scaricaParametriApp to test network state
     * before any request is made.
     */
    CommonClass classeComune;

    /**
     * True until checkPermission runs for the first time. While true, controlloAvvioApp sends the
     * user to the battery-optimization check; after that it goes straight to the GPS and settings
     * chain, which stops the two methods from calling each other forever.
     */
    boolean checkBatteryPermission;
    /**
     * Set only on paths where the user refuses or the server disables the device. onDestroy reads
     * it to decide whether to kill the process instead of just finishing the activity.
     */
    boolean isProcessToKill;
    /**
     * Guards onStart so the parameter download runs once per visit. The two login launches reset
     * it to false, so returning from the login screen starts the whole flow again.
     */
    boolean parametriAvviati;
    /**
     * Tracks whether both speech receivers are currently registered, so that onDestroy and the
     * receivers never unregister the same pair twice.
     */
    boolean speechReceiversRegistered;

    /**
     * Threshold compared with permissionsMissing. With PERMISSION_DENIED = -1, a sum below -5
     * means six or more permissions are denied; for example -6 < -5 gives isPrimoAvvio true, while
     * -2 does not.
     */
    final int MISSING_PERMISSION_SPEECH_LIMIT;

    final String LOGTAG = "AVVIO";

    /**
     * Sets the starting state. Fields not assigned here keep their Java defaults: parametriAvviati
     * starts false, so the first onStart downloads parameters, and idutente starts at 0.
     */
    public AvvioActivity() {

        super();
        PhoneLoginAttivo = false;

        classeComune = null;

        checkBatteryPermission = true;
        permissionsMissing = 0;
        MISSING_PERMISSION_SPEECH_LIMIT = -5;
        isProcessToKill = false;
        msgToSpeech = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);

        DebugLog.GetInstance().PrintLogD(LOGTAG, "ONCreate AvvioActivity");

        // The memory support singleton is initialised only once per process with the application
        // context, because this activity can be created again while the process is still alive.
        if (!StatusMemorySupport.getInstance().isInitDone()) {
            StatusMemorySupport.getInstance().initMemorySupport(this.getApplicationContext());
        }

        // Archivio is the persistent store that every later step reads and writes: settings, phone
        // model, flags and downloaded lists.
        archivio = Archivio.getInstance();

        classeComune = CommonClass.GetInstance(this.getApplicationContext());

        // Read once and compared case-insensitively in startOperations, controlloAvvioApp and
        // checkPermission to choose vendor-specific dialogs.
        manufacturer = Build.MANUFACTURER;

    }

    @Override
    protected void onStart() {
        // onStart runs again every time the activity returns to the foreground, so the parameter
        // download and the whole permission flow are started only on the first one.
        super.onStart();

        // scarico subito i parametri app, i permessi si controllano dopo la risposta
        if (!parametriAvviati) {
            parametriAvviati = true;
            scaricaParametriApp();
        }
    }

    /**
     * Runs only from the finally block of the parameter download's onSuccess, so the app settings
     * have already been handled (or the parse has failed) before permissions are checked.
     */
    private void startOperations() {

        DebugLog.GetInstance().PrintLogD(LOGTAG, "startOperations AvvioActivity");

        permissionsMissing = checkMultiplePermission();
        // Example: on SDK 33 with 15 permissions checked, 7 denied gives -7 < -5, so this counts
        // as a first start and the background-location disclosure is shown; 2 denied gives -2, so
        // the user is only told that a new permission is needed.
        isPrimoAvvio = permissionsMissing < MISSING_PERMISSION_SPEECH_LIMIT;

        // controllo dei permessi limitati solo da Android 15 in su
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Shown only on SDK 35 and later, for the one manufacturer tested here, on a first
            // start and while the flag in Archivio is unset. Returning here skips the model
            // logging and the permission flow; accepting stores the flag, so the next launch goes
            // past this check.
            if (!archivio.getLimitedSettings() && manufacturer.equalsIgnoreCase("xiaomi") && isPrimoAvvio) {
                ShowLimitedSettingsDisclosure();
                return;
            }
        }
        model = Build.MODEL;
        DebugLog.GetInstance().PrintLogD(LOGTAG,"Marca: " + manufacturer + ", modello: " + model);
        // The plain Build.MODEL is stored before the vendor suffix is added below, so
        // isCanDrawOverlaysEnabled compares the server's model list against this unsuffixed name.
        archivio.setPhoneModel(model);
        Log_event.getInstance().insertLogEvent("MANUFACTURER_" + manufacturer + "_SDK_" + Build.VERSION.SDK_INT);

        // Reads a vendor UI version through reflection on a hidden system class. Any failure is
        // only printed, and the model is logged without the suffix.
        if (manufacturer.equalsIgnoreCase("xiaomi")) {
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                String value = (String)get.invoke(null, "ro.miui.ui.version.name");
                model = model + "_MIUI_" + value;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        Log_event.getInstance().insertLogEvent("MODEL_" + model);

        // With every permission granted, the flow goes straight on to user and login handling;
        // otherwise the user is either told about a new permission and asked again, or shown the
        // disclosure first.
        if (permissionsMissing == 0) {
            roba_on_create();
        } else {
            // ho qualche permesso mancante
            // in base a questo decido se avvisare l'utente oppure no
            if (!isPrimoAvvio) {
                speechMessage(getString(R.string.new_permission));
                requestPermission();
            } else {
                ShowBackgroundLocationDisclosure();
            }
        }
    }

    /**
     * Stores the text before the speech service starts, because it is spoken only later, from the
     * availability broadcast.
     */
    private void speechMessage(String msg) {
        // inizio voce e avviso
        msgToSpeech = msg;
        startSpeechService();
    }

    /**
     * Both receivers are registered on every call. The pair is undone by whichever of the two
     * callbacks fires first, and that callback unregisters both. If neither has fired, onDestroy
     * unregisters them.
     */
    private void startSpeechService() {

        // On API 33 and later a receiver flag is passed; the value 4 is
        // Context.RECEIVER_NOT_EXPORTED, so these receivers do not accept broadcasts sent by other
        // apps.
        if (Build.VERSION.SDK_INT >= 33)
        {
            this.registerReceiver(speechAvailableBroadcastReceiver, new IntentFilter("speechavailable"),4);
            this.registerReceiver(speechDoneBroadcastReceiver, new IntentFilter("speechdone"),4);
        }
        else
        {
            this.registerReceiver(speechAvailableBroadcastReceiver, new IntentFilter("speechavailable"));
            this.registerReceiver(speechDoneBroadcastReceiver, new IntentFilter("speechdone"));
        }

        // Because of this flag, onDestroy unregisters the pair if neither receiver callback has
        // run before the activity dies.
        speechReceiversRegistered = true;

        // Both receivers are registered before Start, so any availability or done broadcast that
        // follows Start finds them in place.
        TextToSpeechServiceHelper.getInstance().Start(this.getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        DebugLog.GetInstance().PrintLogD(LOGTAG, "onResume");

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        // Unregistering here matters because a receiver still registered when the activity is
        // destroyed would be leaked.
        super.onDestroy();

        DebugLog.GetInstance().PrintLogD(LOGTAG, "AVVIO CHIUSO ZALDETIA AVVIATO ");

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the flag prevents a second unregister after a receiver callback has
        // already removed both.
        if (speechReceiversRegistered) {
            unregisterReceiver(speechAvailableBroadcastReceiver);
            unregisterReceiver(speechDoneBroadcastReceiver);
            speechReceiversRegistered = false;
        }

        // Killing the process also stops anything else running in it. This runs only when an exit
        // path set the flag, never on the path that opens ZaldetiaMainActivity.
        if (isProcessToKill) {
            Process.killProcess(Process.myPid());
        }
    }

    private final BroadcastReceiver speechAvailableBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extra is treated the same as one reporting "not available".
            boolean disp = false;

            if (intent.hasExtra("isAvailable")) {
                disp = intent.getBooleanExtra("isAvailable", false);
            }
            // When speech is available the pending text is spoken and the receivers stay
            // registered until the done broadcast arrives.
            if (disp) {
                TextToSpeechServiceHelper.getInstance().speech(msgToSpeech);
                msgToSpeech = "";
            } else {
                // When speech is unavailable, the helper is stopped and both receivers are removed
                // at once, because no done broadcast is expected.
                TextToSpeechServiceHelper.getInstance().Stop(getApplicationContext());
                unregisterReceiver(speechDoneBroadcastReceiver);
                unregisterReceiver(speechAvailableBroadcastReceiver);
                speechReceiversRegistered = false;
            }
        }
    };

    private final BroadcastReceiver speechDoneBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Speech has finished, so the helper is stopped and both receivers are removed
            // together. This keeps the pair registered or unregistered as a unit.
            TextToSpeechServiceHelper.getInstance().Stop(getApplicationContext());

            unregisterReceiver(speechAvailableBroadcastReceiver);
            unregisterReceiver(speechDoneBroadcastReceiver);
            speechReceiversRegistered = false;
        }
    };

    // somma degli esiti dei controlli dei permessi (0 = tutti concessi)
    public int checkMultiplePermission() {

        // Fifteen permissions are checked on API 33 and later, fourteen on API 31 and 32 (no
        // POST_NOTIFICATIONS), and eleven on API 29 and 30 (no Bluetooth ones). The result
        // therefore ranges from 0 down to -15, -14 or -11.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            int IntSendSMS = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.SEND_SMS);
            int IntRecordAudio = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
            int IntBluetooth = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_ADVERTISE);
            int IntCoarse = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            int IntFineLocation = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            int IntBackLocation = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            int IntActivityReognition = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACTIVITY_RECOGNITION);
            int IntReadState = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
            int IntCall = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE);
            int IntReadPhoneNumber = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_NUMBERS);
            int IntBluetoothConnect = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT);
            int IntBluetoothScan = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN);
            int IntPostNotifications = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS);
            int IntAnswerCalls = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ANSWER_PHONE_CALLS);
            int IntCamera = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);

            // Example: SEND_SMS and CAMERA denied, all others granted, gives -1 + -1 = -2.
            return IntSendSMS + IntRecordAudio + IntBluetooth + IntCoarse + IntFineLocation + IntBackLocation +
                    IntActivityReognition + IntReadState + IntCall + IntReadPhoneNumber + IntBluetoothConnect + IntBluetoothScan +
                    IntPostNotifications + IntAnswerCalls + IntCamera;
        } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.S ||
                android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.S_V2) {

            int IntSendSMS = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.SEND_SMS);
            int IntRecordAudio = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
            int IntBluetooth = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_ADVERTISE);
            int IntCoarse = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            int IntFineLocation = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            int IntBackLocation = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            int IntActivityReognition = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACTIVITY_RECOGNITION);
            int IntReadState = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
            int IntCall = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE);
            int IntReadPhoneNumber = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_NUMBERS);
            int IntBluetoothConnect = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT);
            int IntBluetoothScan = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN);
            int IntAnswerCalls = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ANSWER_PHONE_CALLS);
            int IntCamera = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);


            return IntSendSMS + IntRecordAudio + IntBluetooth + IntCoarse + IntFineLocation + IntBackLocation +
                    IntActivityReognition + IntReadState + IntCall + IntReadPhoneNumber + IntBluetoothConnect + IntBluetoothScan +
                    IntAnswerCalls + IntCamera;
        } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.R ||
                android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q) {
            int IntSendSMS = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.SEND_SMS);
            int IntRecordAudio = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
            int IntCoarse = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            int IntFineLocation = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            int IntBackLocation = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            int IntActivityReognition = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACTIVITY_RECOGNITION);
            int IntReadState = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
            int IntCall = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE);
            int IntReadPhoneNumber = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_NUMBERS);
            int IntAnswerCalls = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ANSWER_PHONE_CALLS);
            int IntCamera = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);


            // ACCESS_BACKGROUND_LOCATION is counted on every branch, even though requestPermission
            // asks for it only below API 30.
            return IntSendSMS + IntRecordAudio + IntCoarse + IntFineLocation + IntBackLocation + IntActivityReognition + IntReadState + IntCall + IntReadPhoneNumber
                    + IntAnswerCalls + IntCamera;

        } else {
            // Below API 29 a fixed -10 is returned, so startOperations always sees missing
            // permissions and, since -10 < -5, always treats the start as a first start.
            return -10;
        }
    }


    /**
     * Disclosure shown before the first permission request. It cannot be cancelled: accepting
     * starts the request, and refusing kills the process. A RuntimeException while showing is only
     * printed, which leaves the screen without a dialog.
     */
    public void ShowBackgroundLocationDisclosure() {

        try {
            alertbuild = new AlertDialog.Builder(this);
            alertbuild.setTitle(R.string.agesic);
            alertbuild.setMessage(R.string.BackgroundDisclosure);
            alertbuild.setPositiveButton(R.string.accetto, (dialog, which) -> requestPermission());

            alertbuild.setNegativeButton(R.string.non_accetto, (dialog, id) -> {
                isProcessToKill = true;
                finishAndRemoveTask();
            });
            alertbuild.setCancelable(false);
            avviso = alertbuild.create();
            avviso.show();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Accepting stores the flag, opens this app's system details page and finishes the activity
     * without killing the process. Refusing kills the process. The dialog cannot be cancelled, so
     * one of the two buttons must be chosen.
     */
    public void ShowLimitedSettingsDisclosure() {
        alertbuild = new AlertDialog.Builder(this);
        alertbuild.setTitle(R.string.agesic);
        alertbuild.setMessage(R.string.LimitedSettingsDisclosure);
        alertbuild.setPositiveButton(R.string.accetto, (dialog, id) -> {
                Archivio.getInstance().setLimitedSettings(true);
                // Apri la pagina delle impostazioni dell'app dopo aver impostato le autorizzazioni limitate
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivity(intent);
                // Chiudi la tua app solo dopo aver aperto la pagina delle impostazioni dell'app
                finish();


        });
        alertbuild.setNegativeButton(R.string.non_accetto, (dialog, id) -> {
            isProcessToKill = true;
            finishAndRemoveTask();

        });
        alertbuild.setCancelable(false);
        avviso = alertbuild.create();
        avviso.show();

    }

    /**
     * The array order matters: onRequestPermissionsResult reads grantResults by index under
     * RequestPermissionCode, so adding or moving an entry here means changing the indexes checked
     * there.
     */
    private void requestPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // From API 30 upward, background location is left out of this request; after the
            // foreground permissions are granted, it is asked for separately through
            // RequireBackgroundPermission.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.SEND_SMS,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACTIVITY_RECOGNITION,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_NUMBERS,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.POST_NOTIFICATIONS,
                            Manifest.permission.ANSWER_PHONE_CALLS,
                            Manifest.permission.CAMERA


                    },
                    RequestPermissionCode);


        } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.S ||
                android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.S_V2) {
            // API 31 and 32 list: the same as API 33 without POST_NOTIFICATIONS, 13 entries,
            // checked as indexes 0 to 12.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.SEND_SMS,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACTIVITY_RECOGNITION,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_NUMBERS,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.ANSWER_PHONE_CALLS,
                            Manifest.permission.CAMERA


                    },
                    RequestPermissionCode);

        } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.R) {
            // API 30 list of 10 entries. RECORD_AUDIO comes after READ_PHONE_STATE here, unlike
            // the API 31+ lists; the result check covers indexes 0 to 9, so it does not depend on
            // that order.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.SEND_SMS,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACTIVITY_RECOGNITION,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_NUMBERS,
                            Manifest.permission.ANSWER_PHONE_CALLS,
                            Manifest.permission.CAMERA

                    },
                    RequestPermissionCode);


        } else {

            // Fallback branch for every level below API 30. Background location is included,
            // giving 11 entries, so a full grant leads straight to roba_on_create without a second
            // request.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.SEND_SMS,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            Manifest.permission.ACTIVITY_RECOGNITION,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_NUMBERS,
                            Manifest.permission.ANSWER_PHONE_CALLS,
                            Manifest.permission.CAMERA

                    },
                    RequestPermissionCode);
        }

    }

    /**
     * These are the same lists with ACCESS_BACKGROUND_LOCATION added, and the results are checked
     * under RequestPermissionBackgroundLocationResendCode.
     * There is no branch below R: from Q up, ShowDialogPermission calls requestPermission instead.
     */
    private void requestPermissionBackgroundLocation() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.SEND_SMS,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            Manifest.permission.ACTIVITY_RECOGNITION,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_NUMBERS,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.POST_NOTIFICATIONS,
                            Manifest.permission.ANSWER_PHONE_CALLS,
                            Manifest.permission.CAMERA

                    },
                    RequestPermissionBackgroundLocationResendCode);


        } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.S ||
                android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.S_V2) {
            // Same list as the API 31 branch in requestPermission, with ACCESS_BACKGROUND_LOCATION
            // inserted at index 5, which gives 14 entries.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.SEND_SMS,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            Manifest.permission.ACTIVITY_RECOGNITION,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_NUMBERS,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.ANSWER_PHONE_CALLS,
                            Manifest.permission.CAMERA

                    },
                    RequestPermissionBackgroundLocationResendCode);

        } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.R) {
            // API 30 resend list of 11 entries, checked as indexes 0 to 10 in the resend case.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.SEND_SMS,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            Manifest.permission.ACTIVITY_RECOGNITION,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_NUMBERS,
                            Manifest.permission.ANSWER_PHONE_CALLS,
                            Manifest.permission.CAMERA

                    },
                    RequestPermissionBackgroundLocationResendCode);

        }
    }

    /**
     * Each request code leads to its own next step. Foreground grants on API 30+ lead to a
     * background-only request, a full grant elsewhere leads to roba_on_create, and any denial
     * leads to a retry or exit dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RequestPermissionCode:

                // The platform returns an empty array when the request is interrupted; in that
                // case nothing follows, and the screen stays as it is until the user acts again.
                if (grantResults.length > 0) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Every index 0 to 13 of the 14-entry API 33 list is tested, although not
                        // in order. A single denial sends the user to ShowDialogPermission.
                        boolean ris = grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[3] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[4] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[5] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[6] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[7] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[8] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[9] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[10] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[11] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[12] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[13] == PackageManager.PERMISSION_GRANTED;

                        if (ris) {
                            /* Non ho permesso per il background, quindi lo richiedo */
                            RequireBackgroundPermission();
                        } else {
                            ShowDialogPermission();
                        }
                    } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.S ||
                            android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.S_V2) {
                        boolean ris = grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[3] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[4] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[5] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[6] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[7] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[8] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[9] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[10] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[11] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[12] == PackageManager.PERMISSION_GRANTED;
                        if (ris) {
                            /* Non ho permesso per il background, quindi lo richiedo */
                            RequireBackgroundPermission();
                        } else {
                            ShowDialogPermission();
                        }

                    } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.R) {

                        boolean ris = grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[3] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[4] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[5] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[6] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[7] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[8] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[9] == PackageManager.PERMISSION_GRANTED;

                        if (ris) {
                            /* Non ho permesso per il background, quindi lo richiedo */
                            RequireBackgroundPermission();
                        } else {
                            ShowDialogPermission();
                        }

                    } else {
                        // Below API 30 the list already contained background location, so all 11
                        // grants are enough to continue without a separate background request.
                        boolean ris = grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[3] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[4] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[5] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[6] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[7] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[8] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[9] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[10] == PackageManager.PERMISSION_GRANTED;

                        if (ris) {
                            roba_on_create();
                        } else {
                            ShowDialogPermission();
                        }

                    }

                }

                break;
            // Result of the background-only request from RequireBackgroundPermission, which holds
            // one entry. The check for SDK above 29 matches the API 30+ branches that send this
            // request.
            case RequestPermissionBackgroundLocationCode:
                if (grantResults.length > 0 && android.os.Build.VERSION.SDK_INT > 29) {

                    // Only index 0 exists because a single permission was requested. A denial goes
                    // back to ShowDialogPermission, which asks for the foreground list again from
                    // the start.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                        roba_on_create();
                    } else {
                        ShowDialogPermission();

                    }

                }
                break;
            // Reached only from requestPermissionBackgroundLocation, whose lists include
            // background location. The index ranges here match those list lengths: 15, 14 and 11.
            case RequestPermissionBackgroundLocationResendCode:
                if (grantResults.length > 0) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        boolean ris = grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[3] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[4] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[5] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[6] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[7] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[8] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[9] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[10] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[11] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[12] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[13] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[14] == PackageManager.PERMISSION_GRANTED;

                        if (ris) {
                            roba_on_create();
                        } else {
                            // On a denial here the only button clears all of this app's user data
                            // through ActivityManager, which on the platform also stops the app.
                            alertbuild = new AlertDialog.Builder(this);
                            alertbuild.setTitle(R.string.titoloAvviso);
                            alertbuild.setMessage(R.string.no_posizione_background);
                            alertbuild.setPositiveButton(R.string.esci, (dialog, which) -> {
                                ActivityManager activityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
                                // clearApplicationUserData also erases the Archivio data, so the
                                // next launch starts as a fresh install.
                                activityManager.clearApplicationUserData();
                            });
                            avviso = alertbuild.create();
                            avviso.show();
                        }
                    } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.S ||
                            android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.S_V2) {
                        boolean ris = grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[3] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[4] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[5] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[6] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[7] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[8] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[9] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[10] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[11] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[12] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[13] == PackageManager.PERMISSION_GRANTED;

                        if (ris) {
                            roba_on_create();
                        } else {
                            alertbuild = new AlertDialog.Builder(this);
                            alertbuild.setTitle(R.string.titoloAvviso);
                            alertbuild.setMessage(R.string.no_posizione_background);
                            alertbuild.setPositiveButton(R.string.esci, (dialog, which) -> {
                                ActivityManager activityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
                                activityManager.clearApplicationUserData();
                            });
                            avviso = alertbuild.create();
                            avviso.show();
                        }
                    } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.R) {

                        boolean ris = grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[3] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[4] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[5] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[6] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[7] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[8] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[9] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[10] == PackageManager.PERMISSION_GRANTED;

                        if (ris) {
                            roba_on_create();
                        } else {
                            alertbuild = new AlertDialog.Builder(this);
                            alertbuild.setTitle(R.string.titoloAvviso);
                            alertbuild.setMessage(R.string.no_posizione_background);
                            alertbuild.setPositiveButton(R.string.esci, (dialog, which) -> {
                                ActivityManager activityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
                                activityManager.clearApplicationUserData();
                            });
                            avviso = alertbuild.create();
                            avviso.show();
                        }
                    }

                }
                break;
        }

    }


    /**
     * Asks only for ACCESS_BACKGROUND_LOCATION, under its own code, after all foreground
     * permissions have been granted.
     */
    private void RequireBackgroundPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                RequestPermissionBackgroundLocationCode);
    }

    /**
     * The retry goes through requestPermission from Q up: on Q background location is already in
     * that list, and on later versions it is requested on its own after the foreground grants.
     */
    public void ShowDialogPermission() {

        // Retry dialog for denied permissions. Pressing "grant" repeats the request and pressing
        // "exit" leaves the activity.
        alertbuild = new AlertDialog.Builder(this);
        alertbuild.setTitle(R.string.titoloAvviso);
        alertbuild.setMessage(R.string.Permessi_non_concessi);
        alertbuild.setPositiveButton(R.string.concedi, (dialog, which) -> {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                requestPermission();
            } else {
                requestPermissionBackgroundLocation();
            }
        });
        // Exit here only removes the task without setting isProcessToKill, so the process is not
        // killed.
        alertbuild.setNegativeButton(R.string.esci, (dialog, which) -> finishAndRemoveTask());

        avviso = alertbuild.create();
        avviso.show();


    }

    /**
     * First network step. It runs from onStart and ends in startOperations when the request
     * succeeds, or in an exit dialog when it fails.
     */
    void scaricaParametriApp() {

        // With no network, no request is made: the message is spoken and shown, and its only
        // button kills the process.
        if (!classeComune.getNetworkState()) {

            speechMessage(getString(R.string.no_connessione_internet));

            alertbuild = new AlertDialog.Builder(this);
            alertbuild.setTitle(R.string.titoloAvviso);
            alertbuild.setMessage(R.string.no_connessione_internet);
            alertbuild.setNegativeButton(R.string.esci, (dialog, id) -> {
                avviso.dismiss();
                isProcessToKill = true;
                finishAndRemoveTask();
            });
            avviso = alertbuild.create();
            avviso.show();

            return;
        }

        TextView lb;
        lb = (TextView) findViewById(R.id.avviso);
        lb.setText(R.string.aggiornamento_in_corso);

        DebugLog.GetInstance().PrintLogD(LOGTAG, "Aggiorno parametri app");
        DebugLog.GetInstance().PrintLogD(LOGTAG, "url: https://www.app-server.example/APP/parametri_app.php");
        // The loopj constructor arguments are: no workaround for NoHttpResponseException, HTTP
        // port 80 and HTTPS port 443.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        // The Attesa instance is created only while the activity window is still alive; otherwise
        // it stays null, and the null checks in the callbacks cover that case.
        if (!isFinishing() &&  !isDestroyed()){
            attesa = new Attesa(this, "Attendere prego ");
        }


        // No parameters are sent. The response is handled on loopj's callback thread, which by
        // default is the thread that made the call, here the UI thread.
        client.post(it.zaldetia.gesiccontroller.Costanti.url("https://www.app-server.example/APP/parametri_app.php"), null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int pStatusCode, Header[] pHeaders, String pResponse,
                                  Throwable pThrowable) {

                // loopj also calls onFailure for non-2xx responses, so a server error and a lost
                // connection both lead to the exit dialog.
                try {
                    if (attesa != null && attesa.isShowing()) {
                        attesa.cancel();
                    }

                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(AvvioActivity.this);
                    builder.setTitle(R.string.titoloAvviso);
                    builder.setMessage(R.string.no_sever);
                    builder.setNegativeButton(R.string.esci, (dialog, id) -> {

                        isProcessToKill = true;
                        finishAndRemoveTask();

                    });

                    builder.create().show();

                } catch (RuntimeException e) {
                    e.printStackTrace();
                    DebugLog.GetInstance().PrintLogD(LOGTAG, e.getMessage());
                    // If even the error dialog cannot be built or shown, the process is marked to
                    // be killed and the task is removed, so the user is not left on a screen with
                    // no way forward.
                    isProcessToKill = true;
                    finishAndRemoveTask();
                } finally {
                    // Always cleared, so the later download in aggiorna never finds an old Attesa
                    // instance.
                    attesa = null;
                }
                DebugLog.GetInstance().PrintLogD(LOGTAG, "Aggiorno parametri app errore");

            }

            @Override
            public void onSuccess(int pStatusCode, Header[] pHeaders, String pResponse) {
                try {
                    if (attesa != null && attesa.isShowing()) {
                        attesa.cancel();
                    }
                } catch (java.lang.IllegalArgumentException e) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, e.getMessage());
                } finally {
                    attesa = null;
                }

                DebugLog.GetInstance().PrintLogD(LOGTAG, "Risposta parametri app: " + pResponse);
                JSONObject jObject;

                // If the body is not valid JSON, memorizzaImpostazioniApp is skipped and the error
                // is only printed. The finally block still calls startOperations, so startup
                // continues in either case.
                try {
                    jObject = new JSONObject(pResponse);
                    // memorizzo impostazioni app
                    Archivio.getInstance().memorizzaImpostazioniApp(jObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    startOperations();
                }

            }
        });
    }

    /**
     * Runs after all permissions are granted. It decides between the login screen (no user id) and
     * the user path, which cleans the database, schedules the periodic job and starts aggiorna.
     */
    public void roba_on_create() {
        JSONObject Impostazioni;
        if (archivio.getLogoutEffettutato()) {
            // After a logout an empty object is passed to memorizzaImpostazioni. If
            // leggiImpostazioni then returns it, getInt("idutente") throws and idutente stays 0,
            // which leads to login.
            archivio.memorizzaImpostazioni(new JSONObject());
        }
        Impostazioni = archivio.leggiImpostazioni();

        DebugLog.GetInstance().PrintLogD( LOGTAG,"impostazione : " + Impostazioni);

        // Reset before reading, so a missing or unreadable "idutente" leaves 0 and leads to login
        // instead of reusing a value from an earlier pass.
        idutente = 0;

        if (Impostazioni != null) {
            try {
                idutente = Impostazioni.getInt("idutente");
                // If "idutente" reads but "iddispositivo" does not, iddispositivo keeps its
                // previous value (null on the first pass), which aggiorna and
                // setSessioneETipoOperazione later use.
                iddispositivo = Impostazioni.getString("iddispositivo");
            } catch (JSONException e) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "impostazioni non disponibili");

            }
        }

        if (idutente == 0) {
            // devo fare il login
            JSONObject ImpostazioniApp;
            ImpostazioniApp = archivio.leggiImpostazioniApp();
            try {
                // If the app settings lack "PhoneLoginAttivo", the JSONException is only printed
                // and no login screen opens on this pass.
                PhoneLoginAttivo = ImpostazioniApp.getInt("PhoneLoginAttivo") == 1;
                Intent LAI;
                if (!PhoneLoginAttivo) {
                    Log_event.getInstance().insertLogEvent("Avvio pagina login standard");
                    LAI = new Intent(AvvioActivity.this, LoginActivity.class);
                } else {
                    Log_event.getInstance().insertLogEvent("Avvio pagina login cellulare");
                    LAI = new Intent(AvvioActivity.this, PhoneLoginActivity.class);
                }
                // This activity is not finished here. The login screen opens on top of it, and
                // onStart runs the flow again when it returns.
                parametriAvviati = false;
                startActivity(LAI);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // imposto il font e gli eventi del bottone

            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/BebasNeue.otf");

            // The button is wired only on this path, so tapping it before the user is known does
            // nothing.
            Button btSchedaUtente = (Button) findViewById(R.id.avvio);

            // gestore calls controlloAvvioApp, so the user can retry all checks after a dialog or
            // after a failed aggiorna.
            btSchedaUtente.setOnClickListener(gestore);


            btSchedaUtente.setTypeface(tf);

            DebugLog.GetInstance().PrintLogD(LOGTAG, "idUtente : " + idutente);

            // The cleanup event is sent first, then local positions and unsent calls are deleted,
            // and then the pending log events are sent before the database is cleared.
            Server.getInstance().inviaEventoLog("avvio pulizia database start",false);
            Database.deleteAllPosition();
            Database.deleteNotSendingCall();

            Server.getInstance().inviaListaEventiLogBeforeDeleteDB(false);
            /* pulizia periodica ogni due giorni */
            DebugLog.GetInstance().PrintLogD(LOGTAG, "IMPOSTO JOB SCHEDULER PULIZIA DB");
            // Job id 2: scheduling again with the same id replaces the earlier job, so running
            // this on every start keeps a single job, not a growing number of copies.
            JobInfo.Builder builder = new JobInfo.Builder(2, new ComponentName(getPackageName(), AlarmReceiverService.class.getName()));
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // 172800000 ms is 48 hours. Taking the max with the platform minimum (15 minutes)
            // keeps 48 hours; the flex window is the platform minimum flex.
            builder.setPeriodic(Math.max(JobInfo.getMinPeriodMillis(), 172800000L), JobInfo.getMinFlexMillis());
            JobInfo myJobInfo = builder.build();
            JobScheduler tm = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            tm.schedule(myJobInfo);
            // aggiorna downloads the user data and, on success, continues into controlloAvvioApp.
            aggiorna();

        }

    }

    /**
     * Returns false only when the model stored by startOperations matches an entry whose
     * "skipCanDrawOverlays" is non-zero. Example: a list entry for "X1" with skipCanDrawOverlays 1
     * and a stored model "X1" give false, so the overlay dialog is skipped.
     */
    public boolean isCanDrawOverlaysEnabled() {

        JSONArray arrayPhoneModels = archivio.leggiPhoneModels();
        int skipCanDrawOverlays;

        // An empty list means no model is exempt, so the overlay check always applies.
        if (arrayPhoneModels.length() > 0) {
            String currentPhoneModel = archivio.getPhoneModel();
            skipCanDrawOverlays = 0;
            try {
                for (int i = 0; i < arrayPhoneModels.length(); i++) {
                    JSONObject jsonObject = arrayPhoneModels.getJSONObject(i);
                    String strPhoneModel = jsonObject.getString("modello");
                    if (strPhoneModel.equals(currentPhoneModel)) {
                        skipCanDrawOverlays = jsonObject.getInt("skipCanDrawOverlays");
                        break;
                    }
                }
            } catch (JSONException e) {
                // A malformed entry stops the loop. Whatever skipCanDrawOverlays held at that
                // point decides the result, 0 if no match had been found yet.
                e.printStackTrace();
            }
            return skipCanDrawOverlays == 0;
        } else {
            return true;
        }
    }
    /**
     * Called by the button, after aggiorna and after the battery dialog results. The View argument
     * is never read, so it is always called with null. Each call runs the checks again from the
     * beginning.
     */
    public void controlloAvvioApp(View v) {

        DebugLog.GetInstance().PrintLogD(LOGTAG, "Controllo avvio");

        JSONObject Impostazioni;

        Impostazioni = archivio.leggiImpostazioni();

        // Reset before reading, as in roba_on_create, so a missing user id sends the user to the
        // login notice.
        idutente = 0;

        if (Impostazioni != null) {
            try {
                idutente = Impostazioni.getInt("idutente");
            } catch (JSONException e) {
                DebugLog.GetInstance().PrintLogD(LOGTAG, "impostazioni non disponibili");
            }
        }

        if (idutente == 0) {
            // devo fare il login
            avvisoEsecuzioneLogin();
        } else {
            // controllo i permessi se non li ho richiedo

            if (checkBatteryPermission) {
                // The first pass goes to battery optimization. checkPermission clears the flag and
                // calls back into this method, which then takes the other branch.
                checkPermission();
            } else {

                LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

                // GPS comes first because every later check would be pointless without it. When
                // GPS is off, the other settings are not checked on this pass.
                boolean statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (statusOfGPS) {

                    // Only the first failing check shows its dialog. Every such dialog's positive
                    // button finishes the activity after opening a settings screen, so the checks
                    // run again from the start on the next launch.
                    if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                        ShowPermissionNotifiche();
                    } else if (manufacturer != null && manufacturer.equalsIgnoreCase("oneplus") && !archivio.getBackgroundActivity()) {
                        // su OnePlus va consentita l'attivita' in background
                        ShowPermissionActivityBackground();

                    } else if (!Settings.canDrawOverlays(this) && isCanDrawOverlaysEnabled()) {
                        stopWidget();
                        showDrawOverlaysDisabledToUser();
                    } else if (!checkAutoXiaomi()) {
                        stopWidget();
                        showXiaomiSettingsAvvioAutoToUser();
                    } else if (!checkPopupXiaomi()) {
                        stopWidget();
                        showXiaomiSettingsPopupToUser();
                    } else if (!checkPowerXiaomi()) {
                        stopWidget();
                        showXiaomiSettingsPowerToUser();
                    } else {
                        // All checks passed: the widget flags are written before
                        // ZaldetiaMainActivity starts, so the new activity reads the updated
                        // values.
                        initializeWidget();
                        startActivity(new Intent(this, ZaldetiaMainActivity.class));
                        Log_event.getInstance().insertLogEvent("app avviata");
                        // This finishes without setting isProcessToKill, so the process keeps
                        // running for ZaldetiaMainActivity.
                        finish();
                    }
                } else {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, " GPS NON ATTIVO");
                    // The widget is marked inactive and redrawn whenever a check fails, so it does
                    // not show the app as running.
                    stopWidget();
                    showGPSDisabledAlertToUser();
                    Server.getInstance().inviaEventoLog("GPS disabilitato, richiesta  attivazione",false);
                }

                // Controllo se ci sono uscite non inviate
                String tsUscitaNonInviata = archivio.getUscitaNonInviata();

                DebugLog.GetInstance().PrintLogD(LOGTAG, "TS USCITA FALLITA: " + tsUscitaNonInviata);

                // An empty string means there is no pending exit; otherwise the stored timestamp
                // is passed to the server call.
                if (!tsUscitaNonInviata.isEmpty()) {
                    Server.getInstance().sendStatoOfflineAppeso(false, tsUscitaNonInviata);
                }

                setSessioneETipoOperazione();

            }
        }
    }

    /**
     * Routes clicks on the R.id.avvio button to controlloAvvioApp; clicks on any other view are
     * ignored.
     */
    View.OnClickListener gestore = new View.OnClickListener() {

        public void onClick(View v) {
            if (v.getId() == R.id.avvio) {
                controlloAvvioApp(null);
            }

        }

    };

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. On API 31+ the result code is ignored and PowerManager is
     * asked directly whether the exemption was granted.
     */
    private final ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    String name = getPackageName();
                    PowerManager pm = getSystemService(PowerManager.class);
                    boolean ris = pm.isIgnoringBatteryOptimizations(name);
                    if (ris) {
                        DebugLog.GetInstance().PrintLogD(LOGTAG,"PERMESSI BATTERIA OK");
                        controlloAvvioApp(null);
                    } else {
                        DebugLog.GetInstance().PrintLogD(LOGTAG,"PERMESSI BATTERIA NO");
                        showNeedPermessiBatteria();
                    }
                } else if (result.getResultCode() == RESULT_OK) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG,"PERMESSI BATTERIA OK");
                    controlloAvvioApp(null);
                } else {
                    DebugLog.GetInstance().PrintLogD(LOGTAG,"PERMESSI BATTERIA NO");
                    showNeedPermessiBatteria();
                }
            }
    );

    /**
     * Cannot be cancelled. "Continue" runs checkPermission again, which re-checks the exemption.
     * "Cancel" calls controlloAvvioApp, which now skips the battery step and goes on without the
     * exemption.
     */
    public void showNeedPermessiBatteria() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.titoloAvviso);
        builder.setMessage(R.string.permessi_batteria)
                .setCancelable(false)
                .setPositiveButton(R.string.continua, (dialog, id) -> checkPermission());
        builder.setNegativeButton(R.string.annulla, (dialog, id) -> controlloAvvioApp(null));
        final AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    public void checkPermission() {

        // Cleared first, so that the later call to controlloAvvioApp takes the GPS branch instead
        // of coming back here.
        checkBatteryPermission = false;

        String packageName = getPackageName();
        // This system request shows a prompt for this package only, so the user is asked directly
        // instead of having to find the setting.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:" + packageName));

        PowerManager pm = getSystemService(PowerManager.class);
        final boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);

        if (!isIgnoringBatteryOptimizations) {

            // Above API 29, for the two manufacturers tested here, an explanation dialog is shown
            // before the system request; other devices get the request straight away.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q && (manufacturer.equalsIgnoreCase("xiaomi") || manufacturer.equalsIgnoreCase("OnePlus"))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.agesic);
                builder.setMessage(manufacturer.equalsIgnoreCase("xiaomi") ? R.string.Permission_Xiaomi_Power : R.string.Permission_OnePlus_Power);
                builder.setPositiveButton(R.string.accetto, (dialog, which) -> {
                    // For the first of the two manufacturers, the "power" preference is written
                    // and the activity finishes right after launching. The later power check then
                    // passes, and the launcher result arrives only if the activity still exists.
                    mStartForResult.launch(intent);
                    if (manufacturer.equalsIgnoreCase("xiaomi")) {
                        // commit() writes synchronously, so the preference is on disk before
                        // finish() ends the activity.
                        getSharedPreferences("xiaomi", MODE_PRIVATE).edit().putBoolean("power", true).commit();
                        finish();
                    }
                });

                builder.setNegativeButton(R.string.non_accetto, (dialog, id) -> {

                    isProcessToKill = true;
                    finishAndRemoveTask();


                });

                final AlertDialog alert = builder.create();
                alert.setCancelable(false);
                alert.show();
            } else {
                DebugLog.GetInstance().PrintLogD(LOGTAG,"RICHIESTA DOZE");
                mStartForResult.launch(intent);
            }
        } else {
            DebugLog.GetInstance().PrintLogD(LOGTAG,"NO RICHIESTA DOZE");
            // Already exempt: control goes straight back, and with the flag now false the settings
            // chain runs.
            controlloAvvioApp(null);
        }
    }

    /**
     * Positive and negative buttons both leave this activity: the first after opening the overlay
     * settings for this package, the second by removing the task.
     */
    private void showDrawOverlaysDisabledToUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.agesic);
        builder.setMessage(R.string.Permission_Overlay)
                .setCancelable(false)
                .setPositiveButton(R.string.si, (dialog, id) -> {

                    try {
                        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        // finish() is in finally, so the activity ends even when no overlay
                        // settings screen exists.
                        finish();
                    }

                });
        builder.setNegativeButton(R.string.no, (dialog, id) -> finishAndRemoveTask());
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Example: on a device without that vendor screen, resolveActivity returns null and the result
     * is true whatever the preference holds; on the vendor's device it stays false until the
     * dialog sets "auto".
     */
    private boolean checkAutoXiaomi() {
        SharedPreferences sp = getSharedPreferences("xiaomi", MODE_PRIVATE);
        boolean value = sp.getBoolean("auto", false);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        return getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null || value;
    }

    private void showXiaomiSettingsAvvioAutoToUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.agesic);
        builder.setMessage(R.string.Permission_Xiaomi_Auto)
                .setCancelable(false)
                .setPositiveButton(R.string.si, (dialog, id) -> {

                    try {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                        // The screen is started only if it resolves, which avoids an
                        // ActivityNotFoundException in the common case.
                        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            startActivity(intent);
                        }

                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        // Set in finally, so the dialog is shown once even if no screen opened;
                        // the next launch passes this check.
                        getSharedPreferences("xiaomi", MODE_PRIVATE).edit().putBoolean("auto", true).commit();
                        finish();
                    }

                });
        builder.setNegativeButton(R.string.no, (dialog, id) -> finishAndRemoveTask());
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Same rule as the auto-start check: absent screen or a stored "popup" flag means passed.
     */
    private boolean checkPopupXiaomi() {
        SharedPreferences sp = getSharedPreferences("xiaomi", MODE_PRIVATE);
        boolean value = sp.getBoolean("popup", false);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"));
        return getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null || value;
    }

    private void showXiaomiSettingsPopupToUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.agesic);
        builder.setMessage(R.string.Permission_Xiaomi_Popup)
                .setCancelable(false)
                .setPositiveButton(R.string.si, (dialog, id) -> {

                    try {
                        // The action, class name and package extra together point the vendor
                        // permission editor at this app; if nothing can handle the intent, the
                        // exception is only printed.
                        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                        intent.putExtra("extra_pkgname", getPackageName());
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        // Written whether or not the editor opened, so this dialog appears at most
                        // once.
                        getSharedPreferences("xiaomi", MODE_PRIVATE).edit().putBoolean("popup", true).commit();
                        finish();
                    }

                });
        builder.setNegativeButton(R.string.no, (dialog, id) -> finishAndRemoveTask());
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Same rule again, for the power settings screen and the "power" flag, which checkPermission
     * may also set.
     */
    private boolean checkPowerXiaomi() {
        SharedPreferences sp = getSharedPreferences("xiaomi", MODE_PRIVATE);
        boolean value = sp.getBoolean("power", false);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
        return getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null || value;
    }

    private void showXiaomiSettingsPowerToUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.agesic);
        builder.setMessage(R.string.Permission_Xiaomi_Power)
                .setCancelable(false)
                .setPositiveButton(R.string.si, (dialog, id) -> {
                    try {
                        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                        intent.setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
                        intent.putExtra("package_name", getPackageName());
                        intent.putExtra("package_label", getText(R.string.app_name));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        // Sets the same "power" flag that checkPermission writes, so either path
                        // ends the power check.
                        getSharedPreferences("xiaomi", MODE_PRIVATE).edit().putBoolean("power", true).commit();
                        finish();
                    }
                });
        builder.setNegativeButton(R.string.no, (dialog, id) -> finishAndRemoveTask());
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Positive opens this app's notification settings and finishes; negative removes the task
     * without killing the process.
     */
    private void ShowPermissionNotifiche() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.titoloAvviso);
        builder.setMessage(R.string.notifiche)
                .setCancelable(false)
                .setPositiveButton(R.string.attiva, (dialog, id) -> {
                    try {

                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        finish();
                    }
                });

        builder.setNegativeButton(R.string.esci, (dialog, id) -> finishAndRemoveTask());
        AlertDialog alert = builder.create();
        alert.setCancelable(false);

        // show() throws BadTokenException when the activity window is already gone, for example
        // after a finish from another path; the exception is only printed.
        try {
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }


    }

    /**
     * Accepting opens this app's details page and stores the background-activity flag in finally,
     * so the check in controlloAvvioApp passes on later launches even if the page did not open.
     */
    private void ShowPermissionActivityBackground() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.titoloAvviso);
        builder.setMessage(R.string.consenti_attivita_background)
                .setCancelable(false)
                .setPositiveButton(R.string.attiva, (dialog, id) -> {

                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        Archivio sharedPref = Archivio.getInstance();
                        sharedPref.setBackgroundActivity(true);
                        finish();
                    }

                });
        builder.setNegativeButton(R.string.esci, (dialog, id) -> {

            finishAndRemoveTask();
            // onDestroy runs only after this handler returns, so setting the flag after
            // finishAndRemoveTask still leads to the process being killed.
            isProcessToKill = true;


        });
        AlertDialog alert = builder.create();


        alert.setCancelable(false);

        try {
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }


    }

    private void showGPSDisabledAlertToUser() {
        // The GPS request is spoken as well as shown, using the speech receivers set up in
        // startSpeechService.
        speechMessage(getString(R.string.gps_messaggio));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.titoloAvviso);
        builder.setMessage(R.string.gps_disabilitato)
                .setCancelable(false)
                .setPositiveButton(R.string.attiva, (dialog, id) -> {
                    try {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        finish();
                    }
                });
        builder.setNegativeButton(R.string.esci, (dialog, id) -> {

            // The refusal is reported to the server before the process is marked to be killed.
            Server.getInstance().inviaEventoLog("App chiusa senza abilitare GPS",false);
            isProcessToKill = true;
            finishAndRemoveTask();

        });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);

        try {
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the session id: the device id padded on the left to five characters, followed by the
     * current Unix time in seconds.
     */
    void setSessioneETipoOperazione() {
        int diffzeri;
        final int limitsessione = 5;
        String sessione;
        String tipo_operazione = "10";

        // preparo la sessione

        sessione = "00000" + iddispositivo;
        // Example: iddispositivo "42" gives "0000042", length 7, diffzeri 2, substring "00042". An
        // id longer than five characters keeps only its last five.
        diffzeri = sessione.length() - limitsessione;
        sessione = sessione.substring(diffzeri);
        sessione += Long.valueOf(System.currentTimeMillis() / 1000).toString();

        archivio.setIDSssione(sessione);

        // Resets the exit-button state and the last notification type for the new session.
        archivio.setTastoEsci(false);
        archivio.setFireBaseUltimoTipo("11");

        // evito che 11 o 13 vengano sostituiti da 10
        if (!archivio.getTipoOperazione().equals("11") && !archivio.getTipoOperazione().equals("13")) {
            archivio.setTipoOperazione(tipo_operazione);
        }

        DebugLog.GetInstance().PrintLogD(LOGTAG, "Sessione: " + sessione + ", TipoOperazione: " + archivio.getTipoOperazione());

    }

    /**
     * Second network step, run from roba_on_create for a known user. The click area is disabled
     * until a response arrives and is enabled again in both callbacks.
     */
    void aggiorna() {

        TextView lb;
        lb = (TextView) findViewById(R.id.avviso);
        final RelativeLayout areaclick = (RelativeLayout) findViewById(R.id.areaclick);
        areaclick.setClickable(false);
        lb.setText(R.string.aggiornamento_in_corso);

        DebugLog.GetInstance().PrintLogD( LOGTAG,"Aggiorno zone e numeri");
        DebugLog.GetInstance().PrintLogD( LOGTAG,"url: https://www.app-server.example/APP/scaricadati.php");
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        RequestParams params = new RequestParams();
        // The user and device ids read in roba_on_create identify whose data the server returns.
        params.put("idutente", idutente);
        params.put("dispositivo", iddispositivo);


        if (!isFinishing() &&  !isDestroyed()){
            attesa = new Attesa(this, "Attendere prego ");
        }

        client.post(it.zaldetia.gesiccontroller.Costanti.url("https://www.app-server.example/APP/scaricadati.php"), params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int pStatusCode, Header[] pHeaders, String pResponse, Throwable pThrowable) {

                try {
                    if (attesa != null && attesa.isShowing()) {
                        attesa.cancel();
                    }
                } catch (java.lang.IllegalArgumentException e) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, e.getMessage());
                } finally {
                    attesa = null;
                }

                DebugLog.GetInstance().PrintLogD( LOGTAG,"Aggiorno zone e numeri errore");
                // On failure the user is shown a tap-to-continue text and controlloAvvioApp is not
                // called, so the flow continues only when the user taps.
                lb.setText(R.string.tocca_per_continuare);
                areaclick.setClickable(true);
            }

            @Override
            public void onSuccess(int pStatusCode, Header[] pHeaders, String pResponse) {

                try {
                    if (attesa != null && attesa.isShowing()) {
                        attesa.cancel();
                    }
                } catch (java.lang.IllegalArgumentException e) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, e.getMessage());
                } finally {
                    attesa = null;
                }

                DebugLog.GetInstance().PrintLogD( LOGTAG,"Risposta per utente: " + idutente + " disp: " + iddispositivo + " : " + pResponse);
                JSONObject jObject, dispositivo;
                JSONArray zone, numeri,zone_preposto, modelli, gruppi_switching;

                try {
                    jObject = new JSONObject(pResponse);


                    // termino nel caso in cui ho disattivato il dispositivo

                    if (jObject.getInt("enable") != 1) {
                        archivio.setLogoutEffettutato(true);
                        isProcessToKill = true;
                        finishAndRemoveTask();
                        // The return skips the saving below and also skips the unconditional
                        // controlloAvvioApp call at the end.
                        return;
                    }

                    // Each array key is required. The first missing one throws, skips all
                    // remaining saves, including the device settings, and lands in the catch.
                    zone = jObject.getJSONArray("zone");
                    zone_preposto = jObject.getJSONArray("zone_preposto");
                    DebugLog.GetInstance().PrintLogD( LOGTAG,"ZONE : " + zone);
                    numeri = jObject.getJSONArray("numeri");
                    modelli = jObject.getJSONArray("modelli");
                    gruppi_switching = jObject.getJSONArray("gruppi_switching");



                    DebugLog.GetInstance().PrintLogD( LOGTAG,"NUMERI : " + numeri);

                    archivio.salvaZone(zone);
                    archivio.salvaZonePreposto(zone_preposto);
                    archivio.salvaNumeri(numeri);
                    archivio.salvaPhoneModels(modelli);
                    archivio.salvaGruppiSwitching(gruppi_switching);
                    dispositivo = jObject.getJSONObject("dispositivo");

                    DebugLog.GetInstance().PrintLogD( LOGTAG,"DISPOSITIVO : " + dispositivo );

                    jObject.put("controllo", 1);
                    // The "dispositivo" object is what the later settings reads in roba_on_create
                    // and controlloAvvioApp work from.
                    archivio.memorizzaImpostazioni(dispositivo);

                    // All sixteen keys must be present as values getString can read; a missing one
                    // throws and the start/stop settings are not inserted.
                    Database.insertStartStopSettings(dispositivo.getString("enableStartStop1"),
                            dispositivo.getString("enableStartStop2"),
                            dispositivo.getString("conferma1"),
                            dispositivo.getString("conferma2"),
                            dispositivo.getString("oraStart1"),
                            dispositivo.getString("minStart1"),
                            dispositivo.getString("oraStop1"),
                            dispositivo.getString("minStop1"),
                            dispositivo.getString("oraStart2"),
                            dispositivo.getString("minStart2"),
                            dispositivo.getString("oraStop2"),
                            dispositivo.getString("minStop2"),
                            dispositivo.getString("sabato"),
                            dispositivo.getString("domenica"),
                            dispositivo.getString("festivo"),
                            dispositivo.getString("isAutoStartEnabled")
                    );


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after a normal save and also after a parse error, so the checks in
                // controlloAvvioApp always follow a successful HTTP response.
                areaclick.setClickable(true);
                lb.setText(R.string.tocca_per_continuare);
                controlloAvvioApp(null);

            }
        });

    }



    /**
     * Shown when controlloAvvioApp finds no user id. It records a logout, so roba_on_create will
     * clear the settings later, and it opens the login screen chosen by PhoneLoginAttivo.
     */
    public void avvisoEsecuzioneLogin() {


        alertbuild = new AlertDialog.Builder(this);
        alertbuild.setCancelable(false);
        alertbuild.setTitle(R.string.titoloAvviso);
        alertbuild.setMessage(R.string.no_utente);
        alertbuild.setNeutralButton(R.string.chiudi, (dialog, id) -> {
            avviso.dismiss();

            archivio.setLogoutEffettutato(true);

            Intent LAI;

            if (!PhoneLoginAttivo) {
                LAI = new Intent(AvvioActivity.this, LoginActivity.class);
            } else {
                LAI = new Intent(AvvioActivity.this, PhoneLoginActivity.class);
            }

            // Reset so that onStart runs the full flow again when the user comes back from the
            // login screen.
            parametriAvviati = false;
            startActivity(LAI);


        });
        avviso = alertbuild.create();
        if (avviso.isShowing())
            avviso.dismiss();
        avviso.show();

    }

    /**
     * The three request codes tell onRequestPermissionsResult which permission list produced the
     * results, so it can read the right indexes.
     */
    static final int RequestPermissionCode = 1;
    static final int RequestPermissionBackgroundLocationCode = 2;
    static final int RequestPermissionBackgroundLocationResendCode = 3;
    /**
     * Set in startOperations from the missing-permission threshold. True selects the disclosure
     * path; false selects the spoken notice and an immediate request.
     */
    boolean isPrimoAvvio;

    /**
     * 0 means no known user. It is filled from stored settings in roba_on_create and
     * controlloAvvioApp and sent to the server in aggiorna.
     */
    int idutente;
    String iddispositivo;
    String manufacturer;
    String model;

    /**
     * Shared by both downloads; each callback cancels it if showing and sets it to null.
     */
    Attesa attesa;
    Archivio archivio; // riferimento classe archivio
    //---oggetti per l'allarme---
    AlertDialog.Builder alertbuild;
    /**
     * Holds the most recently created dialog built from alertbuild; each new dialog overwrites the
     * reference to the previous one.
     */
    AlertDialog avviso;

    /**
     * Marks the app as active in both the "lock" and "zaldetia" preference files. commit() writes
     * synchronously, before ZaldetiaMainActivity starts.
     */
    private void initializeWidget() {
        SharedPreferences settings;
        settings = getSharedPreferences("lock", MODE_PRIVATE);
        settings.edit().putBoolean("stato", true).commit();
        settings = getSharedPreferences("zaldetia", MODE_PRIVATE);
        settings.edit().putBoolean("stato", true).commit();
    }

    /**
     * Clears the "zaldetia" active flag and redraws every placed instance of the widget. No instances
     * means the loop does nothing.
     */
    private void stopWidget() {
        // The "stato" flag is committed synchronously before the widgets redraw, so the update
        // reads the new value.
        SharedPreferences settings = getSharedPreferences("zaldetia", MODE_PRIVATE);
        settings.edit().putBoolean("stato", false).commit();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName thisWidget = new ComponentName(this, MyAppWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int appWidgetId : appWidgetIds) {
            MyAppWidget.updateAppWidget(getApplicationContext(), appWidgetManager, appWidgetId);
        }
    }

}
