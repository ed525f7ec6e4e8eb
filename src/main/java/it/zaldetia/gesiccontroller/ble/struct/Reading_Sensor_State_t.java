/*
 * Packs three unsigned 32-bit counters into a 12-byte block and unpacks them again. getCombination
 * and setCombination use the same slots, so a block written by one reads back through the other.
 */
package it.zaldetia.gesiccontroller.ble.struct;

import it.zaldetia.gesiccontroller.ble.utils.BLEUtils;

public class Reading_Sensor_State_t {
    //working variables
    public long start_time;
    public long end_time;
    public long current_count;

    public byte[] getCombination()
    {
        byte[] retv=new byte[12];
        System.arraycopy(BLEUtils.UnsignedInt32ToBytes(start_time,false),0,retv,0,4);
        System.arraycopy(BLEUtils.UnsignedInt32ToBytes(end_time,false),0,retv,4,4);
        System.arraycopy(BLEUtils.UnsignedInt32ToBytes(current_count,false),0,retv,8,4);

        return retv;
    }

    /**
     * Reads the same 4-byte slots that getCombination writes: start_time at offset 0, end_time at
     * 4 and current_count at 8.
     */
    public void setCombination(byte[] input)
    {
        start_time=BLEUtils.getUnsignedInt32(BLEUtils.subBytes(input,0,4),false);
        end_time=BLEUtils.getUnsignedInt32(BLEUtils.subBytes(input,4,4),false);
        current_count=BLEUtils.getUnsignedInt32(BLEUtils.subBytes(input,8,4),false);
    }
}
