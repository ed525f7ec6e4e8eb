/*
 * Login screen. The user must accept a one-time release dialog and tick the privacy checkbox
 * before the credentials are posted to the login endpoint. On a reply with stato 1,
 * salvaImpostazioni stores the device settings, zones and numbers in Archivio, sends the release
 * acceptance time if it was given in this session, and clears the logout flag. It then closes this
 * activity and restarts the app's launch activity. The privacy and registration links are chosen
 * by the device country, with fixed fallbacks when the app settings can't be read.
 */
package zaldetia.packages;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity
{
    final String LOGTAG = "LOGIN";

    EditText username,password;
    /**
     * Mirrors the privacy checkbox through its listener; loginAfterLiberatoria refuses to send
     * anything while it is false.
     */
    boolean valore_check_box = false;
    Context contesto;
    Attesa attesa;
    Avvisi avviso;
    Archivio archivio;
    /**
     * Empty unless the release was accepted during this session; salvaImpostazioni sends it to the
     * server only when it is non-empty.
     */
    String timestampLiberatoria = "";
    /**
     * 60,000 ms, used with up to 3 retries for the login request.
     */
    final int CONNECTION_TIMEOUT = 1000 * 60;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.formlogin);
        contesto = getContext();

        username = findViewById(R.id.username);
        password = findViewById(R.id.password);

        CheckBox checkboxPrivacy = findViewById(R.id.checkbox_privacy);
        // Done before Archivio is read, both below and in creaTestoPrivacy.
        if(!StatusMemorySupport.getInstance().isInitDone())
            StatusMemorySupport.getInstance().initMemorySupport(getApplicationContext());
        TextView text_privacy = findViewById(R.id.text_privacy);
        text_privacy.setText(Html.fromHtml(creaTestoPrivacy(), Html.FROM_HTML_MODE_LEGACY));
        text_privacy.setMovementMethod(LinkMovementMethod.getInstance());

        avviso = new Avvisi( LoginActivity.this );
        archivio = Archivio.getInstance();

        checkboxPrivacy.setOnCheckedChangeListener((buttonView, b) -> {
            DebugLog.GetInstance().PrintLogD(LOGTAG,"checkbox: "+b);
            valore_check_box = b;
        });
    }

    /**
     * Returns HTML for the privacy label. The default locale's country picks the Italian, Spanish
     * or English text and the matching URL key; any other country gets English. A JSONException or
     * RuntimeException, such as a missing key, gives the Italian text with a fixed link.
     */
    private String creaTestoPrivacy(){
        String nazione = Locale.getDefault().getCountry();
        JSONObject settings = Archivio.getInstance().leggiImpostazioniApp();
        try{
            switch(nazione)
            {
                case "IT":
                    return "Accetto Termini e Condizioni indicati nell'<a href="+settings.getString("urlPrivacyIT")+">Informativa privacy</a> resa ai sensi del GDPR UE 679/2016";
                case "ES":
                    return "Acepto los Términos y las Condiciones indicados en el <a href="+settings.getString("urlPrivacyES")+">Política de privacidad</a> proporcionada de confomidad con el GDPR UE 679/2016";
                default:
                    return "Accept Terms and Conditions indicated in the <a href="+settings.getString("urlPrivacyUK")+">Privacy Policy</a> to the sense of GDPR UE 679/2016";
            }
        }catch (JSONException | RuntimeException e){
            e.printStackTrace();
            //default se non riesco a recuperare l'urls
            return "Accetto Termini e Condizioni indicati nell'<a href=https://www.alarmvendor.example/privacy.html>Informativa privacy</a> resa ai sensi del GDPR UE 679/2016";
        }

    }

    /**
     * If the release was accepted before, login continues at once. Otherwise a dialog that can't
     * be dismissed asks first, and only the accept button goes on to log in.
     */
    public void login(View v){
        if(archivio.getLiberatoria()){
            loginAfterLiberatoria();
        }else{
            //mostro la liberatoria
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.liberatoria);

            builder.setMessage(R.string.liberatoria_messaggio)
                    .setCancelable(false)
                    .setPositiveButton(R.string.accetto, (dialog, id) -> {

                            archivio.settaLiberatoria("1");
                            // Seconds since the epoch as a string: 1234567890123 ms becomes
                            // "1234567890".
                            timestampLiberatoria = Long.valueOf(System.currentTimeMillis() / 1000).toString();
                            loginAfterLiberatoria();
                            dialog.dismiss();
                    })
                    .setNegativeButton(R.string.non_accetto, (dialog, id) -> {
                        dialog.dismiss();
                    });
            AlertDialog alert = builder.create();
            alert.setCancelable(false);
            alert.show();
        }
    }

    /**
     * Three checks in order: privacy accepted, then both fields non-empty, then the request is
     * sent. Each failed check shows its own dialog instead.
     */
    private void loginAfterLiberatoria(){
        if ( valore_check_box )
        {
            if(username.length() >= 1 && password.length() >= 1)
            {
                // HTTP port 80 and HTTPS port 443 are passed explicitly to the client.
                AsyncHttpClient client = new AsyncHttpClient(false,80,443);
                client.setMaxRetriesAndTimeout(3, CONNECTION_TIMEOUT );
                RequestParams params = new RequestParams();
                params.put("username", username.getText().toString());
                params.put("password",password.getText().toString());

                // The waiting dialog is shown before the request and cancelled in both callbacks,
                // so it always closes when the request ends.
                attesa=new Attesa( contesto, "Attendere prego ");
                client.post(it.zaldetia.gesiccontroller.Costanti.url("https://www.alarmvendor.example/APP/login_completo.php"), params, new TextHttpResponseHandler()
                {
                    @Override
                    public void onFailure(int i, Header [] headers , String s, Throwable throwable) {
                        DebugLog.GetInstance().PrintLogD(LOGTAG,"Risposta"+s);
                        avviso.NoServer();
                        attesa.cancel();
                    }

                    @Override
                    public void onSuccess(int i, Header [] headers,String s)
                    {
                        attesa.cancel();
                        salvaImpostazioni(s);
                    }
                });
            }
            else{
                avviso.CampiVuoti();
            }
        }
        else
        {
            DebugLog.GetInstance().PrintLogD(LOGTAG,"PRIVACY NON ACCETTATA");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.agesic);
            builder.setMessage(R.string.permesso_privacy);
            builder.setPositiveButton(R.string.chiudi, null);
            AlertDialog al = builder.create();
            al.show();
        }
    }

    /**
     * Parses the server reply. With stato 1, the device settings are stored first. Zones and
     * numbers follow in an inner try, so a missing array is only logged and login still completes.
     * With any other stato, the user-not-found warning appears only if numOfRows is 0; otherwise
     * nothing is shown. Unparsable JSON is only logged.
     */
    public void salvaImpostazioni(String dati) {//prendo e salvo i dati per configurare lo yinjection

        try{
            JSONObject response = new JSONObject(dati);

            DebugLog.GetInstance().PrintLogD(LOGTAG,"dati"+response);

            if(response.getInt("stato")==1) {

                JSONObject settingsYinjection = response.getJSONObject("dispositivo");

                response.put("controllo", 1);

                archivio.memorizzaImpostazioni(settingsYinjection);

                try{
                    DebugLog.GetInstance().PrintLogD(LOGTAG,"Salvo zone e  numeri");

                    JSONArray zone = response.getJSONArray("zone");
                    JSONArray numeri = response.getJSONArray("numeri");

                    archivio.salvaZone(zone);
                    archivio.salvaNumeri(numeri);

                    //salvo liberatoria
                    if(!timestampLiberatoria.isEmpty()){
                        // Both ids come from the device object just stored, so the release is tied
                        // to the account that logged in.
                        String idUtente = settingsYinjection.getString("idutente");
                        String idDispositivo = settingsYinjection.getString("iddispositivo");
                        Server.getInstance().aggiornaLiberatoria(idUtente, idDispositivo, timestampLiberatoria);
                    }

                }catch (JSONException e) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG,"Errore in zone e  numeri");
                    e.printStackTrace();
                }

                archivio.setLogoutEffettutato(false);
                Log_event.getInstance().insertLogEvent("login");

                uscita();
            }
            else if(response.getInt("numOfRows")==0){
                avviso.UtenteNonEsistente();
            }

        }
        catch(JSONException e) {
            DebugLog.GetInstance().PrintLogD(LOGTAG,"errore catch: ",e);
        }

    }

    /**
     * The launch intent is started with FLAG_ACTIVITY_NEW_TASK after finish, so the app opens
     * again through its normal entry point; if the package has no launch intent, nothing is
     * started.
     */
    private void uscita() {
        finish();

        Context context = getContext();
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        DebugLog.GetInstance().PrintLogD(LOGTAG,"Uscita login");
    }

    /**
     * Uses the parent activity when this one is embedded, otherwise this activity.
     */
    private Context getContext() {
        Context context;
        if (getParent() != null) {
            context = getParent();
        } else {
            context = LoginActivity.this;
        }
        return context;
    }

    /**
     * Opens the registration site chosen by country, as in creaTestoPrivacy, with a fixed site as
     * fallback; if no app can open the URL, the exception is only printed.
     */
    public void registrazione(View v){
        String nazione = Locale.getDefault().getCountry();
        JSONObject settings = Archivio.getInstance().leggiImpostazioniApp();
        String urlSito;

        try{
            switch(nazione)
            {
                case "IT":
                    urlSito = settings.getString("urlSitoIT");
                    break;
                case "ES":
                    urlSito = settings.getString("urlSitoES");
                    break;
                default:
                    urlSito = settings.getString("urlSitoUK");
                    break;
            }
        }catch (JSONException | RuntimeException e){
            e.printStackTrace();
            urlSito = "https://www.alarmvendor.example";
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(urlSito);
        i.setData(uri);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }
}
