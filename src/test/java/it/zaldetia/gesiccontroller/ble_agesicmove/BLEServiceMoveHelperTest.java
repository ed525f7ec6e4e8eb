package it.zaldetia.gesiccontroller.ble_agesicmove;

import static org.junit.Assert.assertArrayEquals;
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
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.appcompat.widget.SwitchCompat;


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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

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

/** giulia.verdi's move tag (enableBle) found, logged in, its button raising the manual alarm and its battery reported;
 * its beeps on a call and on the pre-alarm, the menu's MAC and disconnect, the scan button. */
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

    BluetoothAdapter adapter;
    BluetoothDevice tag;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic buzzer, button, motion;

    /** giulia.verdi's main screen and guard service; her tag found by its stored address, connected and logged in. */
    ActivityController<ZaldetiaMainActivity> connectedTag() throws Exception {
        TestSupport.server();
        TestSupport.online();
        StatusMemorySupport.getInstance().initMemorySupport(app);
        Archivio.getInstance().memorizzaImpostazioni(new JSONObject().put("idutente", "13").put("iddispositivo", "35"));
        Server.getInstance().aggiornaDispositivo(true, app.getPackageName(), app);
        Server.getInstance().aggiornaNumeri(true);
        Server.getInstance().aggiornaZone(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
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
        tag = adapter.getRemoteDevice("C4:00:00:00:00:02");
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
        buzzer = chara(periph, MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BUZZER, rw, null);
        button = chara(periph, MEEBLUE_Defines.MEEBLUE_PERIPHERAL_BUTTON, n, null);
        motion = chara(acc, MEEBLUE_Defines.MEEBLUE_MOTION_1ST, n, null);
        gatt = shadowOf(tag).getBluetoothGatts().get(0);
        for (BluetoothGattService s : List.of(mainSvc, periph, acc)) shadowOf(gatt).addDiscoverableService(s);
        shadowOf(gatt).notifyConnection(tag.getAddress());
        idle(2000);

        // Logged in with "i" + blePassword; the tag answers success.
        assertEquals("imeeble", new String(shadowOf(gatt).getLatestWrittenBytes()));
        notify(gatt, auth, "success".getBytes());
        idle(5000);
        assertTrue(BLEServiceMoveHelper.getInstance().IsTAGConnected());
        return main;
    }

    @Test
    public void tagFoundLoggedInButtonAlarmAndBattery() throws Exception {
        ActivityController<ZaldetiaMainActivity> main = connectedTag();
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
        ShadowBluetoothLeScanner.ScanParams scan = scans.get(scans.size() - 1);
        assertEquals("aZaldetiaMove", scan.scanFilters().get(0).getDeviceName());
        scan.pendingIntent().send(app, 0, new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                new ArrayList<>(List.of(new ScanResult(tag, null, -60, 0)))));
        TestSupport.waitFor(() -> shadowOf(tag).getBluetoothGatts().size() == 2);
        assertEquals("'C4:00:00:00:00:02'", TestSupport.serverUnchecked().received("check_ble_address").get(0).get("address"));
    }

    /** The buzzer writes the tag acknowledged. */
    static long beeps() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "ACTION_GATT_BUZZ".equals(i.getAction())).count();
    }

    /** Beeps on a call and on the stillness pre-alarm, each switched on in the menu; the menu's MAC and disconnect;
     * the scan button scans again. */
    @Test
    public void tagBeepsOnCallAndPreAlarmMenuDisconnectsAndScanButtonScans() throws Exception {
        ZaldetiaMainActivity main = connectedTag().get();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/allarme")),
                new ShadowMediaPlayer.MediaInfo(3000, -1));
        main.onMenuItemClick(new RoboMenuItem(R.id.mac_tag));
        assertEquals("C4:00:00:00:00:02", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        main.onMenuItemClick(new RoboMenuItem(R.id.phonecall_tag));
        ((SwitchCompat) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.beepRing)).setChecked(true);
        main.onMenuItemClick(new RoboMenuItem(R.id.pre_alarm_tag));
        ((SwitchCompat) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.beepPreallarme)).setChecked(true);

        // A ringing call: a beep every 4 s until it is answered.
        long before = beeps();
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(10000);
        assertEquals(before + 3, beeps());
        assertArrayEquals(new byte[]{1}, buzzer.getValue());
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle(10000);
        assertEquals(before + 3, beeps());

        // The tag lies still: the guard's stillness countdown ends in the pre-alarm, the tag beeps until it moves.
        for (int s = 0; s < 150 && shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> "PRE_INVIO_ALLARME_ON".equals(i.getAction())); s++) idle(1000);
        before = beeps();
        idle(10000);
        assertTrue(beeps() >= before + 2);
        notify(gatt, motion, new byte[]{1});
        before = beeps();
        idle(10000);
        assertEquals(before, beeps());

        // The menu's disconnect: the tag is let go, with no new scan.
        int scans = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size();
        main.onMenuItemClick(new RoboMenuItem(R.id.disconnect_tag));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(3000);
        assertFalse(BLEServiceMoveHelper.getInstance().IsTAGConnected());
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(scans, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());

        // The scan button looks for her tag again.
        main.premutoBottoneScan(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        List<ShadowBluetoothLeScanner.ScanParams> active = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
        assertEquals(scans + 1, active.size());
        assertEquals("C4:00:00:00:00:02", active.get(scans).scanFilters().get(0).getDeviceAddress());
    }
}
