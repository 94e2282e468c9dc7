/*
 * Round-trips the byte builder through the reader and checks ByteUtil conversions: length-prefixed
 * strings and hex, short arrays, big-endian numbers, signed and unsigned reads, hex text, and
 * packing bytes into 16-bit shorts.
 */
package rogo.iot.module.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ByteReaderWriterTest {

    /**
     * The reader has to be given its data with init before any read.
     */
    private static ByteReaderUtil reader(byte[] data) {
        ByteReaderUtil r = new ByteReaderUtil();
        r.init(data);
        return r;
    }

    @Test
    void stringsAndHexRoundTripWithNullAsEmptyField() {
        ByteBuilderUtil w = new ByteBuilderUtil(2);
        w.addStringWithShortSize("Đèn phòng khách", true, true);
        // null is written as a zero-length field and read back as null; the bytes appear below as
        // {0, 0}.
        w.addStringWithShortSize(null, true, true);
        w.addHexWithShortSize("A1b2C3", true);
        w.addHexWithShortSize(null, true);
        w.addHexWithByteSize("00ff", false);
        ByteReaderUtil r = reader(w.build());
        assertEquals("Đèn phòng khách", r.readStringWithShortSize(true));
        assertNull(r.readStringWithShortSize(true));
        // Hex is written from mixed case and read back lower-case.
        assertEquals("a1b2c3", r.readHexWithShortSize());
        assertNull(r.readHexWithShortSize());
        assertEquals("00ff", r.readHexWithByteSize());
        // reset discards the earlier fields, so build holds only the next one.
        w.reset();
        w.addStringWithShortSize(null, true, true);
        assertArrayEquals(new byte[]{0, 0}, w.build());
    }

    @Test
    void shortArraysArePrefixedWithTheirByteLength() {
        ByteBuilderUtil w = new ByteBuilderUtil(0);
        w.addShortArrayByteSize(new int[]{1, 0xffff});
        byte[] data = w.build();
        // The prefix counts bytes, not shorts: 2 shorts give 4, then 1 → 0, 1 and 0xffff → -1, -1.
        assertArrayEquals(new byte[]{4, 0, 1, -1, -1}, data);
        assertArrayEquals(new int[]{1, 0xffff}, reader(data).readShortsWithByteSize());
        // Here the prefix is a short {0, 2} giving the byte count, followed by one short 0x1234.
        assertArrayEquals(new int[]{0x1234}, reader(new byte[]{0, 2, 0x12, 0x34}).readShortsWithShortSize());
    }

    @Test
    void numbersAreBigEndian() {
        ByteBuilderUtil w = new ByteBuilderUtil(4);
        w.addShort(0x0102);
        w.addInt(0x03040506);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, w.build());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, ByteUtil.intToBytes(0x01020304));
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 1, 2}, ByteUtil.longToBytes(0x0102L));
        assertEquals(0x0102, ByteUtil.getUShort(ByteUtil.getUShortB0(0x0102), ByteUtil.getUShortB1(0x0102)));
        // The first short goes in the high half: (7 << 16) | 8.
        assertEquals(0x00070008, ByteUtil.combineShortToInt(7, 8));
        assertArrayEquals(new int[]{7, 8}, ByteUtil.intToShort(0x00070008));
    }

    @Test
    void unsignedAndSignedReads() {
        ByteReaderUtil r = reader(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1});
        // Each read advances: 1 + 1 + 2 + 4 bytes use all eight 0xff bytes, with readByte and
        // readInt signed and readByteInt and readShort unsigned.
        assertEquals(-1, r.readByte());
        assertEquals(0xff, r.readByteInt());
        assertEquals(0xffff, r.readShort());
        assertEquals(-1, r.readInt());
        assertEquals(0xff, ByteUtil.getUByte2Int((byte) -1));
        assertEquals(-1, ByteUtil.bytesToInt(new byte[]{-1, -1, -1, -1}));
        assertEquals("11111111", ByteUtil.getBinary((byte) -1));
        // 13 is binary 1101, and only its low 3 bits are kept: "101".
        assertEquals("101", ByteUtil.getBinary(13, 3));
    }

    @Test
    void builderOutputSurvivesTheShortArrayTransport() {
        ByteBuilderUtil w = new ByteBuilderUtil(8);
        w.addShort(7);
        w.addStringWithShortSize("abc", true, true);
        int[] shorts = ByteUtil.bytesToShortArrays(w.build());
        // The 7 bytes 0,7 | 0,3 | a,b,c are an odd count, so the last short is padded with a zero
        // byte: 0x6300.
        assertArrayEquals(new int[]{7, 3, 0x6162, 0x6300}, shorts);
        ByteReaderUtil r = reader(ByteUtil.shortToBytes(shorts));
        // Skips the leading short 7; the padding byte sits after the string and is never read.
        r.skip(2);
        assertEquals("abc", r.readStringWithShortSize(true));
    }

    @Test
    void hexIsLowerCaseAndParsingIgnoresCaseAndRejectsBadInput() {
        assertEquals("0aff", ByteUtil.bytesToHex(new byte[]{10, -1}));
        // Only the low 16 bits of 0x10aff are printed.
        assertEquals("0aff", ByteUtil.getShortHex(0x10aff));
        assertArrayEquals(new byte[]{10, -1}, ByteUtil.hexToBytes("0AfF"));
        // Odd length, non-hex characters and null all give null.
        assertNull(ByteUtil.hexToBytes("abc"));
        assertNull(ByteUtil.hexToBytes("zz"));
        assertNull(ByteUtil.hexToBytes(null));
    }
}
