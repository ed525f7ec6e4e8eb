package it.zaldetia.gesiccontroller.ble_agesicmove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import it.zaldetia.gesiccontroller.ble.utils.BLEUtils;

/** The tag's byte decoding (BLEUtils, Beacon_All_Data_t) and the RSSI beep threshold with its hysteresis. */
@RunWith(RobolectricTestRunner.class)
public class BleMoveRulesTest {

    @Test
    public void tagValuesDecodeLittleEndianAndUnsigned() {
        byte[] v = {(byte) 0xE8, 0x03, (byte) 0xFF, (byte) 0xFF, (byte) 0x80, 0x01, 0x02, 0x03};
        assertEquals(1000, BLEUtils.getUnsignedInt16(v, false));
        assertEquals(0xE803, BLEUtils.getUnsignedInt16(v, true));
        assertEquals(0xFFFF03E8L, BLEUtils.getUnsignedInt32(v, false));
        assertEquals(0x80, BLEUtils.getUnsignedInt8(BLEUtils.subBytes(v, 4, 1)));
        assertEquals(-10, BLEUtils.unsignedToSigned(0xF6, 8));
        assertEquals(0x03020180FFFF03E8L, BLEUtils.BytesToLong(v));
        assertEquals(1, BLEUtils.BytesToLong(new byte[]{1}));
        assertArrayEquals(new byte[]{(byte) 0xE8, 0x03}, BLEUtils.UnsignedInt16ToBytes(1000, false));
        assertArrayEquals(new byte[]{0, 0, 0x03, (byte) 0xE8}, BLEUtils.UnsignedInt32ToBytes(1000, true));
        // The tag's login answer "failed" + code: the code is read from byte 6.
        assertEquals("2", BLEUtils.getStringValue("failed2".getBytes(), 6));
        assertNull(BLEUtils.getStringValue("ok".getBytes(), 3));
    }

    @Test
    public void beaconStateRoundTripsThroughItsTwentyBytes() {
        Beacon_All_Data_t.Beacon_State_Data_t stato = new Beacon_All_Data_t().Beacon_State;
        byte[] letto = {0x40, 0x06, 0x7E, 0x04, 1, (byte) 0xF6, 30, 7, 110, 5, 1, 9, 9, 9, 9, 9, 0x78, 0x56, 0x34, (byte) 0x92};
        stato.setCombination(letto);
        assertEquals(1600, stato.m_Beacon_Broadcast);
        assertEquals(1150, stato.m_Trigger_Mode_Adv_Time);
        assertEquals(1, stato.m_Beacon_State);
        assertEquals(-10, stato.m_txPower);
        assertEquals(30, stato.m_Connect_State);
        assertEquals(7, stato.m_Motion_Strength_One);
        assertEquals(110, stato.m_Motion_Strength_Two);
        assertEquals(1, stato.Low_Power_Enable);
        assertEquals(0x92345678L, stato.m_current_timeStamp);
        assertArrayEquals(letto, stato.getCombination());
        // A value of another length leaves the state as it was.
        stato.setCombination(new byte[19]);
        assertEquals(1600, stato.m_Beacon_Broadcast);
    }

    @Test
    public void beepAfterFourReadingsPastThresholdUntilBelowHysteresis() throws Exception {
        // Threshold 85 and hysteresis 25 (|RSSI|), weighted average with weight 2^position.
        Class<?> c = Class.forName(BLEServiceMoveHelper.class.getName() + "$RssiManager");
        Constructor<?> k = c.getDeclaredConstructor(BLEServiceMoveHelper.class);
        k.setAccessible(true);
        Object rssi = k.newInstance(new BLEServiceMoveHelper());
        Method add = c.getDeclaredMethod("AddValue", int.class), on = c.getDeclaredMethod("IsAllarmeOn");
        for (int i = 0; i < 3; i++) {
            add.invoke(rssi, 90);
            assertFalse((Boolean) on.invoke(rssi));
        }
        add.invoke(rssi, 90);
        assertTrue((Boolean) on.invoke(rssi));
        // Back inside the hysteresis band (average 79.7): still on.
        add.invoke(rssi, 70);
        assertTrue((Boolean) on.invoke(rssi));
        // Below 85 - 25 (average (90*15 + 70*16 + 20*32) / 63 = 49): off.
        add.invoke(rssi, 20);
        assertFalse((Boolean) on.invoke(rssi));
    }
}
