/*
 * Lets the user pick the date up to which something is postponed. The chosen moment is stored as
 * epoch milliseconds under key "dataposticipo" in the "Posticipo" shared preferences. Three
 * private writers overwrite that single value: opening sets the end of today, each calendar tap
 * sets the end of the tapped day, and Cancel sets the current instant before finishing. The caller
 * learns the outcome only through the result intent, whose "result_key" extra is "uscita" for
 * Apply and "background" with "isPosticipa" true for Cancel.
 */
package zaldetia.packages;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CalendarView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;

import java.util.Calendar;

public class PosticipaActivity extends AppCompatActivity {
    final String LOG = "POSTICIPA_ACTIVITY";
    Button buttonOk;
    Button buttonCancel;
    CalendarView data;

    /*
        Activity per scegliere la data fino a cui posticipare.
        All'apertura il posticipo è impostato alla fine della giornata corrente,
        ogni selezione sul calendario lo sposta alla fine del giorno scelto.
    * */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posticipa);
        // This runs before the calendar listener is attached, so pressing Apply without tapping a
        // day postpones to 23:59:59.999 today.
        setTodayMidnight();
        buttonOk = findViewById(R.id.button5);
        buttonCancel = findViewById(R.id.button8);

        data = findViewById(R.id.calendarView2);
        // CalendarView delivers a zero-based month, which Calendar.set also expects, so the value
        // passes through unchanged: tapping 15 March delivers month 2.
        data.setOnDateChangeListener((view, year, month, dayOfMonth) -> setDate(year, month, dayOfMonth));

        /*
            Quando si preme su Apply si mantiene la data fino a cui è posticipato e si esce dall'activity
         */
        buttonOk.setOnClickListener(v -> {
            // Apply reuses the Back handling, so it finishes with result "uscita" and keeps the
            // last stored date; the log line runs after finish() has only been requested.
            onKeyDown(KeyEvent.KEYCODE_BACK,null);
            Log_event.getInstance().insertLogEvent("premuto applica posticipa activity");
        });

        /*
            Quando si preme su Annulla il posticipo non si considera, la data viene reimpostata al momento attuale e si esce dall'activity
         */
        buttonCancel.setOnClickListener(v -> {
            Log_event.getInstance().insertLogEvent("premuto annulla posticipa activity");
            // The stored deadline becomes the current instant, so it has already passed by the
            // time the caller reads it.
            resetDate();
            Intent intent = new Intent();
            intent.putExtra("result_key", "background");
            intent.putExtra("isPosticipa", true);
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DebugLog.GetInstance().PrintLogD(LOG, " Tasto indietro premuto ");
            Intent intent = new Intent();
            intent.putExtra("result_key", "uscita");
            setResult(RESULT_OK, intent);
            finish();
            // The method returns without calling super, so the default Back handling does not also
            // run on an activity that is already finishing.
            return false;
        }else if(keyCode == KeyEvent.KEYCODE_HOME){
            DebugLog.GetInstance().PrintLogD(LOG, " premuto HOME ");
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setDate(int year, int month, int dayOfMonth){
        Calendar cal = Calendar.getInstance();
        // Only year through second are set, so the milliseconds keep the value of the current
        // instant, unlike setTodayMidnight, which sets them to 999.
        cal.set(year,month, dayOfMonth, 23,59,59);
        long epoch = cal.getTimeInMillis();

        // Mode 0 is MODE_PRIVATE, and commit() writes synchronously, so the value is stored before
        // the button handlers can finish the activity.
        SharedPreferences sp = getSharedPreferences("Posticipo", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("dataposticipo", epoch);
        editor.commit();
    }

    private void resetDate(){
        Calendar cal = Calendar.getInstance();
        long epoch = cal.getTimeInMillis();

        SharedPreferences sp = getSharedPreferences("Posticipo", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("dataposticipo", epoch);
        editor.commit();
    }

    private void setTodayMidnight(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,23);
        calendar.set(Calendar.MINUTE,59);
        calendar.set(Calendar.SECOND,59);
        calendar.set(Calendar.MILLISECOND,999);
        long epoch = calendar.getTimeInMillis();

        SharedPreferences sp = getSharedPreferences("Posticipo", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("dataposticipo", epoch);
        editor.commit();
    }
}
