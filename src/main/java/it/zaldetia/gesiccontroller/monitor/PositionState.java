/*
 * Turns raw location fixes into an averaged position, classifies it against circular and polygonal
 * zones, and reports zone changes. settaPosizione is the entry point. It buffers fixes and
 * averages them, then runs the proximity, clock-in, site and colored-zone checks in that order. On
 * transitions it fires EnterExitListener callbacks and writes Database records, and finally it
 * decides whether to store and send the position. The current zone type, the visited zone and the
 * static averaged coordinates are shared state that these checks read and overwrite, so their
 * order matters. Alarms go through SendAlarmAfterRefreshPosition, which tries a fresh fix and then
 * geocodes through a broadcast whose AddressResultReceiver sends the alarm, places a call and
 * sends the SMS.
 */
package it.zaldetia.gesiccontroller.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.CommonClass;
import it.zaldetia.gesiccontroller.Database;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.PhoneCallHandler;
import it.zaldetia.gesiccontroller.R;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.SmsHandler;
import it.zaldetia.gesiccontroller.VariabiliGlobali;
import it.zaldetia.gesiccontroller.Zona;
import it.zaldetia.gesiccontroller.fidelitas.SocketFidelitasHelper;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;
import it.zaldetia.gesiccontroller.services.GeocodeAddressIntentService;
import it.zaldetia.gesiccontroller.services.ZaldetiaMainService;
import it.zaldetia.gesiccontroller.socket.SocketInterfaces;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Server.GestioneZona so Server can push refreshed zone lists into
 * onAggiornamentoZoneNumeri. It also implements SendAlarmListener, because it passes itself to the
 * Fidelitas socket helper when sending alarm messages.
 */
public class PositionState implements Server.GestioneZona, SocketInterfaces.SendAlarmListener {

    final String LOGTAG = "PositionState";

    /**
     * Callbacks raised on zone transitions. settaPosizione raises green and red entry and exit and
     * red-to-red jumps, controllaSede raises site entry and exit, and the clock-in callbacks fire
     * only after the server confirms the request.
     */
    public interface EnterExitListener{
        public void onEnterGreenZone();
        public void onExitGreenZone();
        public void onEnterRedZone();
        public void onExitRedZone();
        public void onEscapeIn(Zona id);
        public void onEscapeOut();
        public void onTimbraturaEntrata();
        public void onTimbraturaUscita();
        public void onJumpRossaRossa();
    }


    /**
     * Capacity of each Position buffer; it is static because the nested static Position class
     * reads it. With 5, the sixth accepted fix evicts the oldest.
     */
    static final int MIN_POSIZIONI = 5;
    /**
     * Scale factor between degrees and the long integers used in Database rows, Server calls and
     * zone centres. For example, 45.5 degrees becomes 45500000000000, well within the long range
     * even at 180 degrees.
     */
    public static final long precisione = (long)Math.pow(10, 12);
    /**
     * Also the base of each averaging weight in settaPosizione, so the weights shrink toward zero
     * as the newest fix's accuracy approaches 40 m.
     */
    final double SCARTO = 40; // accettiamo posizioni con scarto di fino a 40m
    /**
     * Added once per buffer index, so newer entries weigh more: index 4 gets 8 more than index 0.
     */
    final double K_PESO_POS = 2;    // k peso nel calcolo della media delle posizioni.
    /**
     * An average is produced only once this many accepted fixes are buffered; a single fix leaves
     * posizioneAcquisita false.
     */
    final int MIN_POSIZIONI_INIZIALI = 2;
    /**
     * Distance in metres that the averaged position must move from the last stored sent position
     * before checkDistanceBeetweenPos allows another send.
     */
    long DISTANZA_MINIMA_PER_INVIO_POS = 200; // by default, sovrascritto nel costruttore con le impostazioni
    /**
     * Held in seconds; inviaPosizioneDatabase multiplies it by 1000 to compare it with millisecond
     * timestamps.
     */
    long SOGLIA_INVIO_POS = 60 * 60; // by default 1 ora, aggiornato nel costruttore con le impostazioni
    /**
     * Seconds between calls to Database.deleteSurplusPositions, here 1800.
     */
    long SOGLIA_CHEK_DB = 30 * 60;

    /**
     * Counts every fix passed to settaPosizione, accepted or not, for logging; set_posizione_off
     * resets it.
     */
    int conta = 0;
    int num_posizioni_non_valide = 0;
    /**
     * Zone kinds held in tipoZonaAttuale. Green and red are set only by controllaZone, and blue
     * and azzurra only by controllaSede; both methods can return the state to white.
     */
    final int ZONA_VERDE = 0;
    final int ZONA_BIANCA = 1;
    final int ZONA_ROSSA = 2;
    final int ZONA_BLU = 3;
    final int ZONA_AZZURRA = 4;

    /**
     * Running sums for the weighted average; settaPosizione zeroes them after each average.
     * accuratezzamedia keeps the plain mean accuracy of the buffered fixes, which the circle tests
     * use as a margin.
     */
    double  sommalat,
            sommalong,
            sommaaccuratezza,
            sommaaccuratezza1,
            accuratezzamedia;
    /**
     * The latest averaged position in degrees; static, so InserisciPosizioneDB reads it too.
     */
    public static double latitudine = 0,
            longitudine = 0;

    /**
     * True once the buffer held enough accurate fixes to average. A rejected fix leaves it
     * unchanged, and set_posizione_off clears it.
     */
    private boolean posizioneAcquisita = false;
    /**
     * Millisecond timestamp of the last position handed to Server. It starts at 0, so the time
     * threshold in inviaPosizioneDatabase is passed on the first call.
     */
    private long timestampultimaPosInviata = 0;
    /**
     * Millisecond time of the last surplus-position cleanup. The constructor seeds it with the
     * current time, so the first cleanup waits a full SOGLIA_CHEK_DB.
     */
    long timestampUltimoCheckDB = 0;

    Context contesto;
    FusedLocationProviderClient mFusedLocationClient;
    ArrayList<Zona> zonearray = new ArrayList<>();
    /**
     * Ring buffer of recent accepted fixes and their accuracies.
     */
    Position posizioni;
    /**
     * Zone matched by the last check, null in white. The transition code, inviaPosizioneDatabase
     * and getNomeZona dereference it whenever tipoZonaAttuale is not white.
     */
    Zona zonaVisitata;
    int tipoZonaAttuale;
    CommonClass classeComune;
    ZaldetiaController controller;

    /**
     * Static so getIdZonaEscape can report it without an instance. It is set on site entry and
     * cleared only after the server answers ok to the exit.
     */
    private static String idZonaEscape = "";
    /**
     * Entry id returned by the server for the current site visit and sent back with the exit
     * request; it stays 0 until an ok entry response arrives.
     */
    int idIngressoEscape = 0;

    EnterExitListener interfaccia;
    ZaldetiaMainService.IResetCountdown resetInterface;
    AddressResultReceiver mResultReceiver;

    /**
     * Warning time and maximum stay in seconds, taken from the red zone last matched and exposed
     * through the secondi getters.
     */
    int tempoPreavviso;
    int tempoMaxPemanenza;
    boolean impostatoTSentrataRossa = false;
    /**
     * Set by controllaZone when the position moves straight from one red zone to another;
     * settaPosizione consumes and clears it.
     */
    boolean rilevatoJumpRossaRossa = false;
    String idVecchiaZonaRossa;
    /**
     * Raised by onAggiornamentoZoneNumeri while in a red zone, so that the next acquired fix
     * compares the old and new timing fields of that zone.
     */
    boolean checkChangeRedZone = false;
    /**
     * Forces the first call of inviaPosizioneDatabase to store and send regardless of distance or
     * time.
     */
    boolean insertFirstPosition;
    VariabiliGlobali variabiliGlogali;
    /**
     * Blocks a second clock-in entry or exit while one is in flight or already done. It is set
     * before each request and restored by that request's failure callback.
     */
    boolean isTimbraturaSend = false;
    /**
     * Group-zone state, set only by the autozone_update broadcast and read by isZonaGruppo.
     */
    boolean autozone = false;
    Archivio archivio;
    /**
     * True between a site entry and the matching exit detected by controllaSede, so each is
     * reported once.
     */
    private boolean isInEscapeZone = false;

