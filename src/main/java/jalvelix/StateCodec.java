/*
 * Helpers for element state blocks. One splits a 16-bit state value into four numbers, and the
 * others write state arrays into a block's states map, keyed by each array's first element, and
 * read them back.
 */
package jalvelix;

import java.util.Arrays;

import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.utils.ByteUtil;

public class StateCodec {
	/**
	 * Reads the 16-character binary string of bits by position: position 0 sets the first entry to
	 * 1 or 0, positions 1-3, 4-7 and 8-10 are each passed to ByteUtil.getUShort, and positions
	 * 11-15 are not read.
	 */
	public static int[] decodeStateBits(int bits) {
		int[] dataArray = new int[4];

		String binary16 = ByteUtil.getBinary(bits, 16);
		String powerStr = "" + binary16.charAt(0);
		String brightStr = "" + binary16.charAt(1) + binary16.charAt(2) + binary16.charAt(3);
		String colorTempStr = "" + binary16.charAt(4) + binary16.charAt(5) + binary16.charAt(6) + binary16.charAt(7);
		String colorSatStr = "" + binary16.charAt(8) + binary16.charAt(9) + binary16.charAt(10);

		dataArray[0] = powerStr.equals("1") ? 1 : 0;
		dataArray[1] = ByteUtil.getUShort(brightStr);
		dataArray[2] = ByteUtil.getUShort(colorTempStr);
		dataArray[3] = ByteUtil.getUShort(colorSatStr);

		return dataArray;
	}

	/**
	 * Same as putStatesWithFlag with the flag turned on.
	 */
	public static int[] putStates(IoTElmStateBlock stateBlock, int[] states) {
		return putStatesWithFlag(stateBlock, states, true);
	}

	/**
	 * Stores the array under the key states[0], so the first element names the state kind. A null
	 * block returns null and stores nothing, and an empty states array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] putStatesWithFlag(IoTElmStateBlock stateBlock, int[] states, boolean flagOnline) {
		if (stateBlock != null) {
			stateBlock.getStatesNotNull().put(states[0], states);
			if (states[0] == 30) // dim and kelvin both: what 28 (dim) and 29 (kelvin) held is older
				stateBlock.getStates().keySet().removeAll(Arrays.asList(28, 29));
			// When the flag is set, key 1 is set to {1, 1}, replacing any earlier entry.
			if (flagOnline) {
				stateBlock.getStates().put(1, new int[]{1, 1});
			}
			return states;
		} else return null;
	}

	/**
	 * Casts the stored value to int[]. A null stateBlock throws NullPointerException here, because
	 * there is no null check as in putStatesWithFlag.
	 */
	public static int[] getStateByKey(IoTElmStateBlock stateBlock, int key) {
		return (int[]) stateBlock.getStatesNotNull().get(key);
	}
}
