package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.Map;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.services.LocationUpdateService;
import zaldetia.packages.qrcode.QrCodeActivity;

/** The activity and equipment screens, each opened by its intent, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EquipmentScreensTest {

    /** The device's settings as login stores them (mario.rossi of the stand-in's data). */
    @Before
    public void loggedIn() throws Exception {
        TestSupport.server();
        StatusMemorySupport.getInstance().initMemorySupport(RuntimeEnvironment.getApplication());
        Archivio.getInstance().memorizzaImpostazioni(new JSONObject()
                .put("idutente", "12").put("iddispositivo", "34").put("intervallofermo", "2").put("intervallodati", "60000"));
    }

    private static ListView listed(Activity a, int id, int rows) throws Exception {
        ListView list = a.findViewById(id);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void activityChosenIsSentAndMainScreenOpens() throws Exception {
        AttivitaActivity a = Robolectric.buildActivity(AttivitaActivity.class).setup().get();
        ListView list = listed(a, R.id.listaActivity, 2);
        assertEquals("Sopralluogo", ((TextView) list.getChildAt(1).findViewById(R.id.nomeAttivita)).getText().toString());
        shadowOf(list).performItemClick(1);
        a.findViewById(R.id.continua).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ZaldetiaMainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("dpi_enable", true));
        TestSupport.waitFor(() -> !TestSupport.serverUnchecked().received("scelta_attivita").isEmpty());
        Map<String, String> sent = TestSupport.serverUnchecked().received("scelta_attivita").get(0);
        assertEquals("2", sent.get("idattivita"));
        assertEquals("Sopralluogo", sent.get("nomeattivita"));
        assertEquals("34", sent.get("iddispositivo"));
    }

    /** Associa on a row, the scanner reads a code of the list, PROSEGUI: the row is checked. */
    private static void scan(CheckEquipaggiamentoActivity check, ListView list, int row, String code) {
        list.getChildAt(row).findViewById(R.id.btnAssocia).performClick();
        Intent scanner = shadowOf(check).getNextStartedActivity();
        assertEquals(QrCodeActivity.class.getName(), scanner.getComponent().getClassName());
        QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class, scanner).setup().get();
        qr.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        shadowOf(check).receiveResult(scanner, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        shadowOf(list).populateItems();
    }

    @Test
    public void equipmentIsCheckedByQrCodes() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CheckEquipaggiamentoActivity.class).putExtra("idattivita", "1");
        CheckEquipaggiamentoActivity check = Robolectric.buildActivity(CheckEquipaggiamentoActivity.class, start).setup().get();
        ListView list = listed(check, R.id.Equipaggiamentilist, 2);
        scan(check, list, 0, " IMB-0002 ");
        Button first = list.getChildAt(0).findViewById(R.id.btnAssocia);
        assertEquals("Ok", first.getText().toString());
        assertFalse(first.isEnabled());
        check.findViewById(R.id.check_equipaggiamenti).performClick();
        assertNull(shadowOf(check).getNextStartedActivity());
        scan(check, list, 1, "CAS-0001");
        check.findViewById(R.id.check_equipaggiamenti).performClick();
        assertEquals(ZaldetiaMainActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wornEquipmentIsSentFromTheBlueZone() throws Exception {
        Archivio.getInstance().salvaZone(new JSONArray().put(new JSONObject().put("ID", "9").put("nome", "Sede").put("latitudine", "45485000000000")
                .put("longitudine", "9210000000000").put("raggio", "100").put("tempo", "0").put("tipo", "blu").put("preavviso", "0")
                .put("tipoforma", 1).put("verticiforma", "[]")));
        ListaEquipaggiamentiActivity a = Robolectric.buildActivity(ListaEquipaggiamentiActivity.class).setup().get();
        ListView list = listed(a, R.id.Equipaggiamentilista, 3);
        for (int i = 0; i < 2; i++) {
            Location fix = new Location("fused");
            fix.setLatitude(45.4851);
            fix.setLongitude(9.2101);
            fix.setAccuracy(10);
            a.sendBroadcast(new Intent(a, LocationUpdateService.class)
                    .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(List.of(fix))));
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.getChildAt(0).findViewById(R.id.cb).performClick();
        list.getChildAt(2).findViewById(R.id.cb).performClick();
        a.findViewById(R.id.gonext).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        list.getChildAt(1).findViewById(R.id.cb).performClick();
        a.findViewById(R.id.gonext).performClick();
        assertEquals(ZaldetiaMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        TestSupport.waitFor(() -> !TestSupport.serverUnchecked().received("dpi_indossati").isEmpty());
        JSONArray worn = new JSONArray(TestSupport.serverUnchecked().received("dpi_indossati").get(0).get("indossati"));
        assertEquals("[{\"id\":1,\"nome\":\"Imbracatura\"},{\"id\":2,\"nome\":\"Casco\"},{\"id\":3,\"nome\":\"Guanti\"}]", worn.toString());
    }

    @Test
    public void storedIntervalsAndSensorValuesAreShown() {
        IDActivity id = Robolectric.buildActivity(IDActivity.class).setup().get();
        assertEquals("2", ((EditText) id.findViewById(R.id.input3)).getText().toString());
        assertEquals("60000", ((EditText) id.findViewById(R.id.input4)).getText().toString());
        IntervalloActivity intervallo = Robolectric.buildActivity(IntervalloActivity.class).setup().get();
        assertEquals("60", ((EditText) intervallo.findViewById(R.id.input1)).getText().toString());

        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);
        TESTActivity test = Robolectric.buildActivity(TESTActivity.class).setup().get();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{9.81f, 0, 0}).build());
        TableLayout table = (TableLayout) ((android.view.ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(5, table.getChildCount());
        assertEquals("X: 9.81", ((TextView) table.getChildAt(1)).getText().toString());
    }
}
