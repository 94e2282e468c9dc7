package rogo.iot.module.rogocore.basesdk.utils;

import rogo.iot.module.platform.entity.IoTElmStateBlock;

/**
 * Contract for IR air-conditioner remote state. A single int holds the packed state and an int
 * array holds the unpacked values. IoTElmStateBlock chooses which part is read or written.
 */
public interface IElmStateUtil {
    /**
     * Unpack the state of an IR air conditioner remote.
     *
     * @param elmStateDat State of the irremote ir block
     * @return State of ir Air remote
     */
    int[] getIrAcState(int elmStateDat);

    /**
     * Update the IR AC state integer array with the given state block
     *
     * @param elmStateBlock Ir Remote State Block
     * @param elmStateDat State of ir air remote
     *
     * @return The valible value of ir air remote state
     */
    int[] updateBlock(IoTElmStateBlock elmStateBlock, int[] elmStateDat);

    /**
     * Update the IR AC state integer array with the given state block
     *
     * @param elmStateBlock Ir Remote State Block
     * @param elmStateDat State of ir air remote
     * @param isSetValueForOffPower  Should set value for off power
     *
     * @return The valible value of ir air remote state
     */
    int[] updateBlock(IoTElmStateBlock elmStateBlock, int[] elmStateDat, boolean isSetValueForOffPower);

    /**
     * Read the values of the given state block from the IR AC state
     *
     * @param elmStateBlock Ir Remote State Block
     * @param elmStateDat State of ir air remote
     *
     * @return values of the block
     */
    int[] getBlock(IoTElmStateBlock elmStateBlock, int elmStateDat);

}
