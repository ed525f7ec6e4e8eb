package it.zaldetia.gesiccontroller.ble_agesicmove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import it.zaldetia.gesiccontroller.Archivio;
import it.zaldetia.gesiccontroller.R;
import it.zaldetia.gesiccontroller.Server;
import it.zaldetia.gesiccontroller.StatusMemorySupport;
import it.zaldetia.gesiccontroller.services.ZaldetiaMainService;
import it.zaldetia.gesiccontroller.socket.SocketService;
import it.zaldetia.gesiccontroller.texttospeech.TextToSpeechService;
import zaldetia.packages.TestSupport;
import zaldetia.packages.ZaldetiaMainActivity;

/** J18: giulia.verdi's move tag (enableBle) found, logged in, its button raising the manual alarm and its battery reported. */
@RunWith(RobolectricTestRunner.class)
public class BLEServiceMoveHelperTest {
    static final Application app = RuntimeEnvironment.getApplication();

    /** A characteristic of the tag, with the descriptor that switches its notifications. */
    static BluetoothGattCharacteristic chara(BluetoothGattService s, UUID uuid, int props, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, props, 0);
        c.addDescriptor(new BluetoothGattDescriptor(MEEBLUE_Defines.NotifyCation_UUID, 0));
        c.setValue(value);
        s.addCharacteristic(c);
        return c;
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The tag sends a notification, as the GATT client delivers it. */
    static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
        idle(100);
    }

    @Test
    public void tagFoundLoggedInButtonAlarmAndBattery() throws Exception {
        TestSupport.server();
        TestSupport.online();
        StatusMemorySupport.getInstance().initMemorySupport(app);
        Archivio.getInstance().memorizzaImpostazioni(new JSONObject().put("idutente", "13").put("iddispositivo", "35"));
        Server.getInstance().aggiornaDispositivo(true, app.getPackageName(), app);
        Server.getInstance().aggiornaNumeri(true);
        Server.getInstance().aggiornaZone(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE}) {
            Sensor sensor = ShadowSensor.newInstance(type);
            shadowOf(sensor).setMaximumRange(39.2f);
            shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
        }
        TestSupport.bindable(TextToSpeechService.class, SocketService.class, BluetoothLeMoveService.class);
        // The main screen starts and binds the guard service; Android creates it once the screen's onCreate has returned.
        ServiceController<ZaldetiaMainService> guard = Robolectric.buildService(ZaldetiaMainService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ZaldetiaMainService.class),
                new ComponentName(app, ZaldetiaMainService.class), guard.get().onBind(null));
        ActivityController<ZaldetiaMainActivity> main = Robolectric.buildActivity(ZaldetiaMainActivity.class).create();
        guard.create();
        main.start().postCreate(null).resume().visible();
        idle(100);

        // Her tag's stored address is the scan's filter.
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0);
        assertEquals("C4:00:00:00:00:02", scan.scanFilters().get(0).getDeviceAddress());
        BluetoothDevice tag = adapter.getRemoteDevice("C4:00:00:00:00:02");
        scan.pendingIntent().send(app, 0, new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                new ArrayList<>(List.of(new ScanResult(tag, null, -60, 0)))));
        idle(100);

        // The tag's GATT services.
        BluetoothGattService mainSvc = new BluetoothGattService(MEEBLUE_Defines.MEEBLUE_MAIN_SERVICE, 0);
        BluetoothGattService periph = new BluetoothGattService(MEEBLUE_Defines.MEEBLUE_PERIPHERAL_SERVICE, 0);
        BluetoothGattService acc = new BluetoothGattService(MEEBLUE_Defines.MEEBLUE_ACC_SERVICE, 0);
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, n = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattCharacteristic auth = chara(mainSvc, MEEBLUE_Defines.MEEBLUE_MAIN_AUTHENTICATION, rw | n, null);
        chara(mainSvc, MEEBLUE_Defines.MEEBLUE_MAIN_BEACON_STATE, rw, new byte[20]);
        chara(periph, MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BATTERY, rw, new byte[]{(byte) 0xB8, 0x0B}); // 3000 mV
        chara(periph, MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BUZZER, rw, null);
        BluetoothGattCharacteristic button = chara(periph, MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BUTTON, n, null);
        BluetoothGattCharacteristic motion = chara(acc, MEEBLUE_Defines.MEEBLUE_MOTION_1ST, n, null);
        BluetoothGatt gatt = shadowOf(tag).getBluetoothGatts().get(0);
        for (BluetoothGattService s : List.of(mainSvc, periph, acc)) shadowOf(gatt).addDiscoverableService(s);
        shadowOf(gatt).notifyConnection(tag.getAddress());
        idle(2000);

        // Logged in with "i" + blePassword; the tag answers success.
        assertEquals("imeeble", new String(shadowOf(gatt).getLatestWrittenBytes()));
        notify(gatt, auth, "success".getBytes());
        idle(5000);
        assertTrue(BLEServiceMoveHelper.getInstance().IsTAGConnected());
        TestSupport.waitFor(() -> !TestSupport.serverUnchecked().received("send_ble_battery_level").isEmpty());
        assertEquals("98%", TestSupport.serverUnchecked().received("send_ble_battery_level").get(0).get("batteryLevel"));

        // Stillness (the fall and stillness checks ask the tag) until the tag reports motion.
        assertTrue(BLEServiceMoveHelper.getInstance().IsImmobile());
        notify(gatt, motion, new byte[]{1});
        assertFalse(BLEServiceMoveHelper.getInstance().IsImmobile());

        // The button raises the manual alarm.
        notify(gatt, button, new byte[]{1});
        TestSupport.waitFor(() -> !TestSupport.serverUnchecked().received("dispositivo_allarme").isEmpty());
        Map<String, String> alarm = TestSupport.serverUnchecked().received("dispositivo_allarme").get(0);
        assertEquals("35", alarm.get("iddispositivo"));
        assertEquals(app.getString(R.string.allarme_manuale_nopos), alarm.get("tipo"));

        // The menu's reset frees the tag at the back-end and disconnects it; the scan then looks for tags by name,
        // and check_ble_address gives hers back to her.
        main.get().onMenuItemClick(new RoboMenuItem(R.id.mac_reset));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !TestSupport.serverUnchecked().received("reset_move").isEmpty());
        idle(3000);
        assertFalse(BLEServiceMoveHelper.getInstance().IsTAGConnected());
        assertTrue(shadowOf(gatt).isClosed());
        List<ShadowBluetoothLeScanner.ScanParams> scans = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
        scan = scans.get(scans.size() - 1);
        assertEquals("aZaldetiaMove", scan.scanFilters().get(0).getDeviceName());
        scan.pendingIntent().send(app, 0, new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                new ArrayList<>(List.of(new ScanResult(tag, null, -60, 0)))));
        TestSupport.waitFor(() -> shadowOf(tag).getBluetoothGatts().size() == 2);
        assertEquals("'C4:00:00:00:00:02'", TestSupport.serverUnchecked().received("check_ble_address").get(0).get("address"));
    }
}
