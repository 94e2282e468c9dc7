/*
 * Holds seven byte constants with the consecutive values 0x09 through 0x0F, code1 to code7, which
 * Java inlines into the classes that use them.
 */
package jalvelix;

public class ModeCodes {
    public static final byte code1 = (byte)0x09;
    public static final byte code2 = (byte)0x0A;
    public static final byte code3 = (byte)0x0B;
    public static final byte code4 = (byte)0x0C;
    public static final byte code5 = (byte)0x0D;
    public static final byte code6 = (byte)0x0E;
    public static final byte code7 = (byte)0x0F;
}
