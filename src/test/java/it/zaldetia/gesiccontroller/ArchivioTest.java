package it.zaldetia.gesiccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArchivioTest {

    /** The settings store: made once with its defaults, settings and app parameters kept apart, flags and their fallbacks. */
    @Test
    public void settingsStoreKeepsItsDataAndDefaults() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DATIAPPLICAZIONE", 0);
        assertFalse(Archivio.controlloArchivio(prefs));
        StatusMemorySupport.getInstance().initMemorySupport(RuntimeEnvironment.getApplication());
        assertTrue(Archivio.controlloArchivio(prefs));
        Archivio archivio = Archivio.getInstance();
        assertFalse(archivio.getLiberatoria());
        assertTrue(archivio.getMoveRemind());
        assertEquals("10", archivio.getTipoOperazione());
        assertEquals("", archivio.getUscitaNonInviata());
        assertEquals("", archivio.getIdDispositivo());
        // No versione_log among the settings: none stored until the settings hold one.
        assertEquals("", archivio.getVersioneLog());

        archivio.memorizzaImpostazioni(new JSONObject().put("idutente", 12).put("iddispositivo", 34));
        archivio.memorizzaImpostazioniApp(new JSONObject().put("PhoneLoginAttivo", 1));
        archivio.salvaZone(new JSONArray().put(new JSONObject().put("ID", "1")));
        assertEquals("34", archivio.getIdDispositivo());
        assertEquals(1, archivio.leggiImpostazioniApp().getInt("PhoneLoginAttivo"));
        assertFalse(archivio.leggiImpostazioni().has("PhoneLoginAttivo"));
        assertEquals(1, archivio.leggiZone().length());
        archivio.setVersioneLog("7");
        assertEquals("7", archivio.getVersioneLog());
        assertEquals(12, archivio.leggiImpostazioni().getInt("idutente"));

        // The logout flag lives outside the data and survives a new archive; a waiver key gone reads false and is put back.
        archivio.setLogoutEffettutato(true);
        Archivio.creaArchivio(prefs);
        assertTrue(archivio.getLogoutEffettutato());
        assertEquals(0, archivio.leggiZone().length());
        JSONObject dati = new JSONObject(prefs.getString("DATIAPPLICAZIONE", ""));
        dati.remove("liberatoria");
        prefs.edit().putString("DATIAPPLICAZIONE", dati.toString()).commit();
        assertFalse(archivio.getLiberatoria());
        assertEquals("0", new JSONObject(prefs.getString("DATIAPPLICAZIONE", "")).getString("liberatoria"));
    }
}
