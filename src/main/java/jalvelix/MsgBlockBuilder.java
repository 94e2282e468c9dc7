/*
 * Builds one frame. initHeader lays out a fixed header and sets offset to its end, and the block
 * methods inherited from MsgBlockBuilderBase append after it, so withHeader or withHeaderIndex
 * must be called first. A block index other than -1 gives the indexed header, which also carries
 * the sender key and gets its block type at build time; -1 gives a five-byte header. The set
 * methods overwrite header bytes in place at any time after that.
 */
package jalvelix;

import rogo.iot.module.utils.ByteUtil;

public class MsgBlockBuilder extends MsgBlockBuilderBase {

    private final String builderName = "MsgBlockBuilder";
    private byte blockType;
    /**
     * Read only by initHeader, so setKey changes the next header built, not one already in
     * payload.
     */
    protected byte[] senderKey = new byte[]{0, 1};
    /**
     * Selects the indexed layout; build, buildWithType and setIndex touch bytes 7 to 9 only while
     * this is true.
     */
    private boolean hasIndex = true;

    public MsgBlockBuilder() {
        this.blockType = 13;
    }

    public MsgBlockBuilder(byte blockType) {
        this.blockType = blockType;
    }

    public MsgBlockBuilder(byte blockType, byte[] senderKey) {
        this.blockType = blockType;
        this.senderKey = senderKey;
    }

    public void setKey(byte[] key) {
        senderKey = key;
    }

    /** Sets the sender key (a hex id) that follows the header of indexed frames. */
    public void setKey(String key) {
        senderKey = ByteUtil.hexToBytes(key.replace("-", ""));
    }

    public void setBlockType(byte blockType) {
        this.blockType = blockType;
    }

    public MsgBlockBuilderBase clear() {
        // After clear, setShortValue, setIntValues and setRawValues index past the empty buffer
        // until withHeader builds a header again.
        payload = new byte[]{};
        offset = 0;
        hasIndex = false;
        return this;
    }

    public MsgBlockBuilder withHeaderIndex(byte deviceType, byte rgType, byte rgNumber, int blockIndex) {
        initHeader(deviceType, rgType, rgNumber, blockIndex);
        return this;
    }

    public MsgBlockBuilder withHeader(byte deviceType, byte rgType, byte rgNumber, int blockIndex) {
        return withHeaderIndex(deviceType, rgType, rgNumber, blockIndex);
    }

    public MsgBlockBuilder withHeader(byte deviceType, byte rgType, byte rgNumber) {
        initHeader(deviceType, rgType, rgNumber, -1);
        return this;
    }

    public MsgBlockBuilderBase setShortValue(int value) {
        payload[3] = ByteUtil.getUShortB0(value);
        payload[4] = ByteUtil.getUShortB1(value);
        return this;
    }

    public MsgBlockBuilderBase setIntValues(int blockNum, int actionId) {
        payload[3] = ByteUtil.getUByte(blockNum);
        payload[4] = ByteUtil.getUByte(actionId);
        return this;
    }

    public MsgBlockBuilderBase setRawValues(byte blockNum, byte actionId) {
        payload[3] = blockNum;
        payload[4] = actionId;
        return this;
    }

    public MsgBlockBuilder setIndex(int blockIndex) {
        if (hasIndex) {
            payload[7] = ByteUtil.getUShortB0(blockIndex);
            payload[8] = ByteUtil.getUShortB1(blockIndex);
        }
        return this;
    }

    @Override
    public byte[] build() {
        // Byte 9 exists only in the indexed layout; either way the builder's own buffer is
        // returned, not a copy.
        if (hasIndex) {
            payload[9] = blockType;
            return payload;
        } else {
            return payload;
        }
    }

    public byte[] buildWithType(byte blockType) {
        if (hasIndex) {
            // Only types 13, 15, 16, 17, 18 and 20 are stored; any other value puts 0 in byte 9,
            // and the blockType field is left unchanged.
            switch (blockType) {
                case 13:
                case 15:
                case 16:
                case 17:
                case 18:
                case 20:
                    payload[9] = blockType;
                    break;
                default:
                    payload[9] = 0;
                    break;
            }
            return payload;
        } else {
            return payload;
        }
    }

    private void initHeader(byte deviceType, byte rgType, byte rgNumber, int blockIndex) {
        // Example with the default two-byte key and index 5: payload is 13 bytes, byte 10 holds 2,
        // the key fills bytes 11 and 12, and offset ends at 13. Bytes 5 and 6 keep their zero
        // default.
        hasIndex = (blockIndex != -1);
        if (hasIndex) {
            payload = new byte[11 + senderKey.length];
            payload[3] = 0;
            payload[4] = 0;
            payload[0] = deviceType;
            payload[1] = rgType;
            payload[2] = rgNumber;
            payload[7] = ByteUtil.getUShortB0(blockIndex);
            payload[8] = ByteUtil.getUShortB1(blockIndex);
            payload[10] = ByteUtil.getUByte(senderKey.length);
            offset = 11;
            for (byte b : senderKey) {
                payload[offset] = b;
                offset++;
            }
        } else {
            payload = new byte[]{deviceType, rgType, rgNumber, 0, 0};
            offset = 5;
        }
    }
}
