/*
 * Named int and byte constants plus a payload holder with hex debug printing. The int constants
 * equal the numbers 0 to 11. The byte constants are written as unsigned values, so casts above 127
 * wrap to negative bytes, and the number after M in a name is the size of that negative value.
 * payload is protected, so subclasses and same-package code can set it, and getPayload returns it.
 */
package jalvelix;

public class ProtocolConstants {
    public static final int intCode0 = 0;
    public static final int intCode1 = 1;
    public static final int intCode2 = 2;
    public static final int intCode3 = 3;
    public static final int intCode4 = 4;
    public static final int intCode5 = 5;
    public static final int intCode6 = 6;
    public static final int intCode7 = 7;
    public static final int intCode8 = 8;
    public static final int intCode9 = 9;
    public static final int intCode10 = 10;
    public static final int intCode11 = 11;

    /**
     * Values from 1 to 127 fit in a signed byte, so these casts keep their value.
     */
    public static final byte byteCode1 = (byte) 1;
    public static final byte byteCode2 = (byte) 2;
    public static final byte byteCode3 = (byte) 3;
    public static final byte byteCode4 = (byte) 4;
    public static final byte byteCode5 = (byte) 5;
    public static final byte byteCode6 = (byte) 6;
    public static final byte byteCode7 = (byte) 7;
    public static final byte byteCode8 = (byte) 8;
    public static final byte byteCode9 = (byte) 9;
    public static final byte byteCode32 = (byte) 32;
    public static final byte byteCode33 = (byte) 33;
    public static final byte byteCode34 = (byte) 34;
    public static final byte byteCode37 = (byte) 37;
    public static final byte byteCode38 = (byte) 38;
    public static final byte byteCode39 = (byte) 39;
    public static final byte byteCode40 = (byte) 40;
    public static final byte byteCode41 = (byte) 41;

    public static final byte byteCode64 = (byte) 64;
    public static final byte byteCode65 = (byte) 65;
    public static final byte byteCode66 = (byte) 66;
    public static final byte byteCode67 = (byte) 67;
    public static final byte byteCode68 = (byte) 68;
    public static final byte byteCode69 = (byte) 69;
    public static final byte byteCode70 = (byte) 70;
    public static final byte byteCode71 = (byte) 71;
    public static final byte byteCode72 = (byte) 72;

    public static final byte byteCode80 = (byte) 80;
    public static final byte byteCode81 = (byte) 81;
    public static final byte byteCode82 = (byte) 82;
    public static final byte byteCode83 = (byte) 83;
    public static final byte byteCode84 = (byte) 84;
    public static final byte byteCode87 = (byte) 87;
    public static final byte byteCode88 = (byte) 88;

    public static final byte byteCode90 = (byte) 90;
    public static final byte byteCode91 = (byte) 91;
    public static final byte byteCode93 = (byte) 93;
    public static final byte byteCode94 = (byte) 94;
    public static final byte byteCode95 = (byte) 95;
    public static final byte byteCode96 = (byte) 96;
    public static final byte byteCode97 = (byte) 97;
    public static final byte byteCode98 = (byte) 98;
    public static final byte byteCode100 = (byte) 100;
    public static final byte byteCode101 = (byte) 101;
    public static final byte byteCode106 = (byte) 106;

    public static final byte byteCode112 = (byte) 112;
    public static final byte byteCode113 = (byte) 113;
    public static final byte byteCode114 = (byte) 114;
    public static final byte byteCode115 = (byte) 115;
    public static final byte byteCode122 = (byte) 122;
    public static final byte byteCode123 = (byte) 123;
    public static final byte byteCode124 = (byte) 124;
    public static final byte byteCode125 = (byte) 125;
    public static final byte byteCode126 = (byte) 126;
    public static final byte byteCode127 = (byte) 127;

    /**
     * Narrowing takes 256 off values from 128 to 255: (byte) 128 is -128 and (byte) 129 is -127,
     * hence the name byteCodeM127.
     */
    public static final byte byteCodeM128 = (byte) 128;
    public static final byte byteCodeM127 = (byte) 129;
    public static final byte byteCodeM126 = (byte) 130;
    public static final byte byteCodeM125 = (byte) 131;
    public static final byte byteCodeM124 = (byte) 132;
    public static final byte byteCodeM123 = (byte) 133;
    public static final byte byteCodeM122 = (byte) 134;
    public static final byte byteCodeM121 = (byte) 135;
    public static final byte byteCodeM120 = (byte) 136;
    public static final byte byteCodeM118 = (byte) 138;
    public static final byte byteCodeM117 = (byte) 139;
    public static final byte byteCodeM115 = (byte) 141;
    public static final byte byteCodeM114 = (byte) 142;
    public static final byte byteCodeM113 = (byte) 143;
    public static final byte byteCodeM112 = (byte) 144;
    public static final byte byteCodeM111 = (byte) 145;
    public static final byte byteCodeM109 = (byte) 147;
    public static final byte byteCodeM106 = (byte) 150;
    public static final byte byteCodeM105 = (byte) 151;

    /**
     * (byte) 187 is 187 - 256 = -69, which matches byteCodeM69.
     */
    public static final byte byteCodeM69 = (byte) 187;
    public static final byte byteCodeM68 = (byte) 188;
    public static final byte byteCodeM64 = (byte) 192;
    public static final byte byteCodeM63 = (byte) 193;
    public static final byte byteCodeM62 = (byte) 194;
    public static final byte byteCodeM57 = (byte) 199;
    public static final byte byteCodeM56 = (byte) 200;
    public static final byte byteCodeM54 = (byte) 202;
    public static final byte byteCodeM48 = (byte) 208;
    public static final byte byteCodeM47 = (byte) 209;
    public static final byte byteCodeM46 = (byte) 210;

    /**
     * (byte) 203 is -53. It is listed after the 208 to 210 group, so this block is not in numeric
     * order.
     */
    public static final byte byteCodeM53 = (byte) 203;

    /**
     * (byte) 224 is -32 and (byte) 233 is -23.
     */
    public static final byte byteCodeM32 = (byte) 224;
    public static final byte byteCodeM31 = (byte) 225;
    public static final byte byteCodeM30 = (byte) 226;
    public static final byte byteCodeM26 = (byte) 230;
    public static final byte byteCodeM25 = (byte) 231;
    public static final byte byteCodeM24 = (byte) 232;
    public static final byte byteCodeM23 = (byte) 233;

    /**
     * Null until set. The debug printers skip a null array, and getPayload returns null until
     * then.
     */
    protected byte[] payload;

    /**
     * Does nothing while payload is null. Otherwise it prints the bytes as hex after the
     * debugPayload1 prefix.
     */
    public void debugPrintPayload() {
        if (this.payload != null) {
            String s = "";
            for (byte b : this.payload) {
                // For a Byte argument, %02x prints the unsigned value, so {1, -128, 16} prints as
                // 018010.
                s += String.format("%02x", b);
            }
            System.out.println("debugPayload1:" + s);
        }
    }

    /**
     * Same formatting as debugPrintPayload, but for any array and with the debugPayload2 prefix. A
     * null argument prints nothing.
     */
    public static void debugPrintBytes(byte[] payload) {
        if (payload != null) {
            String s = "";
            for (byte b : payload) {
                s += String.format("%02x", b);
            }
            System.out.println("debugPayload2:" + s);
        }
    }

    /**
     * Returns the field itself rather than a copy, so writes to the returned array change payload.
     */
    public byte[] getPayload() {
        return this.payload;
    }
}
