package it.zaldetia.gesiccontroller.fidelitas;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** The DC-09 frame's CRC: CRC-16 (reflected polynomial 0xA001, start 0) over the body bytes. */
public class CrcCalculatorTest {

    @Test
    public void crcIsCrc16ArcOverAllBitsOfEachByte() {
        assertEquals(0xBB3D, CrcCalculator.dc09Crc("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0, CrcCalculator.dc09Crc(new byte[0]));
        // Bytes above 0x7F count as unsigned.
        assertEquals(0x4040, CrcCalculator.dc09Crc(new byte[]{(byte) 0xFF}));
        assertEquals(CrcCalculator.calcCrc(CrcCalculator.calcCrc(0, (byte) 'A'), (byte) 'B'), CrcCalculator.dc09Crc("AB".getBytes(StandardCharsets.US_ASCII)));
    }
}
