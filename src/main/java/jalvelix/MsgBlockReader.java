package jalvelix;

import rogo.iot.module.utils.ByteUtil;

/**
 * Reads frames in two layouts. Indexed frames carry a message id and a hex sender key at fixed
 * offsets; unindexed frames have their body starting at byte 5.
 */
public class MsgBlockReader extends MsgBlockReaderBase {
    private final String tag = "MsgBlockReader";
    private int msgId;
    private String hexId;
    private int totalLength;
    private boolean parsed;

    public MsgBlockReader() {
        parsed = true;
    }

    public boolean readLenBytesLong() {
        if (parsed)
            switch (payload[9]) {
                case 13:
                case 15:
                case 16:
                    return true;
            }
        return false;
    }

    public void parseFrame(byte[] data) {
        totalLength = data.length;
        payload = data;
        if (totalLength < 11)
            throw new IllegalArgumentException("frame too short: " + totalLength);
        // bytes 7-8 hold the message id, byte 10 the length of the hex id that follows
        msgId = ByteUtil.getUShort(payload[7], payload[8]);
        int len = ByteUtil.getUByte2Int(payload[10]);
        readPos = 11;
        // Clamps the stated key length to the bytes present. A 14-byte frame claiming 8 key bytes
        // yields 3 bytes, 6 hex chars, and remaining 0.
        len = Math.max(0, Math.min(len, totalLength - readPos));
        hexId = "";
        for (int i = 0; i < len; i++) {
            hexId += ByteUtil.byteToHex(payload[readPos]);
            readPos++;
        }
        remaining = totalLength - readPos;
        parsed = true;
    }

    public void parseUnindexedFrame(byte[] data) {
        totalLength = data.length;
        payload = data;
        // No length check here, so a frame shorter than 5 bytes leaves remaining negative.
        readPos = 5;
        remaining = totalLength - readPos;
        parsed = false;
    }

    public void setFrame(String hexId, int msgId, int readPos, byte[] buffer) {
        // A msgId of -1 marks the frame as unindexed. The readPos and hexId arguments are then
        // ignored, and getMsgId and getSenderKey return 0 and "".
        parsed = msgId != -1;
        totalLength = buffer.length;
        payload = buffer;
        this.msgId = msgId;
        if (parsed) {
            this.readPos = readPos;
            this.hexId = hexId;
        } else
            this.readPos = 5;
        remaining = totalLength - this.readPos;

    }

    public int getMsgId() {
        if (parsed)
            return msgId;
        return 0;
    }

    public String getSenderKey() {
        if (parsed)
            return hexId;
        return "";
    }

    public byte getDeviceType() {
        // Bytes 0 to 4 are read in both layouts without a bounds check, so a frame needs at least
        // 5 bytes.
        return payload[0];
    }

    public byte getRgType() {
        return payload[1];
    }

    public byte getRgNumber() {
        return payload[2];
    }

    public byte getBlockType() {
        if (parsed)
            return payload[9];
        return 0;
    }

    public byte getByte3() {
        return payload[3];
    }

    public int getByte3Unsigned() {
        return ByteUtil.getUByte2Int(getByte3());
    }

    public byte getByte4() {
        return payload[4];
    }

    public int getByte4Unsigned() {
        return ByteUtil.getUByte2Int(getByte4());
    }

    /** The element id of the frame's object (tag 0x40, as {@code addCodedShort} writes it); 0 when absent. */
    public int readEid() {
        return readTag64Int();
    }

    /** A device or object id: hex (tag 1) or hex/uuid/string (tags 32-34). */
    public String readIdStr() {
        return peekTag() == 1 ? readTag1Str() : readTagAnyStr();
    }

    /** The feature id (tag 0x26, as {@code addShortValue} writes it); -1 when absent. */
    public int readFeatureId() {
        return readTag38Int();
    }

    /** The feature's value (tag 0x27, as {@code addTextValue} writes it). */
    public String readFeatureValue() {
        return readTag39Str();
    }

    /** Reads the next feature's id into the entity; false when no feature follows. */
    public boolean readFeatureEntity(FeatureEntityRecord entity) {
        int id = readFeatureId();
        // Only the value -1 means no feature follows; any other id, including 0, is stored.
        if (id == -1)
            return false;
        entity.setId(id);
        return true;
    }

    public int getUShort34() {
        // Combines bytes 3 and 4, the same bytes getByte3 and getByte4 return.
        return ByteUtil.getUShort(payload[3], payload[4]);
    }
}
