/*
 * Wraps the system heart-rate sensor. Both constructors fetch the SensorManager and its default
 * sensor of a fixed type, logging each step. resume registers this object as a listener at normal
 * delay and pause unregisters it. Between these calls, the first value of each sensor event is
 * forwarded to ifc when it is set; otherwise the reading is only logged. resume and pause must be
 * paired, because registration lasts until unregisterListener is called.
 */
package it.zaldetia.gesiccontroller.sensorLibs;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import it.zaldetia.gesiccontroller.SubState;
import it.zaldetia.gesiccontroller.log.DebugLog;

public class HeartLib extends SubState implements SensorEventListener {
	private static final String TAG = "HEARTLIB";

	public interface LettureCuore {
		public void onHeartBeatMeasured(float rate);
	}

	LettureCuore ifc;

	/**
	 * Gestore eventi Sensori del sistema
	 */
	SensorManager mSensorManager;
	/**
	 * Riferimento al sensore per battito cuore
	 */
	Sensor mHeartRateSensor;

	/**
	 * Costruttore con context
	 */
	public HeartLib(Context c) {
		mSensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		DebugLog.GetInstance().PrintLogD(TAG, "sensor manager: " + mSensorManager.toString());
		// getDefaultSensor returns null when the device lacks such a sensor.
		mHeartRateSensor = mSensorManager.getDefaultSensor(21);
		DebugLog.GetInstance().PrintLogD(TAG, "Heart rate: " + mSensorManager.toString());
	}

	/**
	 * Costruttore con activity
	 */
	public HeartLib(Activity c) {
		mSensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		DebugLog.GetInstance().PrintLogD(TAG, "sensor manager: " + mSensorManager.toString());
		mHeartRateSensor = mSensorManager.getDefaultSensor(21);
		DebugLog.GetInstance().PrintLogD(TAG, "Heart rate: " + mSensorManager.toString());
	}

	public void resume() {
		if (mSensorManager != null) {
			DebugLog.GetInstance().PrintLogD(TAG, "registro sensore ");
			mSensorManager.registerListener(this, mHeartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void pause() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] carries the measured rate, which is the value forwarded below.
		DebugLog.GetInstance().PrintLogD(TAG, "sensor event: " + event.accuracy + " = " + event.values[0]);
		if (ifc != null)
			ifc.onHeartBeatMeasured(event.values[0]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		DebugLog.GetInstance().PrintLogD(TAG, "accuracy changed: " + accuracy);
	}

}
