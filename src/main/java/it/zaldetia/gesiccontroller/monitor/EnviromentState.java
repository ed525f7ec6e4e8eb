/*
 * Tracks an environmental sensor through NextLib callbacks in a shared instance. On API 18 or
 * later, the constructor takes the NextLib instance and registers itself as its listener; below
 * that level it marks itself disabled. Callbacks update the connection flag, the latest CO2 and
 * temperature values, and their danger flags. pericoloCo2 and pericoloTemp request new reads and
 * then return the flags already stored. setContext must precede setActivity, because setActivity
 * hands the stored context to the library.
 */
package it.zaldetia.gesiccontroller.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import it.zaldetia.gesiccontroller.sensorLibs.NextLib;

public class EnviromentState implements NextLib.NEXTInterface {
	private static EnviromentState istance;
	private Context contesto;
	private boolean disabilitato = false;
	boolean pericoloCO2 = false, pericoloTemp = false, nextConnesso;
	double temVal, co2Val;

	public NextLib lib;
	/**
	 * CO2 danger starts strictly above 15; a reading of exactly 15 is not dangerous.
	 */
	double SOGLIA_PERICOLO_CO2 = 15;
	/**
	 * Temperature bounds are in Celsius and exclusive, so -20.0 and 50.0 themselves count as safe.
	 */
	double SOGLIA_MIN_PERICOLO_TEMP_C = -20.0;
	double SOGLIA_MAX_PERICOLO_TEMP_C = 50.0;

	public static synchronized EnviromentState getIstance() {
		if (istance == null)
			istance = new EnviromentState();
		return istance;
	}

	public void setContext(Context c) {
		contesto = c;
	}

	public void setActivity(Activity a) {
		lib.setView(a, contesto);
	}

	/**
	 * Reads are requested only while connected and not disabled. Their results come back through
	 * coRead and temperatureRead.
	 */
	private void aggiornaStatoSensore() {
		if (nextConnesso && !disabilitato) {
			lib.readGas();
			lib.readTemperature(NextLib.misure.CELSIUS);
		}

	}

	public EnviromentState() {
		if (Build.VERSION.SDK_INT >= 18) {
			lib = NextLib.getInstance();
			lib.setInterface(this);
		} else
			disabilitato = true;

	}

	@Override
	public void errore(int code, String message) {
		System.out.println("ERRORE " + code + " :" + message);
	}

	@Override
	public void connected() {
		System.out.println("connesso");
		nextConnesso = true;
	}

	@Override
	public void disconnected() {
		System.out.println("disconnesso");
		nextConnesso = false;
	}

	@Override
	public void lost() {
		nextConnesso = false;
	}

	@Override
	public void temperatureRead(double temp) {
		temVal = temp;
		if (temp < SOGLIA_MIN_PERICOLO_TEMP_C || temp > SOGLIA_MAX_PERICOLO_TEMP_C)
			pericoloTemp = true;
		else
			pericoloTemp = false;
	}

	@Override
	public void coRead(double co) {
		System.out.println("valore CO2 : " + co);
		co2Val = co;
		if (co > SOGLIA_PERICOLO_CO2) {
			pericoloCO2 = true;
		} else
			pericoloCO2 = false;
	}

	/**
	 * Returns the flag set by the last coRead, which may predate the read requested just above.
	 */
	public boolean pericoloCo2() {
		if (disabilitato)
			return false;
		aggiornaStatoSensore();
		return pericoloCO2;
	}

	public boolean pericoloTemp() {
		if (disabilitato)
			return false;
		aggiornaStatoSensore();
		return pericoloTemp;
	}

	public String getCo2() {
		if (nextConnesso) {
			return co2Val + " PPM";
		} else
			return "nd";
	}

	public String getTemperatura() {
		if (nextConnesso) {
			// For example, 23.456 becomes "23.46 C". The default locale may render the decimal
			// separator as a comma.
			String tem = String.format("%.2f", temVal);
			return tem + " C";
		} else
			return "nd";
	}

	public String getConnection() {
		if (disabilitato)
			return "Non Supportato";
		else
			return nextConnesso ? "Connesso" : "Non Connesso";
	}

	@Override
	public void altitudeRead(double altitude) {

	}

	@Override
	public void batteryRead(double battery) {

	}

	@Override
	public void irTemperatureRead(double irTemperature) {

	}

	@Override
	public void luxRead(double lux) {

	}

	@Override
	public void pressureRead(double pressure) {

	}

	@Override
	public void umidityRead(double umidity) {

	}

	@Override
	public void uvRead(double uv) {

	}

	/**
	 * When a sensor is already connected, it is disconnected before the library is started again.
	 * Below API 18, nothing happens.
	 */
	public void associaSensoreNext() {
		if (Build.VERSION.SDK_INT >= 18) {
			if (nextConnesso)
				lib.disconnect();
			lib.start();
		}
	}
}
