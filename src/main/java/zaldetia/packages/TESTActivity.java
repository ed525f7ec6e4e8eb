package zaldetia.packages;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class TESTActivity extends Activity
{
    private SensorManager manager;
    private TableLayout layout;
    private List<SensorEventListener> listeners=new ArrayList<SensorEventListener>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Button bottone=new Button(this);
        bottone.setText("Chiudi");
        // The id 200 is what the shared click handler checks to recognise this button.
        bottone.setId(200);
        bottone.setOnClickListener(gestore);

        //Creiamo il layout
        layout=new TableLayout(this);
        //Settiamo all'interno dell'activity il layout che abbiamo
        //creato sopra
        this.setContentView(layout);

        //Recuperiamo l'oggetto SensorManager
        manager=(SensorManager)getSystemService(SENSOR_SERVICE);
        // Each sensor gets a name row plus three value rows, and its own listener bound to those
        // rows.
        for(Sensor sensor:manager.getSensorList(Sensor.TYPE_ALL))
            this.installListenerSensor(sensor,this.installBoxSensor(sensor));
        // The button is added last, so it sits below all sensor rows.
        layout.addView(bottone);
    }

    View.OnClickListener gestore=new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(v.getId()==200)
                finish();
        }
    };

    private TextView[] installBoxSensor(Sensor sensor)
    {
        //Creiamo un TextView, lo inizializzo con il nome del sensore e
        //lo aggiungiamo al layout che è stato creato sopra
        TextView txt_name=new TextView(this);
        txt_name.setText(sensor.getName());
        layout.addView(txt_name);

        //Creiamo un vettore di TextView di 3 posizioni e per
        //ognuno di loro facciamo qualcosa molto simile a quello sopra
        TextView[] txt_value=new TextView[3];
        for(int i=0;i<txt_value.length;i++)
        {
            txt_value[i]=new TextView(this);
            layout.addView(txt_value[i]);
        }
        return txt_value;
    }

    private void installListenerSensor(Sensor sensor, TextView[] box)
    {
        // SENSOR_DELAY_NORMAL sets the update rate. One listener object is created per sensor.
        SensorEventListener listener=new MySensorListener(box);
        listeners.add(listener);
        manager.registerListener(listener,sensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onDestroy()
    {
        for(SensorEventListener listener:listeners)
            manager.unregisterListener(listener);
        listeners.clear();
        super.onDestroy();
    }

    private class MySensorListener implements SensorEventListener
    {
        private TextView[] value;

        public MySensorListener(TextView[] value) {
            this.value = value;
        }

        @Override
        //Questo metodo riceve i valori del sensore che sono
        //contenuti in event
        public void onSensorChanged(SensorEvent event) {
            float[] event_value=event.values;
            // At least one value is assumed. The Y and Z rows are only filled when the sensor
            // reports them, otherwise they keep their previous text.
            value[0].setText("X: "+event_value[0]);
            //alcuni sensori forniscono meno di tre valori
            if(event_value.length>1)
                value[1].setText("Y: "+event_value[1]);
            if(event_value.length>2)
                value[2].setText("Z: "+event_value[2]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}
