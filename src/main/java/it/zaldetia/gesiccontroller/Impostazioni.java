package it.zaldetia.gesiccontroller;

import org.json.JSONObject;

/**
 * The two interval settings IDActivity edits: "intervallofermo" and "intervallodati" (the
 * position interval, in milliseconds), read from the stored settings with the constructor's
 * value as default.
 */
public class Impostazioni {

	private String intervalloposizione;

	/**
	 * intervallofermo is taken for the form's pair of values; only the position interval is read.
	 */
	public Impostazioni(String intervallofermo, String intervalloposizione) {
		this.intervalloposizione = intervalloposizione;
	}

	/**
	 * The stored "intervallodati" as text, or the constructor value without stored settings.
	 */
	public String getIntervalloposizione() {
		JSONObject impostazioni = Archivio.getInstance().leggiImpostazioni();
		if (impostazioni == null)
			return intervalloposizione;
		return impostazioni.optString("intervallodati", intervalloposizione);
	}
}
