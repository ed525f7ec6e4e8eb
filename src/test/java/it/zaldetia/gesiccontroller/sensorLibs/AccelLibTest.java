package it.zaldetia.gesiccontroller.sensorLibs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import it.zaldetia.gesiccontroller.FusedLocationLibrary;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.VariabiliGlobali;
import it.zaldetia.gesiccontroller.ZaldetiaController;
import it.zaldetia.gesiccontroller.services.ActivityRecognitionUpdateService;
import zaldetia.packages.TestSupport;

/** AccelLib's fall detection (free fall, impact, drop, rotation, pose, stillness after it, vehicle) and its stillness rule. */
@RunWith(RobolectricTestRunner.class)
public class AccelLibTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Double> falls = new ArrayList<>();
    private final List<Boolean> still = new ArrayList<>();
    private AccelLib accel;

    @Before
    public void settings() {
        StatusMemorySupport.getInstance().initMemorySupport(app);
        VariabiliGlobali v = VariabiliGlobali.getVariabiliGlobali();
        v.cadutaMetri = 0.5f;            // caduta_m, metres
        v.cadutaImmobilitaSec = 4;       // the first (int) (4 * 2 * 25 %) = 2 ticks (1 s) ignore movement
        v.percScartoCtrlFermo = 25;
        v.cadutaSogliaMinima = 5;
        v.cadutaSogliaMassima = 27.44f;
        v.accMinCaduta = 2.5f;
        v.gyroSogliaMinima = 5;
        v.deltaAngoli = 40;
        ZaldetiaController.getInstance().setFlagAttivaCaduta(true);
    }

    private void start(float range) {
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE}) {
            Sensor sensor = ShadowSensor.newInstance(type);
            shadowOf(sensor).setMaximumRange(range);
            shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
        }
        accel = new AccelLib(app, falls::add);
        accel.setStateInterface(still::add);
        accel.start();
    }

    @Test
    public void fallNeedsDropImpactRotationPoseAndStillnessOutsideAVehicle() throws Exception {
        start(39.2f);
        FusedLocationLibrary.getIstance().StartLocationAcquiring(app);
        TestSupport.waitFor(() -> inVehicle());                    // no Play services here: taken for a vehicle
        activity(DetectedActivity.WALKING);

        assertEquals(0, fall(400, 30, 0.5f, 2, 9.7f, 0));         // no rotation (gyroSogliaMinima) in the stored samples
        assertEquals(1, fall(400, 30, 0.5f, 10, 9.7f, 0));
        assertEquals(1, fall(400, 30, 0.5f, 10, 9.7f, 200));      // shaken only in the ignored first ticks
        assertEquals(0, fall(0, 30, 0.5f, 10, 9.7f, 0));          // too short a drop (real time: AccelLib's clock)
        assertEquals(0, fall(400, 25, 0.5f, 10, 9.7f, 0));        // impact under caduta_soglia_massima
        assertEquals(0, fall(800, 30, 3, 10, 9.7f, 0));           // never near free fall (accMinCaduta), though long
        assertEquals(0, fall(400, 30, 0.5f, 10, 9.7f, 1200));     // moved after them
        assertEquals(0, fall(400, 30, 0.5f, 10, -1, 0));          // still upright: no change of pose
        activity(DetectedActivity.IN_VEHICLE);
        assertEquals(0, fall(400, 30, 0.5f, 10, 9.7f, 0));
    }

    @Test
    public void stillnessIsVarianceUnderRangeShare() {
        start(39.2f);                                              // still under 39.2 / 326.88 = 0.12 (m/s^2)^2
        samples(74, 0.3f);                                         // variance 0.09, window not yet full
        assertEquals(List.of(), still);
        samples(1, 0.3f);
        assertEquals(List.of(true), still);
        samples(75, 0.4f);                                         // variance 0.16
        assertEquals(List.of(true, false), still);
        accel.setSensorSensibility(0.2f);                          // the alarm's reduced sensitivity
        samples(75, 0.4f);
        assertEquals(List.of(true, false, true), still);
    }

    @Test
    public void stillnessThresholdScalesWithRange() {
        start(19.6f);                                              // 0.06
        samples(75, 0.3f);
        assertEquals(List.of(), still);
        samples(75, 0.2f);
        assertEquals(List.of(true), still);
    }

    /** Upright and walking, then a free fall lasting fallMs of real time at rest value low, rotation gyro, the impact
     * peak, lying flat (z = flat; -1: upright again) with a bump of 15 m/s^2 for 500 ms bumpMs into
     * the wait. Returns the
     * falls reported. */
    private int fall(int fallMs, float peak, float low, float gyro, float flat, int bumpMs) throws InterruptedException {
        falls.clear();
        for (int i = 0; i < 80; i++) send(Sensor.TYPE_ACCELEROMETER, 0, 10 + 2 * (i % 2), 0);
        for (int i = 0; i < 20; i++) {
            send(Sensor.TYPE_ACCELEROMETER, 0, low, 0);
            Thread.sleep(fallMs / 20);
        }
        for (int i = 0; i < 5; i++) send(Sensor.TYPE_GYROSCOPE, gyro, 0, 0);
        send(Sensor.TYPE_ACCELEROMETER, 0, peak, 0);
        send(Sensor.TYPE_ACCELEROMETER, 0, peak, 0);
        float[] rest = flat < 0 ? new float[]{0, 9.7f, 0} : new float[]{0, 0, flat};
        send(Sensor.TYPE_ACCELEROMETER, rest[0], rest[1], rest[2]);
        if (bumpMs > 0) {                                          // the wait's ticks come every 500 ms from 0
            shadowOf(Looper.getMainLooper()).idleFor(bumpMs, TimeUnit.MILLISECONDS);
            send(Sensor.TYPE_ACCELEROMETER, 0, 15, 0);
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
            send(Sensor.TYPE_ACCELEROMETER, rest[0], rest[1], rest[2]);
        }
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        for (int i = 0; i < 5; i++) send(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
        return falls.size();
    }

    /** n samples around g on z, alternating plus and minus d (variance d^2). */
    private void samples(int n, float d) {
        for (int i = 0; i < n; i++) send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f + (i % 2 == 0 ? d : -d));
    }

    private void send(int type, float x, float y, float z) {
        SensorManager sm = app.getSystemService(SensorManager.class);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(type))
                .setValues(new float[]{x, y, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** The activity as Play services reports it; the next accepted fix applies it. */
    private void activity(int type) {
        app.sendBroadcast(new Intent(app, ActivityRecognitionUpdateService.class).putExtra(
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(type, 100), System.currentTimeMillis(), SystemClock.elapsedRealtime())));
        shadowOf(Looper.getMainLooper()).idle();
        inVehicle();
    }

    /** The recognised activity applied, as the next accepted fix does. */
    private static boolean inVehicle() {
        FusedLocationLibrary.getIstance().UpdateLocationFrequency();
        return FusedLocationLibrary.getIstance().isInVehicle();
    }
}
