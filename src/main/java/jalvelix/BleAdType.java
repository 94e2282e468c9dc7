package jalvelix;

/**
 * BLE advertising data type values.
 *
 */
public class BleAdType {
    /** Flags. */
    public static final byte TYPE_FLAGS = 0x01;

    /** Complete list of 16-bit service UUIDs. */
    public static final byte TYPE_UUID16_LIST = 0x03;

    /** Shortened local name. */
    public static final byte TYPE_SHORT_NAME = 0x08;

    /** Complete local name. */
    public static final byte TYPE_COMPLETE_NAME = 0x09;

    /** Service data with a 16-bit service UUID. */
    public static final byte TYPE_SERVICE_DATA16 = 0x16;

    /** Manufacturer specific data. */
    public static final byte TYPE_MANUFACTURER_DATA = (byte) 0xFF;

    /** Always returns null. */
    public byte[] buildAdStructure(int type, byte[] data) {
        return null;
    }
}