    /**
     * Static result of the last controllaNearColoredZone run, readable without an instance.
     */
    private static boolean isNearColoredZone;

    /**
     * Only stored and read back through setSpegnimentoRimandato and getSpegnimentoRimandato.
     */
    boolean isSpegnimentoRimandato = false;


    /**
     * Listens for autozone_update broadcasts. Both extras must be present; otherwise the intent is
     * ignored and autozone keeps its value.
     */
    BroadcastReceiver autozoneBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra("stato") && intent.hasExtra("dispositivo")){
                autozone = intent.getBooleanExtra("stato", false);
                String dispositivoId = intent.getStringExtra("dispositivo");
                if(autozone)
                    Log_event.getInstance().insertLogEvent("entrata zona gruppo con id dispositivo: " + dispositivoId);
                else
                    Log_event.getInstance().insertLogEvent("uscita zona gruppo");
            }
        }
    };

    /**
     * Zones are sorted first, so every check sees them in type order. The state starts white, with
     * an empty buffer and insertFirstPosition set, so the first acquired average is stored and
     * sent.
     */
    public PositionState(ArrayList<Zona> zone, EnterExitListener interfaccia, Context contesto, ZaldetiaMainService.IResetCountdown interfacciaReset){


        OrdinaZone(zone);
        this.interfaccia = interfaccia;
        this.resetInterface = interfacciaReset;
        tipoZonaAttuale = ZONA_BIANCA;
        posizioni = new Position();
        insertFirstPosition = true;

        timestampUltimoCheckDB = Calendar.getInstance().getTimeInMillis();
        this.contesto = contesto;
        // Registers this instance as the receiver of zone updates, which arrive through
        // onAggiornamentoZoneNumeri.
        Server.getInstance().settaInterfaccia(this);

        classeComune = CommonClass.GetInstance(contesto);
        variabiliGlogali = VariabiliGlobali.getVariabiliGlobali();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(contesto);
        controller = ZaldetiaController.getInstance();
        archivio = Archivio.getInstance();

        // A clock-in saved in Archivio means the entry was already sent. The flag is restored so
        // the next exit from the clock-in zone can be reported.
        if((variabiliGlogali.EnableTimbratura == 1) && (archivio.leggiTimbratura().length() > 0))
            isTimbraturaSend = true;


        IntentFilter intentFilter = new IntentFilter("autozone_update");
        // The overload with an export flag exists from API 33; on those versions the receiver is
        // registered as not exported.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            contesto.registerReceiver(autozoneBroadcast, intentFilter,  Context.RECEIVER_NOT_EXPORTED);
        }else{
            contesto.registerReceiver(autozoneBroadcast, intentFilter);
        }


        JSONObject impostazioni = archivio.leggiImpostazioni();
        try {

            // Settings hold minutes, so 15 becomes 900 seconds. If the first key is missing, the
            // JSONException skips both assignments and the defaults stay; if only the second is
            // missing, the first value is still applied.
            SOGLIA_INVIO_POS = impostazioni.getLong("sogliaUpdPosDBMinuti") * 60;
            DISTANZA_MINIMA_PER_INVIO_POS = impostazioni.getLong("distanzaUpdPosDBMetri");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops the buffered fixes and marks the position as not acquired, so averaging starts over
     * after the next two accepted fixes. The static latitudine and longitudine keep their last
     * values.
     */
    public void set_posizione_off(){

        posizioneAcquisita = false;
        num_posizioni_non_valide = 0;
        conta = 0;
        posizioni = new Position();

    }

    /**
     * Returns whether an averaged position is available after this fix. Fixes with accuracy of 40
     * m or more are not buffered, but the zone and send logic below still runs on the previous
     * average if one exists.
     */
    public boolean settaPosizione(Location location){

        double accuratezza = location.getAccuracy();
        conta++;

        DebugLog.GetInstance().PrintLogD(this.LOGTAG, "posizioni: = " + conta + " accuratezza " + accuratezza);

        if(accuratezza<SCARTO)
        {
            num_posizioni_non_valide = 0;
            posizioni.add(location);
            posizioni.addAccuratezza(accuratezza);

            // The average is recomputed over the whole buffer each time, up to five entries.
            if(posizioni.size() >= MIN_POSIZIONI_INIZIALI){

                int riempimento = posizioni.size();
                double peso;
                for(int i = 0; i < riempimento; i++){

                    Location punto = posizioni.get(i);
                    // Every buffered point uses the newest fix's accuracy plus an index bonus.
                    // Example: with three points and a newest accuracy of 10 m, the weights are
                    // 30, 32 and 34, the total is 96, and latitude = (lat0*30 + lat1*32 + lat2*34)
                    // / 96.
                    peso = SCARTO - location.getAccuracy() + i*K_PESO_POS;
                    this.sommalat += punto.getLatitude() * peso;
                    this.sommalong += punto.getLongitude() * peso;
                    this.sommaaccuratezza += peso;
                    this.sommaaccuratezza1 += posizioni.getAccuratezza(i);
                }
                // These are static fields, so the new average is shared by every instance.
                this.latitudine = this.sommalat / this.sommaaccuratezza;
                this.longitudine = this.sommalong / this.sommaaccuratezza;
                // Plain mean of the stored accuracies: 10, 20 and 30 m give 20 m.
                this.accuratezzamedia = this.sommaaccuratezza1 / riempimento;

                DebugLog.GetInstance().PrintLogD(this.LOGTAG, "LATITUDINE MEDIA : " + this.latitudine);
                DebugLog.GetInstance().PrintLogD(this.LOGTAG, "LONGITUDINE MEDIA : " + this.longitudine);

                posizioneAcquisita = true;
                // The sums are fields, so they must be zeroed here or the next average would
                // include this one.
                sommalat = 0;
                sommalong = 0;
                sommaaccuratezza = 0;
                sommaaccuratezza1 = 0;
            }else
                posizioneAcquisita = false;
        }else
            DebugLog.GetInstance().PrintLogD(this.LOGTAG, "POSIZIONE SCARTO MAGGIORE");

        // Clock-in and site checks run before controllaZone, and the old state is captured before
        // them. That way, red and green transitions also cover moves into and out of site zones.
        if(posizioneAcquisita) {

            // Snapshot taken before any check runs; transitions are found by comparing it with
            // tipoZonaAttuale after all checks.
            int vecchiozonatipo = tipoZonaAttuale;
            Zona vecchiaZona = zonaVisitata;

            controllaNearColoredZone();
            if(variabiliGlogali.EnableTimbratura == 1)
                controllaTimbratura();
            if(variabiliGlogali.EscapeEnabled == 1)
                controllaSede();

            // Runs last, so it overrides a site type set by controllaSede when a green or red zone
            // also matches. Its white reset deliberately leaves blue and azzurra in place.
            controllaZone();
            double d1 = latitudine;
            double d2 = longitudine;

            // Unix seconds, the time format used for every Database row written below.
            String timeUtc = String.valueOf(System.currentTimeMillis() / 1000L);

            DebugLog.GetInstance().PrintLogD(this.LOGTAG, " Analizzo entrate e uscite " + d1 + " " + d2);


            // Red entry: records an entrata_zona_rossa row with the scaled coordinates and
            // remembers the zone id, which later exit and jump rows use.
            if ((vecchiozonatipo != ZONA_ROSSA) && tipoZonaAttuale == ZONA_ROSSA && !isZonaVerde()) {
                DebugLog.GetInstance().PrintLogD(this.LOGTAG, "entrata in rossa");

                Log_event.getInstance().insertLogEvent("entrata zona rossa");

                idVecchiaZonaRossa = zonaVisitata.getId();
                String lat = String.valueOf((long) (d1 * precisione));
                String lon = String.valueOf((long) (d2 * precisione));
                Database.insertChiamataNonEffettuata(timeUtc, idVecchiaZonaRossa, lat, lon, "entrata_zona_rossa","0");
                interfaccia.onEnterRedZone();
            }
            else if ((vecchiozonatipo == ZONA_ROSSA) && tipoZonaAttuale != ZONA_ROSSA) {
                DebugLog.GetInstance().PrintLogD(this.LOGTAG, "uscita in rossa");

                Log_event.getInstance().insertLogEvent("uscita zona rossa");


                String lat = String.valueOf((long) (d1 * precisione));
                String lon = String.valueOf((long) (d2 * precisione));
                Database.insertChiamataNonEffettuata(timeUtc, idVecchiaZonaRossa, lat, lon, "uscita_zona_rossa","0");
                interfaccia.onExitRedZone();
            }


            // Green transitions only log and notify; they write no Database row.
            if ((vecchiozonatipo != ZONA_VERDE) && tipoZonaAttuale == ZONA_VERDE) {
                Log_event.getInstance().insertLogEvent("entrata zona verde: " + zonaVisitata.getNome());
                DebugLog.GetInstance().PrintLogD(this.LOGTAG, "entrata in verde");

                interfaccia.onEnterGreenZone();
            }
            else if ((vecchiozonatipo == ZONA_VERDE) && tipoZonaAttuale != ZONA_VERDE ) {

                DebugLog.GetInstance().PrintLogD(this.LOGTAG, "uscita in verde");
                Log_event.getInstance().insertLogEvent("uscita zona verde");

                interfaccia.onExitGreenZone();
            }

            // A red-to-red jump is recorded as an exit from the old zone and an entry to the new
            // one at the same time and place. The new id then becomes the one that future exits
            // use.
            if(rilevatoJumpRossaRossa && !isZonaVerde()){

                rilevatoJumpRossaRossa = false;
                DebugLog.GetInstance().PrintLogD(this.LOGTAG, "jump rilevato");
                Log_event.getInstance().insertLogEvent("jump zona rossa");
                // inviare off vecchia on rossa
                String lat = String.valueOf((long) (d1 * precisione));
                String lon = String.valueOf((long) (d2 * precisione));

                Database.insertChiamataNonEffettuata(timeUtc, idVecchiaZonaRossa, lat, lon, "uscita_zona_rossa","0");
                Database.insertChiamataNonEffettuata(timeUtc, zonaVisitata.getId(), lat, lon, "entrata_zona_rossa","0");
                idVecchiaZonaRossa = zonaVisitata.getId();
                interfaccia.onJumpRossaRossa();
            }


            // Handles a zone list refresh while in red. If the same red zone still matches but its
            // time, warning or extension field changed, the timer is restarted. The flag is
            // cleared either way, so the comparison happens once per refresh.
            if(checkChangeRedZone && tipoZonaAttuale == ZONA_ROSSA){

                checkChangeRedZone = false;
                // vecchiaZona is the Zona object from the old list and zonaVisitata is the one
                // just matched from the new list, so the comparison sees the updated fields.
                if(zonaVisitata != null)
                    if( vecchiaZona.getId().equalsIgnoreCase(zonaVisitata.getId()) )
                        if(!vecchiaZona.getMinutiTempo().equalsIgnoreCase(zonaVisitata.getMinutiTempo()) ||
                                !vecchiaZona.getMinutiPreavviso().equalsIgnoreCase(zonaVisitata.getMinutiPreavviso()) ||
                                !vecchiaZona.getTempoProlungamento().equalsIgnoreCase(zonaVisitata.getTempoProlungamento())){

                                    AggiornaTimerRedZone();
                        }

            }else
                checkChangeRedZone = false;

            // Runs on every fix while a position is acquired; the method itself decides whether to
            // store and send.
            inviaPosizioneDatabase();
        }

        return posizioneAcquisita;
    }



    /**
     * Finds the first green or red zone, in list order, that contains the averaged position and
     * updates tipoZonaAttuale and zonaVisitata. Zones typed timbratura, blu or azzurra are skipped
     * here because the other checks handle them.
     */
    private void controllaZone(){

        boolean edge;
        boolean contains;
        boolean present = false;
        double raggio_cerchio;
        double posizione_rispetto_al_centro;
        double posizione_rispetto_al_centromeno;
        boolean cerchio;
        int nuovostatozona = ZONA_BIANCA;

        // Edge tolerance in metres passed to PolyUtil.isLocationOnEdge, so points within 5 m of a
        // polygon side also match.
        final double delta = 5d;
         Zona zona = null;

        if(!zonearray.isEmpty()) {
            ListIterator<Zona> iterator = zonearray.listIterator();
            while(iterator.hasNext() && !present){

                Zona temp = iterator.next();
                String nomezona = temp.getTipo();
                raggio_cerchio = posizione_rispetto_al_centro = posizione_rispetto_al_centromeno = 0;
                edge = contains = cerchio = false;

                // Shape 1 is a circle whose centre is stored as scaled longs and whose radius is
                // in metres. Any other value is treated as a polygon built from the vertex JSON.
                if(temp.getTipoForma()==1){

                    double LatitudineCentro = Double.parseDouble(temp.getLatitudine()) / precisione;
                    double LongitudineCentro = Double.parseDouble(temp.getLongitudine()) / precisione;
                    raggio_cerchio = Double.parseDouble(temp.getRaggio());
                    float risultato[] = new float[1];
                    Location.distanceBetween(LatitudineCentro, LongitudineCentro, latitudine, longitudine, risultato);
                    posizione_rispetto_al_centro = risultato[0];
                    // Accuracy margin: the distance minus the mean accuracy is also compared with
                    // the radius. With radius 100, distance 120 and accuracy 30, the result is 90,
                    // so the zone matches. When the subtraction goes negative, the radius is added
                    // and, if the result is still negative, the sign is dropped: distance 20,
                    // accuracy 30 and radius 100 give 90.
                    posizione_rispetto_al_centromeno = posizione_rispetto_al_centro - accuratezzamedia;
                    if(posizione_rispetto_al_centromeno<0){
                        posizione_rispetto_al_centromeno += raggio_cerchio;
                        if(posizione_rispetto_al_centromeno<0)
                            posizione_rispetto_al_centromeno *= -1;
                    }
                    cerchio = true;
                }else{

                    ArrayList<LatLng> polygonArray=  GetPolygonArray(temp);

                    LatLng punto = new LatLng(latitudine, longitudine);
                    contains= PolyUtil.containsLocation(punto,polygonArray,true);
                    edge = PolyUtil.isLocationOnEdge(punto,polygonArray,true, delta);
                }

                // One combined test for both shapes: polygons match on contains or edge, and
                // circles match when the raw or the accuracy-adjusted distance is under the
                // radius.
                if((!cerchio && (contains || edge)) || (cerchio && (posizione_rispetto_al_centro < raggio_cerchio || posizione_rispetto_al_centromeno < raggio_cerchio))){

                    // Only the first zone that passes all three type filters stops the loop. With
                    // the descending type sort, lowercase verde zones come before rossa ones, so
                    // an overlapping green zone wins.
                    if(!nomezona.equalsIgnoreCase("timbratura"))
                        if(!nomezona.equalsIgnoreCase("blu"))
                            if(!nomezona.equalsIgnoreCase("azzurra")){

                                present = true;
                                zona = temp;

                                if(nomezona.equalsIgnoreCase("verde")) {
                                    nuovostatozona = ZONA_VERDE;
                                    impostatoTSentrataRossa = false;
                                }
                                else if(nomezona.equalsIgnoreCase("rossa")){
                                    nuovostatozona = ZONA_ROSSA;
                                    // Minutes are converted to seconds, so "10" gives 600. An
                                    // empty string keeps the previous value, and a non-numeric one
                                    // makes Integer.parseInt throw.
                                    if(!temp.getMinutiPreavviso().isEmpty())
                                        tempoPreavviso = Integer.parseInt(temp.getMinutiPreavviso()) * 60;
                                    if (!temp.getMinutiTempo().isEmpty())
                                        tempoMaxPemanenza = Integer.parseInt(temp.getMinutiTempo()) * 60;
                                    if(!impostatoTSentrataRossa)
                                        impostatoTSentrataRossa = true;
                                }
                            }
                }
            }
        }
        if(present) {

            // A jump is flagged only when the previous state was already red and the newly matched
            // red zone has a different id.
            if( (zonaVisitata != null) && (nuovostatozona == ZONA_ROSSA) && (tipoZonaAttuale == nuovostatozona) && !(zonaVisitata.getId().equalsIgnoreCase(zona.getId())) ){

                rilevatoJumpRossaRossa = true;
            }

            tipoZonaAttuale = nuovostatozona;
            zonaVisitata = zona;


        }
        else if(posizioneAcquisita && tipoZonaAttuale != ZONA_BLU && tipoZonaAttuale != ZONA_AZZURRA){
            // No colored zone matched, so the state falls back to white, unless controllaSede has
            // just set blue or azzurra for a site zone.
            tipoZonaAttuale = ZONA_BIANCA;
            zonaVisitata = null;
            impostatoTSentrataRossa = false;
            rilevatoJumpRossaRossa = false;

        }
    }


    /**
     * Clock-in handling. It finds the first zone typed timbratura that contains the position.
     * Inside, with no saved clock-in, it sends an entrata; outside, with one saved, it sends an
     * uscita carrying the saved IDTimbratura. Archivio holds the clock-in between the two calls,
     * which together with the constructor check lets the exit follow a restart.
     */
    private void controllaTimbratura(){

        double d1 = latitudine;
        double d2 =  longitudine;
        // The scaled coordinates and Unix seconds are computed once and sent with either request.
        String lat = String.valueOf((long) (d1 * precisione));
        String lon = String.valueOf((long) (d2 * precisione));
        String timeUtc = String.valueOf(System.currentTimeMillis() / 1000L);
        Archivio arc = archivio;
        double raggio_cerchio;
        double posizione_rispetto_al_centro;
        double posizione_rispetto_al_centromeno;
        final double delta = 5d;
        Zona zona = null;
        boolean presenttimbratura= false;
        boolean cerchio;
        boolean edge;
        boolean contains;

        if(!zonearray.isEmpty()) {
            ListIterator<Zona> iterator = zonearray.listIterator();
            while(iterator.hasNext() && !presenttimbratura){
                Zona temp = iterator.next();
                String nomezona = temp.getTipo();
                raggio_cerchio = posizione_rispetto_al_centro = posizione_rispetto_al_centromeno = 0;
                edge = contains = cerchio = false;
                if(temp.getTipoForma()==1){
                    double LatitudineCentro = Double.parseDouble(temp.getLatitudine()) / precisione;
                    double LongitudineCentro = Double.parseDouble(temp.getLongitudine()) / precisione;
                    raggio_cerchio = Double.parseDouble(temp.getRaggio());
                    float risultato[] = new float[1];
                    Location.distanceBetween(LatitudineCentro,LongitudineCentro, latitudine, longitudine ,risultato);
                    posizione_rispetto_al_centro = risultato[0];
                    posizione_rispetto_al_centromeno = posizione_rispetto_al_centro - accuratezzamedia;
                    if(posizione_rispetto_al_centromeno<0){
                        posizione_rispetto_al_centromeno += raggio_cerchio;
                        if(posizione_rispetto_al_centromeno<0)
                            posizione_rispetto_al_centromeno *= -1;
                    }
                    cerchio = true;

                }else{
                    ArrayList<LatLng> polygonArray=  GetPolygonArray(temp);
                    LatLng posizione = new LatLng(latitudine, longitudine);
                    contains= PolyUtil.containsLocation(posizione,polygonArray,true);
                    edge = PolyUtil.isLocationOnEdge(posizione,polygonArray,true, delta);
                }

                // Same containment test as controllaZone, including the accuracy margin for
                // circles.
                if((!cerchio && (contains || edge)) || (cerchio && (posizione_rispetto_al_centro < raggio_cerchio || posizione_rispetto_al_centromeno < raggio_cerchio))){
                    if(nomezona.equalsIgnoreCase("timbratura")){
                        presenttimbratura = true;
                        zona = temp;
                    }
                }
            }
        }

        if(presenttimbratura){

            // Both conditions are required: no saved clock-in and no request already sent. The
            // flag is set before the call, so fixes arriving during the request do not send again.
            if((arc.leggiTimbratura().length() == 0) && (!isTimbraturaSend)){

                isTimbraturaSend = true;
                Log_event.getInstance().insertLogEvent("entrata zona gialla");
                Server.getInstance().timbratura(lat, lon, timeUtc, zona, "entrata", 0L, new Server.WaitResponse() {
                    @Override
                    public void responseSuccess(String successJsonObject) {
                        try {
                            // The response goes to Archivio.salvaTimbratura; the exit branch later
                            // reads IDZona, Nomezona, Tipozona and IDTimbratura back through
                            // leggiTimbratura. onTimbraturaEntrata fires only after the response
                            // parses.
                            JSONObject timbraturaObj = new JSONObject(successJsonObject);
                            arc.salvaTimbratura(timbraturaObj);
                            interfaccia.onTimbraturaEntrata();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void responseFailure(String errorJsonObject) {
                        // Clearing the flag lets the next fix inside the zone retry the entry.
                        isTimbraturaSend = false;
                    }
                });
            }
        }else{

            // An exit needs a saved clock-in and a sent entry. The flag is cleared before the call
            // so later fixes do not resend.
            if((arc.leggiTimbratura().length() > 0) && (isTimbraturaSend)){

                isTimbraturaSend = false;
                Log_event.getInstance().insertLogEvent("uscita zona gialla");
                JSONObject timbratura = arc.leggiTimbratura();
                // A minimal Zona rebuilt from the saved clock-in, because the position is no
                // longer inside a clock-in zone that could supply it.
                zona = new Zona();
                try {
                    zona.setId(timbratura.getString("IDZona"));
                    zona.setNome(timbratura.getString("Nomezona"));
                    zona.setTipo(timbratura.getString("Tipozona"));
                    long IDTimbratura = timbratura.getLong("IDTimbratura");

                    Server.getInstance().timbratura(lat, lon, timeUtc, zona, "uscita", IDTimbratura, new Server.WaitResponse() {
                        @Override
                        public void responseSuccess(String successJsonObject) {

                            JSONObject tmp = new JSONObject();
                            // Saving an empty object clears the clock-in, so
                            // leggiTimbratura().length() becomes 0 and a new entry can be sent
                            // later.
                            arc.salvaTimbratura(tmp);
                            interfaccia.onTimbraturaUscita();
                        }

                        @Override
                        public void responseFailure(String errorJsonObject) {

                            // Restoring the flag lets the next fix outside the zone retry the
                            // exit.
                            isTimbraturaSend = true;
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Missing keys in the saved clock-in also restore the flag, so the exit is
                    // attempted again on the next fix.
                    isTimbraturaSend = true;
                }

            }
        }

    }

    /**
     * Site handling for zones typed blu or azzurra. On entry it sets tipoZonaAttuale and
     * zonaVisitata, notifies the listener and asks the server for an entry id. On exit it returns
     * to white, clears zonaVisitata and sends the stored ids back.
     */
    private void controllaSede(){

        double raggio_cerchio;
        double posizione_rispetto_al_centro;
        double posizione_rispetto_al_centromeno;
        boolean cerchio;
        boolean edge;
        boolean contains;
        final double delta = 5d;
        boolean presentesede = false;
        Zona zonasede = null;

        if(!zonearray.isEmpty()) {
            ListIterator<Zona> iterator = zonearray.listIterator();
            while(iterator.hasNext() && !presentesede){

                Zona temp = iterator.next();
                String nomezona = temp.getTipo();
                raggio_cerchio = posizione_rispetto_al_centro = posizione_rispetto_al_centromeno = 0;
                edge = contains = cerchio = false;

                if(temp.getTipoForma()==1){

                    double LatitudineCentro = Double.parseDouble(temp.getLatitudine()) / precisione;
                    double LongitudineCentro = Double.parseDouble(temp.getLongitudine()) / precisione;
                    raggio_cerchio = Double.parseDouble(temp.getRaggio());
                    float risultato[] = new float[1];
                    Location.distanceBetween(LatitudineCentro, LongitudineCentro, latitudine, longitudine, risultato);
                    posizione_rispetto_al_centro = risultato[0];
                    posizione_rispetto_al_centromeno = posizione_rispetto_al_centro - accuratezzamedia;
                    if(posizione_rispetto_al_centromeno<0){
                        posizione_rispetto_al_centromeno += raggio_cerchio;
                        if(posizione_rispetto_al_centromeno<0)
                            posizione_rispetto_al_centromeno *= -1;
                    }
                    cerchio = true;
                }else{

                    ArrayList<LatLng> polygonArray=  GetPolygonArray(temp);
                    LatLng punto = new LatLng(latitudine, longitudine);
                    contains= PolyUtil.containsLocation(punto,polygonArray,true);
                    edge = PolyUtil.isLocationOnEdge(punto,polygonArray,true, delta);
                }

                if((!cerchio && (contains || edge)) || (cerchio && (posizione_rispetto_al_centro < raggio_cerchio || posizione_rispetto_al_centromeno < raggio_cerchio))){

                    if((nomezona.equalsIgnoreCase("blu")) || (nomezona.equalsIgnoreCase("azzurra"))){//escapezone

                        presentesede = true;
                        zonasede = temp;
                    }
                }
            }
        }
        if(presentesede){

            // isInEscapeZone makes entry and exit each fire once per visit; staying inside does
            // nothing.
            if(!isInEscapeZone){

                isInEscapeZone = true;
                idZonaEscape = zonasede.getId();

                if(zonasede.getTipo().equalsIgnoreCase("blu"))
                    tipoZonaAttuale = ZONA_BLU;
                else if(zonasede.getTipo().equalsIgnoreCase("azzurra"))
                    tipoZonaAttuale = ZONA_AZZURRA;
                zonaVisitata = zonasede;
                Log_event.getInstance().insertLogEvent("entrata zona sede");
                interfaccia.onEscapeIn(zonasede);
                // The entry is sent with id 0, and an ok response supplies idIngressoSede for the
                // exit call. A failure is only logged.
                Server.getInstance().InviaZonaSede(idZonaEscape, 0 , new Server.WaitResponse() {
                    @Override
                    public void responseSuccess(String successJsonObject) {

                        try {
                            JSONObject risposta = new JSONObject(successJsonObject);
                            if(risposta.getString("stato").equalsIgnoreCase("ok")){

                                idIngressoEscape = risposta.getInt("idIngressoSede");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void responseFailure(String errorJsonObject) {
                        DebugLog.GetInstance().PrintLogD(LOGTAG, "Errore invio sede");
                    }
                });
            }
        }else if(isInEscapeZone){ /// uscita

            // The exit request carries whatever entry id is stored; both ids are cleared only when
            // the response state is ok.
            isInEscapeZone = false;
            tipoZonaAttuale = ZONA_BIANCA;
            zonaVisitata = null;
            Log_event.getInstance().insertLogEvent("uscita zona sede");
            interfaccia.onEscapeOut();
            Server.getInstance().InviaZonaSede(idZonaEscape, idIngressoEscape , new Server.WaitResponse() {
                @Override
                public void responseSuccess(String successJsonObject) {

                    try {
                        JSONObject risposta = new JSONObject(successJsonObject);
                        if(risposta.getString("stato").equalsIgnoreCase("ok")){

                            idIngressoEscape = 0;
                            idZonaEscape = "";

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void responseFailure(String errorJsonObject) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "Errore invio sede");
                }
            });
        }
    }

    /**
     * Sets the static isNearColoredZone when the position is within
     * variabiliGlogali.MinDistZonaRossa metres of any zone of any type. Distance is measured from
     * a circle's edge or from the nearest polygon side, and the first near zone ends the loop.
     */
    private void controllaNearColoredZone(){

        double raggio_cerchio;
        double posizione_rispetto_al_centro;
        double posizione_rispetto_al_centromeno;
        double distanza_poligono;
        double minimagrandezza;
        final double delta = 5d;
        boolean cerchio;
        boolean edge;
        boolean contains;
        boolean presentenearzone = false;

        if(!zonearray.isEmpty()) {
            ListIterator<Zona> iterator = zonearray.listIterator();
            while(iterator.hasNext() && !presentenearzone){
                ArrayList<Double> listam = new ArrayList<Double>();
                Zona temp = iterator.next();
                raggio_cerchio = posizione_rispetto_al_centro = posizione_rispetto_al_centromeno = distanza_poligono = minimagrandezza = 0;
                edge = contains = cerchio = false;
                if(temp.getTipoForma()==1){
                    double LatitudineCentro = Double.parseDouble(temp.getLatitudine()) / precisione;
                    double LongitudineCentro = Double.parseDouble(temp.getLongitudine()) / precisione;
                    raggio_cerchio = Double.parseDouble(temp.getRaggio());
                    // Near threshold for circles is the radius plus the minimum distance: 100 + 50
                    // means anything closer than 150 m to the centre, with the same accuracy
                    // margin as the containment test.
                    minimagrandezza = raggio_cerchio + variabiliGlogali.MinDistZonaRossa;
                    float risultato[] = new float[1];
                    Location.distanceBetween(LatitudineCentro,LongitudineCentro, latitudine, longitudine ,risultato);
                    posizione_rispetto_al_centro = risultato[0];
                    posizione_rispetto_al_centromeno = posizione_rispetto_al_centro - accuratezzamedia;
                    if(posizione_rispetto_al_centromeno<0){
                        posizione_rispetto_al_centromeno += raggio_cerchio;
                        if(posizione_rispetto_al_centromeno<0)
                            posizione_rispetto_al_centromeno *= -1;
                    }
                    cerchio = true;

                }else{

                    ArrayList<LatLng> polygonArray=  GetPolygonArray(temp);
                    LatLng posizione = new LatLng(latitudine, longitudine);
                    contains= PolyUtil.containsLocation(posizione,polygonArray,true);
                    edge = PolyUtil.isLocationOnEdge(posizione,polygonArray,true, delta);
                    // A position inside a polygon or on its edge leaves distanza_poligono at 0,
                    // which counts as near whenever the minimum distance is positive.
                    if(!contains && !edge){
                        // distanza minima dai lati del poligono
                        for(int i = 0; i<polygonArray.size(); i++){
                            LatLng puntoa, puntob;
                            // The last vertex pairs with the first, so the closing side is
                            // measured too.
                            if(i<polygonArray.size()-1){
                                puntoa = polygonArray.get(i);
                                puntob = polygonArray.get(i+1);
                            }
                            else{
                                puntoa = polygonArray.get(i);
                                puntob = polygonArray.get(0);
                            }
                            double distanza = PolyUtil.distanceToLine(posizione, puntoa, puntob);
                            listam.add(distanza);
                        }
                        distanza_poligono = Collections.min(listam);

                    }
                }

                if((!cerchio &&  distanza_poligono < variabiliGlogali.MinDistZonaRossa) || (cerchio && (posizione_rispetto_al_centro < minimagrandezza || posizione_rispetto_al_centromeno < minimagrandezza))){

                    presentenearzone = true;
                    isNearColoredZone = true;
                }
            }
        }

        // Cleared only when no zone is near, so the flag reflects the latest fix.
        if(!presentenearzone){
            isNearColoredZone = false;
        }

    }

    /**
     * Stores and sends the current average in three cases: on the first call, when it is more than
     * DISTANZA_MINIMA_PER_INVIO_POS from the last sent position in Database, or when
     * SOGLIA_INVIO_POS has passed since the last send. Every SOGLIA_CHEK_DB it also prunes stored
     * positions.
     */
    public void inviaPosizioneDatabase(){

        String timeUtc = String.valueOf(System.currentTimeMillis() / 1000L);
        String idattuale = "0";

        // Zone id stored with the position, or "0" in white.
        if(tipoZonaAttuale != ZONA_BIANCA)
            idattuale = zonaVisitata.getId();

        boolean sendPosition = false;

        // The last sent row holds scaled longs as strings; they are divided back to degrees before
        // the distance test.
        Bundle ultimaPosizione = Database.getLastSendPosition();
        DebugLog.GetInstance().PrintLogD(LOGTAG, "ULTIMA POSIZIONE INVIATA AL SERVER: " + this.timestampultimaPosInviata + "|" + Calendar.getInstance().getTimeInMillis());
        if( ultimaPosizione != null ){

            DebugLog.GetInstance().PrintLogD(LOGTAG, "ULTIMA POSIZIONE INVIATA AL SERVER (TIMESTAMP): " + ultimaPosizione.getString("TIMESTAMP"));

            String lat = ultimaPosizione.getString("LATITUDINE");
            String lon = ultimaPosizione.getString("LONGITUDINE");

            if( (lat != null) && (lon != null)){
                double latd = Double.parseDouble(lat) / precisione;
                double lond = Double.parseDouble(lon) / precisione;
                Location ultimaNotaPos = new Location("");
                ultimaNotaPos.setLatitude(latd);
                ultimaNotaPos.setLongitude(lond);

                sendPosition = checkDistanceBeetweenPos(ultimaNotaPos);
            }
        }

        //se è trascorsa la soglia dall'invio dell'ultima posizione al server, invio comunque la posizione attuale
        if( (this.timestampultimaPosInviata + (SOGLIA_INVIO_POS*1000)) < Calendar.getInstance().getTimeInMillis() ){
            DebugLog.GetInstance().PrintLogD(LOGTAG, "ULTIMA POSIZIONE INVIATA AL SERVER: SUPERATA SOGLIA -> INVIO POSIZIONE" );
            sendPosition = true;
        }

        // insertFirstPosition is cleared here, so only the first call bypasses the distance and
        // time checks.
        if( (insertFirstPosition) || (sendPosition) ){

            insertFirstPosition = false;
            // aggiungo posizione a database lite
            String lat = String.valueOf((long) (latitudine * precisione)) ;
            String lon = String.valueOf((long) (longitudine * precisione)) ;
            DebugLog.GetInstance().PrintLogD(LOGTAG, "Inserisco " + lat + " : " + lon);
            // The new row is written first, then the newest row is read back and sent, so what
            // reaches Server is whatever Database.getUltimaPosizione returns.
            Database.insertPosition(lat, lon, timeUtc, idattuale, "0");

            // invio al server l'ultima posizione salvata nel database lite

            DebugLog.GetInstance().PrintLogD(LOGTAG, "INVIO DELLA PRIMA POSIZIONE NOTA AL SERVER");
            Bundle ultimaPos = Database.getUltimaPosizione();
            if(ultimaPos != null){
                String _lat = ultimaPos.getString("LATITUDINE");
                String _lon = ultimaPos.getString("LONGITUDINE");
                String timesttamp = ultimaPos.getString("TIMESTAMP");
                // The row ID, as a string, is passed to Server.inviaPosizione together with the
                // position.
                String isSend = String.valueOf(ultimaPos.getInt("ID"));

                if( (_lat != null) && (_lon != null) ){

                    long latitu = Long.parseLong(_lat);
                    long longitu = Long.parseLong(_lon);
                    // Row timestamps are Unix seconds; appending "000" turns them into
                    // milliseconds, so "1000" becomes 1000000, the unit the time threshold above
                    // compares with.
                    setTimestampultimaPosInviata(Long.parseLong(timesttamp + "000")); //aggiungo anche i millisecondi per rilevare la data in millisecondi
                    Server.getInstance().inviaPosizione(latitu, longitu, timesttamp, isSend, false);
                }
            }else
                DebugLog.GetInstance().PrintLogD(LOGTAG, "NO POSITION SEND");
        }

        // Millisecond comparison: the cleanup runs once more than SOGLIA_CHEK_DB seconds have
        // passed, and the stored time restarts the interval.
        if( (timestampUltimoCheckDB + (SOGLIA_CHEK_DB*1000)) < Calendar.getInstance().getTimeInMillis() ){

            timestampUltimoCheckDB = Calendar.getInstance().getTimeInMillis();
            Database.deleteSurplusPositions();
        }
    }

    /**
     * Compares the given position with the current average. Location.distanceTo returns metres, so
     * the result is true only when the distance exceeds DISTANZA_MINIMA_PER_INVIO_POS: 250 against
     * 200 gives true.
     */
    public boolean checkDistanceBeetweenPos(Location position){

        Location precedente = new Location("");
        precedente.setLatitude(latitudine);
        precedente.setLongitude(longitudine);

        DebugLog.GetInstance().PrintLogD(LOGTAG, "VECCHIA LOCATION LAT: " + position.getLatitude() + " LONG: " + position.getLongitude());
        DebugLog.GetInstance().PrintLogD(LOGTAG, "NUOVA LOCATION LAT: " + precedente.getLatitude() + " LONG: " + precedente.getLongitude());

        float kmTraLePosizioni = precedente.distanceTo(position);
        DebugLog.GetInstance().PrintLogD(LOGTAG, "DISTANZA TRA LE 2 DUE POSIZIONI: " + kmTraLePosizioni);
        return  kmTraLePosizioni > DISTANZA_MINIMA_PER_INVIO_POS;

    }

    /**
     * Results of Fidelitas alarm messages are only logged.
     */
    @Override
    public void onSendAlarmSuccess() {
        DebugLog.GetInstance().PrintLogD(LOGTAG, contesto.getString(R.string.success_alarm_socket));
    }

    @Override
    public void onSendAlarmError(String erro) {
        DebugLog.GetInstance().PrintLogD(LOGTAG, erro);
    }

    /**
     * Two parallel FIFO buffers of at most MIN_POSIZIONI entries. settaPosizione adds to both for
     * each accepted fix, so index i of one matches index i of the other.
     */
    public static class Position{


        ArrayList<Double> listaAccuratezza = new ArrayList<Double>();
        ArrayList<Location> lista = new ArrayList<Location>();

        public Position(){
        }

        public void add(Location location){

            // When full, the entry at index 0 is removed before appending, so index 0 is the
            // oldest and the last index the newest.
            if(lista.size() >= MIN_POSIZIONI){

                lista.remove(0);
                lista.add(location);
            }else
                lista.add(location);
        }

        public void addAccuratezza(Double accuratezza){

            if(listaAccuratezza.size() >= MIN_POSIZIONI){

                listaAccuratezza.remove(0);
                listaAccuratezza.add(accuratezza);
            }else
                listaAccuratezza.add(accuratezza);
        }

        /**
         * Throws IndexOutOfBoundsException for an index at or beyond size().
         */
        public synchronized Location get(int indice){

            return lista.get(indice);
        }

        public synchronized  Double getAccuratezza(int indice){

            return listaAccuratezza.get(indice);
        }

        public int size(){
            return lista.size();
        }
    }


    /**
     * Manual alarms use type 0, which AddressResultReceiver reads as manual.
     */
    public void allarmeManuale(){
        SendAlarmAfterRefreshPosition(true, 0);
    }

    /**
     * On the geocoded path a tipo_allarme of 0 would be sent as a manual alarm, so automatic types
     * need to be non-zero.
     */
    public void allarmeAutomatico(int tipo_allarme){

        SendAlarmAfterRefreshPosition(false, tipo_allarme);
    }

    /**
     * With an activity present, it first asks the fused client for a fresh high-accuracy fix and
     * continues in the callbacks; otherwise it uses the stored average at once. With a usable
     * position the alarm goes through detectAddress and AddressResultReceiver. Without one, it is
     * sent straight to Server with no address, the SMS carries 0,0 coordinates, and a phone call
     * is placed.
     */
    private void SendAlarmAfterRefreshPosition(boolean manuale, int tipo_allarme){

        if(controller.getActivity() != null) {

            // The listeners are not tied to the activity, so they still run if it stops first.
            mFusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
                    .addOnFailureListener(e -> {
                        DebugLog.GetInstance().PrintLogD(LOGTAG, "Fail getCurrentLocation: " + e.getMessage());

                        // On failure it falls back to the stored average if there is one,
                        // geocoding it through detectAddress.
                        if(posizioneAcquisita)
                            detectAddress(tipo_allarme);
                        else{
                            // No averaged position: Server gets whatever coordinates are stored,
                            // flagged with posizioneAcquisita false, and the SMS gets zeros.
                            String timeUtc = String.valueOf(System.currentTimeMillis() / 1000L);
                            if (manuale)
                                Server.getInstance().allarmeManuale(posizioneAcquisita, (long) (latitudine * precisione), (long) (longitudine * precisione), timeUtc, "", "");
                            else
                                Server.getInstance().allarmeAutomatico(posizioneAcquisita, (long) (latitudine * precisione), (long) (longitudine * precisione), timeUtc, tipo_allarme, "", "");
                            SmsHandler.invia(posizioneAcquisita, 0.0, 0.0, tipo_allarme, "", contesto);
                            PhoneCallHandler.call(contesto, tipo_allarme);
                        }

                        // Fidelitas gets the coordinates as they stand, separately from the Server
                        // and SMS path.
                        if(variabiliGlogali.EnableFidelitas == 1)
                            SocketFidelitasHelper.getInstance().inviaMessaggioAllarme(tipo_allarme, this.latitudine, this.longitudine, this);

                    }).addOnSuccessListener(location -> {

                        // A null location keeps the stored coordinates. Either way the alarm
                        // continues through geocoding, even if no average was ever acquired.
                        if(location != null){
                            this.latitudine = location.getLatitude();
                            this.longitudine = location.getLongitude();

                        }

                        detectAddress(tipo_allarme);

                        if(variabiliGlogali.EnableFidelitas == 1)
                            SocketFidelitasHelper.getInstance().inviaMessaggioAllarme(tipo_allarme, this.latitudine, this.longitudine, this);
            });
        }else{

            if(posizioneAcquisita)
                detectAddress(tipo_allarme);
            else{
                String timeUtc = String.valueOf(System.currentTimeMillis() / 1000L);
                if (manuale)
                    Server.getInstance().allarmeManuale(posizioneAcquisita, (long) (latitudine * precisione), (long) (longitudine * precisione), timeUtc, "", "");
                else
                    Server.getInstance().allarmeAutomatico(posizioneAcquisita, (long) (latitudine * precisione), (long) (longitudine * precisione), timeUtc, tipo_allarme, "", "");
                SmsHandler.invia(posizioneAcquisita, 0.0, 0.0, tipo_allarme, "", contesto);
                PhoneCallHandler.call(contesto, tipo_allarme);
            }

            if(variabiliGlogali.EnableFidelitas == 1)
                SocketFidelitasHelper.getInstance().inviaMessaggioAllarme(tipo_allarme, this.latitudine, this.longitudine, this);
        }

    }

    /**
     * Receives the geocoding result on the main looper, then sends the alarm to Server, places the
     * call and sends the SMS, in that order; a tiposms of 0 means a manual alarm.
     */
    class AddressResultReceiver extends ResultReceiver{

        int tiposms = 0;

        public AddressResultReceiver(int tipo, Handler handler){
            super(handler);
            tiposms = tipo;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Default text used when geocoding failed or returned no lines.
            String mAddressOutput = contesto.getString(R.string.no_address);


            // Result code 0 carries the address lines and 1 carries an error message in the first
            // entry; other codes keep the default text.
            if(resultCode == 0){

                ArrayList<String> address = resultData
                        .getStringArrayList("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY");
                if(address != null && !address.isEmpty())
                    mAddressOutput = preparaIndirizzo(address);
            }else if(resultCode == 1){
                ArrayList<String> address = resultData
                        .getStringArrayList("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY");
                if(address != null && !address.isEmpty()){
                    String err = address.get(0);
                    DebugLog.GetInstance().PrintLogD(LOGTAG, err);
                    Log_event.getInstance().insertLogEvent("errore geocoding: " + err);
                }
            }

            // Both branches send the current static coordinates, which a successful fresh fix may
            // have just updated.
            if(this.tiposms == 0){
                String timeUtc = String.valueOf(System.currentTimeMillis() / 1000L);
                DebugLog.GetInstance().PrintLogD(LOGTAG, "invio al server l'ultima posizione nota " + latitudine + " " + longitudine);
                Server.getInstance().allarmeManuale(posizioneAcquisita, (long)(latitudine * precisione), (long)(longitudine * precisione), timeUtc, mAddressOutput, "");
            }
            else{
                String timeUtc = String.valueOf(System.currentTimeMillis() / 1000L);
                DebugLog.GetInstance().PrintLogD(LOGTAG, "invio al server l'ultima posizione nota " + latitudine + " " + longitudine);
                Server.getInstance().allarmeAutomatico(posizioneAcquisita, (long)(latitudine * precisione), (long)(longitudine * precisione), timeUtc, tiposms, mAddressOutput, "");
            }

            // The call is placed before the SMS, without waiting for the Server request.
            PhoneCallHandler.call(contesto, tiposms);

            // When online, the server is asked for nearby devices so the SMS can include them; if
            // that lookup fails, the SMS goes without them. Offline, the SMS is sent directly.
            if(classeComune.getNetworkState()){

                String indirizzo = mAddressOutput;
                Server.getInstance().rilevaDispositiviVicini(latitudine, longitudine, (success, array) -> {
                    if(success){
                        SmsHandler.invia(posizioneAcquisita, latitudine, longitudine, tiposms, indirizzo, contesto, array);
                    }else
                        SmsHandler.invia(posizioneAcquisita, latitudine, longitudine, tiposms, indirizzo, contesto);

                });

            }else
                SmsHandler.invia(posizioneAcquisita, latitudine, longitudine, tiposms, mAddressOutput, contesto);

        }

        /**
         * Joins the non-empty address lines, putting the R.string.regione text after every line
         * except the one at the last index. ["Street", "City", "Country"] gives Street, separator,
         * City, separator, Country. If the last line is empty, the output ends with a separator.
         */
        private String preparaIndirizzo(ArrayList<String> indirizzo){

            DebugLog.GetInstance().PrintLogD(LOGTAG, indirizzo.toString());
            StringBuilder addressText = new StringBuilder();
            int indiceStatoIta = indirizzo.size() - 1;

            for(int i = 0; i<indirizzo.size(); i++){
                if(indirizzo.get(i)!=null && !indirizzo.get(i).isEmpty()) {
                    if (i == indiceStatoIta)
                        addressText.append(indirizzo.get(i));
                    else
                        addressText.append(indirizzo.get(i)).append(contesto.getString(R.string.regione));
                }
            }

            return addressText.toString();
        }

    }

    public void setSpegnimentoRimandato(){
        isSpegnimentoRimandato = true;
    }

    /**
     * Ends the red-zone stay without a position change: resets the countdown, writes an
     * uscita_zona_rossa row for the last red zone and sets the current alarm id to "0".
     * tipoZonaAttuale is not changed here.
     */
    public void setUscitaZonaRossa(){

        DebugLog.GetInstance().PrintLogD(LOGTAG, "setUscitaZonaRossa");
        resetInterface.ResetCountdown();

        String timeUtc = String.valueOf(System.currentTimeMillis() / 1000L);
        String lat = String.valueOf( (long)(latitudine * precisione));
        String lon = String.valueOf( (long)(longitudine * precisione));
        Database.insertChiamataNonEffettuata(timeUtc, idVecchiaZonaRossa, lat, lon, "uscita_zona_rossa","0");
        Archivio.getInstance().setIdAllarmeCorrente("0");
        Log_event.getInstance().insertLogEvent("uscita zona rossa per chiusura app da notifica");
    }

    public boolean getSpegnimentoRimandato(){ return isSpegnimentoRimandato; }

    public boolean isZonaVerde(){
        return tipoZonaAttuale == ZONA_VERDE;
    }

    public boolean isZonaSede(){
        return tipoZonaAttuale == ZONA_BLU;
    }

    public boolean isZonaRaccolta(){
        return tipoZonaAttuale == ZONA_AZZURRA;
    }

    public boolean isZonaGruppo(){
        return autozone;
    }

    public boolean isZonaRossa(){
        return tipoZonaAttuale == ZONA_ROSSA;
    }

    /**
     * Seconds until the warning starts: a maximum stay of 600 and a warning of 120 give 480.
     */
    public int secondiAlPreavviso(){
        return tempoMaxPemanenza-tempoPreavviso;
    }

    public int secondiPreavviso(){
        return tempoPreavviso;
    }

    public int secondiMassimaPermanenza(){
        return tempoMaxPemanenza;
    }

    public long getTimestampultimaPosInviata(){
        return this.timestampultimaPosInviata;
    }

    public void setTimestampultimaPosInviata(long timeStamp){

        this.timestampultimaPosInviata = timeStamp;
    }


    /**** FUNZIONE EXPORTABILI ***/

    public boolean isPosizioneAcquisita(){ return this.posizioneAcquisita; }

    public static boolean isNearColoredZone() { return isNearColoredZone; }

    public static String getIdZonaEscape() { return idZonaEscape; }

    /**
     * Relies on zonaVisitata being set whenever the type is not white.
     */
    public String getNomeZona(){

        if(tipoZonaAttuale == ZONA_BIANCA)
            return contesto.getString(R.string.nessuna_zona);
        else
            return zonaVisitata.getNome();
    }

    /**
     * Returns the zone's extension field parsed as an integer, or 0 without a zone;
     * Integer.parseInt throws on an empty or non-numeric value.
     */
    public int getTempoProlungamentoZona(){

        String m = zonaVisitata != null ? zonaVisitata.getTempoProlungamento() : "0";
        int secondi = Integer.parseInt(m);
        return secondi;
    }
    /****** END FUNZIONI EXPORTABILI *********/



    /***** INTERFACCIA AGGIORNAMENTO ZONE E ALLARMI ZONA ROSSA *******/

    @Override
    public void onAggiornamentoZoneNumeri(ArrayList<Zona> zone) {

        // Replaces and re-sorts the zone list. zonaVisitata still points into the old list until
        // the next controllaZone, and the flag below makes settaPosizione compare the two.
        OrdinaZone(zone);
        if(this.tipoZonaAttuale == ZONA_ROSSA)
            checkChangeRedZone = true;
    }

    /**
     * Restarts the red-zone timer after the current zone's timing fields changed. It resets the
     * countdown, records an uscita_zona_rossa row for this zone, then asks the service to start a
     * new timer with the updated zone and the scaled coordinates.
     */
    protected void AggiornaTimerRedZone(){

        resetInterface.ResetCountdown();

        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        String lat = String.valueOf( (long) (latitudine * precisione) );
        String lon = String.valueOf( (long)(longitudine * precisione) );
        Database.insertChiamataNonEffettuata(timestamp, zonaVisitata.getId(), lat, lon, "uscita_zona_rossa","0");
        resetInterface.CallAggiornaTimer(zonaVisitata, lat, lon);
    }

    /***** END INTERFACCIA AGGIORNAMENTO ZONE *******/


    /***** ADDRESS GEOCODE *************************/
    protected void detectAddress(int typeAlert){

        // Sends the location to GeocodeAddressIntentService as a broadcast limited to this
        // package, together with an AddressResultReceiver that carries the alarm type.
        Intent intent = new Intent(contesto, GeocodeAddressIntentService.class);
        intent.setAction("ZALDETIA_ACTION_ADDRESS_INTENT");
        // A new receiver is created per alarm and bound to the main looper, so onReceiveResult
        // runs on the main thread.
        mResultReceiver = new AddressResultReceiver(typeAlert, new Handler(Looper.getMainLooper()));
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER",
                mResultReceiver);
        Location location = new Location("");
        location.setLongitude(longitudine);
        location.setLatitude(latitudine);
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA",
                location);
        intent.setPackage(contesto.getPackageName());
        contesto.sendBroadcast(intent);


    }

    /****** END ****/

    //gestione zona tipo poligono
    private ArrayList<LatLng> GetPolygonArray(Zona zone){

        // Parses the zone's vertex JSON array of lat and lng objects into points. An empty string
        // gives an empty list, and a parse error stops at the failing element but keeps the points
        // read so far.
        ArrayList<LatLng> punti = new ArrayList<>();
        String verticiString = zone.getVerticiForma();
        if(!verticiString.isEmpty()) {

            try {
                JSONArray array = new JSONArray(verticiString);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject temp = array.getJSONObject(i);
                    double lat = temp.getDouble("lat");
                    double lon = temp.getDouble("lng");
                    punti.add(new LatLng(lat, lon));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return punti;
    }

    /**
     * Returns the first zone whose id matches case-insensitively, or null if none does or the list
     * is empty; the do-while body runs the scan once.
     */
    public Zona GetZonaFromId(ArrayList<Zona> zone, String idzonadaReccuperare){

        boolean preso = false;
        boolean basta = false;
        Zona zona = null;

        do{
            for(int i = 0; i<zone.size(); i++){

                if(zone.get(i).getId().equalsIgnoreCase(idzonadaReccuperare)){
                    zona = zone.get(i);
                    preso = true;
                    break;
                }
                else if( i == zone.size()-1 )
                    basta = true;
            }
        }while(!preso && !basta && !zone.isEmpty());

        return zona;
    }

    /**
     * Keeps the caller's list itself and sorts it in place by type in descending String order, so
     * lowercase types run verde, timbratura, rossa, blu, azzurra. This order lets a green zone win
     * over an overlapping red one in controllaZone.
     */
    private void OrdinaZone(ArrayList<Zona> zoneAggiornate){

        zonearray = zoneAggiornate;
        zonearray.sort((z1, z2) -> z2.getTipo().compareTo(z1.getTipo()));
    }
}
