/*
 * Generic scan states. Values 3 to 5 have no constant here.
 */
package rogo.iot.module.rogocore.basesdk.define;

public class IoTScanningGenericState {
    public static final int NONE = 0;
    public static final int SCANNING = 1;
    public static final int SCANNING_STOP = 2;
    public static final int SCANNING_ERROR = 6;
}
