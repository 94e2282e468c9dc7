/*
 * Holds one-byte tag constants for MsgBlockBuilderBase, which writes each as the first byte of a
 * block. addHexString, addUuidString, addPlainString, addBytes, addHexBytes, addHexStrings,
 * addTag192Hex and addTag193Hex take their tags from here, while most other tags there are written
 * as literals.
 */
package jalvelix;

public class MessageTypes {
    public static final byte HEX_STRING_TYPE = 0x01;
    public static final byte UUID_STRING_TYPE = 0x03;
    public static final byte TEXT_TYPE = 0x04;
    public static final byte RAW_TYPE_11 = 0x0B;

    public static final byte DATA_TYPE_15 = 0x0F;
    public static final byte BYTES_TYPE = 0x20;

    /**
     * Values above 0x7F need the (byte) cast because Java bytes are signed; 0xBC is stored as -68
     * but still goes out as the bit pattern BC.
     */
    public static final byte HEX_LIST_TYPE = (byte) 0xBC;
    public static final byte HEX_CTRL_TYPE_A = (byte) 0xC0;
    public static final byte HEX_CTRL_TYPE_B = (byte) 0xC1;

    public static final byte TEXT_CTRL_TYPE_A = (byte) 0xC2;
    public static final byte TEXT_CTRL_TYPE_B = (byte) 0xC3;
    public static final byte TEXT_CTRL_TYPE_C = (byte) 0xC4;
    public static final byte TEXT_CTRL_TYPE_D = (byte) 0xC5;
    public static final byte TEXT_CTRL_TYPE_E = (byte) 0xC6;
    public static final byte TEXT_CTRL_TYPE_F = (byte) 0xC7;
    public static final byte CTRL_TYPE_G = (byte) 0xCB;

    public static final byte CTRL_TYPE_H = (byte) 0xF0;

    public static final byte CTRL_TYPE_I = (byte) 0xFD;

    public static final byte CTRL_TYPE_J = (byte) 0xFE;

    public static final byte CTRL_TYPE_K = (byte) 0xFF;
}
