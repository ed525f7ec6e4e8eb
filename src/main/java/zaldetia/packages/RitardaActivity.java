package zaldetia.packages;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.log.DebugLog;

public class RitardaActivity extends AppCompatActivity {
    final String LOG = "RITARDA_ACTIVITY";
    Button buttonCancel;
    Button buttonOk;
    RadioGroup radioGroup;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms; the L suffix keeps the product in long arithmetic.
     */
    final long ONE_HOUR_MILLIS = 60 * 60 * 1000L;

    /*
        Activity che consente all'utente di definire un'ora a scelta per cui ritardare lo spegnimento di Agesic.
        Alla selezione di un'opzione si salva il timeout per il ritardo
        => passo intermedio tra cliccare su NO a conferma di chiusura e chiudere di fatto Agesic
     */

    public RitardaActivity() {
        // ritardo predefinito di un'ora
        ZaldetiaController.getInstance().setTimeoutSpegnimento(System.currentTimeMillis() + ONE_HOUR_MILLIS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ritarda);

        radioGroup = findViewById(R.id.radioGroupRitardo);

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Trova il RadioButton selezionato
            RadioButton selectedRadioButton = group.findViewById(checkedId); // ottengo il radio button selezionato
            // Only the first character is parsed, so the label must start with a digit; otherwise
            // parseLong throws NumberFormatException.
            String selectedHour = selectedRadioButton.getText().toString().substring(0,1); // prendo solo il primo carattere del valore del radioButton selezionato
            // A label starting with "2" gives 2 * 3,600,000 = 7,200,000 ms, so shutdown is delayed
            // two hours from now.
            long ms = (Long.parseLong(selectedHour)) * 60 * 60 * 1000L; // trasformo il valore selezionato all'interno del radio button in millisecondi (numero * millis in un'ora)
            long currentMillis = System.currentTimeMillis();
            long timeoutSpegnimento = currentMillis + ms; // imposto il timeout nel futuro
            // Every selection overwrites the timeout, replacing the one-hour default set in the
            // constructor.
            ZaldetiaController.getInstance().setTimeoutSpegnimento(timeoutSpegnimento); // salvo il timeout nella ZaldetiaControllerClass
        });

        buttonOk = findViewById(R.id.button6);
        // Apply does not touch the timeout, so either the default hour or the last selected value
        // stays.
        buttonOk.setOnClickListener(v -> onKeyDown(KeyEvent.KEYCODE_BACK,null)); // premendo su Apply chiudo l'activity

        buttonCancel = findViewById(R.id.button7);
        buttonCancel.setOnClickListener(v -> {
            // Cancel sets 0 instead of leaving the default hour in place.
            ZaldetiaController.getInstance().setTimeoutSpegnimento(0L);
            onKeyDown(KeyEvent.KEYCODE_BACK,null);
        }); // premendo su Cancel resetto il timeout e chiudo l'activity
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DebugLog.GetInstance().PrintLogD(LOG, " Tasto indietro premuto ");
            Intent intent = new Intent();
            intent.putExtra("result_key", "background");
            // Every exit returns "background" with isPosticipa false, which lets the caller tell
            // it apart from PosticipaActivity's cancel, where it is true.
            intent.putExtra("isPosticipa", false);
            setResult(RESULT_OK, intent);
            finish();

            return false;
        }else if(keyCode == KeyEvent.KEYCODE_HOME){

            DebugLog.GetInstance().PrintLogD(LOG, " premuto HOME ");

        }

        return super.onKeyDown(keyCode, event);
    }
}
