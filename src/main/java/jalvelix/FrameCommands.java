/*
 * Integer code constants with no methods. As an int, CODE_CONFIRM_SECURE is negative because its
 * top bit is set, so a long holding 0x80010001L is not equal to it.
 */
package jalvelix;

public class FrameCommands {
    public static final int CODE_NONE = 0x00;
    public static final int CODE_ACK = 0x02;
    public static final int CODE_MODEL_START = 0x1000;
    public static final int CODE_MODEL_DATA = 0x1001;
    public static final int CODE_MODEL_END = 0x1002;
    public static final int CODE_KEY_QUERY = 0x1300;
    public static final int CODE_KEY_SET = 0x1307;
    public static final int CODE_NODE_QUERY = 0x1303;
    public static final int CODE_CONFIRM_SECURE = 0x80010001;


}
