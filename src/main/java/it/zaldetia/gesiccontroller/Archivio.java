/*
 * Keeps the application's persistent state as one JSON document, serialized into a single
 * SharedPreferences string under "DATIAPPLICAZIONE", plus a few flags stored as separate
 * preference keys. The static methods check whether that document exists and create it with
 * defaults. The singleton reaches storage only after settaPrefs has been called. Each JSON
 * accessor parses the whole string afresh through leggiDati, reads or changes one key, and setters
 * write the whole object back through salvaDati. Several getters repair a missing key by saving a
 * default, and flags are kept as "1"/"0" strings, JSON booleans or numbers, depending on the key.
 */
package it.zaldetia.gesiccontroller;

import android.content.SharedPreferences;

import it.zaldetia.gesiccontroller.log.DebugLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Archivio 
{
	static final String TAG = "ARCHIVIO";
	
	private SharedPreferences prefs;
	/**
	 * Lazily created by getInstance. Its only state is the prefs reference, so every caller of the
	 * singleton shares the same storage once settaPrefs has run.
	 */
	static Archivio instance = null;

	
	/**
	 * The first call creates the instance with prefs still null. Until settaPrefs is called,
	 * leggiDati returns null and the getters fall back to their defaults, while methods that edit
	 * prefs directly cannot write.
	 */
	public static Archivio getInstance(){
		if(instance==null){
			instance= new Archivio();
		}
		return instance;
	}
	
	/**
	 * Must run before any instance accessor that should reach storage; the reference is kept and
	 * reused by every later read and write.
	 */
	public void settaPrefs(SharedPreferences prefs)
	{
		this.prefs = prefs;
	}

	
	
	/**
	 * Returns true only when the stored string parses as a JSON object whose "creato" entry is
	 * present and not JSON null. It works on the given preferences rather than the singleton's, so
	 * it can run before settaPrefs.
	 */
	public static boolean controlloArchivio(SharedPreferences prefereces)
	{
		boolean risultato = false;
		
		String logTAG = TAG;
		
		
	
		// When nothing has been stored yet, the empty default cannot be parsed as an object, so
		// the catch below reports the document as missing.
		String JSONDati = prefereces.getString("DATIAPPLICAZIONE","");

		try {
			JSONObject dati = new JSONObject(JSONDati);
			
			// isNull is true both for an absent key and for an explicit JSON null, so either case
			// counts as no document.
			if(dati.isNull("creato"))
			{
				risultato = false;	
				DebugLog.GetInstance().PrintLogD(logTAG, "ARCHIVIO NON ESISTENTE");
			}
			else
			{
				risultato = true;	
				DebugLog.GetInstance().PrintLogD(logTAG, "ARCHIVIO ESISTENTE");
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
			risultato = false;	
			DebugLog.GetInstance().PrintLogD(logTAG, "ERRORE ARCHIVIO NON ESISTENTE");
		}

		
		return risultato;
	}

	/**
	 * Builds a complete default document and overwrites whatever is stored under
	 * "DATIAPPLICAZIONE". Several getters repair missing keys with these same values: moveremind
	 * "1", vibrazione "0", volume 10, and three false beep_move states. "datiutente" and
	 * "uscita_non_inviata" are not created here, so their getters take their fallback paths until
	 * something writes them.
	 */
	public static void creaArchivio(SharedPreferences preferenze)
	{
		DebugLog.GetInstance().PrintLogD(TAG, "Creo l'archivio");

		JSONObject archivio = new JSONObject();
			
		try{
			            
			// This entry is what controlloArchivio tests for; without it a stored document would
			// still be reported as missing.
			archivio.put("creato", "1");	
			
			archivio.put("logged", "0");
	        
			archivio.put("pausapranzo", "0");
			
			archivio.put("liberatoria", "0");
			
			archivio.put("moveremind", "1");
			archivio.put("movebeep", "1");
			archivio.put("movemsg", "1");
			
			archivio.put("registration_id", "");
			
			archivio.put("phone_model", "");
			
			archivio.put("vibrazione", "0");
			archivio.put("flashing", "0");
			
			JSONArray zone_array = new JSONArray();
			archivio.put("zone", zone_array);
			
			JSONArray zone_preposto_array = new JSONArray();
			archivio.put("zone_preposto", zone_preposto_array);
			
			JSONArray phoneModelsArray = new JSONArray();
			archivio.put("phone_models", phoneModelsArray);
			
			JSONArray numeri_array = new JSONArray();
			archivio.put("numeri", numeri_array);
			
			JSONArray switching_array = new JSONArray();
			archivio.put("switching", switching_array);
			
			JSONArray publicHolidays_array = new JSONArray();
			archivio.put("publicholidays", publicHolidays_array);
			
			//impostazioni
			JSONObject impostazioni = new JSONObject();
			
			archivio.put("impostazioni" ,impostazioni);
			
			//e delle impostazioni applicazione
			JSONObject impostazioniApp = new JSONObject();
			archivio.put("impostazioniapp",impostazioniApp);
			
			//e delle impostazioni della timbratura
			JSONObject timbratura = new JSONObject();
			
			archivio.put("timbratura" ,timbratura);
			
			//id sessione
			archivio.put("idsessione", "");	
			
			//tasto esci
			archivio.put("isTastoEsci", false);	

			// ID E DATA DELL'ULTIMO MESSAGGIO INVIATO DA FIREBASE 
			archivio.put("FireBaseUltimoTipo", "11");	
			// Stored as a number, and getFireBaseUltimaData reads it back with getLong.
			archivio.put("FireBaseUltimaData", 0);	
			
			// TIPO OPERAZIONE
			archivio.put("tipooperazione", "10");	
			
			// DATA ULTIMO INVIO FIREBASE
			archivio.put("dataInvioFB", "");
			
			//controllo sul primo invio pos
			archivio.put("firstPosSend", false);
			
			//controllo modale sulle impostazioni limitate
			archivio.put("isLimitedSettingsAllowed", false);
			
			//numero versione dell'app
			archivio.put("AppVersion",0);
			
			//contatore riavvio applicazione
			archivio.put("NumAppRestart",0);
			
			//controllo modale sull'attivita in background
			archivio.put("isBackgroundActivityAllowed", false);
			
			// impostazioni vocali incorporate
			JSONObject JSONvocali = new JSONObject();
			// The same default that leggiVolumeVocali writes back when "volumevocali" is missing.
			JSONvocali.put("volume", 10);
			archivio.put("volumevocali" ,JSONvocali);
			
			// stato movimenti segnalati nel beep
			JSONObject JSONmove = new JSONObject();
			JSONmove.put("stato_immobile", false);
			JSONmove.put("stato_ring", false);
			JSONmove.put("stato_rossa", false);
			archivio.put("beep_move" ,JSONmove);
						
			//SHARED PREFERENCES
			SharedPreferences.Editor prefs = preferenze.edit();

			prefs.putString("DATIAPPLICAZIONE", archivio.toString());

			// apply saves asynchronously. The in-memory preferences are updated at once, so an
			// immediate getString already sees the new document, whereas salvaDati uses the
			// synchronous commit.
			prefs.apply();
			
		}
		catch(JSONException e) {
            e.printStackTrace();
        } 


	}
	
	/**
	 * Parses a fresh object on every call, so the result and its nested objects are detached
	 * copies: changing them has no effect until they are passed to a save method. Returns null
	 * when settaPrefs has not run or when the stored string does not parse.
	 */
	private JSONObject leggiDati()
	{
		JSONObject dati = null;

		if(prefs != null){

				String JSONDati = prefs.getString("DATIAPPLICAZIONE","");
				
				try {
					dati = new JSONObject(JSONDati);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}

		return dati;
		
	}
	
	/**
	 * Replaces the whole stored string with the given object and blocks until commit finishes.
	 * Callers must pass the complete document, normally the copy they just read through leggiDati.
	 */
	private void salvaDati(JSONObject dati)
	{

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("DATIAPPLICAZIONE", dati.toString());
		editor.commit();
		
		System.gc();
		
	}
	
	
	/**
	 * Returns null only when the document cannot be read. If "timbratura" is missing or is not an
	 * object, an empty object is saved and returned, so later calls find it.
	 */
	public JSONObject leggiTimbratura(){
		
		JSONObject timbraJson = null;
		
		JSONObject dati = leggiDati();
		
		if(dati != null){
			
			try {
				timbraJson = dati.getJSONObject("timbratura");
			} catch (JSONException e) 
			{
				e.printStackTrace();
				
				JSONObject nuovaTimbratura = new JSONObject();
				
				// salvaTimbratura reads its own fresh copy of the document, so the local dati of
				// this method is not the object that gets saved.
				salvaTimbratura(nuovaTimbratura);
				
				timbraJson = nuovaTimbratura;
				
			}	
		}
		
		return timbraJson;
		
	}
	
	
	/**
	 * Replaces the whole "timbratura" object, so callers wanting to change one field must read it
	 * first, modify it, then pass it back.
	 */
	public void salvaTimbratura(JSONObject timbratura) {
	    
		JSONObject dati = leggiDati();
		
		if(dati != null){
		
			try {
				dati.put("timbratura", timbratura);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			
			salvaDati(dati);
		}
		
		
		
	}
	
	
	/**
	 * Returns "" when storage is unreadable. If the key is missing, "" is written back so the next
	 * call reads it normally.
	 */
	public String getTokenFirebase(){
		
		String registration_id = "";
		
		JSONObject dati = leggiDati();
		
		if(dati != null){
			
			try {
				 registration_id = dati.getString("registration_id");
			} catch (JSONException e) {
				e.printStackTrace();
				
				setTokenFirebase("");
			}	
		}
		
		return registration_id;
		
	}
	
	public void setTokenFirebase(String registration_id) {
	    
		JSONObject dati = leggiDati();
		
		if(dati != null){
		
			try {
				// With org.json, putting a null value removes the key. A later getTokenFirebase
				// then takes its catch path and restores "".
				dati.put("registration_id", registration_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			
			salvaDati(dati);
		}
		
	}
	
	
	/**
	 * Same pattern as getTokenFirebase: "" by default, and a missing key is repaired with "".
	 */
	public String getPhoneModel(){
		
		String phoneModel = "";
		
		JSONObject dati = leggiDati();
		
		if(dati != null){
			
			try {
				 phoneModel = dati.getString("phone_model");
			} catch (JSONException e) {
				e.printStackTrace();
				
				setPhoneModel("");
			}
		}
		
		return phoneModel;
		
	}
	
	public void setPhoneModel(String phoneModel) {
	    
		JSONObject dati = leggiDati();
		
		if(dati != null){
		
			try {
				dati.put("phone_model", phoneModel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			
			salvaDati(dati);
		}
		
	}	
	
	
	/**
	 * Falls back to {"volume":10}, saved immediately, when "volumevocali" is missing. Returns null
	 * only when the document itself cannot be read.
	 */
	public JSONObject leggiVolumeVocali(){
		
		JSONObject volume_obj = null;
		
		JSONObject dati = leggiDati();
		
		if(dati != null){
			
			try {
				volume_obj = dati.getJSONObject("volumevocali");
			} catch (JSONException e){		
				
				
				e.printStackTrace();
				
				try {
					volume_obj = new JSONObject();
				
					volume_obj.put("volume", 10);		
					
					salvaVolumeVocali(volume_obj);
				
				
				} catch (JSONException ee) {
					
					ee.printStackTrace();
				}
				
			}	
		}
		
		return volume_obj;
		
	}	
	
	
	/**
	 * Replaces the whole "volumevocali" object, so callers must keep every field they want to
	 * keep.
	 */
	public void salvaVolumeVocali(JSONObject obj) {
	    
		JSONObject dati = leggiDati();
		
		if(dati != null){
		
			try {
				dati.put("volumevocali", obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			salvaDati(dati);
		}
		
		
	}
	
	/**
	 * Falls back to an object with stato_immobile, stato_ring and stato_rossa all false, saved
	 * immediately, matching the defaults set by creaArchivio.
	 */
	public JSONObject leggiStatoBeepMove(){
		
		JSONObject beep_move = null;
		
		JSONObject dati = leggiDati();
		
		if(dati != null){
			
			try {
				beep_move = dati.getJSONObject("beep_move");
			} catch (JSONException e){		
				
				
				e.printStackTrace();
				
				try {
					beep_move = new JSONObject();
				
					beep_move.put("stato_immobile", false);
					beep_move.put("stato_ring", false);
					beep_move.put("stato_rossa", false);
					
					salvaStatoBeepMove(beep_move);
				
				
				} catch (JSONException ee) {
					
					ee.printStackTrace();
				}
				
			}	
		}
		
		return beep_move;
		
	}	
	
	public void salvaStatoBeepMove(JSONObject obj) {
	    
		JSONObject dati = leggiDati();
		
		if(dati != null){
		
			try {
				dati.put("beep_move", obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			salvaDati(dati);
		}
	}
	
	
	/**
	 * Replaces the whole "impostazioni" object. setVersioneLog and setAllarmeVocale therefore read
	 * the object, change one field and pass the whole object back.
	 */
	public void memorizzaImpostazioni(JSONObject impostazioni) {
		
		JSONObject dati = leggiDati();
		
		if(dati != null){
		
			try {			
				dati.put("impostazioni", impostazioni);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			
			salvaDati(dati);
		}
	}
	
	/**
	 * Unlike leggiTimbratura, a missing key is not repaired: the result is simply null.
	 */
	public JSONObject leggiImpostazioni(){
		
		JSONObject impostazioni = null;
		
		JSONObject dati = leggiDati();
		
		if(dati != null){
			
			try {
				impostazioni = dati.getJSONObject("impostazioni");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		
		return impostazioni;
		
	}
	
	public void memorizzaImpostazioniApp(JSONObject impostazioni) {

		JSONObject dati = leggiDati();
		
		if(dati != null){
		
			try {			
				dati.put("impostazioniapp", impostazioni);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			
			salvaDati(dati);
		}
	}
	
	public JSONObject leggiImpostazioniApp(){
		
		JSONObject impostazioniApp = null;

		JSONObject dati = leggiDati();
		
		if(dati != null){
			
			try {
				impostazioniApp = dati.getJSONObject("impostazioniapp");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		
		return impostazioniApp;
		
	}
	
	/**
	 * Each array saver from here on replaces the stored array as a whole; there is no merging with
	 * the previous content.
	 */
	public void salvaZone(JSONArray zone){
		
		JSONObject dati = leggiDati();
		
		try {
			dati.put("zone", zone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		salvaDati(dati);
	}
	
	public void salvaZonePreposto(JSONArray zone_preposto){
		
		JSONObject dati = leggiDati();
		
		try {
			dati.put("zone_preposto", zone_preposto);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		salvaDati(dati);
	}
	
	
	public void salvaNumeri(JSONArray numeri){
		
		JSONObject dati = leggiDati();
		
		try {
			dati.put("numeri", numeri);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		salvaDati(dati);
	}	

	public void salvaGruppiSwitching(JSONArray listaGruppi)
	{
		JSONObject dati = leggiDati();

		
		try {
			dati.put("switching", listaGruppi);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		salvaDati(dati);
	}
	
	public void salvaPublicHolidays(JSONArray holidaylist){
		
		JSONObject dati = leggiDati();
		
		try {
			dati.put("publicholidays", holidaylist);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		salvaDati(dati);
	}	
	
	
	public void salvaPhoneModels(JSONArray phoneModelsList){
		
		JSONObject dati = leggiDati();
		
		try {
			dati.put("phone_models", phoneModelsList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		salvaDati(dati);
	}
	
	

	/**
	 * Returns null when "zone" is missing or is not an array, with no repair.
	 */
	public JSONArray leggiZone()
	{
		JSONArray zone = null;
		
		JSONObject dati = leggiDati();
		
		try {
			zone = dati.getJSONArray("zone");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		
		return zone;
		
	}
	
	/**
	 * Converts each stored zone object into a Zona. The try sits inside the loop, so an element
	 * missing any required key, or with a non-integer "tipoforma", is skipped while the others are
	 * kept. For example, three stored zones where the second lacks "raggio" give a list of two.
	 */
	public ArrayList<Zona> listaZone(){
		
		ArrayList<Zona> lista_zone = new ArrayList<Zona>();
		
		JSONArray zone = leggiZone();
		
		
		for(int i=0;i < zone.length();i++){
			
			try {
				JSONObject zona = zone.getJSONObject(i);
				
				Zona zonaItem = new Zona();
				
				zonaItem.setId(zona.getString("ID"));
				zonaItem.setNome(zona.getString("nome"));
				zonaItem.setLatitudine(zona.getString("latitudine"));
				zonaItem.setLongitudine(zona.getString("longitudine"));
				zonaItem.setRaggio(zona.getString("raggio"));
				zonaItem.setTempo(zona.getString("tempo"));
				zonaItem.setTipo(zona.getString("tipo"));
				zonaItem.setPreavviso(zona.getString("preavviso"));
				zonaItem.setTipoForma(zona.getInt("tipoforma"));
				zonaItem.setVerticiForma(zona.getString("verticiforma"));	
				
				// optString returns "" for an absent key, so tempo_prolungamento is set only when
				// the zone carries a non-empty value; otherwise Zona keeps its own default.
				if(!zona.optString("tempo_prolungamento").isEmpty())
				{
					zonaItem.setTempoProlungamento(zona.optString("tempo_prolungamento"));
				}
				
				lista_zone.add(zonaItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return lista_zone;
	}
	
	public JSONArray leggiZonePreposto()
	{
		JSONArray zone_preposto = null;
		
		JSONObject dati = leggiDati();
		
		try {
			zone_preposto = dati.getJSONArray("zone_preposto");
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
		
		return zone_preposto;
		
	}
	
	
	public JSONArray leggiNumeri()
	{
		JSONArray numeri = null;
		
		JSONObject dati = leggiDati();
		
		try {
			numeri = dati.getJSONArray("numeri");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return numeri;
		
	}
	
	/**
	 * Unlike leggiZone, a missing "switching" entry is replaced by an empty array and saved, so
	 * callers get a non-null result whenever the document is readable.
	 */
	public JSONArray leggiGruppiSwitching()
	{
		JSONArray switching = null;
		
		JSONObject dati = leggiDati();
		
		try {
			switching = dati.getJSONArray("switching");
		} catch (JSONException e) {
			
			e.printStackTrace();
			
			switching = new JSONArray();
			
			salvaGruppiSwitching(switching);
			
		}
		
		return switching;
		
	}
	
	/**
	 * Returns an empty array on a missing key but does not save it, so the key stays absent until
	 * salvaPublicHolidays runs.
	 */
	public JSONArray leggiPublicHolidays()
	{
		JSONArray publicHolidays = null;
		
		JSONObject dati = leggiDati();
		
		try {
			publicHolidays = dati.getJSONArray("publicholidays");
		} catch (JSONException e) {
			
			e.printStackTrace();
			
			publicHolidays = new JSONArray();
			
		}
		
		return publicHolidays;
		
	}
	
	
	/**
	 * Same as leggiPublicHolidays: an empty array is returned without being stored.
	 */
	public JSONArray leggiPhoneModels()
	{
		JSONArray phoneModels = null;
		
		JSONObject dati = leggiDati();
		
		try {
			phoneModels = dati.getJSONArray("phone_models");
		} catch (JSONException e) {
			
			e.printStackTrace();
			
			phoneModels = new JSONArray();
			
		}
		
		return phoneModels;
		
	}
	
	/**
	 * True only for the exact string "1"; "0" or any other text gives false. A missing key is
	 * repaired by storing "0".
	 */
	public boolean getPausaPranzo(){
		boolean pausapranzo = false;
		
		JSONObject dati = leggiDati();
		
		
		try {
			String pausapranzostr =  dati.getString("pausapranzo");
			
			if(pausapranzostr.equals("1")){
				pausapranzo = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
			settaPausaPranzo("0");
			
		}
		
		return pausapranzo;
		
	}
	
	public void settaPausaPranzo(String val){
		
		JSONObject dati = leggiDati();
		
		try {
			dati.put("pausapranzo", val);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		salvaDati(dati);
		
	}
	
	/**
	 * Same rule as getPausaPranzo: only "1" means true, and a missing key is stored as "0".
	 */
	public boolean getLiberatoria(){
		boolean liberatoria = false;
		
		JSONObject dati = leggiDati();
		
		
		try {
			String liberatoriastr =  dati.getString("liberatoria");	
			
			if(liberatoriastr.equals("1")){
				liberatoria = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
			settaLiberatoria("0");
			
		}
		
		return liberatoria;
		
	}
	
	public void settaLiberatoria(String liberatoria){
		
		
		JSONObject dati = leggiDati();
		
		try {
			dati.put("liberatoria", liberatoria);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		salvaDati(dati);
		
	}

	/**
	 * Default is true: only a value other than "1" turns it off. For example "0" gives false and
	 * "1" gives true, while a missing key is stored as "1" and the method returns true.
	 */
	public boolean getMoveRemind(){
		boolean moveremind = true;
		
		JSONObject dati = leggiDati();

		try {
			String moveremindstr =  dati.getString("moveremind");
			
			if(!moveremindstr.equals("1")){
				moveremind = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
			settaMoveRemind("1");
			
		}
		
		return moveremind;
		
	}
	
	public void settaMoveRemind(String moveremind){
		
		JSONObject dati = leggiDati();
		
		try {
			dati.put("moveremind", moveremind);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		salvaDati(dati);
		
	}
	
	/**
	 * Follows the same default-true rule as getMoveRemind, repairing a missing key with "1".
	 */
	public boolean getMoveBeep(){
		
		boolean movebeep = true;
		
		JSONObject dati = leggiDati();

		try {
			String movebeepstr =  dati.getString("movebeep");
			
			if(!movebeepstr.equals("1")){
				movebeep = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
			setMoveBeep("1");
			
		}
		
		return movebeep;
		
	}
	
	public void setMoveBeep(String movebeep){
		
		
		JSONObject dati = leggiDati();
		
		try {
			dati.put("movebeep", movebeep);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		salvaDati(dati);
		
	}
	
	/**
	 * Default-true flag like getMoveBeep; a missing "movemsg" is stored as "1".
	 */
	public boolean getMoveMsg(){
		
		boolean movemsg = true;
		
		JSONObject dati = leggiDati();

		try {
			String movemsgstr =  dati.getString("movemsg");
			
			if(!movemsgstr.equals("1")){
				movemsg = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
			setMoveMsg("1");
			
		}
		
		return movemsg;
		
	}
	
	public void setMoveMsg(String movemsg){
		
		
		JSONObject dati = leggiDati();
		
		try {
			dati.put("movemsg", movemsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		salvaDati(dati);
		
	}
	
	
	/**
	 * Default-false flag: true only for "1", and a missing key is stored as "0".
	 */
	public boolean getVibrazione(){
		boolean vibrazione = false;
		
		JSONObject dati = leggiDati();

		try {
			String vibrazionestr =  dati.getString("vibrazione");
			
			if(vibrazionestr.equals("1")){
				vibrazione = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
			
			settaVibrazione("0");
			
		}
		
		return vibrazione;
		
	}
	
	public void settaVibrazione(String vibrazione){
		
		JSONObject dati = leggiDati();
		
		try {
			dati.put("vibrazione", vibrazione);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		salvaDati(dati);
		
	}
	
	
	/**
	 * Same as getVibrazione: a missing "flashing" is stored as "0" and the method returns false.
	 */
	public boolean getFlashing(){
		boolean flashing = false;
		
		JSONObject dati = leggiDati();

		try {
			String flashingstr =  dati.getString("flashing");
			
			if(flashingstr.equals("1")){
				flashing = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
			
			setFlashing("0");
			
		}
		
		return flashing;
		
	}
	
	public void setFlashing(String flashing){
		
		JSONObject dati = leggiDati();
		
		try {
			dati.put("flashing", flashing);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		salvaDati(dati);
		
	}	
	

	/**
	 * "datiutente" is not among the defaults of creaArchivio, so this returns null until that key
	 * has been written.
	 */
	public JSONObject getUtente(){
		
		JSONObject datiutente = null;
		
		JSONObject dati = leggiDati();
		
		try {
			datiutente = dati.getJSONObject("datiutente");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return datiutente;
		
	}
	
	/**
	 * Adds the key on first use, since the default document does not contain it.
	 */
	public void setUscitaNonInviata(String val){
		
		JSONObject dati = leggiDati();
		
		try {
			dati.put("uscita_non_inviata", val);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		salvaDati(dati);
		
	}	
	
	
	/**
	 * Returns "" both before setUscitaNonInviata has ever run and when the value cannot be read.
	 */
	public String getUscitaNonInviata(){
		String uscita_non_inviata = "";
		
		JSONObject dati = leggiDati();

		try {
			 uscita_non_inviata =  dati.getString("uscita_non_inviata");			
		} catch (JSONException e) {
			e.printStackTrace();
			
			uscita_non_inviata = "";
			
		}
		
		
		return uscita_non_inviata;
		
	}
	
	
	/**
	 * Reads the integer "versione_log" inside "impostazioni" and returns it as text, for example 3
	 * becomes "3". It returns "" when the settings or the key are missing, or when the value is
	 * not an integer.
	 */
	public String getVersioneLog(){
		String versione_log = "";
		
		JSONObject impostazioni = leggiImpostazioni();
		
		if(impostazioni != null)
		{
			try {
				versione_log = ""+impostazioni.getInt("versione_log");
				
			} catch (JSONException e) {
				
				e.printStackTrace();
				
			}
		
		
		
		}
		
		return versione_log;
		
	}
	
	
	
	public void setVersioneLog(String versione_log){
		
		// Parsed before storage is touched: a non-numeric argument throws NumberFormatException
		// out of this method. "3" is stored as the number 3, which is what getVersioneLog expects.
		int versione_log_int = Integer.parseInt(versione_log);
		
		JSONObject impostazioni = leggiImpostazioni();
		
		// Only an existing "impostazioni" object is updated; if it is missing, nothing is created
		// and the value is dropped.
		if(impostazioni != null)
		{
			try {
				impostazioni.put("versione_log",versione_log_int);
				
				memorizzaImpostazioni(impostazioni);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
	}
	
	/**
	 * Saving sits inside the try, so if put throws, nothing is written.
	 */
	public void setIDSssione(String idSessione){
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				dati.put("idsessione",idSessione);				
				
				salvaDati(dati);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		
	}
	
	public String getIDSessione()
	{
		String idSessione = "";
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				idSessione = dati.getString("idsessione");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		return idSessione;
	}
	
	public void setTastoEsci(boolean isTastoEsci){
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				dati.put("isTastoEsci",isTastoEsci);				
				
				salvaDati(dati);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		
	}
	
	/**
	 * getBoolean accepts a JSON boolean or the strings "true"/"false". A missing key returns false
	 * without being written back.
	 */
	public boolean getTastoEsci()
	{
		boolean isTastoEsci = false;
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				isTastoEsci = dati.getBoolean("isTastoEsci");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		return isTastoEsci;
	}	
	
	/**
	 * Stored as a JSON boolean, unlike the "1"/"0" string flags, so it must be read with
	 * getLimitedSettings rather than the string-based pattern.
	 */
	public void setLimitedSettings(boolean isLimitedSettingsAllowed){
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				dati.put("isLimitedSettingsAllowed",isLimitedSettingsAllowed);				
				
				salvaDati(dati);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		
	}
	
	public boolean getLimitedSettings()
	{
		boolean isLimitedSettingsAllowed = false;
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				isLimitedSettingsAllowed = dati.getBoolean("isLimitedSettingsAllowed");
				
		
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		return isLimitedSettingsAllowed;
	}	
	
	/**
	 * Boolean flag stored and read the same way as isLimitedSettingsAllowed.
	 */
	public void setBackgroundActivity(boolean isBackgroundActivityAllowed){
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				dati.put("isBackgroundActivityAllowed",isBackgroundActivityAllowed);				
				
				salvaDati(dati);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		
	}
	
	public boolean getBackgroundActivity()
	{
		boolean isBackgroundActivityAllowed = false;
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				isBackgroundActivityAllowed = dati.getBoolean("isBackgroundActivityAllowed");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		return isBackgroundActivityAllowed;
	}		
	
	/**
	 * Boolean flag whose default in creaArchivio is false, matching the fallback of
	 * getFirstPosSend.
	 */
	public void setFirstPosSend(boolean isFirstPosSend){
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				dati.put("firstPosSend",isFirstPosSend);				
				
				salvaDati(dati);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		
	}
	
	public boolean getFirstPosSend()
	{
		boolean isFirstPosSend = false;
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				isFirstPosSend = dati.getBoolean("firstPosSend");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		return isFirstPosSend;
	}	
	
	public void setFireBaseUltimoTipo(String FireBaseUltimoTipo){
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				dati.put("FireBaseUltimoTipo",FireBaseUltimoTipo);				
				
				salvaDati(dati);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		
	}
	
	/**
	 * The fallback "11" is the same value creaArchivio stores initially, so a missing key reads
	 * the same as a freshly created document.
	 */
	public String getFireBaseUltimoTipo()
	{
		String FireBaseUltimoTipo = "11";
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				FireBaseUltimoTipo = dati.getString("FireBaseUltimoTipo");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		return FireBaseUltimoTipo;
		
	}	
	
	public void setDataInvioFB(String dataInvioFB){
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				dati.put("dataInvioFB" , dataInvioFB);				
				
				salvaDati(dati);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		
	}
	
	/**
	 * Returns "" when storage is unreadable or the key is missing, the same value creaArchivio
	 * stores initially.
	 */
	public String getDataInvioFB()
	{
		String dataInvioFB = "";
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				dataInvioFB = dati.getString("dataInvioFB");
	
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		return dataInvioFB;
		
	}	
	
	/**
	 * Stored as a JSON number so getFireBaseUltimaData can read it with getLong; the initial value
	 * is 0.
	 */
	public void setFireBaseUltimaData(long FireBaseUltimaData){
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				dati.put("FireBaseUltimaData",FireBaseUltimaData);				
				
				salvaDati(dati);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		
	}
	
	public long getFireBaseUltimaData()
	{
		long FireBaseUltimaData = 0;
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				FireBaseUltimaData = dati.getLong("FireBaseUltimaData");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		return FireBaseUltimaData;
		
	}	
	
	
	public void setNumAppRestart(int AppRestartNum){
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				dati.put("NumAppRestart",AppRestartNum);				
				
				salvaDati(dati);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		
	}
	
	/**
	 * Falls back to 0, the same value creaArchivio stores, when the key is missing or not numeric.
	 */
	public int getNumAppRestart()
	{
		int AppRestartNum = 0;
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				AppRestartNum = dati.getInt("NumAppRestart");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		return AppRestartNum;
		
	}	
	
	
	public void setAppVersion(long AppVersion){
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				dati.put("AppVersion",AppVersion);				
				
				salvaDati(dati);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		
	}
	
	/**
	 * Read with getLong; 0 is returned when storage or the key is unavailable, matching the
	 * initial value.
	 */
	public long getAppVersion()
	{
		long AppVersion = 0;
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				AppVersion = dati.getLong("AppVersion");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		return AppVersion;
		
	}		
	
	
	public void setTipoOperazione(String TipoOperazione){
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				dati.put("tipooperazione",TipoOperazione);				
				
				salvaDati(dati);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		
	}
	
	/**
	 * The fallback "10" is the same as the initial value in creaArchivio.
	 */
	public String getTipoOperazione()
	{
		String tipooperazione = "10";
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				tipooperazione = dati.getString("tipooperazione");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		return tipooperazione;
		
	}		

	/**
	 * Reads "attivaAiuto" inside "impostazioni"; only the string "1" enables it. Because
	 * creaArchivio starts with empty settings, the result is false until setAllarmeVocale or a
	 * full settings save has stored the key.
	 */
	public boolean getAllarmeVocale()
	{
		boolean allarmeVocale = false;
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try 
			{
				
				JSONObject impostazioni = dati.getJSONObject("impostazioni");
				
				if(impostazioni.getString("attivaAiuto").equals("1"))
				{
					allarmeVocale = true;
				}
				else
				{
					allarmeVocale = false;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		
		return allarmeVocale;		
	}
	
	public void setAllarmeVocale(boolean abilitato){
		
		JSONObject dati = leggiDati();
		
		if(dati != null)
		{
			try {
				
				// Requires an existing "impostazioni" object; if it is missing, getJSONObject
				// throws and nothing is saved.
				JSONObject impostazioni = dati.getJSONObject("impostazioni");
				if(abilitato)
				{
					impostazioni.put("attivaAiuto","1");	
				}
				else
				{					
					impostazioni.put("attivaAiuto","0");	
				}
				
				// memorizzaImpostazioni re-reads the document and saves the whole modified
				// settings object, so other settings fields survive.
				memorizzaImpostazioni(impostazioni);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}
		
		
	}	
	
	
	
//SETTO E LEGGO SE HO VISTO IL TUTORIAL PER MODALITANOTTE
	public void setTutorialModNotteVisto(String flagTutorialVisto)
	{
		// Stored as its own preference key outside the JSON document, so creaArchivio does not
		// reset it. prefs must already be set through settaPrefs.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("modnottetutorial", flagTutorialVisto);
		editor.commit();
		
		System.gc();
	}
	
	/**
	 * Returns null when settaPrefs has not run, and "" when the flag was never written.
	 */
	public String getTutorialModNotte()
	{
		String flagTutorial =null;
		
		
		if(prefs != null)
		{
			flagTutorial = prefs.getString("modnottetutorial", "");
		}
		
		DebugLog.GetInstance().PrintLogD(TAG, "SHARED MODALITATUTORIAL_NOTTE: "+ flagTutorial);
		return flagTutorial;
	}

	
	//SETTO E LEGGO SE HO EFFETTUATO IL LOGOUT
		public void setLogoutEffettutato(boolean flagLogoutEffettuato)
		{
			// Kept as a separate boolean preference, independent of the "logged" entry inside the
			// JSON document.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("logout", flagLogoutEffettuato);
			editor.commit();
			
			System.gc();
		}
		
		/**
		 * False both when prefs is unset and when the flag was never written.
		 */
		public boolean getLogoutEffettutato()
		{
			boolean flagLogout =false;
			
			
			if(prefs != null)
			{
				flagLogout = prefs.getBoolean("logout", false);
			}
			
			DebugLog.GetInstance().PrintLogD(TAG, "SHARED LOGOUT EFFETTUATO: "+ flagLogout);
			return flagLogout;
		}
		
		
		//SETTO E LEGGO L'ID DELL'ALLARME CORRENTE
		public void setIdAllarmeCorrente(String idAllarme)
		{
			// Separate preference key like the other two flags above, written synchronously with
			// commit.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("idAllarmeCorrente", idAllarme);
			editor.commit();
			
			System.gc();
		}
		
		/**
		 * Returns "0" when no alarm id has been stored, and null only when settaPrefs has not run.
		 */
		public String getIdAllarmeCorrente()
		{
			String idAllarme =null;
			
			
			if(prefs != null)
			{
				idAllarme = prefs.getString("idAllarmeCorrente", "0");
			}
			
			DebugLog.GetInstance().PrintLogD(TAG, "SHARED ID ALLARME CORRENTE: "+ idAllarme);
			return idAllarme;
		}

		/**
		 * The "iddispositivo" of the stored settings, or "" when the settings or the key are missing.
		 */
		public String getIdDispositivo()
		{
			JSONObject impostazioni = leggiImpostazioni();
			
			if(impostazioni != null)
				return impostazioni.optString("iddispositivo");
			
			return "";
		}

	
}
