package wear.it.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** WearController's dispatch of the JSON messages by event and by the side they come from. */
@RunWith(RobolectricTestRunner.class)
public class WearControllerTest {
    final List<String> ricevuti = new ArrayList<>();

    @Test
    public void messagesReachTheInterfaceOfTheirEventAndSide() {
        WearController c = new WearController();
        c.setWearInterface(new WearInterface() {
            public void systemMsg(String msg) { }
            public void textMessageReceived(String title, String text) { ricevuti.add("wear text " + title + "/" + text); }
            public void startCommandReceived(String command) { ricevuti.add("wear command " + command); }
        });
        c.setDeviceInterface(new WearDeviceInterface() {
            public void wearCheck(boolean alive, String id) { }
            public void textMessageReceived(String title, String text) { ricevuti.add("device text " + title + "/" + text); }
            public void sendingIssue(int issue) { }
        });
        c.setWearStateInterface(new WearStateInterface() {
            public void wearAvailable(boolean alive) { }
            public void wearConnected(boolean alive) { }
            public void updateStatus(int state) { ricevuti.add("state " + state); }
            public void startReceived(boolean available) { }
        });
        c.setWearActionInterface(new WearActionInterface() {
            public void actionReceived(String action) { ricevuti.add("action " + action); }
            public void actionReceived(String action, Bundle bundle) { }
        });

        c.handleDataFromWearService("{\"event\":\"MSG\",\"title\":\"a\",\"content\":\"b\"}");
        c.handleDataFromDeviceService("{\"event\":\"msg\",\"title\":\"c\",\"content\":\"d\"}");
        c.handleDataFromDeviceService("{\"event\":\"action\",\"content\":\"sos\"}");
        c.handleDataFromWearService("{\"event\":\"accel\",\"title\":\"x\"}");
        c.handleDataFromWearService("{\"event\":\"accel_stop\",\"title\":\"x\"}");
        c.handleDataFromDeviceService("{\"event\":\"accel_state\",\"content\":\"3\"}");
        // Accelerometer commands count only from the wear side, state only from the device side.
        c.handleDataFromDeviceService("{\"event\":\"accel\",\"title\":\"x\"}");
        c.handleDataFromWearService("{\"event\":\"accel_state\",\"content\":4}");
        // A missing field or bad JSON drops the message.
        c.handleDataFromWearService("{\"event\":\"accel\"}");
        c.handleDataFromWearService("{\"event\":\"msg\",\"title\":\"e\"}");
        c.handleDataFromWearService("not json");

        assertEquals(List.of("wear text a/b", "device text c/d", "action sos", "wear command accel", "wear command accel_stop", "state 3"), ricevuti);

        ricevuti.clear();
        assertTrue(c.checkAccelMsg("{\"event\":\"Accel\",\"title\":\"x\"}"));
        assertFalse(c.checkAccelMsg("{\"event\":\"accel\"}"));
        assertFalse(c.checkAccelMsg("{\"event\":\"accel_stop\",\"title\":\"x\"}"));
        assertFalse(c.checkAccelMsg("{}"));
        assertEquals(List.of("wear command accel"), ricevuti);
    }
}
