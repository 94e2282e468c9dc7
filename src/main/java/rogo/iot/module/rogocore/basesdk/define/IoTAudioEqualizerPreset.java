/*
 * Maps an integer equalizer preset id to a five-entry gain array through one switch. Ids 0–10 each
 * pick their own array, and any other id falls back to the NORMAL values.
 */
package rogo.iot.module.rogocore.basesdk.define;

public class IoTAudioEqualizerPreset {

	public static final int CUSTOM = 0;
	public static final int NORMAL = 1;
	public static final int CLASSICAL = 2;
	public static final int DANCE = 3;
	public static final int FLAT = 4;
	public static final int FOLK = 5;
	public static final int HEAVYMETAL = 6;
	public static final int HIPHOP = 7;
	public static final int JAZZ = 8;
	public static final int POP = 9;
	public static final int ROCK = 10;

	/**
	 * CUSTOM starts with the same five values as NORMAL, so picking CUSTOM before any change
	 * sounds like NORMAL.
	 */
	private static final int[] CUSTOM_VAL = {300, 0, 0, 0, 300};
	private static final int[] NORMAL_VAL = {300, 0, 0, 0, 300};
	private static final int[] CLASSICAL_VAL = {500, 300, -200, 400, 400};
	private static final int[] DANCE_VAL = {600, 0, 200, 400, 100};
	private static final int[] FLAT_VAL = {0, 0, 0, 0, 0};
	private static final int[] FOLK_VAL = {300, 0, 0, 200, 100};
	private static final int[] HEAVYMETAL_VAL = {400, 100, 900, 300, 0};
	private static final int[] HIPHOP_VAL = {500, 300, 0, 100, 300};
	private static final int[] JAZZ_VAL = {400, 200, -200, 200, 500};
	private static final int[] POP_VAL = {-100, 200, 500, 100, -200};
	private static final int[] ROCK_VAL = {500, 300, -100, 300, 500};

	/**
	 * The same static array is returned on every call, so writing into the result changes that
	 * preset for every later caller.
	 */
	public static int [] getPresetValue(int id)
	{
		switch (id)
		{
			case CUSTOM:
				return CUSTOM_VAL;
			case NORMAL:
				return NORMAL_VAL;
			case CLASSICAL:
				return CLASSICAL_VAL;
			case DANCE:
				return DANCE_VAL;
			case FLAT:
				return FLAT_VAL;
			case FOLK:
				return FOLK_VAL;
			case HEAVYMETAL:
				return HEAVYMETAL_VAL;
			case HIPHOP:
				return HIPHOP_VAL;
			case JAZZ:
				return JAZZ_VAL;
			case POP:
				return POP_VAL;
			case ROCK:
				return ROCK_VAL;
			// Out-of-range ids such as -1 or 11 land here and get {300, 0, 0, 0, 300}.
			default:
				return NORMAL_VAL;
		}

	}
}
