/*
 * Holds the app-wide tunable settings in one lazily created singleton. Private constants give the
 * defaults, and public mutable fields carry the current values. getVariabiliGlobali builds the
 * instance once under double-checked locking and copies every default into it before publishing
 * it. Callers then read and overwrite the fields directly on that shared instance, so a change
 * made anywhere is seen by later readers. Feature switches are int fields whose defaults are 0 or
 * 1, and thresholds and timings mix ints and floats.
 */
package it.zaldetia.gesiccontroller;

public class VariabiliGlobali
{
    /**
     * Volatile so that a thread reading a non-null istanza also sees every field written before
     * the assignment that published it; a plain field would let a thread see the reference ahead
     * of those writes.
     */
    private static volatile VariabiliGlobali istanza;

    /**
     * Private, so getVariabiliGlobali is the only place in this code that builds an instance, and
     * every field starts from the defaults below rather than Java zero values and nulls.
     */
    private VariabiliGlobali()
    {}


    //DEFINES di default variabili da settare:

    private static final int CENTIMERI_CADUTA_DEFAULT = 50;
    /**
     * Integer defaults for falls and timing. An int constant assigned to a float field, as the
     * fall-height default is, gets widened, so 50 becomes 50.0f.
     */
    private static final int IMMOBILITA_DOPO_CADUTA_SEC_DEFUALT = 20;
    private static final int IMMOBILITA_PERCENUTALE_INZIALE_SCARTO_CONTROLLO_FERMO = 25;
    private static final int ATTESA_IMVIO_ALLARME = 60;

    /**
     * Float defaults are copied unchanged into the matching float fields; the minimum and maximum
     * fall thresholds give a range of 5.0 to 27.44.
     */
    private static final float CADUTA_SOGLIA_MINIMA_DEFAULT = 5.0f;
    private static final float CADUTA_SOGLIA_MASSIMA_DEFAULT = 27.44f;
    private static final float GYRO_SOGLIA_MINIMA = 5.0f;
    private static final float DELTA_ANGOLI_MINIMO = 40.0f;
    private static final float SOGLIA_SQUOTIMENTO = 30.0f;
    private static final float VOLUME_ALLARME = 10.0f;
    private static final float ACCELERAZIONE_MIN_CADUTA = 2.5f;

    private static final int CADUTA_CAR_SPEED_DEFAULT = 40;
    private static final int TIMEOUT_STANDBY = 120;
    private static final int TIMEOUT_WAKE_UP = 5;
    /**
     * Switch defaults are 0 or 1, and only five start at 1: AUTO_ALARM_SEND_DEFAULT,
     * ENABLE_VOICE_START_STOP, ENABLE_BLUETOOTH, LOW_POWER_ENABLED and LOGOUT_APP_ENABLED.
     */
    private static final int AUTO_ALARM_SEND_DEFAULT = 1;
    private static final int MIN_DIST_ZONA_ROSSA_DEFAULT = 50; //in metri
    /**
     * 4200 ms is 4.2 seconds, and T_MODE_ADV_TIME below is 1.15 seconds.
     */
    private static final int MAX_DELAY_REFRESH_POSITION = 4200; //in millisecondi
    private static final int T_MODE_ADV_TIME = 1150; //in millisecondi
    private static final int DURATA_PAUSA_PRANZO = 60; //in minuti
    private static final int ENABLE_MULTIPLE_PHONE_CALLS = 0;
    private static final int DELAY_CONTROLLO_SQUOTIMENTO = 1;

    private static final int ENABLE_PAUSA_PRANZO = 0;
    private static final int ENABLE_ZONAGRUPPO = 0;
    private static final int ENABLE_TIMBRATURA = 0;
    private static final int ENABLE_VOICE_TIMBRATURA = 0;
    private static final int ENABLE_VOICE_START_STOP = 1;
    private static final int ENABLE_DESTINATARIO_SMS = 0;
    private static final int ENABLE_MITTENTE_SMS = 0;
    private static final int ENABLE_FIDELITAS = 0;
    private static final int ENABLE_DUAL_SIM = 0;
    private static final int MOVE_ALWAYS_ON = 0;
    private static final int RESET_MOVE_ENABLED = 0;
    private static final int ENABLE_PHONE_CALL = 0;
    private static final int ENABLE_MOVE_REMIND = 0;
    private static final int ENABLE_BLUETOOTH = 1;
    private static final int CHECK_MODE_AEREO = 0;
    /**
     * The only float among these switch defaults; it is copied into RiduzioneSensAccel as 0.2.
     */
    private static final float RIDUZIONE_SENSIBILITA_ACCELEROMETRO = 0.2f;

