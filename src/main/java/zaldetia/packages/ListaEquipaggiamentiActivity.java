/*
 * Shows the equipment list downloaded from the server as checkable rows, while location fixes
 * delivered through PositionBluReceiver are averaged to decide whether the device is inside one of
 * the blue zones taken from Archivio. The receiver and the activity share state only through
 * static fields: settaPosizione builds an average from the fixes in posizioni, and controllaZone
 * turns that average into zonaVisitata. onCreate must run first, because it creates posizioni and
 * fills lista_zone_blu. The continue button proceeds only when zonaVisitata is set and
 * checkEquipRequiredIndossati passes; it then stops location updates, sends the list and opens
 * ZaldetiaMainActivity.
 */
package zaldetia.packages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Equipaggiamento;
import it.zaldetia.gesiccontroller.FusedLocationLibrary;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.Zona;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.monitor.PositionState;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListaEquipaggiamentiActivity extends Activity
{
    private static final String LOGTAG = "LISTA_EQUIP_ACT";

    final int MIN_POSIZIONI = 5;
    /**
     * Number of stored fixes needed before an average position is computed; with fewer,
     * posizioneTemporaneaAcquisita stays false and no zone change is applied.
     */
    static final int MIN_POSIZIONI_INIZIALI = 2;
    /**
     * Extra weight per index in posizioni, so later entries count more in the average: with SCARTO
     * 40 and an accuracy of 10, entries 0, 1 and 2 weigh 30, 32 and 34.
     */
    static final double K_PESO_POS = 2;
    /**
     * Fixes with an accuracy of 40 or more are not stored; it is also the base of each weight, so
     * every accepted fix (accuracy below 40) gives a weight above 0.
     */
    static final double SCARTO = 40; //40 metri è lo scarto nella posizione

    static final int ZONA_BIANCA= 1;
    static final int ZONA_BLU = 3;

    /**
     * Zone latitude and longitude strings are divided by this factor, 10^12, before being used as
     * degrees.
     */
    static long precisione = (long) Math.pow(10, 12);
    //ACCURATEZZA MEDIA
    static double accuratezzamedia;
    static double latitudine;
    static double longitudine;

    /**
     * Denominator of the weighted mean: the sum of the weights applied to sommalat and sommalong.
     */
    static double sommaaccuratezza;
    //somme pesate
    static double sommalat;
    static double sommalong;
    //somma accuratezza non ponderata
    static double sommaaccuratezza1;

    //ATTRIBUTI ALLO STATO DI FINITO DELLA POSIZIONE
    static int num_posizioni_non_valide = 0;
    /**
     * Counts every fix received, accepted or not, and appears in the log line.
     */
    static int conta=0;
    /**
     * True once an average of at least MIN_POSIZIONI_INIZIALI fixes exists; controllaZone tests
     * the zones, or falls back to white, only while it is true.
     */
    static boolean posizioneTemporaneaAcquisita = false;

    //lista zone blu
    private static ArrayList<Zona> lista_zone_blu = new ArrayList<Zona>();

    //ULTIMA ZONA CALCOLATA
    static int tipoZonaAttuale;
    /**
     * Blue zone that the last average fell in, or null; the continue button refuses to proceed
     * while it is null.
     */
    static Zona zonaVisitata;

    private static FusedLocationLibrary fusedLocation;
    /**
     * Created in onCreate; until then settaPosizione does not store any fix.
     */
    private static PositionState.Position posizioni;


    //L'ADAPTER CUSTOMIZZATO
    private EquipAdapter customAdapter;

    private ListView listViewEquipaggiamenti;

    private Button gonext;
    private AlertDialog alert;

    //LA FINESTRA DI ATTESA PER LA RICEZIONE
    private Attesa attesa;
    private boolean sms = true;
    /**
     * Set only when onPause stopped the updates, so onResume restarts them only after such a pause
     * and not on the first resume after onCreate, where acquisition has already been started.
     */
    private boolean acquisizioneSospesa = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        // A new buffer on each creation, so averages start again from no fixes.
        posizioni = new PositionState.Position();


        // The activity starts in the white zone until an averaged fix places it in a blue one.
        tipoZonaAttuale = ZONA_BIANCA;
        setContentView(R.layout.activity_lista_equipaggiamenti);

        listViewEquipaggiamenti = (ListView) findViewById(R.id.Equipaggiamentilista);
        attesa = new Attesa(ListaEquipaggiamentiActivity.this, "Attendere prego ");

        // The download is asynchronous and the adapter is set only in the callback; until then
        // customAdapter is null and checkEquipRequiredIndossati returns false.
        Server.getInstance().scaricaListaEquipaggiamenti(new Server.waitRequest()
        {
            @Override
            public void response(boolean risposta, JSONArray json_resp)
            {
                // The waiting dialog is closed whether the request succeeded or not; on failure no
                // adapter is set and the list stays empty.
                if((attesa != null) && attesa.isShowing())
                    attesa.cancel();

                if (risposta)
                {
                    //log
                    DebugLog.GetInstance().PrintLogD(LOGTAG,"LISTA: "+json_resp);

                    customAdapter = new EquipAdapter(getApplicationContext(),json_resp);
                    listViewEquipaggiamenti.setAdapter(customAdapter);
                }
            }
        });

        //istanzio il FusedLocation
        fusedLocation = FusedLocationLibrary.getIstance();
        //setto l'activity
        ZaldetiaController.getInstance().setActivity(this);

        //inizializza il google location client
        fusedLocation.StartLocationAcquiring(getApplicationContext());
        // The steps run in this order: client, request, settings request, updates, then the
        // settings check.

        //controlla settings
        fusedLocation.checkLocationSettings(getApplicationContext(), this);

        //PROCEDO ALLA ATTIVITA DI TRACKING
        gonext = (Button) findViewById(R.id.gonext);
        gonext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // zonaVisitata is static and written by controllaZone from the receiver, so this
                // reads the result of the latest averaged fix.
                if(zonaVisitata != null)
                {
                    if(checkEquipRequiredIndossati())
                    {
                        // Location updates are stopped before leaving, and the worn items are sent
                        // before ZaldetiaMainActivity starts.
                        fusedLocation.StopLocationAcquiring(getApplicationContext());
                        Server.getInstance().inviaListaDPIIndossati(customAdapter.getLista());

                        Intent trackingIntent = new Intent(ListaEquipaggiamentiActivity.this, ZaldetiaMainActivity.class);
                        trackingIntent.putExtra("kontakt_beacon_enable", true);
                        startActivity(trackingIntent);
                        // finish removes this screen from the back stack, so going back from the
                        // tracking activity does not return here.
                        finish();

                    }
                    else
                    {
                        // Reached when a required item is unchecked, when the list has no required
                        // item, or when the list has not arrived yet.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ListaEquipaggiamentiActivity.this);
                        builder.setTitle("Attenzione");
                        builder.setMessage("Per poter continuare devi indossare almeno i dpi che sono obbligatori");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // alert holds the dialog built most recently, which is the one
                                // showing, since setCancelable(false) leaves this button as the
                                // only way to close it.
                                alert.dismiss();
                            }
                        });
                        alert = builder.create();
                        alert.show();
                    }
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ListaEquipaggiamentiActivity.this);
                    builder.setTitle("Attenzione");
                    builder.setMessage("Per poter continuare devi trovarti all'interno della zona blu");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            alert.dismiss();
                        }
                    });
                    alert = builder.create();
                    alert.show();
                }
            }
        });

        //trovo la zona blu
        for(Zona zona : Archivio.getInstance().listaZone())
        {
            // The type is compared ignoring case, so "BLU" and "Blu" both count; zones of any
            // other type are not kept.
            if(zona.getTipo().equalsIgnoreCase("blu"))
            {
                //log
                DebugLog.GetInstance().PrintLogD(LOGTAG,"ZONA BLU TROVATA: " + zona.getNome());
                //aggiungo la zona alla lista delle zone blu
                lista_zone_blu.add(zona);
            }
        }
    }


    /**
     * Called by PositionBluReceiver for each fix: an accurate fix is stored and the weighted
     * average of all stored fixes is recomputed, then controllaZone runs in every case, even for a
     * rejected fix.
     */
    public static void settaPosizione(Location locazione)
    {
        double accuratezza = locazione.getAccuracy();
        conta++;
        //log della posizione
        DebugLog.GetInstance().PrintLogD(LOGTAG,"posizioni: = "+conta+" accuratezza "+accuratezza);

        //calcola la media delle ultime posizioni
        if(accuratezza < SCARTO)
        {
            num_posizioni_non_valide = 0;
            if(posizioni != null)
            {
                //aggiungo a l'arraylist di posizioni la posizione
                posizioni.add(locazione);
                // The accuracy is stored at the same index as the fix, so the mean accuracy can be
                // taken over the same entries.
                posizioni.addAccuratezza(accuratezza);

                //la dimensione dell'arraylist
                int dim_pos=posizioni.size();
                //INIZIO AD ANALIZZARE ENTERE E USCITE
                if (posizioni.size() >= MIN_POSIZIONI_INIZIALI)
                {
                    // The whole of posizioni is read again on every call, so each average covers
                    // all stored fixes, not just the newest.
                    for (int i = 0; i < posizioni.size(); i++)
                    {
                        Location loc = posizioni.get(i);
                        // The accuracy term comes from the newest fix (locazione), so all entries
                        // share one base and differ only by i*K_PESO_POS; with accuracy 10 and
                        // three fixes the weights are 30, 32 and 34, summing to 96.
                        double peso = (SCARTO-locazione.getAccuracy()) + i*K_PESO_POS;
                        sommalat += loc.getLatitude() * (peso);
                        sommalong += loc.getLongitude() * (peso);
                        sommaaccuratezza += peso;
                        sommaaccuratezza1 += posizioni.getAccuratezza(i);
                    }

                    // Example: latitudes 45.0 and 45.1 with weights 30 and 32 give (1350 + 1443.2)
                    // / 62 ≈ 45.0516.
                    latitudine = sommalat/sommaaccuratezza;
                    longitudine = sommalong/sommaaccuratezza;
                    // Plain, unweighted mean of the stored accuracies, which controllaZone
                    // subtracts from the distance.
                    accuratezzamedia = sommaaccuratezza1 /dim_pos;
                    //LOG
                    DebugLog.GetInstance().PrintLogD(LOGTAG,"LATITUDINE MEDIA : "+latitudine);
                    DebugLog.GetInstance().PrintLogD(LOGTAG,"LONGITUDINE MEDIA : "+longitudine);
                    posizioneTemporaneaAcquisita = true;
                    // The sums are static and built with +=, so they are zeroed after each
                    // average; otherwise the next call would add onto the old totals.
                    sommalat = 0;
                    sommalong = 0;
                    sommaaccuratezza = 0;
                    sommaaccuratezza1 = 0;
                }
                else
                {
                    // With fewer than two stored fixes, controllaZone neither enters a zone nor
                    // resets to white, so the previous state is kept.
                    posizioneTemporaneaAcquisita = false;
                }
            }
        }
        else
        {
            // A rejected fix leaves posizioni and the last average unchanged, so the zone check
            // below reuses the previous average.
            DebugLog.GetInstance().PrintLogD(LOGTAG,"POSIZIONE SCARTO MAGGIORE");
        }

        controllaZone();

        if(posizioneTemporaneaAcquisita)
        {
            String timestamp = Long.valueOf(System.currentTimeMillis() / 1000L).toString();
            //log
            DebugLog.GetInstance().PrintLogD(LOGTAG," Analizzo entrate e uscite " +latitudine+" "+longitudine);
        }
    }

    /**
     * Compares the averaged position with each blue zone in list order and stops at the first
     * match. It writes tipoZonaAttuale and zonaVisitata only on a match or, when an average exists
     * but matches no zone, resets them to white and null.
     */
    private static void controllaZone()
    {
        boolean dentro = false;
        Zona zona = null;
        int tipo_zona = ZONA_BIANCA;

        if(lista_zone_blu.size() > 0)
        {
            if(posizioneTemporaneaAcquisita)
            {
                // zona and tipo_zona are overwritten on every pass, but the loop stops right after
                // a match, so whenever dentro is true they hold the matching zone.
                ListIterator<Zona> listIterator = lista_zone_blu.listIterator();
                //scorro ogni zona blu
                while (listIterator.hasNext() && !dentro)
                {
                    Zona current_zona = listIterator.next();

                    // Double.parseDouble throws NumberFormatException if a zone's stored
                    // coordinate or radius is not numeric.
                    double latitudinezona = Double.parseDouble(current_zona.getLatitudine()) / precisione;
                    double longitudinezona = Double.parseDouble(current_zona.getLongitudine()) / precisione;
                    double raggio = Double.parseDouble(current_zona.getRaggio());

                    float[] risultato = new float[1];
                    // distanceBetween writes the distance in metres into risultato[0].
                    Location.distanceBetween(latitudinezona, longitudinezona, latitudine, longitudine, risultato);
                    double distanza = risultato[0];

                    //distanza corretta con l'accuratezza media
                    double distanza2 = distanza-accuratezzamedia;
                    // Example: a distance of 30 m, a mean accuracy of 50 m and a radius of 100 m
                    // give -20, then 80 once the radius is added, which is under 100, so the
                    // position counts as inside; if the value is still negative after adding the
                    // radius, its sign is flipped.
                    if(distanza2 < 0){
                        distanza2 +=raggio;
                        if(distanza2 < 0)
                            distanza2*=-1;
                    }

                    current_zona.getTipo();

                    //ora controllo se si trova nella zona
                    dentro = (distanza < raggio) || (distanza2 < raggio);
                    tipo_zona = ZONA_BLU;
                    zona = current_zona;
                }
            }
        }

        if(dentro)
        {
            tipoZonaAttuale = tipo_zona;
            zonaVisitata = zona;

            DebugLog.GetInstance().PrintLogD(LOGTAG,"SONO IN ZONA BLU");
        }
        else
        {
            //LOG
            DebugLog.GetInstance().PrintLogD(LOGTAG,"NON SONO IN ZONA BLU");

            // Without an average the previous zone is kept rather than cleared, so neither a
            // rejected fix nor too few fixes ever moves the device out of a blue zone.
            if(posizioneTemporaneaAcquisita)
            {
                //non è in nessuna zona blu, quindi torno alla zona bianca
                tipoZonaAttuale = ZONA_BIANCA;
                zonaVisitata = null;
            }
        }
    }

    /**
     * Returns true only when the list has been downloaded, holds at least one required item and
     * every required item is selected; it returns false at the first unselected required item, and
     * also for a list with no required items, since res starts false.
     */
    public boolean checkEquipRequiredIndossati()
    {
        boolean res = false;
        //la lista non è ancora stata scaricata
        if (customAdapter == null)
            return res;
        ArrayList<Equipaggiamento> equip_toSend = customAdapter.getLista();

        for (int i =0; i< equip_toSend.size(); i++)
        {
            Equipaggiamento equipaggiamento = equip_toSend.get(i);
            if(equipaggiamento.isRequired())
            {
                if(equipaggiamento.getSelected()){
                    DebugLog.GetInstance().PrintLogD(LOGTAG,"HO INDOSSATO IL DISPOSITIVO REQUIRED: " +
                            equipaggiamento.getNome());
                    res = true;
                }
                else
                {
                    DebugLog.GetInstance().PrintLogD(LOGTAG,"NON HO INDOSSATO IL DISPOSITIVO REQUIRED: " +
                            equipaggiamento.getNome());
                    return false;
                }
            }
        }

        return res;
    }


    /**
     * Builds Equipaggiamento objects from the JSON array once and keeps them as the model;
     * checkbox clicks change the selected state inside lista, which getLista returns both for the
     * check and for sending.
     */
    public class EquipAdapter extends BaseAdapter
    {
        private Context context;
        private ArrayList<Equipaggiamento> lista;

        public EquipAdapter(Context context, JSONArray json_resp)
        {
            this.context = context;

            //creo la lista
            lista = new ArrayList<Equipaggiamento>();
            //riempio la lista con gli equipaggiamenti
            for(int i = 0; i<json_resp.length(); i++)
            {
                // optJSONObject returns null for an element that is not an object, and the lines
                // below then throw NullPointerException.
                JSONObject jsonObject = json_resp.optJSONObject(i);
                DebugLog.GetInstance().PrintLogD(LOGTAG,"ELEMENTO EQUIP: " + jsonObject.optString("nome"));
                // id and required are read as strings and parsed, so a missing field (optString
                // gives "") or non-numeric text throws NumberFormatException.
                Equipaggiamento equip = new Equipaggiamento(Integer.parseInt(jsonObject.optString("id")), jsonObject.optString("nome"), Integer.parseInt(jsonObject.optString("required")));
                lista.add(equip);
            }
        }

        public ArrayList<Equipaggiamento> getLista() {
            return lista;
        }


        @Override
        public int getViewTypeCount() {
            // Each position is its own view type, so a recycled convertView always comes from the
            // same row; Math.max keeps at least one type when the list is empty, as ListView
            // requires.
            return Math.max(1, getCount());
        }

        @Override
        public int getCount() {
            return lista.size();
        }

        @Override
        public Object getItem(int i) {
            return lista.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup viewGroup){

            final ViewHolder holderRef;

            View view;
            // Inflation happens only when there is no view to recycle; otherwise the holder stored
            // in the view's tag gives the child views without another findViewById.
            if(convertView == null) {
                holderRef = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.checkbox_list_item, null, true);
                holderRef.checkBox = (CheckBox) view.findViewById(R.id.cb);
                holderRef.textViewNome = (TextView) view.findViewById(R.id.textViewNome);
                holderRef.required_img = (TextView) view.findViewById(R.id.required_img);

                view.setTag(holderRef);

            }
            else
            {
                holderRef = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            holderRef.textViewNome.setText(lista.get(position).getNome());
            holderRef.checkBox.setChecked(lista.get(position).getSelected());
            // The required marker is hidden for optional items; since each position has its own
            // view type, a recycled view was built for this same item, so its visibility is
            // already right.
            if(!lista.get(position).isRequired()){
                holderRef.required_img.setVisibility(View.GONE);
            }
            // The row view is stored under a keyed tag and the position under the plain tag, and
            // the click listener reads both back from the checkbox.
            holderRef.checkBox.setTag(R.integer.btnplusview, view);
            holderRef.checkBox.setTag(position);
            // Each bind replaces the previous listener; the new one flips the selected flag of the
            // item at the stored position, keeping the model in step with the checkbox.
            holderRef.checkBox.setOnClickListener( new View.OnClickListener()
            {
                public void onClick(View v) {
                    View tempview = (View) holderRef.checkBox.getTag(R.integer.btnplusview);
                    TextView tv = (TextView) tempview.findViewById(R.id.textViewNome);
                    Integer pos = (Integer)holderRef.checkBox.getTag();

                    // The toggle reads the model's flag, not the checkbox's own checked state.
                    if(lista.get(pos).getSelected()){
                        lista.get(pos).setSelected(false);
                    }
                    else{
                        lista.get(pos).setSelected(true);
                    }
               } });
            return view;
        }

        private class ViewHolder{
            protected CheckBox checkBox;
            private TextView textViewNome;
            protected TextView required_img;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // fusedLocation is static and set in onCreate, so after the first creation it is non-null
        // here.
        if(fusedLocation !=null)
        {
            // Updates stop on pause and are restarted by onResume.
            fusedLocation.StopLocationAcquiring(getApplicationContext());
            acquisizioneSospesa = true;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(fusedLocation != null && acquisizioneSospesa)
        {
            acquisizioneSospesa = false;
            fusedLocation.StartLocationAcquiring(getApplicationContext());
        }
    }



    /**
     * As a static nested class it holds no reference to an activity instance and reaches the
     * activity's state only through its static members.
     */
    public static class PositionBluReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            //Operazioni generiche per tutti i tipi di Zona

            if(intent.hasExtra("location"))
            {
                // Fixes are read from the "location" extra; an intent without it, or with a null
                // value, is ignored.
                Location posizione = intent.getParcelableExtra("location");
                if (posizione != null)
                {
                    //LOG
                    DebugLog.GetInstance().PrintLogD("POSITION BLU RECEVEIR",
                            "Posizione lat: "+posizione.getLatitude()+" lng: "+posizione.getLongitude()+
                                    " accuratezza: "+ posizione.getAccuracy());

                    settaPosizione(posizione);
                }
            }

        }
    }

}
