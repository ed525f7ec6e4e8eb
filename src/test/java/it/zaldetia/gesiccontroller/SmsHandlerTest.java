package it.zaldetia.gesiccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;
import android.telephony.SubscriptionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.List;

import zaldetia.packages.AlarmSupport;
import zaldetia.packages.R;

/** The alarm SMS texts and who gets them (stored numbers when no switching group is active, none starting with 0). */
@RunWith(RobolectricTestRunner.class)
public class SmsHandlerTest {
    final Application app = RuntimeEnvironment.getApplication();
    final VariabiliGlobali v = VariabiliGlobali.getVariabiliGlobali();

    @Test
    public void textsAndRecipients() throws Exception {
        StatusMemorySupport.getInstance().initMemorySupport(app);
        Archivio.getInstance().memorizzaImpostazioni(new JSONObject().put("nome", "Mario").put("cognome", "Rossi")
                .put("cellulare", "3330000001").put("azienda", "Cantieri Demo"));
        Archivio.getInstance().salvaNumeri(new JSONArray().put(numero("Centrale", "3330000101")).put(numero("Fisso", "021234567"))
                .put(numero("Anna", "3330000102")));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(List.of(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo()));
        String testa = "\n" + app.getString(R.string.inviato_il) + "\\w+\\.? \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\n"
                + app.getString(R.string.operatore) + "Mario Rossi\n" + app.getString(R.string.tel) + "3330000001\n";

        SmsHandler.invia(true, 45.47, 9.18, 101, "Via Roma 1", app);
        List<String> sms = AlarmSupport.smsSent();
        assertEquals(4, sms.size()); // message1 and the detail, to the two mobile numbers
        assertTrue(sms.get(0), sms.get(0).matches("\\+393330000101: " + app.getString(R.string.allarme_immobile) + testa
                + "https://maps\\.google\\.com/\\?q=45\\.47,9\\.18\n"));
        assertEquals("+393330000101: Via Roma 1\n", sms.get(1));
        assertTrue(sms.get(2).startsWith("+393330000102: " + app.getString(R.string.allarme_immobile)));

        // sender on: company in message1, position and detail in message3; list of contacts last
        v.EnableMittenteSMS = 1;
        v.EnableDestinatarioSMS = 1;
        SmsHandler.invia(false, 0, 0, 103, "", app);
        sms = AlarmSupport.smsSent();
        assertTrue(sms.get(0), sms.get(0).matches("\\+393330000101: " + app.getString(R.string.allarme_caduta) + testa
                + app.getString(R.string.azienda) + "Cantieri Demo\n"));
        assertEquals("+393330000101: " + app.getString(R.string.posizione_non_disponibile) + "\n\n", sms.get(1));
        assertEquals("+393330000101: " + app.getString(R.string.elenco_referenti) + "\nCentrale : 3330000101\nFisso : 021234567\nAnna : 3330000102\n", sms.get(2));

        // nearby colleagues: up to three, a missing mobile shown as n.a.
        v.EnableMittenteSMS = 0;
        v.EnableDestinatarioSMS = 0;
        JSONArray vicini = new JSONArray();
        for (String c : new String[]{"3331", "0", "3333", "3334"}) vicini.put(new JSONObject().put("nome", "Op").put("cognome", c).put("cellulare", c));
        SmsHandler.invia(true, 45.47, 9.18, 104, "", app, vicini);
        sms = AlarmSupport.smsSent();
        assertEquals(4, sms.size());
        assertTrue(sms.get(0).startsWith("+393330000101: " + app.getString(R.string.allarme_vocale)));
        assertEquals("+393330000101: " + app.getString(R.string.operatori_vicini) + "\nOp 3331 : 3331\nOp 0 : n.a.\nOp 3333 : 3333\n", sms.get(1));

        SmsHandler.invia(true, 45.47, 9.18, 7, "", app); // any other code: manual alarm
        assertTrue(AlarmSupport.smsSent().get(0).startsWith("+393330000101: " + app.getString(R.string.allarme_manuale)));

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        SmsHandler.invia(true, 45.47, 9.18, 101, "", app);
        assertEquals(0, AlarmSupport.smsSent().size());
    }

    static JSONObject numero(String nome, String numero) throws Exception {
        return new JSONObject().put("nominativo", nome).put("numero", numero).put("intPrefix", "+39").put("master", 0).put("referente", 1);
    }
}
