/*
 * Holds byte constants between 0x00 and 0x22, so every value is positive and compares directly
 * with an int without masking.
 */
package jalvelix;

public class StatusCodes2 {
    public static final byte code1 = 0x00;
    public static final byte code2 = 0x01;
    public static final byte code3 = 0x0D;
    /**
     * code4 and code5 both hold 0x0E, so they compare equal, and one switch cannot list both as
     * case labels.
     */
    public static final byte code4 = 0x0E;
    public static final byte code5 = 0x0E;
    public static final byte code6 = 0x0F;

    public static final byte code7 = 0x10;
    public static final byte code8 = 0x11;
    public static final byte code9 = 0x12;
    public static final byte code10 = 0x13;
    public static final byte code11 = 0x14;
    public static final byte code12 = 0x15;
    public static final byte code13 = 0x16;
    public static final byte code14 = 0x17;
    public static final byte code15 = 0x20;
    public static final byte code16 = 0x21;
    public static final byte code17 = 0x22;
}
