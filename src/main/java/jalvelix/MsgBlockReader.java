package jalvelix;

import rogo.iot.module.utils.ByteUtil;

public class MsgBlockReader extends MsgBlockReader2 {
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
            switch (buffer[9]) {
                case 13:
                case 15:
                case 16:
                    return true;
            }
        return false;
    }

    public void parseFrame(byte[] data) {
        totalLength = data.length;
        buffer = data;
        if (totalLength < 11)
            throw new IllegalArgumentException("frame too short: " + totalLength);
        // bytes 7-8 hold the message id, byte 10 the length of the hex id that follows
        msgId = ByteUtil.getUShort(buffer[7], buffer[8]);
        int len = ByteUtil.getUByte2Int(buffer[10]);
        readPos = 11;
        len = Math.max(0, Math.min(len, totalLength - readPos));
        hexId = "";
        for (int i = 0; i < len; i++) {
            hexId += ByteUtil.byteToHex(buffer[readPos]);
            readPos++;
        }
        remaining = totalLength - readPos;
        parsed = true;
    }

    public void bytesToInt(byte[] data) {
        totalLength = data.length;
        buffer = data;
        readPos = 5;
        remaining = totalLength - readPos;
        parsed = false;
    }

    public void setFrame(String hexId, int msgId, int readPos, byte[] buffer) {
        parsed = msgId != -1;
        totalLength = buffer.length;
        this.buffer = buffer;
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

    public String readLenIntArray() {
        return hexId;
    }

    public byte readLenIntArrayByte() {
        return buffer[0];
    }

    public byte readLenBytesLongByte() {
        return buffer[1];
    }

    public byte readLenLongsByte() {
        return buffer[2];
    }

    public byte readShortLenBytes() {
        if (parsed)
            return buffer[9];
        return 0;
    }

    public byte getByte3() {
        return buffer[3];
    }

    public int getByte3Unsigned() {
        return ByteUtil.getUByte2Int(getByte3());
    }

    public byte getByte4() {
        return buffer[4];
    }

    public int getByte4Unsigned() {
        return ByteUtil.getUByte2Int(getByte4());
    }

    public int getUShort34() {
        return ByteUtil.getUShort(buffer[3], buffer[4]);
    }
}
