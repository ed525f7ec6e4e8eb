/*
 * Shows the stored intervallofermo and intervallodati settings from Archivio in two text fields.
 * The salva handler would write both back as strings into the same settings object. onCreate hides
 * that button, though, so annulla, which only finishes, is the visible exit.
 */
package zaldetia.packages;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.Impostazioni;

import org.json.JSONException;
import org.json.JSONObject;

public class IDActivity extends Activity {
    private EditText attesafermo;
    private EditText intervalloposizione;
    private Impostazioni impostazioni;
    private Archivio archivio;
    private Context contesto;

    View.OnClickListener gestore = new View.OnClickListener() {
        public void onClick(View v) {

            switch(v.getId()) {
                case R.id.annulla:
                    IDActivity.this.finish();
                    break;

                case R.id.salva:

                    // Reads the whole settings object, so keys other than these two survive when
                    // it is stored back.
                    JSONObject obj = archivio.leggiImpostazioni();
                    System.out.println("impo "+obj);
                    try {
                        // Stores the typed text as a string without parsing it as a number; an
                        // empty field stores an empty string.
                        obj.put("intervallofermo",attesafermo.getText().toString());
                        obj.put("intervallodati",intervalloposizione.getText().toString());
                        archivio.memorizzaImpostazioni(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    IDActivity.this.finish();
                    break;
            }
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returns false without calling super, so the default back handling never starts and the
        // key does not close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            System.out.println(" premuto ");
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.formid);

        Button buttonZero = (Button) findViewById(R.id.annulla);
        buttonZero.setOnClickListener(gestore);

        Button bb = (Button) findViewById(R.id.salva);
        bb.setOnClickListener(gestore);

        // Hidden, so the salva branch cannot be reached from this layout.
        bb.setVisibility(View.GONE);

        attesafermo = (EditText)findViewById(R.id.input3);
        intervalloposizione = (EditText)findViewById(R.id.input4);

        contesto = getContext();

        archivio = Archivio.getInstance();

        JSONObject obj = archivio.leggiImpostazioni();

        // If either key is missing, the exception is caught; a field set before the failure keeps
        // its value and the other keeps its layout text.
        try {
            attesafermo.setText(obj.getString("intervallofermo"));
            intervalloposizione.setText(obj.getString("intervallodati"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the parent activity when this one is embedded in another, otherwise this activity.
     */
    private Context getContext() {
        Context risultato = null;

        if (getParent() != null) {
            risultato = getParent();
        } else {
            risultato = this;
        }

        return  risultato;
    }

}
