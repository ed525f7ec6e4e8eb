/*
 * Wraps the two HTTP calls to the DPI back end: downloading the DPI list for a user and device,
 * and posting a not-worn alarm. Both post form parameters and report back through waitRequest with
 * a success flag and a JSON array. The static context must be set before inviaAllarmeDPI can fail,
 * because the failure path shows a toast with it; DPIService sets it before its first download.
 */
package zaldetia.dpi;

import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.log.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Server {

    private static Server instance = new Server();

    private Archivio archivio;

    private JSONObject dati;

    private static final String TAG = "DPI_SERVER";

    public static Context context;

    public static Server getInstance() {

        if(instance == null){
            instance = new Server();
        }
        return instance;
    }

    /**
     * Callers get r true with the list on success. Every failure path passes false and a new empty
     * array, never null.
     */
    public interface waitRequest {
        void response(boolean r, JSONArray json);
    }

    public void scaricaListaDPI(String idutente, String iddispositivo, waitRequest interfaccia){

        // The client is set up with 80 and 443 as its HTTP and HTTPS ports.
        AsyncHttpClient client = new AsyncHttpClient(80, 443);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);

        DebugLog.GetInstance().PrintLogD(TAG, "PARAMETRI: " + params);
        DebugLog.GetInstance().PrintLogD(TAG, "URL: " + Costanti.URL + "dpi.php");
        // The body must be a JSON array; otherwise the callback gets false and an empty array. On
        // HTTP failure a log is written, and the callback gets false and an empty array.
        client.post(Costanti.URL + "dpi.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {


                // The raw body is logged before parsing, so malformed replies still appear in the
                // debug log.
                DebugLog.GetInstance().PrintLogD(TAG, response);
                try {
                    JSONArray json = new JSONArray(response);
                    interfaccia.response(true, json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    interfaccia.response(false, new JSONArray());

                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

                DebugLog.GetInstance().PrintLogD(TAG, response);
                interfaccia.response(false, new JSONArray());
            }
        });

    }


    /**
     * Sends the same alarm fields as DPIListAdapter.inviaAllarme, but takes the user and device
     * ids from ZaldetiaController, which DPIService fills from its start intent. Any flag handling
     * is left to the callback.
     */
    public void inviaAllarmeDPI(String nomeAllarme,String mm, final waitRequest interfaccia) {
        DebugLog.GetInstance().PrintLogD(TAG,nomeAllarme);

        String idutente = ZaldetiaController.getInstance().getIdutente();
        String iddispositivo = ZaldetiaController.getInstance().getIddispositivo();

        String lat = "0";
        String lon = "0";
        // The timestamp is Unix time in whole seconds; integer division drops the milliseconds.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);

        String messaggio = "Dpi non indossato: "+nomeAllarme;
        String tipo = messaggio;


        int tipologia = 11;

        final TextHttpResponseHandler risp = new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {

                try {
                    JSONObject j = new JSONObject(response);



                    String stato = j.getString("stato");
                    // The array is always empty; only the boolean carries the result. An
                    // unparsable body prints a trace and calls back with false.
                    if (stato.equals("ok")){
                        interfaccia.response(true, new JSONArray());
                    }
                    else{
                        interfaccia.response(false, new JSONArray());
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    interfaccia.response(false, new JSONArray());
                }
            }




            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // The toast uses the static context as it stands when the failure arrives, not
                // when the request was made.
                Toast.makeText(context,"Errore invio allarme",Toast.LENGTH_LONG).show();
                interfaccia.response(false, new JSONArray());
            }
        };

        final String url = Costanti.URL + "dispositivo_allarme.php";
        AsyncHttpClient client = new AsyncHttpClient(80, 443);
        RequestParams params = new RequestParams();
        params.put("idutente", idutente);
        params.put("iddispositivo", iddispositivo);
        params.put("latitudine", lat);
        params.put("longitudine", lon);
        params.put("timestamp", timestamp);
        params.put("tipo",tipo);
        // tipologia 11 and noposizione 1 are sent with zero coordinates, as the adapter does.
        params.put("tipologia",tipologia);
        params.put("noposizione","1");
        client.post(url,params,risp);
    }



}
