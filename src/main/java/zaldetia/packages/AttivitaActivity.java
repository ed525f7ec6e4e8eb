/*
 * Lets the user pick one activity from a list downloaded from the server and then continue.
 * onCreate starts the download, and its success callback fills listaAttivita and attaches
 * ListaAdapter. A row tap stores the chosen JSON object and its position, and the adapter redraws
 * to highlight that row. Continua requires a choice: it reports the choice through
 * Server.sendActivityChoose and opens either CheckEquipaggiamentoActivity or ZaldetiaMainActivity,
 * depending on sceltaEquipaggiamentoAttivita, then closes this screen; with no choice it shows a
 * blocking alert.
 */
package zaldetia.packages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.log.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttivitaActivity extends Activity{
    private final String LOGTAG = "ATTIVITA";
    private Button continua;
    private ListView listActivity;
    /**
     * Null until the download succeeds; the adapter and the click listener both read rows from
     * this same array by position.
     */
    private JSONArray listaAttivita;
    private ListaAdapter adapter;
    /**
     * Stays null until a row is tapped, so it marks whether a choice exists; both the Continua
     * check and the row highlight test it.
     */
    private JSONObject attivitaScelta;
    /**
     * Defaults to 0 before any tap, so readers pair it with attivitaScelta != null rather than
     * trusting it alone.
     */
    private int itemSelected;
    /**
     * Kept as a field so the HTTP callbacks, which run later, can cancel the waiting indicator.
     */
    private Attesa attesa;
    /**
     * Kept as a field because the dialog's Ok listener must reach a dialog that is built only
     * after the listener.
     */
    private AlertDialog alert;
    /**
     * Decides where Continua leads: true goes to the equipment check for the chosen activity,
     * false goes straight to ZaldetiaMainActivity.
     */
    private boolean sceltaEquipaggiamentoAttivita = false;
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_attivita);

        continua    = (Button)findViewById(R.id.continua);
        listActivity = (ListView)findViewById(R.id.listaActivity);

        // The request is asynchronous, so the listeners below are set before any data arrives;
        // rows, and so taps, appear only once the adapter is attached.
        scaricaListaAttivita();

        listActivity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    attivitaScelta = (JSONObject) listaAttivita.getJSONObject(pos);
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "CLICK POS: " + pos + " ATTIVITA SCELTA: " + attivitaScelta);
                    itemSelected = pos;
                    // Redraws so getView moves the highlight to the new row and clears it from the
                    // old one.
                    adapter.notifyDataSetChanged();
                }catch(JSONException je)
                {
                    je.printStackTrace();
                }
            }
        });

        continua.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            if(attivitaScelta != null) {
                // The choice goes to the server before navigation, so in the equipment branch it
                // has already been sent even if reading "id" then fails and the screen stays open.
                Server.getInstance().sendActivityChoose(attivitaScelta);
                Intent i;
                if(sceltaEquipaggiamentoAttivita) {
                    //Vediamo se e' associato o no
                    i = new Intent(AttivitaActivity.this, CheckEquipaggiamentoActivity.class);
                    try {
                        i.putExtra("idattivita", attivitaScelta.getString("id"));
                        startActivity(i);
                        finish();
                    }catch(JSONException je)
                    {
                        je.printStackTrace();
                    }

                }else {
                    i = new Intent(AttivitaActivity.this, ZaldetiaMainActivity.class);

                    // Only the first row of the list turns dpi_enable on; for example, choosing
                    // row 2 sends false. A real tap is guaranteed here because attivitaScelta is
                    // non-null.
                    if(itemSelected == 0)
                        i.putExtra("dpi_enable",true);
                    else
                        i.putExtra("dpi_enable",false);

                    startActivity(i);
                    finish();
                }
            }
            else
            {
                DebugLog.GetInstance().PrintLogD(LOGTAG,"ATTIVITA NON SCELTA");
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(AttivitaActivity.this);
                alertDialog.setTitle("Attenzione");
                alertDialog.setMessage("Per poter continuare devi specificare l'attività " +
                        "che stai per svolgere ? ");
                // Not cancelable, so Ok is the only way to close the alert.
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        alert.dismiss();
                    }
                });
                alert = alertDialog.create();
                alert.show();
            }
            }
        });

    }

    /**
     * Renders each activity as a centered name, painting the chosen row in labelSuBackground and
     * every other row transparent.
     */
    public class ListaAdapter extends BaseAdapter
    {
        private Context context;
        private JSONArray lista;

        public ListaAdapter(Context applicationContext, JSONArray listaAttivita) {
            this.context = applicationContext;
            this.lista   = listaAttivita;
        }

        @Override
        public int getCount() {
            return lista.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ListaAdapter.Viewholder view;

            // Inflates a row only when the ListView has none to recycle; a recycled row brings its
            // holder back through the tag.
            if(convertView == null)
            {
                view = new ListaAdapter.Viewholder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.cella_attivita,null);

                view.nomeAttivita = convertView.findViewById(R.id.nomeAttivita);

                convertView.setTag(view);
            }else
            {
                view = (ListaAdapter.Viewholder) convertView.getTag();
            }

            try {
                JSONObject item_json = (JSONObject) lista.getJSONObject(pos);
                String nomeAttivita = item_json.getString("nome");
                view.nomeAttivita.setText(nomeAttivita);
                view.nomeAttivita.setGravity(Gravity.CENTER);
                // The background is set in both branches because a recycled row may still carry
                // the highlight of the row it showed before. Without the null check, row 0 would
                // look chosen before any tap, since itemSelected starts at 0.
                if(attivitaScelta != null && itemSelected == pos )
                {
                    convertView.setBackgroundColor(getResources().getColor(R.color.labelSuBackground));
                }else
                    convertView.setBackgroundColor(Color.TRANSPARENT);
            }catch(JSONException je)
            {
                je.printStackTrace();
            }

            return convertView;
        }
        private class Viewholder
        {
            TextView nomeAttivita;
        }
    }

    /**
     * POSTs azione=scarica_lista and expects a JSON object whose "lista_attivita" array becomes
     * the list.
     */
    private void scaricaListaAttivita()
    {
        DebugLog.GetInstance().PrintLogD(LOGTAG,"https://backend.example/APP/attivita.php");
        // Loopj constructor: no NoHttpResponseException workaround, port 80 for HTTP and 443 for
        // HTTPS.
        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        RequestParams rp = new RequestParams();
        rp.put("azione","scarica_lista");
        attesa = new Attesa(this,"Attendere prego ");
        client.post(it.zaldetia.gesiccontroller.Costanti.url("https://backend.example/APP/attivita.php"),rp,new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure is only logged: no adapter is set, the list stays empty, and Continua
                // keeps showing the choose-an-activity alert.
                attesa.cancel();
                DebugLog.GetInstance().PrintLogD(LOGTAG,"errore scaricamento lista attivita",throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Cancelled first in both callbacks, so the waiting indicator closes whether or
                // not the body parses.
                attesa.cancel();
                try {
                    // If the body is not JSON or lacks "lista_attivita", the exception is caught,
                    // listaAttivita keeps its old value and no adapter is attached.
                    JSONObject risposta = new JSONObject(responseString);
                    listaAttivita = risposta.getJSONArray("lista_attivita");
                    DebugLog.GetInstance().PrintLogD(LOGTAG,"LISTA DA SERVER: "+listaAttivita);
                    adapter = new ListaAdapter(getApplicationContext(),listaAttivita);
                    listActivity.setAdapter(adapter);
                }catch(JSONException je)
                {
                    je.printStackTrace();
                }
            }
        });
    }



}
