/*
 * Integer ids for third-party services. Assistants take 1–3, and the other services take spaced
 * hex values 0x30, 0x32, 0x40, 0x42 and 0x80.
 */
package rogo.iot.module.rogocore.basesdk.define;

public class IoTService3rdType {
	public static final int GOOGLE_ASSISTANT = 1;
	public static final int ALEXA = 2;
	public static final int OLLI = 3;

	/**
	 * Ids in this group sit two apart, not one, so 0x31 and 0x41 have no constant.
	 */
	public static final int SPOTIFY = 0x30;
	public static final int SOUNDCLOUD = 0x32;
	public static final int FPTCAMERA = 0x40;
	public static final int HANET = 0x42;
	public static final int SMARTTHING = 0x80;
}
