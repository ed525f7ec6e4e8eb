/*
 * Shows a list of Dpi objects as two-line rows, with the name over the minmax, and keeps each
 * DPI's worn and alarm state as distance readings arrive. Callers name a DPI by its minmax string.
 * setMinore, contatore and updateDistance change the matching Dpi objects in place and refresh the
 * list. When a DPI is judged out of range and its alarm flag is clear, inviaAllarme posts a
 * not-worn alarm; the flag then keeps repeated readings from sending again until a worn reading
 * clears it. The list is the caller's own reference, so edits show on both sides.
 */
package zaldetia.dpi;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DPIListAdapter extends BaseAdapter  {
    private List<Dpi> listaDpi;
    private Context context;
    private static final String TAG = "Adapter";
    private ViewGroup parent;
    private View convertView;
    private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
    private static final int COUNT = 1;
    private MediaPlayer sound;
    private TextView nome;
    private TextView id;
    private TextView distanza;

    public DPIListAdapter(Context context, List<Dpi> listaDpi) {
        this.context = context;
        this.listaDpi = listaDpi;
    }

    @Override
    public int getCount() {
        return listaDpi.size();
    }

    @Override
    public Object getItem(int position) {
        DebugLog.GetInstance().PrintLogD(TAG,listaDpi.get(position).getNome());

        return listaDpi.get(position);
    }



    @Override
    public long getItemId(int position) {
        // The row id is the Dpi's hashCode, not its position, so it depends on how Dpi defines
        // hashCode.
        return listaDpi.get(position).hashCode();
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The last parent, row and text views are kept in fields. Each getView call overwrites
        // them, so they always refer to the most recently bound row.
        this.parent=parent;
        // A new row uses the platform two-line item; a recycled row is reused as it is.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        nome = convertView.findViewById(android.R.id.text1);
        id = convertView.findViewById(android.R.id.text2);
        this.convertView=convertView;
        Dpi dpi = (Dpi) getItem(position);
        nome.setText(dpi.getNome());
        id.setText(dpi.getMm());
        DebugLog.GetInstance().PrintLogD(TAG,String.valueOf(dpi.getDistanzaMisurata()));

        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.getStreamVolume(STREAM_TYPE);

        return convertView;
    }

    public int getItemIdByMinMax(String minmax)
    {
        // Returns -1 when no DPI has this minmax. The loop does not stop at a match, so with
        // duplicates the last matching element decides, at the position indexOf reports for it.
        int indice=-1;
        for (Dpi d:listaDpi)
        {
            if (d.getMm().equals(minmax))
            {
                indice = listaDpi.indexOf(d);

            }
        }
        return indice;
    }


    /**
     * Stops and releases the player, then nulls the field, so a second call finds null and does
     * nothing.
     */
    public void nonSuonare(){
        try{
            if (sound != null) {
                sound.stop();
                sound.release();
                sound = null;
            }
        }
        catch (NullPointerException n){
            DebugLog.GetInstance().PrintLogD(TAG,"lo so che vai in nullpointer ma vincerò io!");
        }
    }

    //indica se per il DPI è già stato inviato l'allarme
    public boolean getIndossatoByMinMax(String minmax) {
        // With no DPI matching minmax, dpi stays null and the return line throws
        // NullPointerException, so callers must pass a known minmax.
        Dpi dpi=null;
        for (Dpi d:listaDpi)
        {
            if (d.getMm().equals(minmax))
            {
                dpi = d;
            }
        }
        return dpi.isAllarmeInviato();
    }


    public void inviaAllarme(String nome,SharedPreferences prefs,final Context c,final String minmax) {
        DebugLog.GetInstance().PrintLogD(TAG,nome);
        // The stored device entry must be a JSON object with idutente and iddispositivo. When the
        // key is missing, the default is not JSON, so JSONException is caught below, no request is
        // sent and the alarm flag stays as it was.
        String dispositivo = prefs.getString("dispositivo","DEFAULT");
        try {
            JSONObject dispo = new JSONObject(dispositivo);
            final String idutente = dispo.getString("idutente");
            final String iddispositivo = dispo.getString("iddispositivo");
            // Position is sent as zero with noposizione set to 1. The timestamp is in whole
            // seconds, so 123456789 ms becomes 123456.
            final String lat = "0";
            final String lon = "0";
            final String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
            String messaggio = "Dpi non indossato: "+nome;
            final String tipo = messaggio;
            final int tipologia = 11;
            final TextHttpResponseHandler risp = new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    try{
                        // The reply must be a JSON object carrying a stato string, and only the
                        // value ok counts as delivered.
                        JSONObject j = new JSONObject(response);
                        String stato = j.getString("stato");
                        if (stato.equals("ok")) {
                            Toast.makeText(c,"Allarme inviato",Toast.LENGTH_LONG).show();
                            // The flag is set when the request goes out and cleared again on any
                            // failure, so the next out-of-range check sends again.
                            setAllarmeInviatoByMinMax(minmax, true);
                        }
                        else {
                            Toast.makeText(c,"Errore invio allarme",Toast.LENGTH_LONG).show();
                            setAllarmeInviatoByMinMax(minmax, false);
                        }

                    }
                    catch(JSONException je){
                        je.printStackTrace();
                        setAllarmeInviatoByMinMax(minmax, false);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    Toast.makeText(c,"Errore invio allarme",Toast.LENGTH_LONG).show();
                    setAllarmeInviatoByMinMax(minmax, false);
                }
            };
            final String url = Costanti.URL + "dispositivo_allarme.php";
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("idutente", idutente);
            params.put("iddispositivo", iddispositivo);
            params.put("latitudine", lat);
            params.put("longitudine", lon);
            params.put("timestamp", timestamp);
            params.put("tipo",tipo);
            params.put("tipologia",tipologia);
            params.put("noposizione","1");
            setAllarmeInviatoByMinMax(minmax, true);
            client.post(url,params,risp);
        }
        catch(JSONException e){
            DebugLog.GetInstance().PrintLogD(TAG,e.getMessage());
        }
    }

    private void setAllarmeInviatoByMinMax(String minmax, boolean inviato) {
        for (Dpi d:listaDpi)
        {
            if (d.getMm().equals(minmax))
            {
                d.setAllarmeInviato(inviato);
            }
        }
    }




    /**
     * Counts out-of-range readings for the DPI with this minmax. The first call only raises its
     * counter. The second marks it undetected and not worn, sends an alarm if none is pending and
     * resets the counter. Trace: counter 0, call, counter 1; call again, the alarm path runs and
     * the counter returns to 0.
     */
    public void contatore(String minmax,SharedPreferences prefs,final Context c,double d){
            for (Dpi dpi : listaDpi) {
            if (dpi.getMm().equals(minmax)) {
                    dpi.addToDistanceMeasured(d);
                    if (dpi.getContatoreRange() < 1){
                        DebugLog.GetInstance().PrintLogD(TAG, String.valueOf(dpi.getContatoreRange()));
                        dpi.upContatoreRange();
                    }
                    else
                    if (dpi.getContatoreRange() >= 1){
                        DebugLog.GetInstance().PrintLogD(TAG, String.valueOf(dpi.getContatoreRange()));
                        dpi.setRilevato(false);

                        // The flag is set when the request goes out, so calls arriving before
                        // the reply see true.
                        if (dpi.isAllarmeInviato()==false) {
                            inviaAllarme(dpi.getNome(), prefs, c,dpi.getMm());
                        }

                        dpi.resetContatoreRange();
                        dpi.setNonIndossato();
                        notifyDataSetChanged();
                    }
            }
        }
    }



    /**
     * Handles an in-range reading. The matching DPI becomes worn and detected, its counter resets
     * and its alarm flag clears, so the next out-of-range decision may send a new alarm. Every
     * matching element is updated, and the list is refreshed even when nothing matches.
     */
    public void setMinore(String minmax,double d)
    {
        DebugLog.GetInstance().PrintLogD("SETMINORE",minmax+" "+String.valueOf(d));
        for(Dpi dpi: listaDpi)
        {
            if (dpi.getMm().equals(minmax)) {
                int indice = listaDpi.indexOf(dpi);
                dpi.addToDistanceMeasured(d);
                dpi.setIndossato();
                dpi.setRilevato(true);
                dpi.setAllarmeInviato(false);
                dpi.resetContatoreRange();
                DebugLog.GetInstance().PrintLogD("SETMINORE2", dpi.getMm());
                DebugLog.GetInstance().PrintLogD("SETMINORE2", String.valueOf(dpi.getDistanzaMisurata()));
            }
        }
        this.notifyDataSetChanged();
    }




    // aggiorna la distanza misurata e, se valida, lo stato del DPI
    public void updateDistance(String minmax,double d,SharedPreferences prefs,Context c)
    {

        for(Dpi dpi: listaDpi)
        {
            if (dpi.getMm().equals(minmax)) {

                dpi.addToDistanceMeasured(d);
                DebugLog.GetInstance().PrintLogD("DPI",minmax+" dist:"+dpi.getDistanzaMisurata());

                // No state changes until the Dpi reports its readings valid; before that, the
                // reading is only recorded.
                if (dpi.isDistanceValid()){

                    // Compares the measured distance with the DPI's configured limit. With a limit
                    // of 2.0, a reading of 2.5 takes the alarm path and 1.5 takes the worn path; a
                    // reading equal to the limit counts as worn.
                    if (dpi.getDistanzaMisurata() > dpi.getDistanza()) {
                        DebugLog.GetInstance().PrintLogD(TAG, String.valueOf(dpi.getContatoreRange()));
                        dpi.setRilevato(false);

                        if (dpi.isAllarmeInviato()==false) {
                            inviaAllarme(dpi.getNome(), prefs, c, dpi.getMm());
                        }

                        dpi.resetContatoreRange();
                        dpi.setNonIndossato();
                        notifyDataSetChanged();
                    }
                    else
                            {
                                dpi.setIndossato();
                                dpi.setRilevato(true);
                                dpi.setAllarmeInviato(false);
                                dpi.resetContatoreRange();
                                DebugLog.GetInstance().PrintLogD("SETMINORE2", dpi.getMm());
                    }

                }
            }
        }
        // This refresh runs even when no DPI matched, so the out-of-range branch above refreshes
        // the list twice.
        this.notifyDataSetChanged();
    }





}