    private static final int SMS_ON_SERVER_ENABLED = 0;
    private static final int REFERENTE_ENABLED = 0;
    private static final int REFERENTE_MASTER_ENABLED = 0;
    private static final int REFERENTE_DELETE_ENABLED = 0;
    private static final int REFERENTE_AGGIUNGI_ENABLED = 0;

    //----- BLE DIRECTIVES -----//
    private static final int ENABLE_BLE = 0;
    /**
     * Every BLE switch starts at 0, so BLE behaviour that reads these fields stays off until a
     * caller overwrites them.
     */
    private static final int ENABLE_BLE_BUTTON = 0;
    private static final int ENABLE_BLE_BUTTON_LONG = 0;
    private static final int ENABLE_BLE_ACCEL1 = 0;
    private static final int ENABLE_BLE_ACCEL2 = 0;
    /**
     * The RSSI threshold and hysteresis are stored as positive integers, 85 and 25; this class
     * only copies them into SogliaBleRssiBeep and SogliaBleRssiIsteresi.
     */
    private static final int SOGLIA_RSSI_BEEP  = 85;
    private static final int SCAN_RSSI_PERIOD  = 200;
    private static final int SOGLIA_RSSI_ISTERESI  = 25;
    /**
     * These products are evaluated at compile time: 1000 * 60 * 5 is 300000 and 1000 * 60 * 10 is
     * 600000. Read as milliseconds, they are five and ten minutes, and both fit easily in an int.
     */
    private static final int SCAN_BLE_TIMEOUT  = 1000 * 60 * 5;
    private static final int SCAN_BATTERY_PERIOD  = 1000 * 60 * 10;
    private static final int TIME_BLE_IMMOBILE = 1000;
    private static final int SCAN_IMMOBILE_PERIOD  = 1000;
    /**
     * The fast and slow broadcasting defaults differ by a factor of ten, 1600 against 16000.
     */
    private static final int BROADCASTING_FAST  = 1600;
    private static final int BROADCASTING_SLOW  = 16000;
    private static final int FAST_AVERAGE  = 1;
    private static final int PESO_AVERAGE  = 2;
    private static final String BLE_PASSWORD  = "meeble";
    private static final String BLE_MOVE_ADDRESS  = "";
    private static final int LOW_POWER_ENABLED  = 1;

    /**
     * The low and high motion-detection levels form the pair 7 and 110, copied into
     * MDetectLevelLow and MDetectLevelHight.
     */
    private static final int MOTION_DETECT_LEVEL_LOW    = 7;
    private static final int MOTION_DETECT_LEVEL_HIGHT  = 110;
    private static final int LOGOUT_APP_ENABLED = 1;
    private static final int ESCAPE_ENABLED = 0;

    private static final int PREPOSTO_ENABLED = 0;

    private static final int DELAY_CHIUSURA_MODALE = 0;

//--------------------------------------------------------------------------------------------------------------


////++++++++++++++++++++++++++++++++  DICHIARAZIONE VARIABILI +++++++++++++++++++++++++++
////++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    //Variabili Globali
    public float cadutaMetri;
    public int cadutaImmobilitaSec;
    public int attesaInvioAllarme_sec; //tempo di attesa prima dell'invio dell'allarme (secondi)
    public float cadutaSogliaMinima; //Rad/sec
    public float cadutaSogliaMassima; //Rad/sec
    public int cadutaSpeedCar;
    public int timeoutStandby_sec;
    public int timeoutWakeUp_sec;
    public float sogliaSquotimento;
    public int percScartoCtrlFermo; //percentuale di oscillazione
    public float accMinCaduta;
    public float deltaAngoli;
    public float gyroSogliaMinima; //Rad/sec
    public int delayControlloSquotimento; //in secondi
    /**
     * Each field here is public and has no accessor or lock. A write made after construction is
     * therefore a plain field write, and other threads see it only under ordinary Java memory
     * rules.
     */
    public int AutoAlarmSendEnabled; /* Invio automatico del messaggio di allarme */
    public int MinDistZonaRossa; /* minima distanza dalla zona rossa, sotto la quale non viene scatentato l'allarme*/
    public int MaxDelayRefreshPosition;
    public int EnableVoiceStartStop;
    public int DelayChiusuraModale;
    public int EnableBluetooth;
    public int EnableTimbratura;
    public int EnableVoiceTimbratura;
    public int EnableZonaGruppo;
    public int EnableDestinatarioSMS;
    public int EnableMittenteSMS;
    public int EnablePausaPranzo;
    public int DurataPausaPranzo;
    public int EnablePhoneCall;
    public int EnableMultiplePhoneCalls;
    public int EnableDualSim;
    public int AlwaysOn;
    public float VolumeAllarme;
    public float RiduzioneSensAccel;
    public int CheckModAereo;
    public int EnableMoveRemind;
    public int LogoutAppEnabled;
    public int ResetMoveEnabled;

