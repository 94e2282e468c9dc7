/*
 * Shared int and byte constants with no methods. Some names share a value: OP_ACK_BASE and
 * OP_ACK_ALT are both 0xC0, and each KEY_*_BYTE holds the same low eight bits as its KEY_*_BASE
 * int.
 */
package jalvelix;

public class MeshConstants {
    public static final int FILL_PATTERN_LONG = 0x11111111; // 4 bytes
    public static final int FILL_PATTERN_SHORT = 0x1111; // 2 bytes
    public static final int OP_ACK_BASE = 0xC0;
    public static final int OP_ACK_ALT = 0xC0;
    public static final int OP_ACK_NEXT = 0xC1;
    public static final int OP_ACK_END = 0xC3;
    public static final int OP_ACK_FAIL = 0xC4 ;
    public static final int OP_ACK_RETRY = 0xC5;
    public static final int ADDRESS_GROUP_BASE = 0x02110000;
    public static final int ADDRESS_GROUP_NEXT = 0x02110001;
    public static final int OP_VERSION = 0x0211;
    /**
     * The cast makes this byte negative (-32). A byte read from data compares equal to
     * KEY_PREFIX_BYTE, but it matches KEY_PREFIX_BASE only after masking with 0xFF, because the
     * unmasked byte widens to -32, not 224.
     */
    public static final byte   KEY_PREFIX_BYTE = (byte)0xe0;
    public static final int    KEY_PREFIX_BASE = 0xe0;
    /**
     * Same pattern: equal to KEY_SUFFIX_BASE only when the byte is compared after masking with
     * 0xFF.
     */
    public static final byte   KEY_SUFFIX_BYTE = (byte)0xe1;

    public static final int    KEY_SUFFIX_BASE = 0xe1;
    public static final int    KEY_INDEX_ONE = 0xe2;
    public static final int    KEY_INDEX_TWO = 0xe3;
    public static final int    KEY_INDEX_THREE = 0xe4;
    public static final int    KEY_INDEX_FOUR = 0xe5;
    public static final int    KEY_INDEX_FIVE = 0xe6;

    public static final int FEATURE_FLAGS = 0x10001;
    public static final int PROTOCOL_MAGIC = 0x02E50001;
    public static final int     MODEL_ID = 0x02E5;


}
