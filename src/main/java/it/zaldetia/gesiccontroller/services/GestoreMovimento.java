/*
 * Detects stillness from the accelerometer and raises a two-stage alarm the longer the device
 * stays still. RegisterListener must come before Start, since Start and Stop do nothing without a
 * listener. Each sensor event compares X and Y with the previous sample against sensibilita and
 * reports movement/still transitions. While still, statoAllarme moves from OFF to IN_INVIO after
 * timeoutAllarme and to SCATTATO after timeoutAllarme + timeoutInvioAllarme. Any movement resets
 * the timer and cancels a raised stage. GetCountDown and GetCountInString derive the remaining
 * time from the same last-movement timestamp.
 */
package it.zaldetia.gesiccontroller.services;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import it.zaldetia.gesiccontroller.log.DebugLog;

/**
 * <p>
 * Classe di controllo del movimento del device
 * <p>
 * Costruttore passare controlo Start() fermare ascolto con Stop()
 * RegisterLister() per gestire nel proprio contesto il cambio di stato e le due modalità di allarme
 * getStatoGestoreMovimento() dare lo stato del gestore di movimento (STATO_AVIATO oppure STATO_FERMO)
 * GetCountInString() = Ritorna una stringa che mostra il tempo da fermo oppure il tempo all'allarme.
 * TempoFermo() = Millisecondi di fermo
 * setTimeoutAllarme(mSec) = setta il timeout per il primo allarme poi l'altro sarà un default o custom con setTimeoutInvioAllarme
 * getTimeoutAllarme() ritrona le millisecondi di timeout
 * GetCountDown() ritona i millisecondi per il decorso del timeout
 * setSensibilita() imposta la sensibilità
 **/


public class GestoreMovimento implements SensorEventListener {

    private static final String LOGTAG = "GestoreMovimento";
    public static final int STATO_FERMO = 0;
    public static final int STATO_AVVIATO = 1;
    public static final int ALLARME_OFF = 0;
    public static final int ALLARME_IN_INVIO = 1;
    public static final int ALLARME_SCATTATO = 2;
    public static final int SENSOR_DELAY_FASTEST = 0;
    public static final int SENSOR_DELAY_GAME = 1;
    public static final int SENSOR_DELAY_UI = 2;
    public static final int SENSOR_DELAY_NORMAL = 3;
    /**
     * Previous X and Y samples; Start sets them to 0, so the first event is compared against zero.
     */
    private float precX, precY;
    /**
     * Time of the last detected movement or reset; TempoFermo measures stillness from it.
     */
    private long precTempoUltimoMovimento;
    private boolean precIsMovimento;
    private int statoGestoreMovimento;
    private int statoAllarme;
    private long timeoutAllarme;
    private long timeoutInvioAllarme;
    private float sensibilita;

    private SensorManager sensorManager;
    private Sensor accell;
    private Context ctx;
    private GestoreMovimentoListener listener;
    /**
     * Number of movement/still transitions since the last Start.
     */
    private int cambiamenti;

