package zaldetia.dpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import it.zaldetia.gesiccontroller.ZaldetiaController;
import zaldetia.packages.TestSupport;

/** The equipment list from dpi, ranged beacons, the not-worn alarm; and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class DPIServiceTest {

    private static Beacon beacon(String id3, int rssi) {
        return new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("100").setId3(id3)
                .setTxPower(-59).setRssi(rssi).build();
    }

    /** The not-worn alarms the stand-in received for that item. */
    private static long alarms(String nome) {
        return TestSupport.serverUnchecked().received("dispositivo_allarme").stream()
                .filter(a -> a.get("tipo").equals("Dpi non indossato: " + nome)).count();
    }

    @Test
    public void itemOutOfItsDistanceSendsTheNotWornAlarm() throws Exception {
        TestSupport.server();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DPIService.class).putExtra("idutente", "12").putExtra("iddispositivo", "34");
        DPIService service = Robolectric.buildService(DPIService.class, start).create().startCommand(0, 1).get();
        BeaconManager beacons = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        TestSupport.waitFor(() -> beacons.getRangingNotifiers().contains(service));
        assertEquals("34", TestSupport.serverUnchecked().received("dpi").get(0).get("iddispositivo"));
        assertEquals(3, Indossati.getInstance().getLista().size());

        // AltBeacon's scanning service sets the distance model (its default curve) and calls the notifiers.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        List<Beacon> seen = List.of(beacon("1", -59), beacon("2", -75), beacon("3", -56));
        for (RangeNotifier notifier : beacons.getRangingNotifiers())
            notifier.didRangeBeaconsInRegion(seen, new Region("myRangingUniqueId", null, null, null));

        TestSupport.waitFor(() -> alarms("Gilet alta visibilita") > 0);
        Map<String, String> alarm = TestSupport.serverUnchecked().received("dispositivo_allarme").get(0);
        assertEquals("11", alarm.get("tipologia"));
        assertEquals("12", alarm.get("idutente"));
        assertEquals("1", alarm.get("noposizione"));
        assertEquals(0, alarms("Casco") + alarms("Scarpe antinfortunistiche"));
    }

    @Test
    public void listRowShowsNameAndKey() {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        DPIListAdapter adapter = new DPIListAdapter(RuntimeEnvironment.getApplication(), List.of(new Dpi(1, "Casco", "100/1", "TESTA", 1.0)));
        View row = adapter.getView(0, null, list);
        assertEquals("Casco", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("100/1", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        assertSame(row, adapter.getView(0, row, list));
    }

    @Test
    public void distanceIsTheAverageOfTheLastTwoReadings() {
        DistanceCalculator d = new DistanceCalculator();
        assertFalse(d.isValid());
        assertEquals(0, d.getAvg(), 0);
        d.add(1.0);
        assertTrue(d.isValid());
        d.add(0.009);
        d.add(3.0);
        assertEquals(2.0, d.getAvg(), 1e-9);
        d.add(5.0);
        assertEquals(2, d.size());
        assertEquals(4.0, d.getAvg(), 1e-9);
    }

    @Test
    public void notWornAfterTenMissesOrBeyondItsDistanceAlarmingOnce() throws Exception {
        TestSupport.server();
        ZaldetiaController.getInstance().setIdutente("12");
        ZaldetiaController.getInstance().setIddispositivo("34");
        List<String> ui = new ArrayList<>();
        ZaldetiaController.getInstance().dpiListener = (posizione, indossato) -> ui.add(posizione + " " + indossato);
        Dpi scarpe = new Dpi(3, "Scarpe antinfortunistiche", "100/3", "GAMBE", 1.0);

        for (int i = 0; i < 9; i++) scarpe.incrementaContatoreNonRilevato();
        scarpe.resetContatoreNonRilevato();
        for (int i = 0; i < 9; i++) scarpe.incrementaContatoreNonRilevato();
        assertEquals(List.of(), ui);
        scarpe.incrementaContatoreNonRilevato();
        assertEquals(List.of("GAMBE false"), ui);
        TestSupport.waitFor(scarpe::isAllarmeInviato);
        scarpe.incrementaContatoreNonRilevato();
        scarpe.updateDistance("100/3", 2.0, null);
        scarpe.updateDistance("100/3", 0.5, null); // (2.0 + 0.5) / 2 is still beyond 1.0 m
        assertEquals(1, alarms("Scarpe antinfortunistiche"));
        scarpe.updateDistance("100/3", 0.5, null);
        assertEquals(List.of("GAMBE false", "GAMBE true"), ui);
        assertFalse(scarpe.isAllarmeInviato());
        scarpe.updateDistance("100/3", 1.5, null); // exactly 1.0 m on average is still worn
        assertEquals(2, ui.size());
        scarpe.updateDistance("100/3", 3.0, null);
        assertEquals("GAMBE false", ui.get(2));
        TestSupport.waitFor(() -> alarms("Scarpe antinfortunistiche") == 2);
    }
}
