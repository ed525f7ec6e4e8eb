package zaldetia.packages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import it.zaldetia.gesiccontroller.services.DeviceListenService;
import it.zaldetia.gesiccontroller.services.ZaldetiaMainService;
import wear.it.common.WearController;

/** The watch's data items reach the phone's listener service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyWearListenServiceTest.ShadowDataEventBuffer.class)
public class MyWearListenServiceTest {

    /** The buffer's DataHolder is Play services' parcel of rows, which does not load here: the test's buffer iterates its own events. */
    @Implements(DataEventBuffer.class)
    public static class ShadowDataEventBuffer {
        @Implementation
        protected void __constructor__(DataHolder holder) {
        }
    }

    /** A changed data item as the Data Layer delivers it: path and DataMap bytes (PutDataMapRequest's). */
    static DataEventBuffer changed(String path, String data) {
        PutDataMapRequest map = PutDataMapRequest.create(path);
        if (data != null) map.getDataMap().putString("data", data);
        map.getDataMap().putLong("timestamp", 1);
        PutDataRequest req = map.asPutDataRequest();
        DataItem item = new DataItem() {
            public Uri getUri() { return req.getUri(); }
            public byte[] getData() { return req.getData(); }
            public DataItem setData(byte[] bytes) { return this; }
            public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        DataEvent event = new DataEvent() {
            public int getType() { return DataEvent.TYPE_CHANGED; }
            public DataItem getDataItem() { return item; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        return new DataEventBuffer(null) {
            @Override
            public Iterator<DataEvent> iterator() { return List.of(event).iterator(); }
        };
    }

    static Set<String> listeners(Application app, String path) {
        List<String> names = new ArrayList<>();
        for (ResolveInfo r : app.getPackageManager().queryIntentServices(new Intent("com.google.android.gms.wearable.DATA_CHANGED",
                Uri.parse("wear://nodo" + path)).setPackage(app.getPackageName()), 0)) names.add(r.serviceInfo.name);
        return Set.copyOf(names);
    }

    @Test
    public void startPathOpensMainScreenAndAccelMessageStartsMainService() {
        Application app = RuntimeEnvironment.getApplication();
        // Play services delivers data items to the services that declare DATA_CHANGED on the item's wear address:
        // the start item to this service alone, the device's items to both.
        assertEquals(Set.of(MyWearListenService.class.getName()), listeners(app, WearController.START_ACTIVITY_PATH));
        assertEquals(Set.of(MyWearListenService.class.getName(), DeviceListenService.class.getName()), listeners(app, WearController.DEVICEPATH));
        // The raw alarm sound plays as media the device can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MyWearListenService service = Robolectric.buildService(MyWearListenService.class).create().get();

        service.onDataChanged(changed(WearController.START_ACTIVITY_PATH, null));
        Intent activity = shadowOf(app).getNextStartedActivity();
        assertEquals(ZaldetiaMainActivity.class.getName(), activity.getComponent().getClassName());

        service.onDataChanged(changed(WearController.WEARPATH, "{\"event\":\"accel\",\"title\":\"Wear\",\"content\":\"Avvia accelerometro\"}"));
        Intent main = shadowOf(app).getNextStartedService();
        assertEquals(ZaldetiaMainService.class.getName(), main.getComponent().getClassName());
        assertEquals("1", main.getAction());

        // A text message is only dispatched: no service is started.
        service.onDataChanged(changed(WearController.WEARPATH, "{\"event\":\"msg\",\"title\":\"t\",\"content\":\"c\"}"));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
