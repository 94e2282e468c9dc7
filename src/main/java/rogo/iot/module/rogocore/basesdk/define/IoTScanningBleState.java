/*
 * Bluetooth scan states, numbered 20 and 21, clear of IoTScanningGenericState's values.
 */
package rogo.iot.module.rogocore.basesdk.define;

public class IoTScanningBleState {
	public static final int BLUETOOTH_DISABLE = 20;
	public static final int BLUETOOTH_REQUIRE_PERMISION = 21;
}
