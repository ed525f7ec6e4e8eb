/*
 * Keeps the last two location fixes in a shared instance, derives a speed in km/h, and classifies
 * movement from it. Classification tests the car threshold from VariabiliGlobali first, then the
 * shared near-red-zone flag, then a walking threshold of 5 km/h, and otherwise reports stationary.
 */
package it.zaldetia.gesiccontroller.monitor;

import android.location.Location;

import it.zaldetia.gesiccontroller.VariabiliGlobali;

import java.util.ArrayList;

public class SpeedState {

	public enum SPEEDSTATE {
		WALK, CAR, NEARREDZONE, STATIONARY,
	}

	public ArrayList<Location> listaPosizioni = new ArrayList<Location>();

	private static SpeedState istanza;
	private static boolean nearRedZone;
	VariabiliGlobali variabiliGlobali = VariabiliGlobali.getVariabiliGlobali();

	private SpeedState() {
	}

	public static SpeedState GetInstance() {
		if (istanza == null)
			istanza = new SpeedState();
		return istanza;
	}

	/**
	 * Add new location measurement, keeping at most the last two
	 */
	public void AddPosition(Location aNewLocation) {
		synchronized (istanza) {
			// Null locations are ignored. Once two fixes are held, the oldest is removed first, so
			// the list holds the previous fix and the latest one.
			if (aNewLocation != null) {
				if (listaPosizioni.size() >= 2) {
					listaPosizioni.remove(0);
				}
				listaPosizioni.add(aNewLocation);
			
			}
		}

	}

	/**
	 * speed in km/h: the last position's own speed if present,
	 * otherwise calculated between the two stored positions
	 */
	public float GetVelocity() {
		float speedInKmPerH = 0;
		if (listaPosizioni.size() > 0) {
			if (listaPosizioni.get(listaPosizioni.size() - 1).hasSpeed()) {
				// Location speed is in m/s, and multiplying by 3.6 gives km/h; for example, 10 m/s
				// becomes 36 km/h.
				speedInKmPerH = listaPosizioni.get(listaPosizioni.size() - 1).getSpeed() * 3.6f;
				return speedInKmPerH;
			}
		}
		// Fallback example: 100 m between fixes 20000 ms apart gives 5 m/s, which is 18 km/h. With
		// fewer than two fixes, or a time gap of zero or less, the result is 0.
		speedInKmPerH = 0;
		if (listaPosizioni.size() >= 2) {
			long t1 = listaPosizioni.get(0).getTime();
			long t2 = listaPosizioni.get(1).getTime();
			float distanza = listaPosizioni.get(0).distanceTo(listaPosizioni.get(1));
			long deltaT = t2 - t1;
			if (deltaT > 0) {
				float speedInM_s = (distanza) / ((deltaT / 1000f));
				speedInKmPerH = speedInM_s * 3.6f;
			}

		}
		return speedInKmPerH;
	}

	public int GetNumberOfAvailablePositions() {

		return listaPosizioni.size();
	}

	/**
	 * Set if person is near a red zone
	 */
	public void SetNearRedZoneState(boolean nearRedZone) {
		SpeedState.nearRedZone = nearRedZone;
	}

	public SPEEDSTATE GetSpeedState() {
		float speed = GetVelocity();
		// Order matters: car speed overrides the red-zone flag, and the red-zone flag overrides
		// walking.
		if (speed > variabiliGlobali.cadutaSpeedCar)
			return SPEEDSTATE.CAR;
		if (nearRedZone)
			return SPEEDSTATE.NEARREDZONE;
		// A speed of exactly 5 km/h counts as stationary.
		if (speed > 5)
			return SPEEDSTATE.WALK;
		return SPEEDSTATE.STATIONARY;
	}
}
