package jalvelix;

/**
 * How a device was set up ({@code IoTDevice.setCdev}). IR_REMOTE is 11: the cloud code drops a deleted device's IR
 * remote when {@code getCdev() == 11}.
 */
public class CdevType {
    public static final int WITH_MAC = 1;
    public static final int WITHOUT_MAC = 2;
    public static final int CAMERA = 3;
    public static final int WILE_DIRECT = 4;
    public static final int ZIGBEE = 5;
    public static final int RF_OWN_MAC = 6;
    public static final int RF_DERIVED_MAC = 7;
    public static final int IR_REMOTE = 11;
}
