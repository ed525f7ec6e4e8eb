/*
 * Runs as a started Android service that downloads the user's DPI list, builds Dpi objects and
 * ranges nearby BLE beacons to feed each matching DPI its distance. Control goes from
 * onStartCommand to the Server download, then setup, then binding the beacon manager, then
 * onBeaconServiceConnect, then repeated didRangeBeaconsInRegion callbacks. A beacon matches a DPI
 * when its second and third identifiers, joined with a slash, equal the DPI's minmax string. DPI
 * objects are shared through the Indossati singleton, so counters and flags survive a fresh
 * download. They are also grouped under TESTA, CORPO and GAMBE for updateDpiDistance.
 */
package zaldetia.dpi;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import it.zaldetia.gesiccontroller.ZaldetiaController;

import java.util.ArrayList;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DPIService extends Service implements BeaconConsumer, RangeNotifier {
    private BeaconManager beaconManager;
    private JSONArray json;
    private ArrayList<Dpi> listDpi;
    private ArrayList<Dpi> testa;
    private ArrayList<Dpi> corpo;
    private ArrayList<Dpi> gambe;

    private SharedPreferences prefs;

    private String idutente;
    private String iddispositivo;

    private ProgressDialog progress;

    private boolean FOUND = false;

    private static final String LOGTAG = "DPI_SERVICE";


    /**
     * Binding is not offered; returning null leaves the service usable only by starting it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(LOGTAG,"ONBIND");


        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A START_STICKY restart may deliver a null intent, and the check then skips the download,
        // as it also does when the ids are absent.
        if (intent != null && intent.hasExtra("idutente"))
        {

            // Server keeps this static context, and its alarm failure path shows a toast with it.
            Server.context = getApplicationContext();

            this.idutente = intent.getStringExtra("idutente");
            this.iddispositivo = intent.getStringExtra("iddispositivo");

            ZaldetiaController.getInstance().setIdutente(idutente);
            ZaldetiaController.getInstance().setIddispositivo(iddispositivo);

            System.out.println("DPI SERVICE ON START COMMAND");
            Server.getInstance().scaricaListaDPI(idutente, iddispositivo, new Server.waitRequest() {
                @Override
                public void response(boolean result, JSONArray json)
                {
                    if (result)
                    {
                        Log.e(LOGTAG,"LISTA SCARICATA: "+json);
                        DPIService.this.json = json;

                        // Runs once per successful download; DPIs already in Indossati are
                        // reused instead of being appended again.
                        setup();
                    }
                    else
                        Log.e(LOGTAG,"ERRORE LISTA DPI");
                }
            });
        }
        return START_STICKY;
    }

    public void setup()
    {
        BeaconManager.setDebug(true);

        beaconManager = BeaconManager.getInstanceForApplication(this);
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // Foreground scans run in 2000 ms periods, which paces the ranging callbacks.
        beaconManager.setForegroundScanPeriod(2000);

        // The lists are rebuilt on each setup call, so a second download replaces the groups while
        // Indossati keeps the earlier DPI objects.
        listDpi = new ArrayList<>();
        testa = new ArrayList<>();
        corpo = new ArrayList<>();
        gambe = new ArrayList<>();

        // An entry missing ID, nome, minmax, posizione or distanza throws JSONException and is
        // skipped; the other entries still load.
        for (int i = 0; i < this.json.length(); i++) {
            try {
                JSONObject obj = this.json.getJSONObject(i);

                Dpi dpi = new Dpi(
                        obj.getInt("ID"),
                        obj.getString("nome"),
                        obj.getString("minmax"),
                        obj.getString("posizione"),
                        obj.getDouble("distanza"));

                Log.e(LOGTAG, String.valueOf(dpi.getDistanza()));

                dpi = dpiIndossato(dpi);

                listDpi.add(dpi);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        testa.clear();
        corpo.clear();
        gambe.clear();

        for(Dpi m:listDpi)
        {
            // Each DPI reports its position to the listener as true, so a position holding several
            // DPIs is reported several times. Nothing is reported when no listener is set.
            if (ZaldetiaController.getInstance().dpiListener != null)
                ZaldetiaController.getInstance().dpiListener.updateUi(m.getPosizione(),true);

            // A position other than the three names stays in listDpi but joins no group, so
            // updateDpiDistance never updates it.
            if (m.getPosizione().equals("TESTA"))
            {
                this.testa.add(m);

            }
            else
            if (m.getPosizione().equals("CORPO"))
            {
                this.corpo.add(m);

            }
            else
            if (m.getPosizione().equals("GAMBE"))
            {
                this.gambe.add(m);
            }
        }

        if (!beaconManager.isBound(this))
            this.bindBeaconManager();

    }

    /**
     * Returns the first Indossati entry with the same minmax and drops the fresh object. Otherwise
     * it registers the fresh one and returns it.
     */
    private Dpi dpiIndossato(Dpi dpi)
    {
        for (Dpi d : Indossati.getInstance().getLista())
        {
            if (d.getMm().equals(dpi.getMm()))
                return d;
        }
        Indossati.getInstance().addDpi(dpi);
        return dpi;
    }


    public void bindBeaconManager()
    {
        // Toggles: calling this while bound unbinds instead; setup only calls it while unbound.
        if (!beaconManager.isBound(this))
        {

            Log.e(LOGTAG,"BIND BEACONMANAGER");
            beaconManager.bind(this);

        }else
        {
            Log.e(LOGTAG,"UNBIND BEACONMANAGER");
            beaconManager.unbind(this);
        }
    }

    @Override
    public void onBeaconServiceConnect()
    {
        // Ranging uses a region with all identifiers null, so every beacon the parser recognises
        // is reported, not only the DPI ones.
        beaconManager.addRangeNotifier(this);
        try {

            beaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
        } catch (RemoteException e) {

            Log.e(LOGTAG, e.getMessage());
        }

    }



    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {

        System.out.print("didRangeBeaconsInRegion");
        // rilevati gathers the minmax strings seen in this callback, and lista_mm holds those of
        // the tracked DPIs.
        ArrayList rilevati = new ArrayList();

        ArrayList<Dpi> listaIndossati = Indossati.getInstance().getLista();
        ArrayList lista_mm = new ArrayList();
        for (Dpi d:listaIndossati)
        {
            lista_mm.add(d.getMm());
        }

        Log.e(LOGTAG,"BEACON COLLECTION COUNT: "+collection.size());
        for (Beacon beacon : collection)
        {
            Log.e(LOGTAG,"UUID: "+beacon.getServiceUuid());

            double distanza = beacon.getDistance();
            // For a beacon with identifiers 100 and 7 the key is 100/7, the form a DPI's minmax
            // string must take to match.
            String MINMAX = beacon.getId2()+"/"+beacon.getId3();
            Log.e(LOGTAG,"MINMAX BEACON: "+MINMAX+" DISTANCE BEACON: "+distanza);

            if (!rilevati.contains(MINMAX))
            {
                rilevati.add(MINMAX);
            }


            // Runs once per beacon: a DPI seen in this callback is reset; DPIs not seen are
            // counted once per beacon, after the whole collection.
            for (Dpi d:listaIndossati)
            {
                if (rilevati.contains(d.getMm()))
                {
                    d.resetContatoreNonRilevato();
                }
                if (lista_mm.contains(MINMAX) && d.getMm().equals(MINMAX))
                {
                    // Applied only for the tracked DPI whose minmax matches this beacon.
                    updateDpiDistance(MINMAX,distanza,d.getPosizione());
                }
            }
        }

        // With an empty collection the inner loop runs zero times, so missed DPIs are not counted.
        // With three beacons seen and a DPI absent, its counter rises by three.
        for (Dpi d:listaIndossati)
        {
            if (!rilevati.contains(d.getMm()))
            {
                for (int i = 0; i < collection.size(); i++)
                    d.incrementaContatoreNonRilevato();
            }
        }
    }



    // i casi proseguono nei successivi: TESTA -> CORPO -> GAMBE
    public void updateDpiDistance(String MINMAX,double distanza,String posizione)
    {
        switch(posizione)
        {
            case "TESTA":
                Log.e(LOGTAG,"testa");
                for (Dpi m:testa)
                {
                    if (m.getMm().equals(MINMAX))
                    {
                        m.updateDistance(MINMAX,distanza,getApplicationContext());
                        break;
                    }
                }
            case "CORPO":
                Log.e(LOGTAG,"corpo");
                for (Dpi m:corpo)
                {
                    if (m.getMm().equals(MINMAX))
                    {
                        m.updateDistance(MINMAX,distanza,getApplicationContext());
                        break;
                    }
                }
            case "GAMBE":
                Log.e(LOGTAG,"gambe");
                for (Dpi m:gambe)
                {
                    if (m.getMm().equals(MINMAX))
                    {
                        m.updateDistance(MINMAX,distanza,getApplicationContext());
                        break;
                    }
                }
            default:
                break;
        }
    }


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // stopSelf ends the service when the user removes the app's task.
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public void onDestroy() {

        Log.e(LOGTAG,"ON DESTROY DPI SERVICE");
        // beaconManager is still null when setup never ran, for instance after a failed download,
        // so the check avoids a NullPointerException.
        if (beaconManager != null)
        {
            beaconManager.removeRangeNotifier(this);
            beaconManager.unbind(this);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

    }

}
