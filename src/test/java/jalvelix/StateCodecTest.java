package jalvelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.entity.IoTElmStateBlock;

/** How an element keeps the states reported or sent for it: one array per attribute, keyed by its first value. */
class StateCodecTest {

    @Test
    void aStateReplacesOnlyTheArrayOfItsAttribute() {
        // Stores a state array under its first value, so {1, 0} replaces {1, 1} but leaves {30,
        // ...} alone.
        IoTElmStateBlock block = new IoTElmStateBlock("00020001", 1, 1);
        StateCodec.putStatesWithFlag(block, new int[]{1, 1}, false);
        StateCodec.putStatesWithFlag(block, new int[]{30, 600, 3000}, false);
        // The array just stored is also the return value.
        int[] stored = StateCodec.putStatesWithFlag(block, new int[]{1, 0}, false);

        assertArrayEquals(new int[]{1, 0}, stored);
        assertArrayEquals(new int[]{1, 0}, StateCodec.getStateByKey(block, 1));
        assertArrayEquals(new int[]{30, 600, 3000}, StateCodec.getStateByKey(block, 30));
        // getDim and getKelvin read 600 and 3000, the second and third values of the array keyed
        // 30.
        assertEquals(600, block.getDim());
        assertEquals(3000, block.getKelvin());
        // A null block gives null.
        assertNull(StateCodec.putStatesWithFlag(null, new int[]{1, 1}, false));
    }
}
