/*
 * Creates a WearLib, starts its wearable node lookup with the given context, and immediately asks
 * it to send a connection message.
 */
package it.zaldetia.gesiccontroller.monitor;

import android.content.Context;

import it.zaldetia.gesiccontroller.sensorLibs.WearLib;

public class WearState {
	private static final String PATH = "/ZaldeTiaMainActivity";
	private Context contesto;
	
	WearLib lib;
	public WearState(Context ctx){
		lib = new WearLib();
		lib.start(ctx);
		lib.sendToast("Zaldetia \u00e8 collegato");
	}
	
}
