/*
 * Integer connectivity codes; the values jump from 4 to 10 and 20, so they cannot index a dense
 * array.
 */
package rogo.iot.module.rogocore.sdk.define;

/**
 * Connectivity types
 *
 */
public class IoTConnectivity {
    public static final int WIFI_AND_MIX = 1;//all type
    public static final int WIFI = 2;
    public static final int BLUETOOTH = 3;
    public static final int ZIGBEE = 4;
    public static final int WILE = 10;
    public static final int IR = 20;
}