    public GestoreMovimento(Context ctx) {
        this.ctx = ctx;
        this.statoGestoreMovimento = STATO_FERMO;
        // With 0 the >= test in onSensorChanged holds for any reading, so every event counts as
        // movement and the alarm never advances until a positive threshold is set.
        this.sensibilita = 0.0f;
        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        accell = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * precIsMovimento starts true and the clock is reset, so onCambioStato(true) is reported at
     * once and the first still sample reports a transition to false.
     */
    public void Start(int sensor_delay) {
        cambiamenti = 0;
        if (listener != null) {
            precX = 0.0f;
            precY = 0.0f;
            precTempoUltimoMovimento = System.currentTimeMillis();
            precIsMovimento = true;
            statoAllarme = ALLARME_OFF;
            sensorManager.registerListener(this, accell, sensor_delay);
            listener.onCambioStato(precIsMovimento);
            statoGestoreMovimento = STATO_AVVIATO;
        }
    }

    /**
     * statoAllarme is left as it is, but GetCountDown returns 0 and GetCountInString returns
     * "Disabilitato" once the state is STATO_FERMO.
     */
    public void Stop() {
        if (listener != null) {
            sensorManager.unregisterListener(this, accell);
            statoGestoreMovimento = STATO_FERMO;
        }
    }

    /**
     * Default sensibilita 0.0f; valori più alti richiedono un movimento maggiore
     *
     * @param sensibilita soglia di variazione dell'accelerometro
     */
    public void setSensibilita(float sensibilita) {
        this.sensibilita = sensibilita;
    }


    public void setTimeoutAllarme(long timeout) {
        timeoutAllarme = timeout;
    }

    public long getTimeoutAllarme() {
        return timeoutAllarme;
    }

    public void setTimeoutInvioAllarme(long timeout) {
        timeoutInvioAllarme = timeout;
    }

    public long getTimeoutInvioAllarme() {
        return timeoutInvioAllarme;
    }


    public long TempoFermo() {
        long tempo = System.currentTimeMillis() - precTempoUltimoMovimento;
        return tempo;
    }

    public int getStatoAllarme() {
        return statoAllarme;
    }

    public int getStatoGestoreMovimento() {
        return statoGestoreMovimento;
    }


    public void RegisterListener(GestoreMovimentoListener listener) {
        this.listener = listener;
    }

    public int getCambiamenti() {
        int temp;
        temp = cambiamenti;
        return temp;
    }

    /**
     * Restarts the stillness timer and tells the listener that the alarm was cancelled.
     */
    public void AnnullaAllarme() {
        ResetContatore();
        listener.onAllarmeAnnullato();
    }

    public void ResetContatore() {
        this.precTempoUltimoMovimento = System.currentTimeMillis();
        statoAllarme = ALLARME_OFF;
    }


    /**
     * Example with timeoutAllarme 60000 and timeoutInvioAllarme 30000: still for 45000 gives 15000
     * left to the first stage; still for 70000 gives 90000 - 70000 = 20000 left to the final
     * stage; still for 95000 gives 0.
     */
    public long GetCountDown() {
        long tempo = 0;
        if (statoGestoreMovimento == STATO_AVVIATO) {
            tempo = TempoFermo();

            if (tempo > timeoutAllarme + timeoutInvioAllarme) {
                tempo = 0;
            } else if (tempo > timeoutAllarme) {
                tempo = (timeoutAllarme + timeoutInvioAllarme) - tempo;
            } else {
                tempo = (timeoutAllarme) - tempo;
            }


        }

        return tempo;
    }

    /**
     * Milliseconds are turned into seconds and printed as mm:ss.
     */
    public String GetCountInString() {
        String stampaTempo;
        if (statoGestoreMovimento == STATO_AVVIATO) {
            long tempo = TempoFermo();


            if (tempo > timeoutAllarme + timeoutInvioAllarme) {
                stampaTempo = "Allarme scattato";
            } else if (tempo > timeoutAllarme) {
                tempo = (timeoutAllarme + timeoutInvioAllarme) - tempo;
                tempo = tempo / 1000;

                // For example, 20000 ms left becomes 20 s and prints "Allarme tra 00:20".
                stampaTempo = String.format("Allarme tra %02d:%02d", (tempo / 60), (tempo % 60));

            } else {
                // This branch prints the time left to timeoutAllarme: with timeoutAllarme 120000
                // and 45000 still, 75 s prints "fermo da 01:15".
                tempo = (timeoutAllarme - tempo) / 1000;
                stampaTempo = String.format("fermo da %02d:%02d", (tempo / 60), (tempo % 60));

            }
        } else {
            stampaTempo = "Disabilitato";
        }
        return stampaTempo;

    }

    @Override
    public void onSensorChanged(SensorEvent event) {


        boolean isMovimento;
        // Only X and Y are compared, and Z is ignored. With sensibilita 0.5, X going from 0.1 to
        // 0.7 gives 0.6 >= 0.5, so it counts as movement.
        if (Math.abs(event.values[0] - precX) >= sensibilita || Math.abs(event.values[1] - precY) >= sensibilita) {
            isMovimento = true;
        } else {
            isMovimento = false;
        }
        // The baseline is updated on every event, so each sample is compared with the previous
        // one: a slow drift below the threshold per sample never counts as movement.
        precX = event.values[0];
        precY = event.values[1];

        // The listener is notified only when the state flips, not on every sample.
        if (isMovimento != precIsMovimento) {
            DebugLog.GetInstance().PrintLogD("ddd","MOSSO " + String.valueOf(cambiamenti));
            cambiamenti++;
            precIsMovimento = isMovimento;
            listener.onCambioStato(isMovimento);
        }



        if (isMovimento) {
            precTempoUltimoMovimento = System.currentTimeMillis();
            // Movement cancels the alarm only if a stage was reached, so onAllarmeAnnullato is not
            // fired on every moving sample.
            if (statoAllarme == ALLARME_IN_INVIO || statoAllarme == ALLARME_SCATTATO) {
                AnnullaAllarme();
            }
        } else {
            long tempoFermo = TempoFermo();
            // OFF can jump straight to SCATTATO when both limits pass between two samples. Each
            // stage's callback fires once, because the state only moves forward and SCATTATO does
            // nothing until movement resets it.
            switch (statoAllarme) {
                case ALLARME_OFF:
                    if (tempoFermo > timeoutAllarme + timeoutInvioAllarme) {
                        statoAllarme = ALLARME_SCATTATO;
                        listener.onAllarmeScattato();
                    } else if (tempoFermo > timeoutAllarme) {
                        statoAllarme = ALLARME_IN_INVIO;
                        listener.onAllarmeTimeout();
                    }
                    break;
                case ALLARME_IN_INVIO:
                    if (tempoFermo > timeoutAllarme + timeoutInvioAllarme) {
                        statoAllarme = ALLARME_SCATTATO;
                        listener.onAllarmeScattato();
                    }
                    break;
                case ALLARME_SCATTATO:
                default:
                    break;
            }
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
