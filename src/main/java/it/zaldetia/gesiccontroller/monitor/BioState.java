/*
 * Turns heart-rate readings into alarms. Each measured rate is widened to double, stored, and
 * checked against fixed bounds before any callback fires.
 */
package it.zaldetia.gesiccontroller.monitor;

import android.app.Activity;
import android.content.Context;

import it.zaldetia.gesiccontroller.sensorLibs.HeartLib;

public class BioState implements HeartLib.LettureCuore {
	RilevazioneCuore interfaccia;
	HeartLib lib;
	double battito;

	public BioState(Context context) {
		lib = new HeartLib(context);
	}

	public BioState(Activity activity, RilevazioneCuore interfaccia) {
		lib = new HeartLib(activity);
		this.interfaccia = interfaccia;
	}

	/**
	 * Rates above 130 call onBattitoAccelerato and rates below 30 call onBattitoDebole. Values
	 * from 30 to 130 inclusive, or a null interface, store the rate only.
	 */
	public void getStatoCuore(double battito) {
		this.battito = battito;
		if (interfaccia == null)
			return;
		if (battito > 130)
			interfaccia.onBattitoAccelerato(battito);
		else if (battito < 30)
			interfaccia.onBattitoDebole(battito);
	}

	public interface RilevazioneCuore {
		public void onBattitoAccelerato(double val);

		public void onBattitoDebole(double val);
	}

	@Override
	public void onHeartBeatMeasured(float rate) {
		getStatoCuore((double) rate);

	}

}
