package rogo.iot.module.utils;

import java.security.SecureRandom;

/**
 * Byte helpers of the device protocol: big-endian throughout, hex text lower-case without separators.
 */
public final class ByteUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private ByteUtil() {
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) return null;
        char[] c = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            c[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            c[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(c);
    }

    /** Accepts either case; null for null, odd-length or non-hex text. */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) return null;
            b[i] = (byte) (hi << 4 | lo);
        }
        return b;
    }

    public static String byteToHex(byte b) {
        return bytesToHex(new byte[]{b});
    }

    public static String getShortHex(int value) {
        return bytesToHex(shortToBytes(value));
    }

    public static int getUShort(byte hi, byte lo) {
        return (hi & 0xff) << 8 | lo & 0xff;
    }

    /** First two bytes; 0 for null (a device without network address). */
    public static int getUShort(byte[] bytes) {
        return bytes == null ? 0 : getUShort(bytes[0], bytes[1]);
    }

    /** Value of a string of '0'/'1' digits. */
    public static int getUShort(String binary) {
        return Integer.parseInt(binary, 2);
    }

    public static byte getUByte(int value) {
        return (byte) value;
    }

    public static int getUByte2Int(byte b) {
        return b & 0xff;
    }

    /** High byte of a 16-bit value. */
    public static byte getUShortB0(int value) {
        return (byte) (value >> 8);
    }

    /** Low byte of a 16-bit value. */
    public static byte getUShortB1(int value) {
        return (byte) value;
    }

    /** The low {@code bits} bits of value as '0'/'1' text, most significant first. */
    public static String getBinary(int value, int bits) {
        StringBuilder sb = new StringBuilder(bits);
        for (int i = bits - 1; i >= 0; i--) {
            sb.append((value >> i & 1) == 0 ? '0' : '1');
        }
        return sb.toString();
    }

    public static String getBinary(byte b) {
        return getBinary(b, 8);
    }

    public static int combineShortToInt(int hi, int lo) {
        return hi << 16 | lo & 0xffff;
    }

    public static byte[] shortToBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] shortToBytes(int[] values) {
        byte[] b = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            b[i * 2] = (byte) (values[i] >> 8);
            b[i * 2 + 1] = (byte) values[i];
        }
        return b;
    }

    /** Pairs of bytes to unsigned shorts; an odd last byte becomes the high byte of a last short. */
    public static int[] bytesToShortArrays(byte[] bytes) {
        int[] s = new int[(bytes.length + 1) / 2];
        for (int i = 0; i < bytes.length; i++) {
            s[i / 2] |= (bytes[i] & 0xff) << (i % 2 == 0 ? 8 : 0);
        }
        return s;
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** {high 16 bits, low 16 bits}. */
    public static int[] intToShort(int value) {
        return new int[]{value >>> 16, value & 0xffff};
    }

    public static byte[] longToBytes(long value) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (value >> (56 - i * 8));
        }
        return b;
    }

    /** First eight bytes. */
    public static long bytesToULong(byte[] bytes) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = v << 8 | bytes[i] & 0xff;
        }
        return v;
    }

    /** First four bytes, signed. */
    public static int bytesToInt(byte[] bytes) {
        return getUShort(bytes[0], bytes[1]) << 16 | getUShort(bytes[2], bytes[3]);
    }

    public static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** Sum of all bytes, modulo 256. */
    public static byte getCheckSum(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) sum += b;
        return (byte) sum;
    }
}
