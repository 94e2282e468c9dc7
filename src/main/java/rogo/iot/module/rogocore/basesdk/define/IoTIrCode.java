/*
 * Integer key codes for infrared remote commands. Digits, power, channel, volume, navigation and
 * playback keys take 0–32. Fan and air-conditioner style functions take 60–68, and three level
 * values take 256–258, which leaves 33–59 and 69–255 with no constant. Each code is a distinct
 * int, so callers can switch on them directly.
 */
package rogo.iot.module.rogocore.basesdk.define;

public class IoTIrCode {
	/**
	 * Each digit key's code equals the digit itself: NUM_7 is 7, so a digit d maps to code d
	 * without a lookup.
	 */
	public static final int NUM_0 				= 0;
	public static final int NUM_1 				= 1;
	public static final int NUM_2 				= 2;
	public static final int NUM_3 				= 3;
	public static final int NUM_4 				= 4;
	public static final int NUM_5 				= 5;
	public static final int NUM_6 				= 6;
	public static final int NUM_7 				= 7;
	public static final int NUM_8 				= 8;
	public static final int NUM_9 				= 9;
	/**
	 * POWER, POWER_ON and POWER_OFF are three separate codes.
	 */
	public static final int POWER 				= 10;
	public static final int POWER_ON			= 11;
	public static final int POWER_OFF			= 12;

	public static final int CHANNEL_UP 			= 13;
	public static final int CHANNEL_DOWN 		= 14;
	public static final int CHANNEL_LIST 		= 15;
	public static final int VOL_UP 				= 16;
	public static final int VOL_DOWN			= 17;
	public static final int MUTE 				= 18;
	public static final int OK 					= 19;
	public static final int UP 					= 20;
	public static final int DOWN 				= 21;
	public static final int LEFT 				= 22;
	public static final int RIGHT 				= 23;
	public static final int MENU 				= 24;
	public static final int BACK 				= 25;
	public static final int HOME 				= 26;
	public static final int EXIT 				= 27;
	public static final int INPUT 				= 28;
	public static final int PLAY 				= 29;
	public static final int STOP 				= 30;
	public static final int PAUSE 				= 31;
	public static final int MODE 				= 32;

	/**
	 * This block starts at 60, not 33, so values 33 to 59 have no named key.
	 */
	public static final int SLEEP 				= 60;
	public static final int SWING 				= 61;
	public static final int SWING_MODE 			= 62;
	public static final int FAN_SPEED 			= 63;
	public static final int FAN_SPEED_UP 		= 64;
	public static final int FAN_SPEED_DOWN 		= 65;
	public static final int TIMING 				= 66;
	public static final int ANION_AC 			= 67;
	public static final int INSECT_REPELLENT 	= 68;

	/**
	 * These three values are above 255, so none of them fits in one unsigned byte, unlike every
	 * other code here.
	 */
	public static final int LOW 			    = 256;
	public static final int MEDIUM 			    = 257;
	public static final int HIGH 			    = 258;
}
