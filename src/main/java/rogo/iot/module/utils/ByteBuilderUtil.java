/*
 * Collects bytes into a private buffer, which build copies out at its exact length. reset reuses
 * the same buffer for the next message. Every writer goes through addByte, so growth happens in
 * one place.
 */
package rogo.iot.module.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Growable byte writer: big-endian numbers, fields prefixed by their length in bytes (read by {@link ByteReaderUtil}).
 */
public class ByteBuilderUtil {
    private byte[] buf;
    private int len;

    public ByteBuilderUtil(int initialCapacity) {
        buf = new byte[initialCapacity];
    }

    public void reset() {
        len = 0;
    }

    public byte[] build() {
        return Arrays.copyOf(buf, len);
    }

    public void addByte(byte b) {
        // When the buffer is full its capacity doubles, with 16 as the floor, so a builder made
        // with capacity 0 still grows: 0, then 16, then 32.
        if (len == buf.length) buf = Arrays.copyOf(buf, Math.max(16, len * 2));
        buf[len++] = b;
    }

    public void addShort(int value) {
        // Only the low 16 bits are kept, high byte first: 0x1234 gives 12 34.
        addByte((byte) (value >> 8));
        addByte((byte) value);
    }

    public void addInt(int value) {
        addShort(value >> 16);
        addShort(value);
    }

    /** nullAsEmpty: null is written as an empty field (read back as null). */
    public void addStringWithShortSize(String s, boolean utf8, boolean nullAsEmpty) {
        byte[] b = s == null && nullAsEmpty ? new byte[0]
                : s.getBytes(utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        // The prefix keeps only the low 16 bits of the length; a null string without nullAsEmpty
        // throws NullPointerException.
        addShort(b.length);
        addBytes(b);
    }

    public void addHexWithShortSize(String hex, boolean nullAsEmpty) {
        byte[] b = hex == null && nullAsEmpty ? new byte[0] : ByteUtil.hexToBytes(hex);
        addShort(b.length);
        addBytes(b);
    }

    public void addHexWithByteSize(String hex, boolean nullAsEmpty) {
        byte[] b = hex == null && nullAsEmpty ? new byte[0] : ByteUtil.hexToBytes(hex);
        addByte((byte) b.length);
        addBytes(b);
    }

    public void addShortArrayByteSize(int[] values) {
        // The prefix counts bytes, not values, so three shorts give 06, and the cast keeps the low
        // 8 bits.
        addByte((byte) (values.length * 2));
        for (int v : values) addShort(v);
    }

    private void addBytes(byte[] b) {
        for (byte x : b) addByte(x);
    }
}
