/*
 * Turns raw accelerometer and gyroscope readings into fall alarms, a motionless/moving state and a
 * power-saving standby mode. Every accelerometer event updates the shared magnitude, tilt angles
 * and orientation, feeds two sliding buffers, and, outside standby, drives a small state machine:
 * a dip below a low threshold, then a peak above a high one, then a return under g. When that
 * pattern also passes the displacement, gyroscope, BLE and vehicle checks, parteAllarme starts a
 * timer that requires the device to stay still and tilted before calling
 * GestioneCadute.allarmeCaduta. The same events feed a 75-sample variance window whose motionless
 * result is pushed to StateChange only when it flips.
 */
package it.zaldetia.gesiccontroller.sensorLibs;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;

import it.zaldetia.gesiccontroller.FusedLocationLibrary;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.VariabiliGlobali;
import it.zaldetia.gesiccontroller.ble_agesicmove.BLEServiceMoveHelper;
import it.zaldetia.gesiccontroller.log.DebugLog;
import it.zaldetia.gesiccontroller.log.Log_event;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AccelLib implements SensorEventListener {
    /**
     * Orientation is chosen by the axis with the largest absolute acceleration: x gives LANDSCAPE,
     * y gives PORTRAIT, anything else (z largest or a tie) gives FLAT.
     */
    public enum PhonePosition {LANDSCAPE, PORTRAIT, FLAT}

    ;
    final int IMMOBILITA_FREQUNZA_CONTROLLO_STATO_FERMO = 2;
    SensorManager sm;
    boolean accellStandby;
    long tempoInizioControlloStandby;
    long tempoInizioFermoDaStandBy;
    /**
     * Together with the upper bound this forms the band around g (about 9.81) that counts as
     * "still", used both for standby and for the post-fall immobility check.
     */
    final float SOGLIA_MINIMA_IMMOBILITA = 9.4f;         //Limite inferiore di sube per uscire dalo standby
    final float SOGLIA_MASSIMA_IMMOBILITA = 10.9f;        //Limite superiore di sube per uscire dalo standby
    float angoloX, angoloY, angoloZ;///angolo
    /**
     * Added to the motionless variance threshold in calculateState, so a larger value makes the
     * device count as motionless more easily.
     */
    float sensibility = 0;
    /**
     * Latest accelerometer magnitude; the countdown timer in parteAllarme reads this field on each
     * tick rather than a copy, so it always sees the newest sample.
     */
    float accelRSS;
    final String TAG = "CADUTA";
    // questa variabile indica che il listener è iniziato
    boolean started = false;
    private Window win;

    StoricoPosizione storicoPosizione = new StoricoPosizione();
    /**
     * True from the moment the magnitude drops below cadutaSogliaMinima until the dip/peak
     * sequence ends; while true, the pre-fall position is frozen.
     */
    boolean possibileCaduta = false;//evento il rilevamento di una caduta
    boolean posFinAcquisita = false;//posizione finale acquisita dopo la caduta
    /**
     * Set while the post-fall countdown runs; it blocks a second alarm check and keeps the initial
     * position from being overwritten.
     */
    boolean verificaImmobileInCorso = false;
    PhonePosition actualOrientation;
    boolean isGyroEnabled = false;
    long immobilitaAttesaDopoCadutaTick;

    StateChange stateinterface;

    private void parteAllarme(final double v) {
        if (ZaldetiaController.getInstance().isFlagAttivaCaduta()) {
            DebugLog.GetInstance().PrintLogD("CADUTA", "ALLARME PARTITO");
            posFinAcquisita = false;
            // Number of 500 ms ticks to ignore at the start of the countdown, since there are two
            // ticks per second. With cadutaImmobilitaSec = 10 and percScartoCtrlFermo = 20 this is
            // 10·2·0.20 = 4 ticks, so the first 2 seconds after the impact are not checked.
            immobilitaAttesaDopoCadutaTick = (int) (variabiliGlobali.cadutaImmobilitaSec * 2 * (variabiliGlobali.percScartoCtrlFermo / 100f));
            {
                // Runs for cadutaImmobilitaSec seconds with a tick every 500 ms; the alarm fires
                // in onFinish only if no tick after the ignored ones saw movement or a non-fall
                // orientation.
                CountDownTimer controlloImmobilePrimaAllarme = new CountDownTimer(variabiliGlobali.cadutaImmobilitaSec * 1000L, 500) {
                    boolean maiMosso = true; //Variabile che rimane vera se sono sempre stato immobile
                    int nTick = 0;
                    boolean isCaduta = true;

                    @Override
                    public void onTick(long millisUntilFinished) {

                        nTick++;
                        if (nTick > immobilitaAttesaDopoCadutaTick) { // superati i tick di scarto
                            // The final pose is sampled once, on the first tick after the ignored
                            // ones, so the orientation test compares the pre-fall pose with the
                            // pose after the device settled.
                            if (!posFinAcquisita) {
                                // posizione finale
                                storicoPosizione.setPosizioneFinale(angoloX, angoloY, angoloZ, actualOrientation);
                                posFinAcquisita = true;
                                isCaduta = storicoPosizione.isAPossibleFall();
                            }

                            DebugLog.GetInstance().PrintLogD("CADUTA", "MCO CADUTA: 3-CONTEGGIO TICK VERI " + nTick + " | " + accelRSS);
                            DebugLog.GetInstance().PrintLogD("CADUTA", "controllo Immobilita" + accelRSS);
                            // Any magnitude outside the still band, or an orientation change that
                            // isAPossibleFall rejected, aborts the check; cancel() stops the
                            // timer, so onFinish does not run and the flags are cleared here
                            // instead.
                            if (accelRSS < SOGLIA_MINIMA_IMMOBILITA || accelRSS > SOGLIA_MASSIMA_IMMOBILITA || !isCaduta) {
                                DebugLog.GetInstance().PrintLogD("CADUTA", "MCO CADUTA: 4 - SI \u00e8 MOSSO  ANNULLATA " + accelRSS);
                                if (!isCaduta) {
                                    Log_event.getInstance().insertLogEvent("caduta annullata per orientamento telefono");
                                }
                                possibileCaduta = false;
                                maiMosso = false;
                                verificaImmobileInCorso = false;
                                cancel();
                            }
                        } else {
                            DebugLog.GetInstance().PrintLogD("CADUTA", "MCO CADUTA: 3-CONTEGGIO TICK SCARTO " + nTick + " | " + accelRSS);
                        }
                    }

                    @Override
                    public void onFinish() {
                        DebugLog.GetInstance().PrintLogD("CADUTA", "controllo Immobilita FINALE " + accelRSS);
                        // maiMosso is only cleared together with cancel(), so reaching onFinish
                        // normally means it is still true; both flags are reset so detection can
                        // start again.
                        if (maiMosso) {
                            interfaccia.allarmeCaduta(v);
                            DebugLog.GetInstance().PrintLogD("CADUTA", "MCO CADUTA: 5 - AVVIATO ALLARME " + accelRSS);
                        }
                        possibileCaduta = false;
                        verificaImmobileInCorso = false;
                    }
                };
                controlloImmobilePrimaAllarme.start();
            }
        } else {
            // With fall detection disabled the in-progress flag must still be cleared, otherwise
            // the initial pose would stay frozen and no later fall could start a check.
            DebugLog.GetInstance().PrintLogD("CADUTA", "ALLARME BLOCCATO");
            verificaImmobileInCorso = false;
        }

    }

    VariabiliGlobali variabiliGlobali;

    /**
     * Only stores the context and the alarm callback; no sensor is registered until start() is
     * called.
     */
    public AccelLib(Context cont, GestioneCadute interfaccia) {
        this.interfaccia = interfaccia;
        this.cont = cont;
        variabiliGlobali = VariabiliGlobali.getVariabiliGlobali();
    }

    /**
     * Optional; when null, calculateState still runs but motionless changes are not reported.
     */
    public void setStateInterface(StateChange stateinterface) {
        this.stateinterface = stateinterface;
    }


    /**
     * Idempotent: the started flag makes repeated calls log and return until stop() clears it. The
     * accelerometer's maximum range sets the motion thresholds before its listener is registered,
     * so calculateState never uses them unset; the gyroscope is optional, and isGyroEnabled
     * records whether its check applies.
     */
    public void start() {
        if (!started) { // se non l'ho ancora avviato
            this.started = true; // setto a vero i valori

            // prendo il servizio dei sensori
            sm = (SensorManager) this.cont.getSystemService(Context.SENSOR_SERVICE);

            win = new Window();
            // prendo dal sensor manager il sensore dell'accelerometro e del giroscopio
            Sensor accellerometro = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); ///accellerometro
            Sensor giroscopio = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE); ///giroscopio

            if (accellerometro != null) { // se ho un sensore disponibile | di norma dovrebbero averli tutti

                double sogliaFerma = accellerometro.getMaximumRange();
                set_thresholds(sogliaFerma);

                DebugLog.GetInstance().PrintLogD(TAG, "ACCEL SENSOR NAME: " + accellerometro.getName());
                DebugLog.GetInstance().PrintLogD(TAG, "ACCEL SENSOR VENDOR: " + accellerometro.getVendor());
                DebugLog.GetInstance().PrintLogD(TAG, "ACCEL SENSOR RESOLUTION: " + accellerometro.getResolution());
                DebugLog.GetInstance().PrintLogD(TAG, "ACCEL SENSOR TYPE: " + accellerometro.getType());
                DebugLog.GetInstance().PrintLogD(TAG, "ACCEL SENSOR RANGE: " + accellerometro.getMaximumRange());

                // registro il metodo onSensorChanged sull'accelerometro
                sm.registerListener(this, accellerometro,
                        SensorManager.SENSOR_DELAY_FASTEST);

            }
            if (giroscopio != null) { // se ho un sensore disponibile | di norma dovrebbero averli tutti
                isGyroEnabled = true;
                sm.registerListener(this, giroscopio,
                        SensorManager.SENSOR_DELAY_FASTEST);

            }
            DebugLog.GetInstance().PrintLogD(TAG, "Libreria sensori avviata");
            tempoInizioControlloStandby = System.currentTimeMillis();
            // Standby timing starts from now, so the device must stay in the still band for
            // timeoutStandby_sec after start before standby is entered.
            accellStandby = false;
        } else { // se lo avevo già fatto non è necessario toccare nulla
            DebugLog.GetInstance().PrintLogD(TAG, "Libreria accelerometro gia avviata");
        }
    } // FINE START

    /**
     * Unregisters this listener from every sensor and replaces the window, so after a restart
     * calculateState waits for 75 fresh samples.
     */
    public void stop() {

        if (sm != null) {
            sm.unregisterListener(this); // termino il listener
        }
        win = new Window(); // reinizializzo la finestra
        started = false;
        DebugLog.GetInstance().PrintLogD(TAG, "Libreria accelerometro");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        DebugLog.GetInstance().PrintLogD(TAG, "onAccuracyChanged: " + sensor);
        DebugLog.GetInstance().PrintLogD(TAG, "onAccuracyChanged: " + i);
    }

    GestioneCadute interfaccia;
    Context cont;

    @Override // il metodo chiamato in caso di lettura del sensore
    public void onSensorChanged(SensorEvent event) {
        Sensor mySensor = event.sensor; // ricevo il sensore in lettura
        if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float[] values = event.values; // ricevo i valori in array di float
            long tempoNew = System.currentTimeMillis();
            // Seconds since the standby clock was last reset; both standby branches compare it
            // with their timeouts.
            float tempoControlloStand = ((tempoNew - tempoInizioControlloStandby)) / 1000f;

            win.add(values); // aggiungo i valori alla finestra
            // Euclidean norm of the three axes in m/s²; about 9.81 at rest, near 0 in free fall,
            // and above g at an impact.
            accelRSS = (float) Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
            DebugLog.GetInstance().PrintLogD("ACCELERAZIONE TOTALE", "accelRSS -> " + accelRSS);
            // Each angle is the angle between one device axis and the acceleration vector,
            // acos(component / magnitude) in degrees; the GRAVITY_EARTH factors cancel out.
            // Upright in portrait gives angoloY near 0 and angoloX near 90. A zero magnitude makes
            // the division produce NaN angles.
            angoloX = (float) Math.toDegrees(Math.acos((values[0] * SensorManager.GRAVITY_EARTH + values[1] * 0 + values[2] * 0) / (accelRSS * SensorManager.GRAVITY_EARTH)));
            angoloY = (float) Math.toDegrees(Math.acos((values[0] * 0 + values[1] * SensorManager.GRAVITY_EARTH + values[2] * 0) / (accelRSS * SensorManager.GRAVITY_EARTH)));
            angoloZ = (float) Math.toDegrees(Math.acos((values[0] * 0 + values[1] * 0 + values[2] * SensorManager.GRAVITY_EARTH) / (accelRSS * SensorManager.GRAVITY_EARTH)));

            //START RICONOSCIMENTO ORIENTAMENTO TELEFONO
            if (Math.abs(values[0] * 100) > Math.abs(values[1] * 100) && Math.abs(values[0] * 100) > Math.abs(values[2] * 100)) {
                //accellerazione componente x maggiore rispetto y e z
                actualOrientation = PhonePosition.LANDSCAPE;
            } else {
                // Comparisons are strict, so a tie falls through to FLAT: values (5, 5, 1) make
                // neither x nor y the largest and give FLAT.
                if (Math.abs(values[1] * 100) > Math.abs(values[0] * 100) && Math.abs(values[1] * 100) > Math.abs(values[2] * 100)) {
                    //accellerazione componente y maggiore rispetto x e z
                    actualOrientation = PhonePosition.PORTRAIT;
                } else {
                    actualOrientation = PhonePosition.FLAT;
                }
            }
            DebugLog.GetInstance().PrintLogD("ORIENTAMENTO", "ORIENTAMENTO TELEFONO -> " + actualOrientation);
            //END RICONOSCIMENTO ORIENTAMENTO TELEFONO

            if (!possibileCaduta && !verificaImmobileInCorso) {
                // The pre-fall pose is refreshed on every sample until a fall candidate appears,
                // so it ends up holding the last pose before the dip.
                storicoPosizione.setPosizioneIniziale(angoloX, angoloY, angoloZ, actualOrientation);
            }
            // The history is filled even in standby, so displacement can be integrated over
            // samples taken before detection resumed.
            storicoAccellerometro.add(values[0], values[1], values[2], accelRSS, tempoNew);

            //-----------------------------------
            //INIZIO CONTROLLO MODALITA STANDBY
            //-----------------------------------

            if (accellStandby) {
                //se in modalitaStandby
                if (accelRSS < SOGLIA_MINIMA_IMMOBILITA || accelRSS > SOGLIA_MASSIMA_IMMOBILITA) {
                    // Leaving standby needs either sustained movement longer than
                    // timeoutWakeUp_sec, or a shake above sogliaSquotimento once
                    // delayControlloSquotimento has passed; either way the standby clock restarts.
                    if (tempoControlloStand > variabiliGlobali.timeoutWakeUp_sec || (accelRSS > variabiliGlobali.sogliaSquotimento && tempoControlloStand > variabiliGlobali.delayControlloSquotimento)) {
                        accellStandby = false;
                        tempoInizioControlloStandby = tempoNew;
                    }
                    // Marks the latest out-of-band sample, so the branch below can tell how long
                    // the device has been back in the still band.
                    tempoInizioFermoDaStandBy = tempoNew;
                } else if ((tempoNew - tempoInizioFermoDaStandBy) / 1000f > 0.5f) {
                    //è terminato lo squotimento
                    tempoInizioControlloStandby = tempoNew;
                }
            } else {
                //se non in modalitaStandby

                if (accelRSS >= SOGLIA_MINIMA_IMMOBILITA && accelRSS <= SOGLIA_MASSIMA_IMMOBILITA) {
                    //è fermo
                    if (tempoControlloStand > variabiliGlobali.timeoutStandby_sec) {
                        // Standby is entered only after timeoutStandby_sec of samples continuously
                        // inside the still band; while in standby the fall detection and
                        // calculateState below are skipped.
                        accellStandby = true;
                        tempoInizioControlloStandby = tempoNew;
                    }
                } else {
                    //vi è uno squotimento
                    tempoInizioControlloStandby = tempoNew;
                }

                //-----------------------------------
                //FINE CONTROLLO MODALITA STANDBY
                //-----------------------------------
                //Verifica squotimento
                if (!possibileCaduta) {
                    // Phase 1 of the state machine: a magnitude under cadutaSogliaMinima, such as
                    // the near-free-fall drop, starts a candidate and seeds the minimum.
                    if (accelRSS < variabiliGlobali.cadutaSogliaMinima) {
                        //Cerco i possibili impatti
                        accMin = accelRSS;
                        possibileCaduta = true;
                        //resetto variabili di controllo impatto da verticale a orizzontale
                        inizioRicercaAccellMassima = false;
                        accMax = 0;
                    }
                } else {
                    // Phase 2 follows the dip down to its lowest value; the first sample that is
                    // not lower and is above g starts phase 3, the search for the impact peak.
                    if (!inizioRicercaAccellMassima) {
                        //cerco l'accellerazione minima
                        if (accelRSS < accMin) {
                            accMin = accelRSS;
                        } else {
                            // A sample that stops falling but stays at or below g leaves the state
                            // unchanged, so the minimum search continues.
                            if (accelRSS > SensorManager.GRAVITY_EARTH) {
                                //salvo il valore iniziale di accellerazione al di sopra di g
                                accMax = accelRSS;
                                inizioRicercaAccellMassima = true;
                            }
                        }
                    } else {
                        //inizio a cercare l'acc max
                        if (accelRSS > accMax) {
                            accMax = accelRSS;
                        } else {
                            // The peak is over once a sample is not higher than the maximum and
                            // has dropped under g; the candidate then ends on the line below,
                            // whether or not the peak was strong enough.
                            if (accelRSS < SensorManager.GRAVITY_EARTH) {
                                if (accMax > variabiliGlobali.cadutaSogliaMassima) {
                                    //Se l'accellerazione sta raggiungendo il minimo significa che ho terminato di cercare l'acc max
                                    //verifico subito se però tale è minore della soglia massima altrimenti va annullata l'operazione di ricerca caduta
                                    if (!verificaImmobileInCorso) {

                                        DecimalFormat prec2 = new DecimalFormat("#.##");
                                        // All conditions must hold: a deep enough dip, an
                                        // integrated displacement of at least cadutaMetri over the
                                        // last low-magnitude stretch, and, when a gyroscope
                                        // exists, a rotation rate above gyroSogliaMinima.
                                        if (accMin < variabiliGlobali.accMinCaduta) {
                                            if (storicoAccellerometro.getSpostamentoUltimoImpato(1) >= variabiliGlobali.cadutaMetri
                                                    && (!isGyroEnabled || storicoGiroscopio.getMaxAccel() > variabiliGlobali.gyroSogliaMinima)) {
                                                // Defaults to immobile, so the BLE tag only vetoes
                                                // the alarm when BLE and one of its accelerometers
                                                // are enabled, the service is running and the tag is
                                                // connected.
                                                boolean ifBleImmobile = true;

                                                //Controllo con il ble se sono ancora immobile
                                                if (variabiliGlobali.EnableBle == 1) {
                                                    if (variabiliGlobali.EnableBleAccel1 == 1 || variabiliGlobali.EnableBleAccel2 == 1) {
                                                        if (BLEServiceMoveHelper.getInstance().IsServiceStarted()) {
                                                            if (BLEServiceMoveHelper.getInstance().IsTAGConnected())
                                                                ifBleImmobile = BLEServiceMoveHelper.getInstance().IsImmobile();
                                                        }
                                                    }
                                                }

                                                //Controllo se il dispositivo è in un veicolo
                                                boolean ifInVehicle = FusedLocationLibrary.getIstance().isInVehicle();

                                                //Dispositivo NON in mezzo di trasporto | DeviceUser deve essere immobile
                                                if (!ifInVehicle && ifBleImmobile) {
                                                    verificaImmobileInCorso = true;
                                                    // The magnitude at the moment the peak ended is
                                                    // passed on and later given to allarmeCaduta.
                                                    parteAllarme(accelRSS);
                                                }
                                            }
                                        } else {
                                            DebugLog.GetInstance().PrintLogD("GIROSCOPIOMAX", "ACC GIRO MAX -> " + prec2.format(storicoGiroscopio.getMaxAccel()));
                                        }
                                    }
                                }
                                possibileCaduta = false;
                            }
                        }
                    }
                }

                // Runs only outside standby, once per accelerometer sample.
                calculateState();
            }
        }

        if (mySensor.getType() == Sensor.TYPE_GYROSCOPE) {
            float[] values = event.values; // ricevo i valori in array di float
            float accelRSSG = (float) Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
            DebugLog.GetInstance().PrintLogD("GIROSCOPIO", "accelRSSG -> " + accelRSSG);
            // The gyroscope magnitude is an angular speed in rad/s; only the history's maximum is
            // used, as a rotation check for fall candidates.
            storicoGiroscopio.add(values[0], values[1], values[2], accelRSSG, System.currentTimeMillis());
        }

    }

    // Storico posizioni
    private class StoricoPosizione {
        /**
         * Both poses are replaced on each set call; isAPossibleFall assumes both were set, which
         * holds once at least one accelerometer sample came before the countdown.
         */
        private ValuesOrientation posIniziale;
        private ValuesOrientation posFinale;

        public void setPosizioneIniziale(float angoloX, float angoloY, float angoloZ, PhonePosition orientamento) {
            posIniziale = new ValuesOrientation(angoloX, angoloY, angoloZ, orientamento);
        }

        public void setPosizioneFinale(float angoloX, float angoloY, float angoloZ, PhonePosition orientamento) {
            posFinale = new ValuesOrientation(angoloX, angoloY, angoloZ, orientamento);
        }

        /**
         * Accepts a fall only for the four listed orientation transitions and only if a relevant
         * angle changed by more than deltaAngoli; every other pair, such as PORTRAIT to PORTRAIT
         * or FLAT to PORTRAIT, returns false and cancels the alarm. Example: upright portrait
         * (angoloY about 0) ending flat (angoloY about 90) gives a 90 degree change on y.
         */
        public boolean isAPossibleFall() {
            //---------------------------------------
            //Motion Crash Overflow - Casistiche
            //---------------------------------------
            boolean esito = false;
//        1. Da verticale a piatto: varia l'angolo y o z
            if (posIniziale.valPOS == PhonePosition.PORTRAIT && posFinale.valPOS == PhonePosition.FLAT) {
                esito = (Math.abs(posFinale.angoloY - posIniziale.angoloY) > variabiliGlobali.deltaAngoli || Math.abs(posFinale.angoloZ - posIniziale.angoloZ) > variabiliGlobali.deltaAngoli);
            }
//        2. Da orizzontale a piatto: varia l'angolo x o z
            else if (posIniziale.valPOS == PhonePosition.LANDSCAPE && posFinale.valPOS == PhonePosition.FLAT) {
                esito = (Math.abs(posFinale.angoloX - posIniziale.angoloX) > variabiliGlobali.deltaAngoli || Math.abs(posFinale.angoloZ - posIniziale.angoloZ) > variabiliGlobali.deltaAngoli);
            }
            //        3. x e y scambiano i loro rispettivi moduli
            else if ((posIniziale.valPOS == PhonePosition.PORTRAIT && posFinale.valPOS == PhonePosition.LANDSCAPE) ||
                    (posIniziale.valPOS == PhonePosition.LANDSCAPE && posFinale.valPOS == PhonePosition.PORTRAIT)) {
                esito = (Math.abs(posFinale.angoloY - posIniziale.angoloY) > variabiliGlobali.deltaAngoli || Math.abs(posFinale.angoloX - posIniziale.angoloX) > variabiliGlobali.deltaAngoli);
            }
//        4. Sempre piatto: varia l'angolo z
            else if (posIniziale.valPOS == PhonePosition.FLAT && posFinale.valPOS == PhonePosition.FLAT) {
                esito = (Math.abs(posFinale.angoloZ - posIniziale.angoloZ) > variabiliGlobali.deltaAngoli);
            }
            return esito;

        }
    }

    /**
     * Receives the alarm once the post-fall immobility countdown finishes without movement.
     */
    public interface GestioneCadute {
        void allarmeCaduta(double accelRss);
    }

    /**
     * Called with the new value only when the motionless state changes, never on every sample.
     */
    public interface StateChange {
        public void motionLessChange(boolean change);
    }


    public void setSensorSensibility(float sensibility) {
        this.sensibility = sensibility;

    }

    /**
     * Divisors of the sensor's maximum range; a larger constant gives a smaller variance
     * threshold.
     */
    final double COSTANTE_MOTIONLESS = 326.88;
    final double COSTANTE_UN_ML_CAR = 39.22;
    final double COSTANTE_CAR = 5.6;
    final double COSTANTE_UN_CAR_WALK = 4.9;
    final double COSTANTE_WALK = 0.98;
    final double COSTANTE_UN_WALK_RUN = 0.78;
    final double COSTANTE_RUN = 0.19;


    double soglia_CAR;
    double soglia_MOTIONLESS;
    double soglia_UN_CAR_WALK;
    double soglia_UN_ML_CAR;
    double soglia_WALK;
    double soglia_UN_WALK_RUN;
    double soglia_RUN;


    /**
     * isMotionLess is the latest classification, currentisMotionLess the last value reported to
     * StateChange; comparing them suppresses repeated notifications.
     */
    boolean isMotionLess = false;
    boolean currentisMotionLess = false;

    /**
     * Works only on a full 75-sample window. For each axis the variance is mean of squares minus
     * square of mean, and the largest of the three is compared with the thresholds. Only the first
     * branch sets motionless; every higher band gives false, so the result is a yes/no.
     */
    private void calculateState() {
        int sizeWin = win.size();
        if (sizeWin > 74) {
            float ax2 = 0;
            float ay2 = 0;
            float az2 = 0;
            float ax = 0;
            float ay = 0;
            float az = 0;
            for (int k = 0; k < sizeWin; k++) {
                Values v = win.get(k);
                ax += v.getX();
                ay += v.getY();
                az += v.getZ();
                ax2 += Math.pow(v.getX(), 2);
                ay2 += Math.pow(v.getY(), 2);
                az2 += Math.pow(v.getZ(), 2);
            }
            ax /= sizeWin;
            ay /= sizeWin;
            az /= sizeWin;
            ax2 /= sizeWin;
            ay2 /= sizeWin;
            az2 /= sizeWin;
            // varianza massima tra i tre assi
            double var = Math.max(ax2 - Math.pow(ax, 2), ay2 - Math.pow(ay, 2));
            var = Math.max(var, az2 - Math.pow(az, 2));
            // Example: with a maximum range of 19.6 the threshold is 19.6 / 326.88 ≈ 0.06, so with
            // sensibility 0 any axis varying by more than 0.06 (m/s²)² makes the device count as
            // moving.
            if (var <= soglia_MOTIONLESS + sensibility) {
                this.isMotionLess = true;
            } else if (var <= soglia_UN_ML_CAR) {
                this.isMotionLess = false;
            } else if (var <= soglia_CAR) {
                this.isMotionLess = false;
            } else if (var <= soglia_UN_CAR_WALK + 0.5) {
                this.isMotionLess = false;
            } else if (var <= soglia_WALK + 0.5) {
                this.isMotionLess = false;
            } else if (var <= soglia_UN_WALK_RUN + 0.5) {
                this.isMotionLess = false;
            } else if (var <= soglia_RUN + 0.5) {
                this.isMotionLess = false;
            } else {
                this.isMotionLess = false;
            }

            if (this.isMotionLess != currentisMotionLess) {

                if (stateinterface != null) {
                    stateinterface.motionLessChange(this.isMotionLess);
                }
                currentisMotionLess = this.isMotionLess;
            }
        }

    }


    /**
     * Scales every threshold to the sensor's range: with a range of 39.2 the motionless threshold
     * is 39.2 / 326.88 ≈ 0.12, and the car threshold is 39.2 / 5.6 = 7.0.
     */
    private void set_thresholds(double maxRange) {
        this.soglia_MOTIONLESS = maxRange / COSTANTE_MOTIONLESS;
        this.soglia_UN_ML_CAR = maxRange / COSTANTE_UN_ML_CAR;
        this.soglia_CAR = maxRange / COSTANTE_CAR;
        this.soglia_UN_CAR_WALK = maxRange / COSTANTE_UN_CAR_WALK;
        this.soglia_WALK = maxRange / COSTANTE_WALK;
        this.soglia_UN_WALK_RUN = maxRange / COSTANTE_UN_WALK_RUN;
        this.soglia_RUN = maxRange / COSTANTE_RUN;

    }


    //S.Q.O.T.I.M.E.N.T.O & C.A.D.U.T.A
    private class StoricoAccellerometro {
        /**
         * Bounded FIFO of accelerometer samples; once maxSize is reached, each add drops the
         * oldest entry.
         */
        ArrayList<ValuesAcc> wind;
        int maxSize;

        public StoricoAccellerometro(int size) {
            this.maxSize = size;
            wind = new ArrayList<ValuesAcc>();
        }

        public void add(float x, float y, float z, float accelRSS, long time) {
            if (wind.size() >= maxSize) {
                // rimuovo il primo
                wind.remove(0);
            }
            wind.add(new ValuesAcc(x, y, z, accelRSS, time));
        }

        /**
         * The argument is how many newest samples to skip: with 1, the scan starts at the
         * second-to-last sample. Scanning backwards, the first sample under 9.6 marks the end of
         * the stretch and earlier consecutive low samples extend it; the indices are clamped so
         * that i − 1 stays valid. If no sample is under 9.6, the range becomes 1 to size−3, almost
         * the whole buffer.
         */
        public float getSpostamentoUltimoImpato(int perc) {
//        Individua l'ultimo tratto in cui l'accelerazione RSS resta sotto la soglia
//        e ne calcola lo spostamento sommando le aree trapezoidali
            float Y1 = SensorManager.GRAVITY_EARTH;
            float Y2 = 9.6f;

            int posizioneAttuale = perc;
            int posizioneInizio = wind.size() - 1 - posizioneAttuale;

            int inizioCaduta = 0;
            //Visualizzo i RSS
            for (int k = 0; k < wind.size(); k++) {
                DebugLog.GetInstance().PrintLogD("CADUTA", "RSS -> " + k + "   " + wind.get(k).valRss);
            }
            //Ricerca istante inizio caduta e fine
            int id_inizio = 0;
            int id_fine = posizioneInizio;
            for (int k = posizioneInizio; k >= 0; k--) {
                if (inizioCaduta == 0) {
                    if (wind.get(k).valRss < Y2) {
                        inizioCaduta = 1;
                        id_fine = k;
                        continue;
                    }
                } else {
                    if (wind.get(k).valRss < Y2) {
                        id_inizio = k - 1;
                    } else {
                        break;
                    }
                }
            }
            //Verifica che pos App sia sempre maggiore di 1
            if (id_inizio < 1) {
                id_inizio = 1;
            }
            if (id_fine > posizioneInizio - 1) {
                id_fine = posizioneInizio - 1;
            }
            float m_s = 0;
            float spostamento = 0;
            //somma delle aree trapezoidali individuate in impatto
            for (int i = id_inizio; i <= id_fine; i++) {
                // Each step integrates the shortfall below g: areba is the speed gained in this
                // interval, m_s the speed accumulated so far. Two 0.02 s steps at magnitude 0 give
                // 0.00196 + 0.00588 ≈ 0.0078 m, matching ½·g·t² for t = 0.04 s. Magnitudes above g
                // give a negative step.
                float Time = (float) (wind.get(i).valTempo - wind.get(i - 1).valTempo) / 1000.0f;
                float areba = (Y1 - wind.get(i).valRss) * Time;
                spostamento += (areba / 2.0f + m_s) * Time;
                m_s += areba;
            }
            DebugLog.GetInstance().PrintLogD("CADUTA", "metri -> " + spostamento + " Inizio " + id_inizio + " Fine " + id_fine);
            return spostamento;
        }
    }

    //gyroscope
    private static class StoricoGiroscopio {
        ArrayList<ValuesAcc> wind;
        int maxSize;

        public StoricoGiroscopio(int size) {
            this.maxSize = size;
            wind = new ArrayList<ValuesAcc>();
        }

        public void add(float x, float y, float z, float accelRSSG, long time) {
            if (wind.size() >= maxSize) {
                // rimuovo il primo
                wind.remove(0);
            }
            wind.add(new ValuesAcc(x, y, z, accelRSSG, time));
        }

        /**
         * Largest magnitude among the up to 300 stored gyroscope samples, or 0 when nothing has
         * been received, which makes the gyroscope condition fail.
         */
        public double getMaxAccel() {
            if (wind.isEmpty()) return 0;
            return Collections.max(wind, Comparator.comparingDouble(v -> v.valRss)).valRss;
        }
    }


    /**
     * One stored sample: three axis values, their magnitude and the wall-clock time in
     * milliseconds used for the integration time steps.
     */
    public static class ValuesAcc {
        private final float valX;
        private final float valY;
        private final float valZ;
        private final float valRss;
        private final long valTempo;

        public ValuesAcc(float valX, float valY, float valZ, float valRSS, long time) {
            this.valX = valX;
            this.valY = valY;
            this.valZ = valZ;
            this.valRss = valRSS;
            this.valTempo = time;
        }

        public float getX() {
            return valX;
        }

        public float getY() {
            return valY;
        }

        public float getZ() {
            return valZ;
        }

        public float getRss() {
            return valRss;
        }

        public long getTempo() {
            return valTempo;
        }
    }

    /**
     * Tilt angles in degrees plus the dominant-axis orientation at one moment.
     */
    public static class ValuesOrientation {
        float angoloX;
        float angoloY;
        float angoloZ;
        PhonePosition valPOS;

        public ValuesOrientation(float angolo_x, float angolo_y, float angolo_z, PhonePosition valPOS) {
            this.angoloX = angolo_x;
            this.angoloY = angolo_y;
            this.angoloZ = angolo_z;
            this.valPOS = valPOS;
        }

    }

    private static class Values {
        private final float valX;
        private final float valY;
        private final float valZ;


        /**
         * Copies the first three elements, so the window does not keep a reference to the event's
         * values array; the array must have at least three entries.
         */
        private Values(float[] val) {
            this.valX = val[0];
            this.valY = val[1];
            this.valZ = val[2];

        }

        public float getX() {
            return valX;
        }

        public float getY() {
            return valY;
        }

        public float getZ() {
            return valZ;
        }


    }

    /**
     * Sliding window of the last 75 accelerometer samples; calculateState only evaluates it when
     * it is full.
     */
    private static class Window {
        ArrayList<Values> wind = new ArrayList<Values>();

        private void add(float[] val) {
            if (wind.size() >= 75) {
                // rimuovo il primo
                wind.remove(0);
            }
            wind.add(new Values(val));
        }

        private synchronized Values get(int i) {
            return wind.get(i);
        }


        private int size() {
            return wind.size();
        }
    }

    /**
     * Both histories keep 300 samples; the time they cover depends on the rate at which the device
     * delivers events.
     */
    StoricoAccellerometro storicoAccellerometro = new StoricoAccellerometro(300);
    StoricoGiroscopio storicoGiroscopio = new StoricoGiroscopio(300);
    boolean inizioRicercaAccellMassima = false;
    /**
     * accMin starts high so the first real sample is always lower; both values are reset when a
     * new candidate starts.
     */
    float accMin = 100f, accMax = 0f;
}
