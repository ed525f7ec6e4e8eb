/*
 * Process-wide singleton that holds state shared between activities, the main service and helpers.
 * It keeps the current activity, UI callback interfaces, phone and position state, alert dialogs,
 * service and text-to-speech references, the user and device ids and several status flags. Each
 * value is written through its setter and read back through its getter, so a reader gets whatever
 * was last set, or null, false or 0 if nothing was. PhoneCallHandler, for example, reads
 * isPhoneLineAvailable and getPhoneState before it dials.
 */
package it.zaldetia.gesiccontroller;

import android.app.Activity;
import android.app.AlertDialog;

import it.zaldetia.gesiccontroller.monitor.BeaconState;
import it.zaldetia.gesiccontroller.monitor.PositionState;
import it.zaldetia.gesiccontroller.services.ZaldetiaMainService;
import it.zaldetia.gesiccontroller.texttospeech.TextToSpeechServiceHelper;

public class ZaldetiaController {
    /**
     * Callbacks through which non-UI code pushes changes to the screen; an implementation is
     * registered with setUpdateUI and is null until then.
     */
    public interface updateUI {
        void setEtichettaZonaAllarmata(String msg, int zona);

        void setProgressBarIndicatore(int val);

        void setIconaMicAttiva();

        void setTextViewDuration(String text);

        void setTextViewPreavvisoAllarmeCaduta(String text);

        void setTextViewPreavvisoAllarmeSpeech(String text);

        void setTextViewPreavvisoAllarmeImmob(String text);

        void setTextViewTimerUscita(String text);

        void setTextViewTimerUscitaScad(String text);

        void setIconePausaPranzo(boolean enable);

        void setVisibilityPausaPranzo();

        void setButtonPosizione(boolean enable);

        void setVisibilityButtonScan(Boolean newvalue);

        void setVisibilityInviaSegnalazione(boolean enable);

        void setVisibilityInviaAllarme(boolean enable);

        void setStateButtonRunning(Boolean newvalue);

        void setLabelTitleEnter(String value);

        void EsciDaAgesic();

        void setDisabledAutomaticAlarmUI(int status);

        void setHideShowVistaEnterVisible(int visibilita);

        void refreshDevice();

        void setShowVistaSpe(boolean value);

        boolean checkVistaSpeech();

        boolean checkVistaCadute();

        void checkVistaImmobile();

        void setBluetoothUI(boolean connect, String batteria);

        void setTAGScanningUI(boolean scanning);

        void cambiaStato(int state);

        void setTAGBatteryUI(String batteryClass);

        void setTAGConnectionUI(boolean isconnect);

        void setTAGBatteryIconUI(float level);

        void notificaDiServizio(String msg);
    }

    /**
     * Told by zaldetia.dpi when an item at a body position (TESTA, CORPO, GAMBE) is worn or not.
     */
    public interface DpiListener {
        void updateUi(String posizione, boolean indossato);
    }

    /**
     * Single callback stored through setWidgetInterface and returned unchanged by
     * getWidgetInterface.
     */
    public interface StopWidget {
        void onStopWidget();
    }

    /**
     * Single callback stored through setRemoveAppTaskInterface; the getter returns null until one
     * is set.
     */
    public interface RemoveAppTask {
        void onRemoveAppTask();
    }

    /**
     * The three call states, mirroring TelephonyManager's; PhoneCallHandler dials only when the
     * stored value is CALL_STATE_IDLE.
     */
    public enum PhoneState {
        CALL_STATE_RINGING,
        CALL_STATE_OFFHOOK,
        CALL_STATE_IDLE
    }

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    static ZaldetiaController instance;
    final String LOGTAG = "ZALDETIA_CONTROLLER";
    /**
     * Set through setAppState and read through isAppForegrund; false until set.
     */
    private boolean isForeground;
    private updateUI uiInterface;
    private StopWidget widgetInterface;
    private RemoveAppTask removeAppTaskInterface;
    private Activity activity;

    private PositionState positionState;
    /**
     * Null until setPhoneState is called, which PhoneCallHandler treats as a busy line.
     */
    private PhoneState phoneState;
    /**
     * Stored and returned as given; 0 until set.
     */
    private long timeoutSpegnimento;

    private ZaldetiaMainService zaldetiaService;
    private AlertDialog alertOpenActivity;
    private AlertDialog alertCloseActivity;

    /**
     * False by default, so PhoneCallHandler refuses to dial until something sets it to true.
     */
    private boolean isPhoneLineAvailable;

    private TextToSpeechServiceHelper textToSpeechServiceHelper;

    private boolean receivedLocationProvidersChanged = false;
    private boolean offlineLogout = false;

    /**
     * Two independent flags with their own setters; neither changes the other.
     */
    private boolean flagStatusCaduta = false;
    private boolean flagAttivaCaduta = false;

