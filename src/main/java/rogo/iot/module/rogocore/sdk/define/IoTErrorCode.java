/*
 * Integer error codes in two bands, with Bluetooth problems starting at 20 and device-adding
 * problems starting at 50.
 */
package rogo.iot.module.rogocore.sdk.define;

public class IoTErrorCode {

    //bluetooth error
    public static final int BLUETOOTH_ERROR_UNDERFINE = 20;
    public static final int BLUETOOTH_ERROR_MISSING_PERMISSION = 21;
    public static final int BLUETOOTH_ERROR_REQUIRE_TURN_ON = 22;

    //add mesh error
    public static final int ADD_DEVICE_ERROR_UNDERFINE = 50;
    public static final int ADD_MESH_ERROR_NWK_IS_LOADING = 51;
}
