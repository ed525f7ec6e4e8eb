/*
 * Computes a 16-bit CRC over a byte array, one byte at a time, starting from 0 and using the
 * reflected polynomial 0xA001.
 */
package it.zaldetia.gesiccontroller.fidelitas;

public class CrcCalculator
{
    //Calcolo CRC DC09
    public static int dc09Crc(byte[] message)
    {
        int crc = 0x0000;
        for (byte b : message)
        {
           crc = calcCrc(crc, b);
        }
        return crc;
    }

    public static int calcCrc(int crc, byte data)
    {
        int i, data16 = data & 0xFF;
        for (i = 0; i < 8; i++)
        {
            // Precedence makes this data16 ^ (crc & 1), so only bit 0 is mixed. The upper bits of
            // mix are still data16's, so shifting mix right moves on to the next data bit.
            int mix = data16 ^ crc & 0x0001;
            crc >>= 1;
            if ((mix & 0x0001) != 0)
                crc ^= 0xA001;
            data16 = mix >> 1;
        }
        return crc;
    }
}
