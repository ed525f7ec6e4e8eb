/*
 * Holds a beacon's battery voltage and a state block that converts to and from a fixed 20-byte
 * array. getCombination packs each field at a fixed offset through BLEUtils, and setCombination
 * reads the same offsets back. The two methods must therefore change together whenever the layout
 * changes.
 */
package it.zaldetia.gesiccontroller.ble_agesicmove;

import it.zaldetia.gesiccontroller.ble.utils.BLEUtils;
import it.zaldetia.gesiccontroller.log.DebugLog;

public class Beacon_All_Data_t {

    final String TAG = "Beacon_All_Data_t";
    public int m_batt_voltage ;
    /**
     * Created in the constructor, so it is non-null after construction. As an inner class it needs
     * this outer instance and uses the outer TAG for logging.
     */
    public Beacon_State_Data_t Beacon_State;

    public Beacon_All_Data_t() {
        Beacon_State = new Beacon_State_Data_t();
    }

    public class Beacon_State_Data_t {
        public int m_Beacon_Broadcast;
        public int m_Trigger_Mode_Adv_Time;
        public int m_Beacon_State;
        public int m_txPower;
        public int m_Connect_State;
        public int m_Motion_Strength_One;
        public int m_Motion_Strength_Two;
        public int m_Temp_Save_Interval;
        public int Low_Power_Enable;
        /**
         * Occupies offsets 11–15. getCombination copies exactly five bytes from it, so an array
         * shorter than five makes System.arraycopy throw.
         */
        public byte[] Reseved = new byte[5];
        public long m_current_timeStamp;

        /**
         * Byte layout: 0–1 broadcast, 2–3 trigger adv time, 4 state, 5 tx power, 6 connect state,
         * 7 and 8 the two motion strengths, 9 temp save interval, 10 low power, 11–15 reserved,
         * 16–19 timestamp. That gives 16 + 4 = 20 bytes in total.
         */
        public byte[] getCombination() {
            byte[] combination = new byte[20];
            // The 16- and 32-bit fields pass the same false flag here and in setCombination, so
            // bytes written by one method are read in the same order by the other.
            System.arraycopy(BLEUtils.UnsignedInt16ToBytes(this.m_Beacon_Broadcast, false), 0, combination, 0, 2);
            System.arraycopy(BLEUtils.UnsignedInt16ToBytes(this.m_Trigger_Mode_Adv_Time, false), 0, combination, 2, 2);
            System.arraycopy(BLEUtils.UnsignedInt8ToBytes(this.m_Beacon_State), 0, combination, 4, 1);
            System.arraycopy(BLEUtils.UnsignedInt8ToBytes(this.m_txPower), 0, combination, 5, 1);
            System.arraycopy(BLEUtils.UnsignedInt8ToBytes(this.m_Connect_State), 0, combination, 6, 1);
            System.arraycopy(BLEUtils.UnsignedInt8ToBytes(this.m_Motion_Strength_One), 0, combination, 7, 1);
            System.arraycopy(BLEUtils.UnsignedInt8ToBytes(this.m_Motion_Strength_Two), 0, combination, 8, 1);
            System.arraycopy(BLEUtils.UnsignedInt8ToBytes(this.m_Temp_Save_Interval), 0, combination, 9, 1);
            System.arraycopy(BLEUtils.UnsignedInt8ToBytes(this.Low_Power_Enable), 0, combination, 10, 1);
            System.arraycopy(this.Reseved, 0, combination, 11, 5);
            System.arraycopy(BLEUtils.UnsignedInt32ToBytes(this.m_current_timeStamp, false), 0, combination, 16, 4);
            return combination;
        }

        public void setCombination(byte[] value) {
            // A null or wrongly sized array is logged and ignored, leaving every field as it was.
            if ((value == null) || (value.length != 20)) {
                DebugLog.GetInstance().PrintLogD(TAG, "Value length unaviliable");
                return;
            }
            this.m_Beacon_Broadcast = BLEUtils.getUnsignedInt16(BLEUtils.subBytes(value, 0, 2), false);
            this.m_Trigger_Mode_Adv_Time = BLEUtils.getUnsignedInt16(BLEUtils.subBytes(value, 2, 2), false);

            this.m_Beacon_State = BLEUtils.getUnsignedInt8(BLEUtils.subBytes(value, 4, 1));
            // Unlike the other one-byte fields, tx power goes through unsignedToSigned with width
            // 8, so it is decoded as signed even though it is written through UnsignedInt8ToBytes.
            this.m_txPower = BLEUtils.unsignedToSigned(BLEUtils.unsignedByteToInt(BLEUtils.subBytes(value, 5, 1)[0]), 8);
            this.m_Connect_State = BLEUtils.getUnsignedInt8(BLEUtils.subBytes(value, 6, 1));
            this.m_Motion_Strength_One = BLEUtils.getUnsignedInt8(BLEUtils.subBytes(value, 7, 1));
            this.m_Motion_Strength_Two = BLEUtils.getUnsignedInt8(BLEUtils.subBytes(value, 8, 1));
            this.m_Temp_Save_Interval = BLEUtils.getUnsignedInt8(BLEUtils.subBytes(value, 9, 1));
            this.Low_Power_Enable = BLEUtils.getUnsignedInt8(BLEUtils.subBytes(value, 10, 1));
            // Reseved is replaced by the array that subBytes returns rather than filled in place.
            this.Reseved = BLEUtils.subBytes(value, 11, 5);
            this.m_current_timeStamp =  BLEUtils.getUnsignedInt32(BLEUtils.subBytes(value, 16, 4), false);
        }
    }
}
