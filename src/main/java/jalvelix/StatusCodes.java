/*
 * Int status and command codes. In hex, commandBase to commandAlt are 0x1000 to 0x1002,
 * commandRead is 0x1300, commandNotify is 0x1303, commandWrite is 0x1307, and commandSpecial is
 * 0x80010001 stored as a signed int.
 */
package jalvelix;

public class StatusCodes {
    public static final int statusNone = 0;
    public static final int statusReady = 2;

    public static final int commandBase = 4096;
    public static final int commandNext = 4097;
    public static final int commandAlt = 4098;

    public static final int commandRead = 4864;
    public static final int commandWrite = 4871;
    public static final int commandNotify = 4867;

    public static final int commandSpecial = -2147418111;
}
