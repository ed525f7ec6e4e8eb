/*
 * Converts a time and data pair to and from an 8-byte block, with each value in a 4-byte unsigned
 * slot: time at offset 0 and data at offset 4.
 */
package it.zaldetia.gesiccontroller.ble.struct;

import it.zaldetia.gesiccontroller.ble.utils.BLEUtils;

public class Sensor_data_t {
    public long time;
    public long data;

    public byte[] getCombination()
    {
        byte[] retv=new byte[8];
        System.arraycopy(BLEUtils.UnsignedInt32ToBytes(time,false),0,retv,0,4);
        System.arraycopy(BLEUtils.UnsignedInt32ToBytes(data,false),0,retv,4,4);

        return retv;
    }

    public void setCombination(byte[] input)
    {
        time=BLEUtils.getUnsignedInt32(BLEUtils.subBytes(input,0,4),false);
        data=BLEUtils.getUnsignedInt32(BLEUtils.subBytes(input,4,4),false);
    }

    /**
     * Only the first 4 bytes are read, into time, so data keeps whatever value it held before.
     */
    public void setData(byte[] input)
    {
        time=BLEUtils.getUnsignedInt32(BLEUtils.subBytes(input,0,4),false);
    }
}
