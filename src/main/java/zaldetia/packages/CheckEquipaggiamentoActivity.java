/*
 * Downloads the equipment list for the given activity ID, marks every item with check 0, and shows
 * each item with an Associa button. Tapping Associa records the row in elemento_selezionato and
 * opens QrCodeActivity with that item's compatible IDs. A successful result under request code
 * 1558 sets that row's check to 1, which disables its button. The check button walks the list and
 * opens ZaldetiaMainActivity only when the download did not fail and no item still has check 0.
 * The list array, elemento_selezionato and listaNonValida are shared by the HTTP callback, the
 * adapter and onActivityResult.
 */
package zaldetia.packages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import zaldetia.packages.qrcode.QrCodeActivity;

import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the equipment required for the activity passed in the "idattivita" extra. Each item must
 * be associated through a QR scan before the check button opens ZaldetiaMainActivity.
 */
public class CheckEquipaggiamentoActivity extends Activity {
    private final String LOGTAG = "CHECK_EQUIP";
    private Button checkEquipaggiamento;
    private ListView listViewEquipaggiamenti;
    /**
     * Starts as an empty array rather than null, so the check loop can run before or without a
     * download.
     */
    private JSONArray lista_equipaggiamenti = new JSONArray();
    /**
     * Set on a failed or unparsable download. Nothing here clears it, so the check button refuses
     * until the activity is recreated.
     */
    private boolean listaNonValida;
    private ListaEquipaggiamentiAdapter adapter;
    private String idattivita;
    private Attesa attesa;
    private AlertDialog alert;
    /**
     * Collects the ID returned by each successful scan, in scan order, duplicates included.
     */
    private ArrayList<String> lista_id_acquisiti;
    /**
     * The row whose scan is in progress; onActivityResult reads it back to know which item to
     * mark.
     */
    private int elemento_selezionato;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_equipaggiamento);

        checkEquipaggiamento        = (Button)      findViewById(R.id.check_equipaggiamenti);
        listViewEquipaggiamenti     = (ListView)    findViewById(R.id.Equipaggiamentilist);
        lista_id_acquisiti          = new ArrayList<>();

        // Without the extra no request is made: the list stays empty and listaNonValida stays
        // false, so the check button lets the user straight through.
        if( getIntent().hasExtra("idattivita")) {
            idattivita = getIntent().getStringExtra("idattivita");
            scaricaListaEquipaggiamentiDaAssociare();
        }

        checkEquipaggiamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject equipaggiamento;
                boolean checkOk = !listaNonValida;
                // Stops at the first item still at 0. For example, checks 1,0,1 stop at index 1
                // and show the alert. A successfully downloaded empty list passes, because the
                // loop runs zero times and checkOk stays true.
                for(int i=0; i<lista_equipaggiamenti.length() && checkOk; i++) {
                    equipaggiamento = new JSONObject();
                    try {
                        if (lista_equipaggiamenti.getJSONObject(i).getInt("check") == 0)
                            checkOk = false;
                    }catch(JSONException je)
                    {
                        je.printStackTrace();
                    }
                }

                if(checkOk)
                {
                    Intent i = new Intent(CheckEquipaggiamentoActivity.this, ZaldetiaMainActivity.class);
                    startActivity(i);
                    finish();
                }else
                {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(CheckEquipaggiamentoActivity.this);
                    builder1.setTitle("Attenzione");
                    builder1.setMessage("Per poter continuare devi associare tutti i dispositivi richiesti");
                    // Not cancelable, so only Ok closes the alert.
                    builder1.setCancelable(false);

                    builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alert.dismiss();
                        }
                    });
                    alert = builder1.create();
                    alert.show();
                }
            }
        });
    }

    /**
     * Draws each equipment row with its name and a button whose label and enabled state follow the
     * item's check value.
     */
    public class ListaEquipaggiamentiAdapter extends BaseAdapter {
        private Context context;
        private JSONArray lista;

        public ListaEquipaggiamentiAdapter(Context applicationContext, JSONArray lista_equip) {
            this.context = applicationContext;
            this.lista   = lista_equip;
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
            ListaEquipaggiamentiAdapter.Viewholder view;

            if(convertView == null)
            {
                view = new ListaEquipaggiamentiAdapter.Viewholder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.cella_equipaggiamento,null);

                view.nomeEquipaggiamento    = convertView.findViewById(R.id.nomeEquipaggiamento);
                view.btnAssocia             = convertView.findViewById(R.id.btnAssocia);
                // One listener is made per inflated row and kept in the holder, so a recycled row
                // reuses it instead of stacking new ones.
                view.clickListener          = new ButtonClickListenerAssocia();
                view.btnAssocia.setOnClickListener(view.clickListener);

                convertView.setTag(view);
            }else
            {
                view = (ListaEquipaggiamentiAdapter.Viewholder) convertView.getTag();
            }
            // Retargeted on every bind, because a recycled row's listener still points at the
            // position it showed before.
            view.clickListener.setTarget(pos);
            try {
                JSONObject item_json = new JSONObject();
                item_json = (JSONObject) lista.getJSONObject(pos);
                String nomeEquipaggiamento = item_json.getString("nome");
                // An associated item shows a disabled Ok, so it cannot be scanned again; any other
                // check value shows an enabled Associa.
                if(item_json.getInt("check") == 1) {
                    view.btnAssocia.setText("Ok");
                    view.btnAssocia.setEnabled(false);
                }else {
                    view.btnAssocia.setText("Associa");
                    view.btnAssocia.setEnabled(true);
                }

                view.nomeEquipaggiamento.setText(nomeEquipaggiamento);

            }catch(JSONException je)
            {
                je.printStackTrace();
            }

            return convertView;
        }

        private class ButtonClickListenerAssocia implements View.OnClickListener {
            private int target;

            public void setTarget(int pos)
            {
                target = pos;
            }
            @Override
            public void onClick(View view) {
                // Saved in the activity because the scan result arrives later, in
                // onActivityResult, which has no other way to know the row.
                elemento_selezionato = target;
                Intent i = new Intent(CheckEquipaggiamentoActivity.this, QrCodeActivity.class);
                try{
                    JSONObject equipaggiamentoSelezionato = lista.getJSONObject(target);
                    //passo la lista di ID tra cui cercare un compatibile
                    JSONArray lista_id_eq_compatibili = equipaggiamentoSelezionato.getJSONArray("lista_per_categoria");
                    // Passed as the array's JSON text. If "lista_per_categoria" is missing, the
                    // exception is caught and the scanner still starts, just without this extra.
                    i.putExtra("lista_qrcode",String.valueOf(lista_id_eq_compatibili));
                }catch(JSONException je)
                {
                    je.printStackTrace();
                }
                // 1558 must match the request code tested in onActivityResult, or the result is
                // ignored.
                startActivityForResult(i,1558);
            }
        }
        private class Viewholder
        {
            TextView nomeEquipaggiamento;
            Button btnAssocia;
            ButtonClickListenerAssocia clickListener;
        }
    }

    private void scaricaListaEquipaggiamentiDaAssociare()
    {
        // Cleared before the request, so until a response arrives the check loop sees zero items.
        lista_equipaggiamenti = new JSONArray();
        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        RequestParams rp = new RequestParams();
        // Sends azione=lista_equipaggiamento with the activity ID; the reply must be a JSON object
        // holding a "lista" array.
        rp.put("azione","lista_equipaggiamento");
        rp.put("idattivita",idattivita);
        attesa = new Attesa(this,"Attendere prego ");
        client.post(it.zaldetia.gesiccontroller.Costanti.url("https://backend.example/APP/equipaggiamento.php"),rp,new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                attesa.cancel();
                listaNonValida = true;
                Toast.makeText(CheckEquipaggiamentoActivity.this, "Errore scaricamento lista", Toast.LENGTH_LONG).show();
                DebugLog.GetInstance().PrintLogD(LOGTAG,"errore scaricamento lista");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                attesa.cancel();
                try {
                    JSONArray jsArrayAppo;
                    JSONObject risposta = new JSONObject(responseString);
                    jsArrayAppo = risposta.getJSONArray("lista");
                    // Every downloaded item starts as not associated, and the check loop finds a
                    // "check" key on each one.
                    for(int i=0;i<jsArrayAppo.length();i++)
                        jsArrayAppo.getJSONObject(i).put("check",0);
                    lista_equipaggiamenti = jsArrayAppo;
                    DebugLog.GetInstance().PrintLogD(LOGTAG,"LISTA DA SERVER: "+lista_equipaggiamenti);
                    // The adapter wraps this same array object, so check updates made in
                    // onActivityResult appear after notifyDataSetChanged.
                    adapter = new ListaEquipaggiamentiAdapter(CheckEquipaggiamentoActivity.this,lista_equipaggiamenti);
                    listViewEquipaggiamenti.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }catch(JSONException je)
                {
                    // Treated like a network failure: the list is considered invalid and the check
                    // button will refuse.
                    listaNonValida = true;
                    Toast.makeText(CheckEquipaggiamentoActivity.this, "Errore scaricamento lista", Toast.LENGTH_LONG).show();
                    je.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 1558){
            switch(resultCode){
                case RESULT_OK:
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "ON ACTIVITY RESULT OK");
                    // The scanner returns the acquired ID in "id_acquisito", and it is appended to
                    // lista_id_acquisiti.
                    String id_acquisito = data.getStringExtra("id_acquisito");
                    lista_id_acquisiti.add(id_acquisito);
                    try {
                        JSONObject item = new JSONObject();
                        // Edits the item in place inside lista_equipaggiamenti, which the adapter
                        // also holds, so the redraw shows Ok for that row.
                        item = lista_equipaggiamenti.getJSONObject(elemento_selezionato);
                        item.put("check",1);
                        adapter.notifyDataSetChanged();
                    }catch(JSONException je)
                    {
                        je.printStackTrace();
                    }

                    break;
                // A cancelled scan leaves the row at check 0, so Associa stays enabled and the
                // check button still refuses; other result codes have no case and do nothing.
                case RESULT_CANCELED:
                    DebugLog.GetInstance().PrintLogD(LOGTAG, "ON ACTIVITY RESULT CANCELED");
                    break;
            }
        }
    }

}
