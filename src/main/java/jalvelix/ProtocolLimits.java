/*
 * Two int constants: protocolVersion is 2 and maxPayloadByte is 255, the largest unsigned byte
 * value.
 */
package jalvelix;

public class ProtocolLimits {
    public static final int protocolVersion = 2;
    public static final int maxPayloadByte = 255;
}
