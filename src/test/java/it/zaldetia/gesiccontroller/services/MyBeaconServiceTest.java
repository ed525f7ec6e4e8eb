package it.zaldetia.gesiccontroller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Set;

import it.zaldetia.gesiccontroller.monitor.BeaconState;

/** BeaconState starts MyBeaconService, which monitors the region and ranges while inside it. */
@RunWith(RobolectricTestRunner.class)
public class MyBeaconServiceTest {

    @Test
    public void rangingStartsOnRegionEntry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The library's own scanning service is not run here: its binding fails as with no scanner.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, "org.altbeacon.beacon.service.BeaconService"));
        new BeaconState(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyBeaconService.class.getName(), started.getComponent().getClassName());

        MyBeaconService service = Robolectric.buildService(MyBeaconService.class, started).create().startCommand(0, 1).get();
        BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        assertTrue(manager.getMonitoringNotifiers().contains(service));
        assertTrue(manager.getRangedRegions().isEmpty());

        // AltBeacon's monitoring reports the entry: ranging is asked of the library (kept until its scanning service binds).
        service.didEnterRegion(service.myRegion);
        assertTrue(manager.getRangingNotifiers().contains(service));
        Field richieste = BeaconManager.class.getDeclaredField("autoBindRangedRegions");
        richieste.setAccessible(true);
        assertEquals(Set.of(service.myRegion), Set.copyOf((Set<?>) richieste.get(manager)));
    }
}
