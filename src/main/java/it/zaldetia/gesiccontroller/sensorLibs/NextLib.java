/*
 * Singleton that checks for Bluetooth LE, scans for nearby devices while a pick-list dialog fills
 * up, opens a GATT connection to the chosen device, and reads sensor characteristics from one
 * service. Each reply is decoded to a number, converted to the chosen unit, and passed both to the
 * NEXTInterface listener and out as a broadcast Intent. Callers must use getInstance, setView and
 * setInterface before start. After connected() fires they may call the read methods, which block
 * until the GATT read callback answers. The wait uses the shared lock readlock and the flag
 * inlettura. Unit choices are kept in fields that are read when the reply is decoded.
 */
package it.zaldetia.gesiccontroller.sensorLibs;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class NextLib {


    /**
     * Milliseconds, as Handler.postDelayed expects, so each scan is stopped 10 seconds after it
     * starts.
     */
    private static final long SCAN_PERIOD = 10000;
    private BluetoothAdapter mBluetoothAdapter;

    private static NextLib instance = null;
    /**
     * vista is used only for runOnUiThread. contesto supplies the Bluetooth service, the dialog,
     * the list adapter and the broadcasts, so both must be set before start.
     */
    private Activity vista;
    private Context contesto;
    private boolean BLEdisponibile;
    /**
     * True only once start has found an enabled adapter; cleared again by disconnect.
     */
    private boolean blattivo;

    /**
     * Error codes passed to NEXTInterface.errore together with a message from errors.
     */
    int ERROREBLE = 1;

    int ERROREATTIVAZIONE = 2;

    /**
     * Used only as a monitor object for the read handshake and never started; a new one is made
     * each time the sensor service is discovered.
     */
    private Thread readlock;

    /**
     * While false, both scan paths report every advertising device; when true, only devices
     * advertising servizioUUID are reported.
     */
    private boolean filtrauuid = false;

     /**
      * Service UUID followed by its characteristic UUIDs. Each read method passes one of them to
      * leggiCaratteristica, and elaboraValori matches the reply's UUID against the same strings.
      */
     private static final String servizioUUID = "F000AA00-0451-4000-B000-F95C30DCA34B";
    private static final String tempambienteUUID = "F000AA01-0451-4000-B000-F95C30DCA34B";
    private static final String umiditaUUID = "F000AA02-0451-4000-B000-F95C30DCA34B";
    private static  final String pressioneUUID = "F000AA03-0451-4000-B000-F95C30DCA34B";
    private static final String coUUID = "F000AA04-0451-4000-B000-F95C30DCA34B";
    private static final String temperaturairUUID = "F000AA05-0451-4000-B000-F95C30DCA34B";
    private static final String luxUUID = "F000AA06-0451-4000-B000-F95C30DCA34B";
    private static final String uvUUID = "F000AA07-0451-4000-B000-F95C30DCA34B";
    private static final String allsensorUUID = "F000AA08-0451-4000-B000-F95C30DCA34B";

    /**
     * Intent actions sent by notificaBroadcast, which carries the value in the extra "valore" and
     * the unit code in the extra "misura".
     */
    public static final String NOTIFICATEMPERATURA = "NOTIFICATEMPERATURA";
    public static final String NOTIFICAUMIDITA = "NOTIFICAUMIDITA";
    public static final String NOTIFICAQUALITAARIA = "NOTIFICAQUALITAARIA";
    public static final String NOTIFICATEMPERATURACORPO = "NOTIFICATEMPERATURACORPO";
    public static final String NOTIFICATEMPERATURAOGGETTO = "NOTIFICATEMPERATURAOGGETTO";
    public static final String NOTIFICAPRESSIONE = "NOTIFICAPRESSIONE";
    public static final String NOTIFICAULTRAVIOLET = "NOTIFICAULTRAVIOLET";
    public static final String NOTIFICALIGHTINTENSITY = "NOTIFICALIGHTINTENSITY";
    public static final String NOTIFICAALCOOL = "NOTIFICAALCOOL";
    public static final String NOTIFICAALTITUDINE = "NOTIFICAALTITUDINE";

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * Unit codes stored by the read methods and compared in elaboraValori. Temperatures use 0 to
     * 2, pressure 10 to 12 and length 20 to 21. Any other code leaves the base unit (Celsius,
     * pascals or metres).
     */
    public static class misure{
        public static int CELSIUS = 0;
        public static int KELVIN = 1;
        public static int PASCALS = 10;
        public static int FAHRENHEIT = 2;
        public static int MT = 20;
        public static int ATM = 11;
        public static int FT = 21;
        public static int TORR = 12;

    }

    /**
     * The unit last requested for each reading. It is read only when the reply is decoded, so a
     * second request made before the reply arrives changes how the first reply is converted.
     */
    private int misuratemperatura;
    private int misuratemperaturair;
    private int misuraaltezza;
    private int misurapressione;







    /**
     * Pressure and altitude share one characteristic; this flag decides whether its reply is
     * reported as pressure (false) or as altitude (true).
     */
    private boolean checkaltitudine;
    private boolean connesso = false;
    private boolean debug = false;
    private BluetoothLeScanner mLEScanner;
    private ScanCallback scansioneAttiva;
    /**
     * lista1 holds devices in the same order as the labels in the adapter lista, so a tapped
     * dialog row index selects the matching device.
     */
    private ArrayList<BluetoothDevice> lista1;
    private ArrayAdapter<String> lista;
    private BluetoothGatt GattServer;
    private List<BluetoothGattService> services;
    /**
     * True while a characteristic read is outstanding; written and waited on under readlock.
     */
    private boolean inlettura = false;
    private boolean stoLeggendo = false;
    private BluetoothGattService servizio;

    private boolean stoScansionando;

    private NEXTInterface interfaccia;

    /**
     * Listener callbacks. connected() runs on its own thread, and the reading callbacks run from
     * onCharacteristicRead after unit conversion.
     */
    public interface NEXTInterface{
        public void connected();
        public void lost();
        public void temperatureRead(double temperature);
        public void umidityRead(double umidity);
        public void pressureRead(double pressure);
        public void luxRead(double lux);
        public void uvRead(double uv);
        public void altitudeRead(double altitude);
        public void coRead(double co);
        public void disconnected();
        public void batteryRead(double battery);
        public void irTemperatureRead(double irtemperatura);
        public void errore(int codice,String messaggio);
    }

    private static int CONNECTED = 5;

    /**
     * Messages sent with the error codes. These are public non-final statics, so they can be
     * replaced with translated text.
     */
    public static class errors{

        public static String deviceconnected = "Device is connected";
        public static String devicelost = "Device lost connection";
        public static String disconnect = "Device disconnected";

        public static String bluetoothoff = "Bluetooth off";
        public static String errorble = "BLE Not supported";


    }

    /**
     * Dialog labels read by mostraScelta; changes take effect the next time the dialog is built.
     */
    public static class testi{
        public static String scan = "Rescan";
        public static String cancel = "Cancel";
        public static String selectdevice = "Select a device";

    }


    public NextLib() {
        System.out.println("Salve sono il costruttore ");
    }

    /**
     * Creates the shared instance lazily on first call and returns the same object afterwards.
     */
    public static NextLib getInstance() {
        if (instance == null) {
            instance = new NextLib();
        }
        return instance;
    }

    public void setView(Activity vista,Context contesto){
        this.vista =vista;
        this.contesto = contesto;
    }

    public void setInterface(NEXTInterface interfaccia){
        this.interfaccia = interfaccia;
    }

    /**
     * Clearing servizio turns every public read method into a no-op until services are discovered
     * again.
     */
    public void disconnect(){
        blattivo = false;
        servizio = null;
        if(GattServer != null){
           GattServer.close();
        }
        if(interfaccia != null){
            interfaccia.disconnected();
        }
    }

    /**
     * Three outcomes: no BLE feature gives ERROREBLE; a missing or disabled adapter gives
     * ERROREATTIVAZIONE; otherwise the device list is reset, the dialog is shown and a 10-second
     * scan starts.
     */
    public void start(){

        BLEdisponibile = false;
        if(controlloBLE() == false){

            interfaccia.errore(ERROREBLE,errors.errorble);

        }else{

            BLEdisponibile = true;

            final BluetoothManager bluetoothManager = (BluetoothManager) contesto.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            blattivo = false;
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                if(interfaccia != null){
                    interfaccia.errore(ERROREATTIVAZIONE,errors.bluetoothoff);
                }
            }else{

                blattivo = true;
                // Reset before mostraScelta creates a fresh adapter, so the device list and the
                // label list both start empty together.
                lista1 = new ArrayList<>();
                mostraScelta();

                scansione(true);

            }
        }

    }

    /**
     * Returns false either when no context has been set or when the package manager lacks the BLE
     * feature.
     */
    public boolean controlloBLE(){
        boolean risultato = false;
        if(contesto != null){
            if (contesto.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                risultato = true;
            }
        }else{
            if(debug) System.out.println("Contesto non definito");
        }
     return risultato;
    }



    public void readAll(){
        if(servizio != null){
            leggiCaratteristica(servizio.getCharacteristic(UUID.fromString(allsensorUUID)));
        }
    }

    /**
     * Stores the unit code first, because elaboraValori uses whatever code is stored when the
     * reply arrives.
     */
    public void readTemperature(int TIPO){
        misuratemperatura = TIPO;
        if(servizio != null){
            leggiCaratteristica(servizio.getCharacteristic(UUID.fromString(tempambienteUUID)));
        }
    }

    public void readTemparatureIR(int TIPO){
        misuratemperaturair = TIPO;
        if(servizio != null){
            leggiCaratteristica(servizio.getCharacteristic(UUID.fromString(temperaturairUUID)));
        }
    }

    public void readHumidity(){
        if(servizio != null){
            leggiCaratteristica(servizio.getCharacteristic(UUID.fromString(umiditaUUID)));
        }
    }

    /**
     * Reads the same characteristic as readAltitude; clearing checkaltitudine makes the reply be
     * reported as pressure.
     */
    public void readPressure(int TIPO){
        checkaltitudine = false;
        misurapressione = TIPO;
        if(servizio != null){
            leggiCaratteristica(servizio.getCharacteristic(UUID.fromString(pressioneUUID)));
        }
    }

    /**
     * Setting checkaltitudine routes the pressure reply into the altitude formula in
     * elaboraValori.
     */
    public void readAltitude(int TIPO){
        checkaltitudine = true;
        misuraaltezza = TIPO;
        if(servizio != null){
            leggiCaratteristica(servizio.getCharacteristic(UUID.fromString(pressioneUUID)));
        }
    }

    public void readGas(){
        if(servizio != null){
            leggiCaratteristica(servizio.getCharacteristic(UUID.fromString(coUUID)));
        }
    }

    public void readLux(){
        if(servizio != null){
            leggiCaratteristica(servizio.getCharacteristic(UUID.fromString(luxUUID)));
        }
    }

    public void readUV(){
        if(servizio != null){
            leggiCaratteristica(servizio.getCharacteristic(UUID.fromString(uvUUID)));
        }
    }
    private void readALL() {

        leggiCaratteristica(servizio.getCharacteristic(UUID.fromString(allsensorUUID)));
    }


    // Waits on readlock until onCharacteristicRead signals the read is done
    private void leggiCaratteristica(final BluetoothGattCharacteristic caratteristica) {
        // Set before the worker starts, so a quick failure in the worker that clears the flag
        // cannot be overwritten afterwards.
        inlettura = true;
        // When the characteristic is null or readCharacteristic returns false, no read callback
        // will follow. In that case the worker clears the flag itself so the caller does not wait
        // forever.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (caratteristica == null || !GattServer.readCharacteristic(caratteristica)) {
                    synchronized(readlock) {
                        inlettura = false;
                        readlock.notifyAll();
                    }
                }
            }
        }).start();
        // The flag is tested again after every wake-up, so only clearing inlettura
        // ends the wait, not a stray notify.
        // readlock is created only in onServicesDiscovered, right after servizio is set, and
        // the public read methods reach here only once servizio is set.
        synchronized(readlock) {
            while (inlettura) {
                try {
                    readlock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * With enable true, a scan starts and a stop is scheduled after SCAN_PERIOD; with false, the
     * scan stops now. API 21 and later use BluetoothLeScanner, and older versions use the
     * adapter's startLeScan.
     */
    private void scansione(final boolean enable) {
        // Used only by the pre-Lollipop path when filtrauuid is set.
        UUID[] uuids = new UUID[1];
        uuids[0] = UUID.fromString(servizioUUID);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {


            if(debug) System.out.println("Nuovo callback");
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode( ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();
            List<ScanFilter> list = new ArrayList<>();
            ScanFilter nextservizio = new ScanFilter.Builder()
                            .setServiceUuid(new ParcelUuid(UUID.fromString(servizioUUID)))
                                .build();
            // An empty filter list makes the scanner report every advertisement.
            if(filtrauuid) list.add(nextservizio);

                // Each result, single or batched, goes to componiLista, which drops addresses
                // already listed. The callback object is new on every call.
                final ScanCallback mScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        BluetoothDevice nextdevice = result.getDevice();
                        componiLista(nextdevice);
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        for (ScanResult sr : results) {
                            BluetoothDevice nextdevice = sr.getDevice();
                            componiLista(nextdevice);
                        }
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                    }
                };
                if (enable) {
                    // new Handler() binds to the calling thread's Looper, so this needs a thread
                    // that has one, such as the UI thread that runs the dialog buttons.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stoScansionando = false;
                            mLEScanner.stopScan(mScanCallback);
                        }
                    }, SCAN_PERIOD);
                    stoScansionando = true;

                    // Kept so a later call with enable false can stop the same callback object; a
                    // freshly created callback would not match the running scan.
                    scansioneAttiva = mScanCallback;
                    mLEScanner.startScan(list, settings, mScanCallback);
                } else {
                    stoScansionando = false;
                    if (scansioneAttiva != null) mLEScanner.stopScan(scansioneAttiva);
                }

        }else{

            if(debug) System.out.println("Vecchio callback");
            final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,byte[] scanRecord) {
                    componiLista(device);
                }

            };

            // Same timed start and stop as above, using the older adapter API.
            if (enable) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stoScansionando = false;
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                }, SCAN_PERIOD);
                stoScansionando = true;
                if(filtrauuid){
                    mBluetoothAdapter.startLeScan(uuids, mLeScanCallback);
                }else{
                    mBluetoothAdapter.startLeScan( mLeScanCallback);
                }

            } else {
                stoScansionando = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }

        }

    }

    /**
     * GATT event handler. A connection triggers service discovery; finding the sensor service
     * marks the device as connected and makes a new lock; each read reply releases the waiting
     * reader and is then decoded.
     */
    private final BluetoothGattCallback deviceCallBack = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int OLDSTATO, int STATO) {
            if(debug)System.out.println("OLD STATO "+ OLDSTATO + " STATO "+ STATO);

             if (STATO == BluetoothProfile.STATE_CONNECTED) {

                 gatt.discoverServices();

            }
             if (STATO == BluetoothProfile.STATE_DISCONNECTED) {
                 if(debug) System.out.println("Connessione PERSA");
                 if(interfaccia != null){
                     interfaccia.lost();
                 }
                 connesso = false;

             }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if(debug) System.out.println("servizi scoperti");
                // Null when the device lacks the sensor service; then connected() is never called
                // and the read methods stay no-ops.
                servizio=gatt.getService(UUID.fromString(servizioUUID));
                if (servizio!=null){
                    connesso = true;
                    readlock = new Thread();
                    if(interfaccia != null){
                        // Running connected() on its own thread lets the listener call the
                        // blocking read methods there without holding up this callback's thread.
                        final NEXTInterface ricevente = interfaccia;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ricevente.connected();
                            }
                        }).start();
                    }
                }

            }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            UUID uuis = characteristic.getUuid();
            if(debug) System.out.println("LETTURA  "+uuis);
            // Every read result clears inlettura and wakes the thread blocked in
            // leggiCaratteristica. The waiter is released before the value is decoded.
            synchronized(readlock) {
                inlettura = false;
                readlock.notifyAll();
            }
            // A failed read still released the waiter above; only the decoding and reporting are
            // skipped.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if(debug) System.out.println("CARACTERISTIC " + characteristic.getUuid() + " VALUE : "+ Arrays.toString(characteristic.getValue()));

                if(debug) System.out.println(characteristic.getValue());

                long valore = convertiBYTE(characteristic.getValue());
                if(debug) System.out.println("DECIMAL  FOR " + characteristic.getUuid() + " VALUE  : " + valore);

                UUID caratteristicauuid = characteristic.getUuid();
                elaboraValori(valore,caratteristicauuid);
            }else{
                if(debug) System.out.println("Errore "+uuis);
            }
        }
    };

    /**
     * Any earlier connection is closed first. autoConnect true lets Android connect whenever the
     * device becomes available instead of failing at once.
     */
    private void dispositivoSelezionato( final BluetoothDevice device){
        if(GattServer != null){
            GattServer.close();
        }
        GattServer = device.connectGatt(contesto , true, deviceCallBack);

    }

    /**
     * Broadcasts the value as a double extra, with the unit code as an int extra; readings without
     * units send 0.
     */
    private void notificaBroadcast(String azione,double valore,int MISURA){
        Intent intent = new Intent(azione);
        intent.putExtra("valore",valore);
        intent.putExtra("misura",MISURA);
        contesto.sendBroadcast(intent);
    }

    /**
     * Every raw value is divided by 10. For example, raw 235 gives 23.5 °C, 74.3 °F (1.8 × 23.5 +
     * 32) or 296.65 K. The listener gets temperature, pressure, altitude and IR values cast to
     * float, and the other readings as full doubles.
     */
    private void elaboraValori(long VALORE, UUID CARATTERISTICA){
        if(CARATTERISTICA.equals(UUID.fromString(tempambienteUUID))){
            double temperatura = VALORE / 10.0;
            if(misuratemperatura == misure.FAHRENHEIT){
                temperatura = 1.8 * temperatura ;
                temperatura = temperatura + 32;
            }else if(misuratemperatura == misure.KELVIN){
                temperatura = temperatura + 273.15;
            }
            if(interfaccia != null){
                interfaccia.temperatureRead((float) temperatura);
            }
            notificaBroadcast(NOTIFICATEMPERATURA, temperatura,misuratemperatura);


        }
        if(CARATTERISTICA.equals(UUID.fromString(umiditaUUID))){
            double umidita = VALORE/10.0;
            if(interfaccia != null){
                interfaccia.umidityRead(umidita);
            }
            notificaBroadcast(NOTIFICAUMIDITA, umidita,0);

        }
        if(CARATTERISTICA.equals(UUID.fromString(pressioneUUID))){
            // The value is in pascals after dividing by 10. For example, raw 1013250 gives 101325
            // Pa, which is 1.0 atm or 760 torr.
            double pressione = VALORE/10.0;
            if(checkaltitudine == false) {
                if (misurapressione == misure.ATM) {
                    pressione = pressione * 9.86923267e-06;
                } else if (misurapressione == misure.TORR) {
                    pressione = pressione * 0.0075006375541921;
                }
                if (interfaccia != null) {
                    interfaccia.pressureRead((float) pressione);
                }
                notificaBroadcast(NOTIFICAPRESSIONE, pressione, misurapressione);
            }else{
                // Standard barometric formula h = 44330.77 × (1 − (p / 101326)^0.1902632). For
                // example, 89876 Pa gives about 1000 m, and divided by 0.3048 about 3281 ft. The
                // float casts limit precision.
                double altitudine = (float)((1.0 - Math.pow((float)(pressione / 101326.0), 0.1902632)) * 44330.77);
                if(misuraaltezza == misure.FT){
                    altitudine = altitudine / 0.3048;
                }
                if(interfaccia != null){
                    interfaccia.altitudeRead((float) altitudine);
                }
                notificaBroadcast(NOTIFICAALTITUDINE, altitudine,misuraaltezza);
            }

        }
        // Gas reading: the raw value divided by 10 with unit code 0 and no conversion.
        if(CARATTERISTICA.equals(UUID.fromString(coUUID))){
            if(interfaccia != null){
                interfaccia.coRead(VALORE/10.0);
            }
            notificaBroadcast(NOTIFICAQUALITAARIA, VALORE/10.0,0);

        }
        // Converted like ambient temperature, then sent under both the body and the object action
        // with the same value and unit.
        if(CARATTERISTICA.equals(UUID.fromString(temperaturairUUID))){
            double value = (double) VALORE / 10;
            if (misuratemperaturair == misure.FAHRENHEIT) {
                value = value * 1.8;
                value = value + 32;
            } else if (misuratemperaturair == misure.KELVIN) {
                value = value + 273.15;
            }

            if (interfaccia != null) {
                interfaccia.irTemperatureRead((float) value);
             }
            notificaBroadcast(NOTIFICATEMPERATURACORPO, value, misuratemperaturair);
            notificaBroadcast(NOTIFICATEMPERATURAOGGETTO, value, misuratemperaturair);


        }
        if(CARATTERISTICA.equals(UUID.fromString(luxUUID))){
            double lux = (double)VALORE/10;
            if(interfaccia != null){
                interfaccia.luxRead(lux);
            }
            notificaBroadcast(NOTIFICALIGHTINTENSITY, lux,0);

        }
        if(CARATTERISTICA.equals(UUID.fromString(uvUUID))){
            double value = (double) VALORE/10;
            if(interfaccia != null){
                interfaccia.uvRead(value);
            }
            notificaBroadcast(NOTIFICAULTRAVIOLET, value,0);

        }
    }

    /**
     * The bytes are reversed. Each byte, read unsigned, is written as two hex digits, joined to
     * the rest and parsed as hexadecimal. Example: {0xEB, 0x00} becomes {0x00, 0xEB}, then
     * "00eb", then 235. An empty array leaves the string empty, and parseLong then throws
     * NumberFormatException.
     */
    private long convertiBYTE(byte[] value) {
        // reverse works in place, so the caller's array is itself reversed.
        value = reverse(value);
        String valore = "" ;
        if(debug) System.out.println("Valore HEX"+valore);
        String parte ="";
        for(int i = 0; i < value.length;i++){
            int nextControl = value[i] & 0xFF;
            if(debug)System.out.println(" POS : "+ i + " VALORE: "+nextControl );
            parte =  parte + String.format("%02x", nextControl);
        }
        if(debug)System.out.println("STRING VAL  "+ parte  );
        // Up to 7 bytes always parse. With 8 bytes, a top byte of 0x80 or more exceeds
        // Long.MAX_VALUE, and parseLong throws NumberFormatException.
        long valoreDecim = Long.parseLong(parte, 16);
        return  valoreDecim;
    }

    /**
     * Swaps ends inward in place and returns the same array. For example, {1,2,3} becomes {3,2,1}.
     * Null returns null, and arrays of length 0 or 1 are unchanged.
     */
    public static byte[] reverse(byte[] a) {
        // check corner cases
        if (a == null)
            return null;
        int high = a.length - 1;
        int low = 0;
        while (high > low) {
            byte temp = a[high];
            a[high] = a[low];
            a[low] = temp;
            high--;
            low++;
        }
        return a;
    }


    /**
     * Adds a device only if its address is not already in lista1. Setting ciclo to the list size
     * ends the search at the first match. The device goes into lista1 and its label into lista at
     * the same position, and the adapter refresh runs on the UI thread.
     */
    private void componiLista(final BluetoothDevice nextdevice) {
        boolean fatto = false;
        String nextdev = nextdevice.getAddress().toString();
        if(nextdev.length() > 1){
            int ciclo = 0;
            while (ciclo < lista1.size()){
                if(lista1.get(ciclo).getAddress().equals(nextdev)){
                    fatto =true;
                    ciclo = lista1.size();
                }else{
                    ciclo++;
                }
            }
            if(fatto == false){
                lista1.add(nextdevice);
                lista.add(nextdevice.getName() + " " + nextdev);
                vista.runOnUiThread(new Runnable() {
                    public void run() {
                        lista.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Builds the device dialog around an empty adapter that componiLista fills during the scan.
     * Cancel stops the scan and closes the dialog. Rescan stops, clears both lists, restarts the
     * scan and shows a new dialog. Tapping a row stops the scan and connects to the device at that
     * index in lista1.
     */
    private void mostraScelta(){
        lista = new ArrayAdapter<String>(contesto,android.R.layout.select_dialog_singlechoice);
        final CustomAlertDialogBuilder builderSingle = new CustomAlertDialogBuilder(
                contesto);
        builderSingle.setTitle(testi.selectdevice);
        builderSingle.setNegativeButton(testi.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        scansione(false);
                        lista1 = new ArrayList<>();
                    }
                });
        builderSingle.setPositiveButton(testi.scan,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stopping before clearing, and clearing before restarting, keeps results
                        // of the old scan out of the new list.
                        scansione(false);
                        dialog.dismiss();
                        lista1 = new ArrayList<>();
                        lista.clear();
                        scansione(true);
                        // Each show() on CustomAlertDialogBuilder creates a new dialog, so the
                        // builder can be shown again after dismiss.
                        builderSingle.show();
                    }
                });
        builderSingle.setAdapter(lista,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        scansione(false);
                        dispositivoSelezionato(lista1.get(which));
                    }
                });
        // Shown through runOnUiThread because start may be called from a thread other than the UI
        // thread.
        vista.runOnUiThread(new Runnable() {
            public void run() {
                builderSingle.show();
            }
        });
    }

    public void checkBattery(){

    }


    /**
     * Builder that keeps button texts and listeners itself. show() attaches each listener straight
     * to the button view after the dialog is visible, bypassing AlertDialog's automatic dismiss on
     * button clicks. Listeners must call dismiss themselves, as the ones in mostraScelta do.
     */
    public class CustomAlertDialogBuilder extends AlertDialog.Builder{
        private DialogInterface.OnClickListener  mPositiveButtonListener   = null;
        private DialogInterface.OnClickListener  mNegativeButtonListener   = null;
        private DialogInterface.OnClickListener  mNeutralButtonListener    = null;
        private DialogInterface.OnDismissListener mOnDismissListener       = null;
        private CharSequence                     mPositiveButtonText       = null;
        private CharSequence                     mNegativeButtonText       = null;
        private CharSequence                     mNeutralButtonText        = null;
        /**
         * A null value means setCanceledOnTouchOutside was never called, so the dialog default is
         * left alone.
         */
        private Boolean                          mCancelOnTouchOutside     = null;

        public CustomAlertDialogBuilder(Context context){
            super(context);
        }

        public CustomAlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener){
            mOnDismissListener = onDismissListener;
            return this;
        }

        public CustomAlertDialogBuilder setNegativeButton(CharSequence text,
                                                          DialogInterface.OnClickListener listener){
            mNegativeButtonListener = listener;
            mNegativeButtonText     = text;
            return this;
        }

        public CustomAlertDialogBuilder setNeutralButton(CharSequence text,
                                                         DialogInterface.OnClickListener listener){
            mNeutralButtonListener = listener;
            mNeutralButtonText     = text;
            return this;
        }

        public CustomAlertDialogBuilder setPositiveButton(CharSequence text,
                                                          DialogInterface.OnClickListener listener){
            mPositiveButtonListener = listener;
            mPositiveButtonText     = text;
            return this;
        }

        /**
         * The resource-id overloads resolve the text through the context, then store it like the
         * CharSequence versions.
         */
        public CustomAlertDialogBuilder setNegativeButton(int textId,
                                                          DialogInterface.OnClickListener listener){
            return setNegativeButton(getContext().getString(textId), listener);
        }

        public CustomAlertDialogBuilder setNeutralButton(int textId,
                                                         DialogInterface.OnClickListener listener){
            return setNeutralButton(getContext().getString(textId), listener);
        }

        public CustomAlertDialogBuilder setPositiveButton(int textId,
                                                          DialogInterface.OnClickListener listener){
            return setPositiveButton(getContext().getString(textId), listener);
        }

        public CustomAlertDialogBuilder setCanceledOnTouchOutside(boolean cancel){
            mCancelOnTouchOutside = cancel;
            return this;
        }

        /**
         * Disabled because listeners are attached only in show(), after the dialog is displayed.
         */
        @Override
        public android.app.AlertDialog create(){
            throw new UnsupportedOperationException("CustomAlertDialogBuilder.create(): use show() instead..");
        }

        @Override
        public android.app.AlertDialog show(){

            // The base builder has already received the title and the adapter, so the dialog
            // created here shows the device list.
            final AlertDialog alertDialog = super.create();

            DialogInterface.OnClickListener emptyListener = new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){

                }
            };
            // Buttons are added with do-nothing listeners so they exist; their real behaviour is
            // attached after show.
            if(mPositiveButtonText != null) alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mPositiveButtonText, emptyListener);
            if(mNegativeButtonText != null) alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mNegativeButtonText, emptyListener);
            if(mNeutralButtonText  != null) alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,  mNeutralButtonText,  emptyListener);

            if(mOnDismissListener != null) alertDialog.setOnDismissListener(mOnDismissListener);

            if(mCancelOnTouchOutside != null) alertDialog.setCanceledOnTouchOutside(mCancelOnTouchOutside);

            // getButton returns null until the dialog has been shown, so the view listeners below
            // must be attached after this call.
            alertDialog.show();

            if(mPositiveButtonListener != null) alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    mPositiveButtonListener.onClick(alertDialog, AlertDialog.BUTTON_POSITIVE);
                }
            });
            if(mNegativeButtonListener != null) alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    mNegativeButtonListener.onClick(alertDialog, AlertDialog.BUTTON_NEGATIVE);
                }
            });
            if(mNeutralButtonListener != null) alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    mNeutralButtonListener.onClick(alertDialog, AlertDialog.BUTTON_NEUTRAL);
                }
            });

            return alertDialog;
        }
    }

}
