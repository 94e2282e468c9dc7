/*
 * Round-trips the binary frame layout: each test writes a header and a run of tagged blocks with
 * MsgBlockBuilder, reads them back with MsgBlockReader and checks every value. The tests pin down
 * the indexed header fields, the five-byte unindexed header, and how typed readers match blocks by
 * tag. They also show that a read for another tag returns null without consuming the block. Blocks
 * must be read in the order they were written, and past the end the readers give null, 0 or -1.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Frames built by MsgBlockBuilder read back by MsgBlockReader: the layout every device job rests on. */
class MsgBlockFrameTest {

    /**
     * Parses the whole frame from its first byte, header included, unlike setFrame, which is given
     * the body offset.
     */
    private static MsgBlockReader parse(byte[] frame) {
        MsgBlockReader reader = new MsgBlockReader();
        reader.parseFrame(frame);
        return reader;
    }

    @Test
    void headerCarriesTypeRgValueMessageIdAndSenderKey() {
        MsgBlockBuilder builder = new MsgBlockBuilder();
        builder.setKey("0A1B2C3D");
        // 40001 is above 32767, so reading it back unchanged shows the id is kept as an unsigned
        // 16-bit value. setShortValue fills the 16-bit field that getUShort34 reads.
        builder.withHeader((byte) 10, (byte) -62, (byte) -64, 40001).setShortValue(517);
        MsgBlockReader reader = parse(builder.build());

        assertEquals(10, reader.getDeviceType());
        assertEquals(-62, reader.getRgType());
        assertEquals(-64, reader.getRgNumber());
        assertEquals(517, reader.getUShort34());
        assertEquals(40001, reader.getMsgId());
        // A key given in upper case comes back in lower case.
        assertEquals("0a1b2c3d", reader.getSenderKey());
        // getBlockType is expected to report 13 for this header, apart from the 10 that
        // getDeviceType returns.
        assertEquals(13, reader.getBlockType());
        // A header with no blocks after it leaves nothing to read.
        assertEquals(0, reader.remainingCount());
    }

    @Test
    void setFrameStartsReadingAfterTheSenderKey() {
        MsgBlockBuilder builder = new MsgBlockBuilder();
        builder.setKey("a1b2c3");
        builder.withHeaderIndex((byte) 14, (byte) 0, (byte) 0, 7);
        builder.addHexString("beef");
        byte[] frame = builder.build();

        MsgBlockReader reader = new MsgBlockReader();
        // Byte 10 is taken as the sender key's length, so the body starts 11 plus that many bytes
        // in. The key and message id are passed as arguments rather than parsed.
        reader.setFrame("a1b2c3", 7, 11 + frame[10], frame);
        assertEquals("beef", reader.readTag1Str());
        assertEquals(7, reader.getMsgId());
    }

    @Test
    void unindexedHeaderIsFiveBytesWithTheBodyAfterIt() {
        MsgBlockBuilder builder = new MsgBlockBuilder();
        // setIntValues(0, 3) supplies bytes 3 and 4 of the five-byte header, as the assertion on
        // the first five bytes shows.
        builder.withHeader((byte) 9, (byte) 1, (byte) 0).setIntValues(0, 3);
        builder.addSignedIntList(1, 100);
        byte[] frame = builder.build();
        assertArrayEquals(new byte[]{9, 1, 0, 0, 3}, java.util.Arrays.copyOf(frame, 5));

        MsgBlockReader reader = new MsgBlockReader();
        // parseUnindexedFrame expects the short header, so the first block is found right after
        // byte 4.
        reader.parseUnindexedFrame(frame);
        assertArrayEquals(new int[]{1, 100}, reader.readTag128Ints());
    }

    @Test
    void taggedStringsReadBackAndAnAbsentTagReadsNull() {
        MsgBlockBuilder builder = new MsgBlockBuilder();
        builder.withHeaderIndex((byte) 13, (byte) 4, (byte) 2, 1);
        // Mixed-case hex comes back lower-cased, as "00abcd".
        builder.addHexString("00ABcd");
        builder.addString("Living room");
        builder.addPlainString("Model X");
        builder.addUuidBytes("123e4567-e89b-12d3-a456-426614174000");
        builder.addHexBytes("0102");
        builder.addByteArray((byte) 3, true, "Spotify Name".getBytes());
        MsgBlockReader reader = parse(builder.build());

        assertEquals("00abcd", reader.readTag1Str());
        // A reader for a different tag returns null and leaves the block in place, so the
        // following readTag2Str still sees it.
        assertNull(reader.readTag4Str());
        assertEquals("Living room", reader.readTag2Str());
        assertEquals("Model X", reader.readTag4Str());
        // The UUID is written as bytes and read back in the dashed 8-4-4-4-12 form.
        assertEquals("123e4567-e89b-12d3-a456-426614174000", reader.readTagAnyStr());
        assertEquals("0102", reader.readIdStr());
        assertEquals("Spotify Name", reader.readTag3Str());
        // At the end of the frame a tagged string read returns null.
        assertNull(reader.readTag1Str());
    }