    /**
     * Last BeaconState passed to SetBeaconState, or null.
     */
    private BeaconState bs;

    /**
     * Null until a screen sets it; zaldetia.dpi checks it before every call.
     */
    public DpiListener dpiListener;
    /**
     * User and device ids given to DPIService at start, read by the DPI alarm.
     */
    private String idutente;
    private String iddispositivo;

    /**
     * Public, but a directly created object is separate from the shared one that getInstance
     * returns.
     */
    public ZaldetiaController() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call;
     * there is no locking around the null check.
     */
    public static ZaldetiaController getInstance() {
        if (instance == null) {
            instance = new ZaldetiaController();
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Same as returning the field: null until setActivity is given an activity.
     */
    public Activity getActivity() {
        if (this.activity != null) {
            return this.activity;
        }
        return null;
    }

    public RemoveAppTask getRemoveAppTaskInterface() {
        return removeAppTaskInterface;
    }

    public void setRemoveAppTaskInterface(RemoveAppTask iUpdateUI) {
        this.removeAppTaskInterface = iUpdateUI;
    }

    public long getTimeoutSpegnimento() {
        return timeoutSpegnimento;
    }

    public void setTimeoutSpegnimento(long timeout) {
        this.timeoutSpegnimento = timeout;
    }


    public StopWidget getWidgetInterface() {
        return widgetInterface;
    }

    public void setWidgetInterface(StopWidget iWidget) {
        this.widgetInterface = iWidget;
    }

    /**
     * The flag is only stored here and read back by isAppForegrund.
     */
    public void setAppState(boolean activityFlag) {
        this.isForeground = activityFlag;
    }

    public boolean isAppForegrund() {
        return this.isForeground;
    }

    public void setPhoneState(PhoneState ps) {
        this.phoneState = ps;
    }

    /**
     * May return null; compare against PhoneState values rather than switching on the result.
     */
    public PhoneState getPhoneState() {
        return this.phoneState;
    }

    public void setAlertOpen(AlertDialog alert) {
        alertOpenActivity = alert;
    }

    public AlertDialog getAlertOpen() {
        return alertOpenActivity;
    }

    public void setAlertClose(AlertDialog alert) {
        alertCloseActivity = alert;
    }

    public AlertDialog getAlertClose() {
        return alertCloseActivity;
    }

    public PositionState getPositionState() {
        return positionState;
    }

    public void setPositionState(PositionState ps) {
        this.positionState = ps;
    }

    public boolean isFlagStatusCaduta() {
        return this.flagStatusCaduta;
    }

    public void setFlagStatusCaduta(boolean flagStatus) {
        this.flagStatusCaduta = flagStatus;
    }

    public boolean isFlagAttivaCaduta() {
        return this.flagAttivaCaduta;
    }

    public void setFlagAttivaCaduta(boolean flagCaduta) {
        this.flagAttivaCaduta = flagCaduta;
    }

    public ZaldetiaMainService getMainService() {
        return this.zaldetiaService;
    }

    public boolean isPhoneLineAvailable() {
        return this.isPhoneLineAvailable;
    }

    public void setPhoneLineAvailable(boolean status) {
        this.isPhoneLineAvailable = status;
    }

    /**
     * Callers must expect null when no screen has registered through setUpdateUI.
     */
    public updateUI getUiInterface() {
        return this.uiInterface;
    }

    public void setUpdateUI(updateUI iUpdateUI) {
        this.uiInterface = iUpdateUI;
    }

    public void setMainService(ZaldetiaMainService s) {
        this.zaldetiaService = s;
    }

    public void setSpeechServiceHelper(TextToSpeechServiceHelper instance) {
        this.textToSpeechServiceHelper = instance;
    }

    public TextToSpeechServiceHelper getSpeechServiceHelper() {
        return this.textToSpeechServiceHelper;
    }

    /**
     * The flag only changes through this setter, so it keeps its value until something sets it
     * again.
     */
    public void SetReceivedLocationProvidersChangedStatus(boolean status) {
        this.receivedLocationProvidersChanged = status;
    }

    public boolean GetReceivedLocationProvidersChangedStatus() {
        return receivedLocationProvidersChanged;
    }

    public void SetBeaconState(BeaconState status) {
        this.bs = status;
    }

    public BeaconState GetBeaconState() {
        return bs;
    }

    public boolean isOfflineLogout() {
        return this.offlineLogout;
    }

    /**
     * Stored as given and read back by isOfflineLogout; false until set.
     */
    public void setOfflineLogout(boolean status) {
        this.offlineLogout = status;
    }

    public String getIdutente() {
        return idutente;
    }

    public void setIdutente(String idutente) {
        this.idutente = idutente;
    }

    public String getIddispositivo() {
        return iddispositivo;
    }

    public void setIddispositivo(String iddispositivo) {
        this.iddispositivo = iddispositivo;
    }
}
