package it.zaldetia.gesiccontroller.BleCloseDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.monitor.PositionState;
import zaldetia.packages.TestSupport;

/** One phone advertises its ids on service 0x1234, the other finds and reads them, and PositionState enters the group zone. */
@RunWith(RobolectricTestRunner.class)
public class BLECloseDeviceTest {

    @Test
    public void colleagueFoundReadAndGroupZoneEntered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StatusMemorySupport.getInstance().initMemorySupport(app);
        Archivio.getInstance().memorizzaImpostazioni(new JSONObject().put("idutente", "12").put("iddispositivo", "34"));
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        PositionState position = new PositionState(new ArrayList<>(), null, app, null);
        TestSupport.bindable(BLECloseAdvertisingService.class, BluetoothLeService.class);

        // The colleague's phone advertises and serves its ids.
        BLECloseAdvertisingHelper.getInstance().Start(app);
        // This phone scans.
        BLECloseScanDeviceHelper.getInstance().Start(app);
        shadowOf(Looper.getMainLooper()).idle();

        ParcelUuid servizio = ParcelUuid.fromString(BLECloseScanDeviceHelper.SampleGattAttributes.AGESIC_SERVICE);
        assertEquals(List.of(servizio), shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids());
        Field f = BLECloseAdvertisingService.class.getDeclaredField("gattServer");
        f.setAccessible(true);
        BluetoothGattServer server = (BluetoothGattServer) f.get(BLECloseAdvertisingHelper.getInstance().advertisingService);

        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0);
        assertEquals(servizio, scan.scanFilters().get(0).getServiceUuid());

        // The scan finds the colleague: Android fills the scan's PendingIntent with the results.
        BluetoothDevice collega = adapter.getRemoteDevice("C4:00:00:00:00:35");
        ArrayList<ScanResult> risultati = new ArrayList<>(List.of(new ScanResult(collega, null, -60, 0)));
        scan.pendingIntent().send(app, 0, new Intent().putParcelableArrayListExtra(android.bluetooth.le.BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, risultati));
        shadowOf(Looper.getMainLooper()).idle();

        BluetoothGatt gatt = shadowOf(collega).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(server.getService(UUID.fromString(BLECloseScanDeviceHelper.SampleGattAttributes.AGESIC_SERVICE)));
        shadowOf(gatt).notifyConnection(collega.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(position.isZonaGruppo());
        assertEquals("34", BLECloseScanDeviceHelper.getInstance().dispositivo);
    }
}
