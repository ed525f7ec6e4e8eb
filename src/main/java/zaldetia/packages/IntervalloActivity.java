/*
 * Shows the position interval from Impostazioni in seconds. Both buttons only finish the screen,
 * so the field's text is never read back or saved.
 */
package zaldetia.packages;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import it.zaldetia.gesiccontroller.Impostazioni;

public class IntervalloActivity extends Activity {
    private EditText input1;
    private Impostazioni impostazioni;

    View.OnClickListener gestore = new View.OnClickListener() {
        public void onClick(View v) {

            switch(v.getId()) {
                case R.id.annulla:
                    IntervalloActivity.this.finish();
                    break;

                case R.id.salva:
                    IntervalloActivity.this.finish();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.formintervallo);

        impostazioni = new Impostazioni("","");

        Button buttonZero = (Button) findViewById(R.id.annulla);
        buttonZero.setOnClickListener(gestore);

        Button buttonOne = (Button) findViewById(R.id.salva);
        buttonOne.setOnClickListener(gestore);

        input1 = (EditText)findViewById(R.id.input1);

        // Reads the setting as milliseconds and shows whole seconds by integer division, so
        // "30000" becomes "30" and "1500" becomes "1". A non-numeric value makes parseInt throw
        // NumberFormatException.
        String intervallo =  String.valueOf((Integer.parseInt(impostazioni.getIntervalloposizione())/1000));

        input1.setText(intervallo);
    }
}