    @Test
    void intArraysAndSingleValuesReadBackByTag() {
        MsgBlockBuilder builder = new MsgBlockBuilder();
        builder.withHeaderIndex((byte) 13, (byte) 1, (byte) 8, 1);
        builder.addCodedShort(300);
        builder.addShortValue(12);
        builder.addTextValue("on");
        builder.addIntPair(300, 2);
        // 46080 and 65535 round-trip unchanged, so values above 32767 are not read back as
        // negative shorts.
        builder.addSignedIntList(46080, 1, 65535);
        MsgBlockReader reader = parse(builder.build());

        assertEquals(300, reader.readEid());
        assertEquals(12, reader.readFeatureId());
        assertEquals("on", reader.readFeatureValue());
        assertArrayEquals(new int[]{300, 2}, reader.readTag65Ints());
        assertArrayEquals(new int[]{46080, 1, 65535}, reader.readTag128Ints());
        // Past the last block, the int-array reader gives null, readEid gives 0 and readFeatureId
        // gives -1. Callers must check for these defaults, since no exception is thrown.
        assertNull(reader.readTag128Ints());
        assertEquals(0, reader.readEid());
        assertEquals(-1, reader.readFeatureId());
    }

    @Test
    void lenReadersTakeTheNextBlockWhateverItsTagAndStopAtTheEnd() {
        MsgBlockBuilder builder = new MsgBlockBuilder();
        builder.withHeaderIndex((byte) 13, (byte) 15, (byte) -3, 1);
        builder.addString("v1.2");
        builder.addTag98Hex("a0b1");
        builder.addTag144Text("assets-7");
        builder.addShortField(42);
        MsgBlockReader reader = parse(builder.build());

        // The length readers do not check the tag: each one takes the next block, whichever
        // builder method wrote it.
        assertEquals("v1.2", reader.readLenStr());
        assertEquals("a0b1", reader.readLenHexStr());
        assertArrayEquals("assets-7".getBytes(), reader.readLenBytes());
        assertEquals(42, reader.readShortLenBytesCount());
        // Once the blocks run out, they return null or 0.
        assertNull(reader.readLenStr());
        assertNull(reader.readLenHexStr());
        assertEquals(0, reader.readShortLenBytesCount());
    }

    @Test
    void triggerCommandReadsBackInItsBlockOrder() {
        MsgBlockBuilder builder = new MsgBlockBuilder();
        builder.withHeaderIndex((byte) 10, (byte) 11, (byte) 6, 9);
        // Each int of the pair is split into two 16-bit halves, high half first. 0x00010002 reads
        // back as 1, 2, so the pair gives {1, 2, 3, 4}.
        builder.addTriggerPair(0x00010002, 0x00030004);
        builder.addTriggerBody(0, 21, 2, 1, 300, 1, 3, 5);
        builder.addSignedIntList(46080, 1);
        builder.addTriggerExt(2, 4);
        builder.addSignedIntList(46081, 0);
        builder.addDeviceIds(301, 300, 2);
        builder.addTimeCfg(new int[]{480, 1020});
        builder.addTimeJob(new int[]{1, 2, 3});
        MsgBlockReader reader = parse(builder.build());

        // Blocks are read strictly in the order written, with the tag-128 lists interleaved
        // between the trigger blocks.
        assertArrayEquals(new int[]{1, 2, 3, 4}, reader.readTag95Ints());
        assertArrayEquals(new int[]{0, 21, 2, 1, 300, 1, 3, 5}, reader.readTag82Ints());
        assertArrayEquals(new int[]{46080, 1}, reader.readTag128Ints());
        assertArrayEquals(new int[]{2, 4}, reader.readTag83Ints());
        assertArrayEquals(new int[]{46081, 0}, reader.readTag128Ints());
        assertArrayEquals(new int[]{301, 300, 2}, reader.readTag84Ints());
        assertArrayEquals(new int[]{480, 1020}, reader.readTag125Ints());
        assertArrayEquals(new int[]{1, 2, 3}, reader.readTag126Ints());
    }

    @Test
    void deviceAndSmartCommandBlocksReadBackByTag() {
        MsgBlockBuilder builder = new MsgBlockBuilder();
        builder.withHeaderIndex((byte) 10, (byte) 4, (byte) 5, 3);
        builder.addDeviceInfo(300, 0, 2, 7, 11, 4, 2, 49153);
        // addDeviceAndGroup and addTag67Ints both produce tag-67 blocks, which are read one at a
        // time in order.
        builder.addDeviceAndGroup(300, 49153);
        builder.addTag67Ints(49154);
        builder.addTargetCmds(21, 300, 300, 2, 0, 1);
        // addTargetCmds and addSmartState both write tag-81 blocks of different lengths, and the
        // reader returns whatever length was stored.
        builder.addSmartState(21, 300);
        builder.addIntQuintet(300, 10, 20, 15, 30);
        MsgBlockReader reader = parse(builder.build());

        assertArrayEquals(new int[]{300, 0, 2, 7, 11, 4, 2, 49153}, reader.readTag70Ints());
        assertArrayEquals(new int[]{300, 49153}, reader.readTag67Ints());
        assertArrayEquals(new int[]{49154}, reader.readTag67Ints());
        assertArrayEquals(new int[]{21, 300, 300, 2, 0, 1}, reader.readTag81Ints());
        assertArrayEquals(new int[]{21, 300}, reader.readTag81Ints());
        assertArrayEquals(new int[]{300, 10, 20, 15, 30}, reader.readTag69Ints());
    }
}