    //----- BLE VARIABILI -----//
    public int EnableBle;
    public int EnableBleAccel1;
    public int EnableBleAccel2;
    public int EnableBleButton;
    public int EnableBleButtonLong ;
    public int SogliaBleRssiBeep;
    public int ScanBleRssiPeriod;
    public int SogliaBleRssiIsteresi;
    public int ScanBleTimeout;
    public int ScanBleBatteryPeriod;
    public int TimeBleImmobile;
    public int ScanBleImmobilePeriod;
    public int BroadcastingFast;
    public int BroadcastingSlow;
    public int FastAverage;
    public int PesoAverage;
    public String blePassword;
    public String bleMoveAddress;
    public int LowPowerEnabled;
    public int MDetectLevelLow;
    public int MDetectLevelHight;
    public int EnableFidelitas;
    public int SmsOnServerEnabled;

    public int ReferenteEnabled;
    public int RefMasterEnabled;
    public int RefDeleteEnabled;
    public int RefAggiungiEnabled;

    public int TModeAdvTime;
    public int EscapeEnabled;
    public int Preposto;

    /**
     * Returns the one shared instance. The first null check reads the volatile field once into
     * result, so after creation the common path costs a single volatile read and takes no lock. On
     * a miss it locks on the class object and reads istanza again, because another thread may have
     * created the instance while this one waited. Without that second check, two instances could
     * be built and one caller's changes lost.
     */
    public static VariabiliGlobali getVariabiliGlobali()
    {
        VariabiliGlobali result = istanza;
        if (result == null)
        {
            synchronized (VariabiliGlobali.class)
            {
                result = istanza;
                if (result == null)
                {
                    // The new instance is filled entirely through the local result; istanza stays
                    // null until every default has been copied.
                    result = new VariabiliGlobali();
                    //Global variables initializations
                    result.cadutaMetri = CENTIMERI_CADUTA_DEFAULT;
                    result.cadutaImmobilitaSec = IMMOBILITA_DOPO_CADUTA_SEC_DEFUALT;
                    result.attesaInvioAllarme_sec = 60;
                    result.cadutaSogliaMinima = CADUTA_SOGLIA_MINIMA_DEFAULT; //Rad/sec
                    result.cadutaSogliaMassima = CADUTA_SOGLIA_MASSIMA_DEFAULT; //Rad/sec
                    result.cadutaSpeedCar = CADUTA_CAR_SPEED_DEFAULT;
                    result.timeoutStandby_sec = TIMEOUT_STANDBY;
                    result.timeoutWakeUp_sec = TIMEOUT_WAKE_UP;
                    result.sogliaSquotimento = SOGLIA_SQUOTIMENTO;
                    result.percScartoCtrlFermo = IMMOBILITA_PERCENUTALE_INZIALE_SCARTO_CONTROLLO_FERMO;
                    result.accMinCaduta = ACCELERAZIONE_MIN_CADUTA;
                    result.deltaAngoli = DELTA_ANGOLI_MINIMO;
                    result.gyroSogliaMinima = GYRO_SOGLIA_MINIMA; //Rad/sec
                    result.delayControlloSquotimento = DELAY_CONTROLLO_SQUOTIMENTO; //SEC
                    result.AutoAlarmSendEnabled = AUTO_ALARM_SEND_DEFAULT;
                    result.MinDistZonaRossa = MIN_DIST_ZONA_ROSSA_DEFAULT;
                    result.MaxDelayRefreshPosition = MAX_DELAY_REFRESH_POSITION;
                    result.EnableVoiceStartStop = ENABLE_VOICE_START_STOP;
                    result.DelayChiusuraModale = DELAY_CHIUSURA_MODALE;
                    result.EnableBluetooth = ENABLE_BLUETOOTH;
                    result.EnableTimbratura = ENABLE_TIMBRATURA;
                    result.EnableVoiceTimbratura = ENABLE_VOICE_TIMBRATURA;
                    result.EnableZonaGruppo = ENABLE_ZONAGRUPPO;
                    result.EnableDestinatarioSMS = ENABLE_DESTINATARIO_SMS;
                    result.EnableMittenteSMS = ENABLE_MITTENTE_SMS;
                    result.EnablePausaPranzo = ENABLE_PAUSA_PRANZO;
                    result.DurataPausaPranzo = DURATA_PAUSA_PRANZO;
                    result.EnablePhoneCall = ENABLE_PHONE_CALL;
                    result.EnableMultiplePhoneCalls = ENABLE_MULTIPLE_PHONE_CALLS;
                    // In the BLE group each default is copied one to one, including the two String
                    // values for blePassword and bleMoveAddress.
                    result.EnableBle                = ENABLE_BLE;
                    result.EnableBleButton          = ENABLE_BLE_BUTTON;
                    result.EnableBleButtonLong      = ENABLE_BLE_BUTTON_LONG;
                    result.EnableBleAccel1          = ENABLE_BLE_ACCEL1;
                    result.EnableBleAccel2          = ENABLE_BLE_ACCEL2;
                    result.SogliaBleRssiBeep        = SOGLIA_RSSI_BEEP;
                    result.SogliaBleRssiIsteresi    = SOGLIA_RSSI_ISTERESI;
                    result.ScanBleTimeout           = SCAN_BLE_TIMEOUT;
                    result.ScanBleBatteryPeriod     = SCAN_BATTERY_PERIOD;
                    result.ScanBleRssiPeriod        = SCAN_RSSI_PERIOD;
                    result.ScanBleImmobilePeriod    = SCAN_IMMOBILE_PERIOD;
                    result.TimeBleImmobile          = TIME_BLE_IMMOBILE;
                    result.BroadcastingFast         = BROADCASTING_FAST;
                    result.BroadcastingSlow         = BROADCASTING_SLOW;
                    result.FastAverage              = FAST_AVERAGE;
                    result.PesoAverage              = PESO_AVERAGE;
                    result.blePassword              = BLE_PASSWORD;
                    result.bleMoveAddress           = BLE_MOVE_ADDRESS;
                    result.LowPowerEnabled          = LOW_POWER_ENABLED;
                    result.TModeAdvTime             = T_MODE_ADV_TIME;
                    result.MDetectLevelLow          = MOTION_DETECT_LEVEL_LOW;
                    result.MDetectLevelHight        = MOTION_DETECT_LEVEL_HIGHT;
                    result.EnableFidelitas          = ENABLE_FIDELITAS;
                    result.AlwaysOn                 = MOVE_ALWAYS_ON;
                    result.EnableDualSim            = ENABLE_DUAL_SIM;
                    result.VolumeAllarme            = VOLUME_ALLARME;
                    result.RiduzioneSensAccel       = RIDUZIONE_SENSIBILITA_ACCELEROMETRO;
                    result.CheckModAereo            = CHECK_MODE_AEREO;
                    result.EnableMoveRemind         = ENABLE_MOVE_REMIND;
                    result.LogoutAppEnabled         = LOGOUT_APP_ENABLED;
                    result.ResetMoveEnabled         = RESET_MOVE_ENABLED;
                    result.SmsOnServerEnabled       = SMS_ON_SERVER_ENABLED;
                    result.ReferenteEnabled         = REFERENTE_ENABLED;
                    result.RefMasterEnabled         = REFERENTE_MASTER_ENABLED;
                    result.RefDeleteEnabled         = REFERENTE_DELETE_ENABLED;
                    result.RefAggiungiEnabled       = REFERENTE_AGGIUNGI_ENABLED;
                    result.EscapeEnabled            = ESCAPE_ENABLED;
                    result.Preposto                 = PREPOSTO_ENABLED;
                    // Publishing last matters: the volatile write orders all the field assignments
                    // above before it. Any thread that later sees a non-null istanza therefore
                    // sees these defaults and not zero values.
                    istanza = result;
                }
            }
        }
        // Returns the local rather than rereading istanza, which saves a second volatile read on
        // the fast path.
        return result;
    }



//++++++++++++++++++++++++++++++++ FINE DICHIARAZIONE VARIABILI +++++++++++++++++++++++++++
//++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++


}
