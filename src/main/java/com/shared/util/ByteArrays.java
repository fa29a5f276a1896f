/*
 * Reads unsigned bytes and reads or writes 16- and 32-bit values at absolute offsets in either
 * byte order. Each call wraps the caller's array in a fresh ByteBuffer, so writes land directly in
 * that array.
 */
package com.shared.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteArrays {

    public static int readByte (byte [] data, int offset) {
        return data [offset] & 0xff;
    }

    public static int readShort (byte [] data, int offset, boolean littleEndian) {
        // The mask keeps halfwords in 0..0xFFFF, so the little-endian bytes 0x78 0x47 give 0x4778
        // and are not sign-extended.
        return buffer (data, littleEndian).getShort (offset) & 0xffff;
    }

    public static void writeShort (byte [] data, int offset, boolean littleEndian, int value) {
        buffer (data, littleEndian).putShort (offset, (short) value);
    }

    public static int readInt (byte [] data, int offset, boolean littleEndian) {
        // Unlike readShort, this result is signed, because it is not masked.
        return buffer (data, littleEndian).getInt (offset);
    }

    public static void writeInt (byte [] data, int offset, boolean littleEndian, int value) {
        buffer (data, littleEndian).putInt (offset, value);
    }

    private static ByteBuffer buffer (byte [] data, boolean littleEndian) {
        return ByteBuffer.wrap (data).order (
            littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }
}
