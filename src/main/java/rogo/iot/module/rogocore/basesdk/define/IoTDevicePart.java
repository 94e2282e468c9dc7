/*
 * Integer codes for the kind of hardware part on a device, grouped in ranges: lighting at 0x01,
 * buttons at 0x0A–0x0B, relays and button-relay combinations at 0x14–0x16, knobs at 0x1E–0x20, a
 * touch screen at 0x40 and sensors at 0x80–0x89.
 */
package rogo.iot.module.rogocore.basesdk.define;

public class IoTDevicePart {
	/**
	 * Zero marks a part with no defined type.
	 */
	public static final int NON_DEFINE = 0x00;

	public static final int LIGHTING            = 0x01;

	public static final int BUTTON_TOUCH        = 0x0A;
	public static final int BUTTON_MECHANIC     = 0x0B;

	public static final int RELAY               = 0x14;
	public static final int BUTTON_TOUCH_RELAY  = 0x15;
	public static final int BUTTON_MECHANIC_RELAY  = 0x16;

	public static final int KNOB                = 0x1E;

	public static final int KNOB_WITH_TOUCH     = 0x1F;
	public static final int KNOB_WITH_BUTTON    = 0x20;

	public static final int SCREEN_TOUCH        = 0x40;

	/**
	 * Every sensor code here lies in 0x80–0x89, so each has bit 0x80 set, which no non-sensor code
	 * in this class has.
	 */
	public static final int SENSOR                      = 0x80;
	public static final int SENSOR_TEMP_HUMID           = 0x81;
	public static final int SENSOR_TEMP                 = 0x82;
	public static final int SENSOR_HUMID                = 0x83;
	public static final int SENSOR_DUST                	= 0x84;
	public static final int SENSOR_DOOR                 = 0x85;
	public static final int SENSOR_MOTION_LUX           = 0x86;
	public static final int SENSOR_MOTION               = 0x87;
	public static final int SENSOR_LUX                  = 0x88;
	public static final int SENSOR_PRESENCE             = 0x89;
}
