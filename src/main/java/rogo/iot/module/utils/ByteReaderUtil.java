/*
 * Walks a byte array with one cursor that every read advances, so fields must be read in the order
 * they were written. init points at the caller's array and restarts at 0, and one reader can be
 * reused across messages. The length-prefixed readers first take the prefix, then exactly that
 * many bytes.
 */
package rogo.iot.module.utils;

import java.nio.charset.StandardCharsets;

/**
 * Reads what {@link ByteBuilderUtil} writes: big-endian numbers, fields prefixed by their length in bytes.
 */
public class ByteReaderUtil {
    private byte[] data;
    private int pos;

    public void init(byte[] data) {
        this.data = data;
        this.pos = 0;
    }

    public void skip(int n) {
        pos += n;
    }

    public byte readByte() {
        return data[pos++];
    }

    public int readByteInt() {
        return readByte() & 0xff;
    }

    /** Unsigned 16 bits. */
    public int readShort() {
        // Java evaluates operands left to right, so the high byte is read first: 12 34 gives
        // 0x1234.
        return readByteInt() << 8 | readByteInt();
    }

    /** Signed 32 bits. */
    public int readInt() {
        // Two unsigned halves joined, so ff ff ff fe gives -2.
        return readShort() << 16 | readShort();
    }

    /** An empty field reads as null, as the builder writes null. */
    public String readStringWithShortSize(boolean utf8) {
        byte[] b = readBytes(readShort());
        return b.length == 0 ? null : new String(b, utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
    }

    public String readHexWithShortSize() {
        return hex(readBytes(readShort()));
    }

    public String readHexWithByteSize() {
        return hex(readBytes(readByteInt()));
    }

    public int[] readShortsWithShortSize() {
        return readShorts(readShort());
    }

    public int[] readShortsWithByteSize() {
        return readShorts(readByteInt());
    }

    private int[] readShorts(int byteLen) {
        // The prefix counts bytes, so 06 gives three shorts.
        int[] s = new int[byteLen / 2];
        for (int i = 0; i < s.length; i++) s[i] = readShort();
        return s;
    }

    private byte[] readBytes(int n) {
        byte[] b = new byte[n];
        // Reading past the end of data throws ArrayIndexOutOfBoundsException, and pos is not
        // advanced.
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        return b;
    }

    private static String hex(byte[] b) {
        return b.length == 0 ? null : ByteUtil.bytesToHex(b);
    }
}
