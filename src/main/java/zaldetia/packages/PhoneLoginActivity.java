package zaldetia.packages;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import it.zaldetia.gesiccontroller.log.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login by phone number, opened instead of LoginActivity when the app setting PhoneLoginAttivo is
 * 1. The back-end sends a PIN by SMS to the number; the PIN typed here is checked, and a right one
 * gets the same reply as login_completo.php, stored by LoginActivity.salvaImpostazioni. A refusal
 * carries an "errore" code, shown with its Avvisi message.
 */
public class PhoneLoginActivity extends LoginActivity
{
    EditText telefono, pin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // LoginActivity sets up contesto, avviso, archivio and the memory support; this screen then
        // replaces its layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonelogin);

        telefono = findViewById(R.id.telefono);
        pin = findViewById(R.id.pin);
    }

    public void inviaPin(View v) {
        if (telefonoValido()) {
            RequestParams params = new RequestParams();
            params.put("telefono", telefono.getText().toString().trim());
            richiesta(it.zaldetia.gesiccontroller.Costanti.url("https://www.alarmvendor.example/APP/invio_pin_sms.php"), params, false);
        }
    }

    public void verificaPin(View v) {
        if (telefonoValido()) {
            String codice = pin.getText().toString().trim();
            if (!codice.matches("[0-9]+")) {
                avviso.PinNotParsedSMS();
                return;
            }
            RequestParams params = new RequestParams();
            params.put("telefono", telefono.getText().toString().trim());
            params.put("pin", codice);
            richiesta(it.zaldetia.gesiccontroller.Costanti.url("https://www.alarmvendor.example/APP/verifica_pin_sms.php"), params, true);
        }
    }

    /**
     * An optional leading "+" and 6 to 15 digits.
     */
    private boolean telefonoValido() {
        String numero = telefono.getText().toString().trim();
        if (numero.isEmpty()) {
            avviso.CampoTelefonoVuoto();
            return false;
        }
        if (!numero.matches("\\+?[0-9]{6,15}")) {
            avviso.NumeroInseritoNonCorretto();
            return false;
        }
        return true;
    }

    /**
     * Posts as LoginActivity does. A reply with stato 1 is stored (login) or confirmed (PIN sent).
     */
    private void richiesta(String url, RequestParams params, final boolean login) {
        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        client.setMaxRetriesAndTimeout(3, CONNECTION_TIMEOUT );

        attesa=new Attesa( contesto, "Attendere prego ");
        client.post(url, params, new TextHttpResponseHandler()
        {
            @Override
            public void onFailure(int i, Header [] headers , String s, Throwable throwable) {
                DebugLog.GetInstance().PrintLogD(LOGTAG,"Risposta"+s);
                attesa.cancel();
                avviso.NoServer();
            }

            @Override
            public void onSuccess(int i, Header [] headers,String s)
            {
                attesa.cancel();
                try {
                    JSONObject risposta = new JSONObject(s);
                    if (risposta.getInt("stato") != 1)
                        mostraErrore(risposta.optString("errore"));
                    else if (login)
                        salvaImpostazioni(s);
                    else
                        Toast.makeText(contesto, R.string.phonelogin_pin_inviato, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    DebugLog.GetInstance().PrintLogD(LOGTAG,"errore catch: ",e);
                    avviso.NoServer();
                }
            }
        });
    }

    private void mostraErrore(String errore) {
        DebugLog.GetInstance().PrintLogD(LOGTAG,"errore: "+errore);
        switch (errore) {
            case "telefono_errato":
                avviso.NumeroTelefonoErrato();
                break;
            case "telefono_non_esistente":
                avviso.TelefonoNonEsistente();
                break;
            case "telefono_multiplo":
                avviso.TelefonoMultiplo();
                break;
            case "invio_sms":
                avviso.ErroreInvioSMS();
                break;
            case "ricezione_sms":
                avviso.ErroreRicezioneSMS();
                break;
            case "timeout_sms":
                avviso.ErroreTimeoutSMS();
                break;
            case "pin_scaduto":
                avviso.PinExpiredtSMS();
                break;
            case "pin_non_trovato":
                avviso.PinNotFoundSMS();
                break;
            case "pin_non_valido":
                avviso.PinNotParsedSMS();
                break;
            case "hashcode_non_valido":
                avviso.HashCodeInvalidSMS();
                break;
            case "limite_tentativi":
                avviso.SuperatoLimiteTentativi();
                break;
            default:
                avviso.NoServer();
        }
    }
}
