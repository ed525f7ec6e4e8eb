package it.zaldetia.gesiccontroller.ble.utils;

/**
 * Byte helpers for the tag's GATT values. Where a method takes bigEndian, false means
 * little-endian, the BLE order.
 */
public class BLEUtils {

    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Reads the low size bits of unsigned as a two's complement number, e.g. 0xF6 with size 8
     * gives -10.
     */
    public static int unsignedToSigned(int unsigned, int size) {
        return (unsigned << (32 - size)) >> (32 - size);
    }

    /**
     * Copies length bytes from start. Throws if the range goes past the end of value.
     */
    public static byte[] subBytes(byte[] value, int start, int length) {
        byte[] risultato = new byte[length];
        System.arraycopy(value, start, risultato, 0, length);
        return risultato;
    }

    public static int getUnsignedInt8(byte[] value) {
        return unsignedByteToInt(value[0]);
    }

    public static int getUnsignedInt16(byte[] value, boolean bigEndian) {
        return (int) bytesToUnsigned(value, 2, bigEndian);
    }

    public static long getUnsignedInt32(byte[] value, boolean bigEndian) {
        return bytesToUnsigned(value, 4, bigEndian);
    }

    public static byte[] UnsignedInt8ToBytes(int value) {
        return new byte[]{(byte) value};
    }

    public static byte[] UnsignedInt16ToBytes(int value, boolean bigEndian) {
        return unsignedToBytes(value, 2, bigEndian);
    }

    public static byte[] UnsignedInt32ToBytes(long value, boolean bigEndian) {
        return unsignedToBytes(value, 4, bigEndian);
    }

    /**
     * Little-endian value of up to the first 8 bytes.
     */
    public static long BytesToLong(byte[] value) {
        long risultato = 0;
        for (int i = Math.min(value.length, 8) - 1; i >= 0; i--) {
            risultato = (risultato << 8) | unsignedByteToInt(value[i]);
        }
        return risultato;
    }

    /**
     * The bytes from offset to the end as text, or null when value is null or offset is past
     * its end.
     */
    public static String getStringValue(byte[] value, int offset) {
        if (value == null || offset > value.length) return null;
        return new String(value, offset, value.length - offset);
    }

    private static long bytesToUnsigned(byte[] value, int length, boolean bigEndian) {
        long risultato = 0;
        for (int i = 0; i < length; i++) {
            int indice = bigEndian ? i : length - 1 - i;
            risultato = (risultato << 8) | unsignedByteToInt(value[indice]);
        }
        return risultato;
    }

    private static byte[] unsignedToBytes(long value, int length, boolean bigEndian) {
        byte[] risultato = new byte[length];
        for (int i = 0; i < length; i++) {
            int indice = bigEndian ? length - 1 - i : i;
            risultato[indice] = (byte) (value >> (8 * i));
        }
        return risultato;
    }
}
