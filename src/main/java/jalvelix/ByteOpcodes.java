/*
 * Byte constants for message types and opcodes. Several names share a value: typeNotify and
 * typeNotifyAlt are both 3, every opcodeControl variant is 0x11, and opcodeQuery and opcodeQueryB
 * are both 0x12, so a received byte can't tell those names apart.
 */
package jalvelix;

public class ByteOpcodes {
    public static final byte typeRequest = 1;
    public static final byte typeResponse = 2;
    public static final byte typeNotify = 3;
    public static final byte typeNotifyAlt = 3;

    public static final byte opcodeSetup = 6;

    public static final byte opcodeStatus = 0x10;
    public static final byte opcodeControl = 0x11;
    public static final byte opcodeQuery = 0x12;
    public static final byte opcodeControlB = 0x11;
    public static final byte opcodeControlC = 0x11;
    public static final byte opcodeControlD = 0x11;
    public static final byte opcodeControlE = 0x11;
    public static final byte opcodeQueryB = 0x12;

    public static final byte opcodeReboot = 0x77;
    public static final byte opcodeShutdown = 0x78;
}
