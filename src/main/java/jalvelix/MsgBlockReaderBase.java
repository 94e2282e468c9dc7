/*
 * Decodes a tagged binary frame body held in the inherited payload array, one block at a time,
 * using a cursor (readPos) and a count of unread bytes (remaining) that every read moves together.
 * Each block is a tag byte, a one- or two-byte length, then data. The readTagN methods peek at the
 * tag and, only when it matches, hand off to private helpers that skip the tag, read the length,
 * and then copy, hex-encode or decode the data. A mismatched tag returns null, 0 or false without
 * moving the cursor, so callers can probe optional blocks in the order they occur. On top of
 * these, fillFeatureValues and readFeatureJson loop over name/value block pairs, writing values
 * into annotated fields by reflection or into a ParamSink, and readFeatureInfo decodes a feature
 * description block.
 */
package jalvelix;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTFeatureInfo;
import rogo.iot.module.platform.feature.IoTFeature;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.module.utils.StringUtil;

/** Reads the tagged blocks of a frame body; {@link MsgBlockReader} adds the frame header. */
public abstract class MsgBlockReaderBase extends ProtocolConstants {

    /**
     * Tag passed to ILogR.D for the debug lines written while parameters are read.
     */
    private final String logTag = "MsgBlockReader";
    /**
     * Index in payload of the next unread byte; every read and skip moves it forward by exactly
     * the bytes it consumes.
     */
    protected int readPos;
    /**
     * Count of unread bytes left in the body, decreased in step with readPos; readers test it
     * before touching payload, and a value of 0 or less makes every tag check fail.
     */
    protected int remaining;


    /**
     * Returns the next block's tag without consuming it, or 0 at the end of the body; no reader
     * here accepts 0, so each then returns its empty result.
     */
    public byte peekTag() {
        if (remaining > 0)
            return payload[readPos];
        else
            return 0;
    }

    /**
     * Tag 9 block with a one-byte length, returned as raw bytes.
     */
    public byte[] readTag9Bytes() {
        if (remaining > 0 && peekTag() == 9)
            return readByteLenBytes();
        else
            return null;
    }

    /**
     * -32 is the byte 0xE0; this block type has a two-byte length, and at least two unread bytes
     * are required before the tag is examined.
     */
    public byte[] readTag32Bytes() {
        if (remaining > 1 && peekTag() == -32)
            return readShortLenData();
        else
            return null;
    }

    /**
     * -57 (byte 0xC7) block with a one-byte length, decoded as a string in the platform default
     * charset.
     */
    public String readTag57Str() {
        if (remaining > 1 && peekTag() == -57)
            return readByteLenString();
        else
            return null;
    }

    public String readTag56Str() {
        if (remaining > 1 && peekTag() == -56)
            return readByteLenString();
        else
            return null;
    }

    /**
     * -31 (0xE1) blocks have a two-byte length, so the string may exceed 255 bytes;
     * fillFeatureValues also reads this tag for String fields and for the items of a -69 list.
     */
    public String readTag31Str() {
        if (remaining > 1 && peekTag() == -31)
            return readShortLenString();
        else
            return null;
    }

    /**
     * -30 (0xE2) block with a two-byte length, rendered as two lowercase hex digits per byte.
     */
    public String readTag30HexStr() {
        if (remaining > 1 && peekTag() == -30)
            return readShortLenHex();
        else
            return null;
    }

    /**
     * Tag 1 data is returned as hex, not decoded text.
     */
    public String readTag1Str() {
        if (remaining > 0 && peekTag() == 1)
            return readByteLenHex();
        else
            return null;
    }

    public String readTag2Str() {
        if (remaining > 0 && peekTag() == 2)
            return readByteLenString();
        else
            return null;
    }

    public String readTag4Str() {
        if (remaining > 0 && peekTag() == 4)
            return readByteLenString();
        else
            return null;
    }

    public byte[] readTag4Bytes() {
        if (remaining > 0 && peekTag() == 4)
            return readByteLenBytes();
        else
            return null;
    }

    /**
     * The tag 3 data is read as hex and passed to StringUtil.getUuidFromStringWithoutDash;
     * readTag3Str and readTag3HexStr read the same tag, so the caller picks the meaning.
     */
    public String readTag3Uuid() {
        if (remaining > 0 && peekTag() == 3)
            return StringUtil.getUuidFromStringWithoutDash(readByteLenHex());
        else
            return null;
    }

    public String readTag3Str() {
        if (remaining > 0 && peekTag() == 3)
            return readByteLenString();
        else
            return null;
    }

    public String readTag3HexStr() {
        if (remaining > 0 && peekTag() == 3)
            return readByteLenHex();
        else
            return null;
    }

    /**
     * Layout is tag, one length byte, then one value byte; the length byte is skipped unread, and
     * the result is true only when the value byte is exactly 1, so any other value and a missing
     * tag both give false.
     */
    public boolean readTag5Bool() {
        if (remaining > 0 && peekTag() == 5) {
            skipTagAndLength();
            return readUnsignedByte() == 1;
        } else
            return false;
    }

    /**
     * Skips the tag and the one-byte length, then reads a two-byte unsigned value; returns 0 when
     * the tag is absent but -1 when the tag is present and fewer than two bytes follow.
     */
    public int readTag5Int() {
        if (remaining > 0 && peekTag() == 5) {
            skipTagAndLength();
            return readUShortLen();
        } else
            return 0;
    }

    /**
     * Tag 6 carries a four-byte signed int, combined big-endian by toInt; both a missing tag and
     * short data give 0, so 0 cannot tell an absent block from a zero value.
     */
    public int readTag6Int() {
        if (remaining > 0 && peekTag() == 6) {
            skipTagAndLength();
            return readInt4();
        } else
            return 0;
    }

    /**
     * Tag 7 holds eight bytes combined big-endian by bytesToLong; the result is 0 when the tag is
     * absent and -1 when fewer than eight data bytes remain.
     */
    public long readTag7Long() {
        if (remaining > 0 && peekTag() == 7) {
            skipTagAndLength();
            return readLong8();
        } else
            return 0;
    }

    /**
     * Reads tag 32 as hex, tag 33 as a UUID and tag 34 as a plain string.
     */
    public String readTagAnyStr() {
        // Any other tag, or an empty body, falls through to null with nothing consumed.
        if (remaining > 0) {
            byte tag = peekTag();
            switch (tag) {
                case 32:
                    return readByteLenHex();
                case 33:
                    return StringUtil.getUuidFromStringWithoutDash(readByteLenHex());
                case 34:
                    return readByteLenString();
            }
        }
        return null;
    }

    public String readTag37Str() {
        if (remaining > 0 && peekTag() == 37)
            return readByteLenHex();
        else
            return null;
    }

    /**
     * Same layout as readTag5Int: the tag, a skipped length byte, then a two-byte unsigned value.
     */
    public int readTag64Int() {
        if (remaining > 0 && peekTag() == 64) {
            skipTagAndLength();
            return readUShortLen();
        } else
            return 0;
    }

    /**
     * Tag 65 is read here as one four-byte int and by readTag65Ints as a list of unsigned shorts;
     * which reading applies is up to the caller.
     */
    public int readTag65Int() {
        if (remaining > 0 && peekTag() == 65) {
            skipTagAndLength();
            return readInt4();
        } else
            return 0;
    }

    /**
     * Tag 65 block whose one-byte length counts bytes, giving length/2 unsigned shorts; for
     * example, a length of 6 yields three values.
     */
    public int[] readTag65Ints() {
        if (remaining > 0 && peekTag() == 65)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag66Ints() {
        if (remaining > 0 && peekTag() == 66)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag68Ints() {
        if (remaining > 0 && peekTag() == 68)
            return readByteLenUShorts();
        else
            return null;
    }

    /**
     * After the tag come a length byte, two bytes forming the first value, a two-byte second
     * value, then byte pairs; each pair after the first two values is widened to 32 bits, using
     * the first two bytes as its high half.
     */
    public int[] readTag68PairInts() {
        if (remaining > 0 && peekTag() == 68) {
            // Consumes only the tag; the length byte is read next so that it can size the result.
            skipOneByte();
            int len = readUByteLen();
            byte number = readUnsignedByte();
            byte id1 = readUnsignedByte();
            int id2 = ByteUtil.getUShort(number, id1);
            int op = readUShortLen();
            // With a length of 0 the method returns null, although the tag, the length and four
            // value bytes have already been consumed.
            if (len > 0) {
                // The length counts bytes, giving length/2 two-byte slots; for example, a length
                // of 8 gives four entries: the first ushort, op, and two widened ids.
                int[] ids = new int[len / 2];
                ids[0] = id2;
                ids[1] = op;
                for (int i = 2; i < ids.length; i++) {
                    byte id3 = payload[readPos];
                    readPos++;
                    remaining--;
                    byte id4 = payload[readPos];
                    readPos++;
                    remaining--;
                    // Example: number 0x01, id1 0x02, id3 0x03 and id4 0x04 give 0x01020304;
                    // number needs no mask because shifting it by 24 leaves only its low eight
                    // bits.
                    int id = number << 24
                            | (id1 & 0xff) << 16
                            | (id3 & 0xff) << 8
                            | (id4 & 0xff);
                    ids[i] = id;
                }
                return ids;
            }
        }
        return null;
    }


    public int[] readTag69Ints() {
        if (remaining > 0 && peekTag() == 69)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag70Ints() {
        if (remaining > 0 && peekTag() == 70)
            return readByteLenUShorts();
        else
            return null;
    }

    /**
     * The tag byte is signed, so -115 is the unsigned value 141; the same holds for the other
     * negative tags compared below.
     */
    public int[] readTag141Ints() {
        if (remaining > 0 && peekTag() == -115)
            return readByteLenUShorts();
        else
            return null;
    }


    public int[] readTag67Ints() {
        if (remaining > 0 && peekTag() == 67)
            return readByteLenUShorts();
        else
            return null;
    }

    /**
     * Checks the same tag 70 as readTag70Ints and decodes it the same way.
     */
    public int[] readTag70IntsAlt() {
        if (remaining > 0 && peekTag() == 70)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag132Ints() {
        if (remaining > 0 && peekTag() == -124)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag133Ints() {
        if (remaining > 0 && peekTag() == -123)
            return readByteLenUShorts();
        else
            return null;
    }

    public int readTag80Int() {
        if (remaining > 0 && peekTag() == 80) {
            skipTagAndLength();
            return readUShortLen();
        } else
            return 0;
    }

    public int[] readTag84Ints() {
        if (remaining > 0 && peekTag() == 84)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag94Ints() {
        if (remaining > 0 && peekTag() == 94)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag93Ints() {
        if (remaining > 0 && peekTag() == 93)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag95Ints() {
        if (remaining > 0 && peekTag() == 95)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag134Ints() {
        if (remaining > 0 && peekTag() == -122)
            return readByteLenUShorts();
        else
            return null;
    }

    public byte[] readTag135Bytes() {
        if (remaining > 0 && peekTag() == -121)
            return readByteLenBytes();
        else
            return null;
    }

    public int[] readTag138Ints() {
        if (remaining > 0 && peekTag() == -118)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag81Ints() {
        if (remaining > 0 && peekTag() == 81)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag82Ints() {
        if (remaining > 0 && peekTag() == 82)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag83Ints() {
        if (remaining > 0 && peekTag() == 83)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag71Ints() {
        if (remaining > 0 && peekTag() == 71)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag72Ints() {
        if (remaining > 0 && peekTag() == 72)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag100Ints() {
        if (remaining > 0 && peekTag() == 100)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag101Ints() {
        if (remaining > 0 && peekTag() == 101)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag106Ints() {
        if (remaining > 0 && peekTag() == 106)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag112Ints() {
        if (remaining > 0 && peekTag() == 112)
            return readByteLenUShorts();
        else
            return null;
    }

    public byte[] readTag113Bytes() {
        if (remaining > 0 && peekTag() == 113)
            return readByteLenBytes();
        else
            return null;
    }

    public int[] readTag114Ints() {
        if (remaining > 0 && peekTag() == 114)
            return readByteLenUShorts();
        else
            return null;
    }


    public int[] readTag115Ints() {
        if (remaining > 0 && peekTag() == 115)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag122Ints() {
        if (remaining > 0 && peekTag() == 122)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag123Ints() {
        if (remaining > 0 && peekTag() == 123)
            return readByteLenUShorts();
        else
            return null;
    }


    public long readTag124Long() {
        if (remaining > 0 && peekTag() == 124) {
            skipTagAndLength();
            return readLong8();
        } else
            return 0;
    }

    public byte[] readTag142Bytes() {
        if (remaining > 0 && peekTag() == -114)
            return readByteLenBytes();
        else
            return null;
    }

    public int[] readTag125Ints() {
        if (remaining > 0 && peekTag() == 125)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag126Ints() {
        if (remaining > 0 && peekTag() == 126)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag143Ints() {
        if (remaining > 0 && peekTag() == -113)
            return readByteLenUShorts();
        else
            return null;
    }

    public String readTag144Str() {
        if (remaining > 0 && peekTag() == -112)
            return readByteLenString();
        else
            return null;
    }

    public String readTag145Str() {
        if (remaining > 0 && peekTag() == -111)
            return readByteLenString();
        else
            return null;
    }

    public int[] readTag147Ints() {
        if (remaining > 0 && peekTag() == -109)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag150Ints() {
        if (remaining > 0 && peekTag() == -106)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag151Ints() {
            if (remaining > 0 && peekTag() == -105)
                return readByteLenUShorts();
            else
                return null;
    }

    /**
     * Tag -64 (0xC0) with a two-byte length; only sub-type 10 is decoded, and any other sub-type
     * returns null after four bytes are consumed.
     */
    public ArrayList<String[]> readStringArrays() {
        if (remaining > 0 && peekTag() == -64) {
            // Skips the tag and the two length bytes; the length is not checked against what the
            // loops below read.
            skip(3); // tag & len
            byte b = readUnsignedByte();
            ArrayList<String[]> out = new ArrayList<String[]>();
            switch (b) {
                // Sub-type 10 layout: a two-byte count, that many two-byte defaults, then a
                // one-byte range count, and for each range a two-byte start, a two-byte end and
                // end-start+1 bitmap bytes.
                case 10: {
                    int minSize = 3;
                    int num = readUShortLen();
                    String[] itemDefaults = new String[num];
                    // Defaults are stored as decimal strings, and the whole array becomes the
                    // first element of the result.
                    for (int i = 0; i < num; i++)
                        itemDefaults[i] = "" + readUShortLen();
                    out.add(itemDefaults);
                    int rangeCount = readUByteLen();
                    for (int k = 0; k < rangeCount; k++) {
                        String[] line = new String[minSize];

                        int index = readUShortLen();

                        int r2 = readUShortLen();

                        // The range is inclusive, so start 4 and end 6 give num3 = 2, and the loop
                        // below reads three bytes.
                        int num3 = r2 - index;
                        String data = "";
                        // ByteUtil.getBinary turns each byte into binary text, which is appended,
                        // so line[2] holds the bits of the whole range in read order.
                        for (int m = 0; m <= num3; m++)
                            data += (ByteUtil.getBinary(readUnsignedByte()));
                        // Each range entry is {start, end, bits} and follows the defaults array in
                        // the returned list.
                        line[0] = String.valueOf(index);
                        line[1] = String.valueOf(r2);
                        line[2] = data;

                        out.add(line);
                    }

                    return out;
                }
            }
        }
        return null;
    }

    public byte[] readTag63Bytes() {
        // -63 (0xC1) block: after the tag comes a two-byte byte count rather than a length byte,
        // then that many raw bytes.
        if (remaining > 0 && peekTag() == -63) {
            skipOneByte();
            int count = readUShortLen();
            byte[] bleLog = new byte[count];
            // readUnsignedByte returns 0 once the body is exhausted, so a count larger than the
            // data pads the array with zeros instead of failing.
            for (int i = 0; i < bleLog.length; i++)
                bleLog[i] = readUnsignedByte();
            return bleLog;
        }
        return null;
    }

    public int[] readTag90Ints() {
        if (remaining > 0 && peekTag() == 90)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag91Ints() {
        if (remaining > 0 && peekTag() == 91)
            return readByteLenUShorts();
        else
            return null;
    }


    public int[] readTag87Ints() {
        if (remaining > 0 && peekTag() == 87)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag96Ints() {
        if (remaining > 0 && peekTag() == 96)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag97Ints() {
        if (remaining > 0 && peekTag() == 97)
            return readByteLenUShorts();
        else
            return null;
    }

    public byte[] readTag98Bytes() {
        if (remaining > 0 && peekTag() == 98)
            return readByteLenBytes();
        else
            return null;
    }

    public int[] readTag130Ints() {
        if (remaining > 0 && peekTag() == -126)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag131Ints() {
        if (remaining > 0 && peekTag() == -125)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag129Ints() {
        if (remaining > 0 && peekTag() == -127)
            return readByteLenUShorts();
        else
            return null;
    }

    /**
     * Tags -48, -47 and -46 (0xD0 to 0xD2) share one layout, a two-byte length then raw bytes, and
     * are returned alike without reporting which tag matched.
     */
    public byte[] readTagD0Bytes() {
        if (remaining > 0) {
            switch (peekTag()) {
                case -48:
                case -47:
                case -46:
                    return readShortLenData();
            }
        }
        return null;
    }

    public int[] readTag128Ints() {
        if (remaining > 0 && peekTag() == -128)
            return readByteLenUShorts();
        else
            return null;
    }

    public int[] readTag127Ints() {
        if (remaining > 0 && peekTag() == 127)
            return readByteLenUShorts();
        else
            return null;
    }

    /**
     * Unlike the other integer readers, a missing tag gives -1 here, so the caller can tell
     * absence from a zero value.
     */
    public int readTag38Int() {
        if (remaining > 0 && peekTag() == 38) {
            skipTagAndLength();
            return readUShortLen();
        } else
            return -1;
    }

    public String readTag39Str() {
        if (remaining > 0 && peekTag() == 39)
            return readByteLenString();
        else
            return null;
    }

    /**
     * A tag 40 block holds the name of the parameter whose value block follows; a null result ends
     * the parameter loops in fillFeatureValues and readFeatureJson.
     */
    public String readParamName() {
        if (remaining > 0 && peekTag() == 40)
            return readByteLenString();
        else
            return null;
    }

    /**
     * These class objects are compared by identity with Field.getType() to pick how a field's
     * value block is decoded; int.class and the others here are the primitive types, not their
     * wrappers.
     */
    private static final Class<?> intClass = int.class;
    private static final Class<?> longClass = long.class;
    private static final Class<?> boolClass = boolean.class;
    private static final Class<?> strClass = String.class;
    private static final Class<?> intAClass = int[].class;
    private static final Class<?> longAClass = long[].class;
    private static final Class<?> strAClass = String[].class;
    private static final Class<?> bAClass = byte[].class;
    private static final Class<IoTFeature.FeatureParam> paramClass = IoTFeature.FeatureParam.class;
    /**
     * Maps the value of each field's FeatureParam annotation to that field; it is rebuilt on every
     * fillFeatureValues call, so that method is synchronized to keep calls from sharing it.
     */
    private final HashMap<String, Field> fieldsByName = new HashMap<String, Field>();

    /**
     * Fills the fields of featureValues annotated with FeatureParam, by reflection.
     */
    public synchronized boolean fillFeatureValues(IoTFeature.FeatureValues featureValues) {
        // A null target counts as success and consumes nothing.
        if (featureValues == null)
            return true;

        // Only fields declared directly on the runtime class are collected; if two fields share an
        // annotation value, the later one stays in the map.
        fieldsByName.clear();
        for (Field f : featureValues.getClass().getDeclaredFields()) {
            IoTFeature.FeatureParam param = f.getDeclaredAnnotation(paramClass);
            if (param != null) {
                String pv = param.value();
                ILogR.D(logTag, "FeatureAddonMethodParams:tmpFieldName", pv);
                fieldsByName.put(pv, f);
            }
        }

        String name = readParamName();
        // Each round reads one name block and then one value block; the loop stops when the next
        // block is not tag 40, leaving that block unread.
        while (name != null) {
            ILogR.D(logTag, "FeatureAddonMethodParams", name);
            try {
                // If the body ends right after a name, nothing is set and the next readParamName
                // returns null, so the call still reports success.
                if (remaining > 0) {
                    Field f = fieldsByName.get(name);
                    if (f == null) {
                        ILogR.D(logTag, "FeatureAddonMethodParams:notfound", name);
                        // An unknown name stops the whole fill with false; fields set in earlier
                        // rounds keep their values.
                        return false;
                    }

                    // Allows private fields of the values class to be written.
                    f.setAccessible(true);
                    Class<?> t = f.getType();
                    // Each branch accepts only the tags listed for its field type; any other tag,
                    // or a field type not listed, fails the fill.
                    if (t == intClass) {
                        // An int field accepts either a four-byte int (tag 6) or a two-byte
                        // unsigned value (tag 5).
                        if (peekTag() == 6) {
                            skipTagAndLength();
                            f.setInt(featureValues, readInt4());
                        } else if (peekTag() == 5) {
                            skipTagAndLength();
                            f.setInt(featureValues, readUShortLen());
                        } else return false;
                    } else if (t == longClass) {
                        if (peekTag() == 7) {
                            skipTagAndLength();
                            f.setLong(featureValues, readLong8());
                        } else return false;
                    } else if (t == boolClass) {
                        // Booleans use tag 8 here, while readTag5Bool reads tag 5; the value is
                        // true only for a byte of 1.
                        if (peekTag() == 8) {
                            skipTagAndLength();
                            f.setBoolean(featureValues, readUnsignedByte() == 1);
                        } else return false;
                    } else if (t == strClass) {
                        if (peekTag() == -31)
                            f.set(featureValues, readShortLenString());
                        else return false;
                    } else if (t == bAClass) {
                        if (peekTag() == -26)
                            f.set(featureValues, readShortLenBytes());
                        else return false;
                    } else if (t == intAClass) {
                        // An int[] field takes a -24 block as four-byte ints or a -25 block as
                        // two-byte unsigned values; the two-byte length counts bytes, so 8 bytes
                        // become two ints or four shorts.
                        if (peekTag() == -24)
                            f.set(featureValues, readShortLenInts());
                        else if (peekTag() == -25)
                            f.set(featureValues, readShortLenUShorts());
                        else return false;
                    } else if (t == longAClass) {
                        if (peekTag() == -23)
                            f.set(featureValues, readShortLenLongs());
                        else return false;
                    } else if (t == strAClass) {
                        // String list layout: the tag, a skipped length byte, a one-byte item
                        // count, then that many -31 string blocks; a -68 list holds -30 hex blocks
                        // instead.
                        if (peekTag() == -69) {
                            skipTagAndLength();
                            int nums = readUByteLen();
                            String[] values = new String[nums];
                            // An item whose tag does not match is stored as null.
                            for (int i = 0; i < nums; i++)
                                values[i] = readTag31Str();
                            f.set(featureValues, values);
                        } else if (peekTag() == -68) {
                            skipTagAndLength();
                            int nums = readUByteLen();
                            String[] values = new String[nums];
                            for (int i = 0; i < nums; i++)
                                values[i] = readTag30HexStr();
                            f.set(featureValues, values);
                        } else return false;
                    } else return false;
                }
                name = readParamName();
            } catch (Exception p) {
                // Reflection errors, and index errors from data running past the payload, all end
                // the fill with false.
                return false;
            }
        }
        return true;

    }

    /**
     * Decodes the same name/value pairs as fillFeatureValues but without a target class: the value
     * tag alone selects which ParamSink.put overload receives the value, so no name is rejected as
     * unknown.
     */
    public synchronized boolean readFeatureJson(ParamSink sink) {
        String name = readParamName();
        while (name != null) {
            ILogR.D(logTag, "FeatureAddonMethodParams", name);
            try {
                if (remaining > 0) {
                    // The tags are those of fillFeatureValues; here tag 5 always arrives as an int
                    // and tag 8 as a boolean, and an unlisted tag returns false after the sink has
                    // already received the earlier pairs.
                    switch (peekTag()) {
                        case 5:
                            skipTagAndLength();
                            sink.put(name, readUShortLen());
                            break;
                        case 6:
                            skipTagAndLength();
                            sink.put(name, readInt4());
                            break;
                        case 7:
                            skipTagAndLength();
                            sink.put(name, readLong8());
                            break;
                        case 8:
                            skipTagAndLength();
                            sink.put(name, readUnsignedByte() == 1);
                            break;
                        case -31:
                            sink.put(name, readShortLenString());
                            break;
                        case -24:
                            sink.put(name, readShortLenInts());
                            break;
                        case -25:
                            sink.put(name, readShortLenUShorts());
                            break;
                        case -26:
                            sink.put(name, readShortLenBytes());
                            break;
                        case -23:
                            sink.put(name, readShortLenLongs());
                            break;
                        case -69: {
                            skipTagAndLength();
                            int nums = readUByteLen();
                            String[] values = new String[nums];
                            for (int i = 0; i < nums; i++)
                                values[i] = readTag31Str();
                            sink.put(name, values);
                            break;
                        }
                        case -68: {
                            skipTagAndLength();
                            int nums = readUByteLen();
                            String[] values = new String[nums];
                            for (int i = 0; i < nums; i++)
                                values[i] = readTag30HexStr();
                            sink.put(name, values);
                            break;
                        }
                        default:
                            return false;
                    }
                }
                name = readParamName();
            } catch (Exception p) {
                // Exceptions thrown by the sink are also caught here and reported as false.
                return false;
            }
        }
        return true;

    }

    /**
     * Tag 41 layout: the tag, a length byte counting 4 fixed bytes plus the name, a two-byte id, a
     * load status byte, an active status byte, then the name bytes; a following tag 4 block, if
     * any, is the description.
     */
    public boolean readFeatureInfo(IoTFeatureInfo info) {
        if (remaining > 0 && peekTag() == 41) {
            skipTag();
            // Example: a length byte of 9 leaves 9 - 4 = 5 name bytes.
            int nl = readUByteLen() - 4;
            info.setId(readUShortLen());
            info.setLoadStatus(readUByteLen());
            info.setActiveStatus(readUByteLen());
            byte[] s = new byte[nl];
            for (int i = 0; i < nl; i++)
                s[i] = readUnsignedByte();
            // Decoded with the platform default charset.
            info.setName(new String(s));
            // Null when no tag 4 block follows.
            info.setDesc(readTag4Str());
            return true;
        } else
            return false;

    }

    /**
     * Same tag 41 layout as readFeatureInfo, but builds a new IoTFeatureInfo and returns null
     * instead of false when the tag is absent.
     */
    public IoTFeatureInfo readFeatureInfoNew() {
        if (remaining > 0 && peekTag() == 41) {
            skipTag();
            int nl = readUByteLen() - 4;
            int id = readUShortLen();
            int loadStatus = readUByteLen();
            int activeStatus = readUByteLen();
            byte[] s = new byte[nl];
            for (int i = 0; i < nl; i++)
                s[i] = readUnsignedByte();

            IoTFeatureInfo info = new IoTFeatureInfo(id, new String(s), loadStatus, activeStatus);
            info.setDesc(readTag4Str());
            return info;
        } else
            return null;
    }

    /**
     * Returns the raw signed byte, and readUByteLen gives its 0..255 value; at the end of the body
     * it returns 0 without moving.
     */
    public byte readUnsignedByte() {
        if (remaining > 0) {
            byte c = payload[readPos];
            readPos += 1;
            remaining -= 1;
            return c;
        } else
            return 0;
    }

    /**
     * Never negative: an exhausted body yields 0, so the byte-length helpers then read an empty
     * value.
     */
    public int readUByteLen() {
        return toUnsigned(readUnsignedByte());
    }

    /**
     * Combines two bytes with ByteUtil.getUShort; returns -1 with nothing consumed when fewer than
     * two bytes remain.
     */
    public int readUShortLen() {
        if (remaining > 1) {
            int c = ushortAt(readPos);
            readPos += 2;
            remaining -= 2;
            return c;
        } else
            return -1;
    }

    /**
     * Renders two bytes as four hex digits, so 0x1A 0x2B gives "1a2b"; returns an empty string
     * when fewer than two bytes remain.
     */
    public String readShortStr() {
        if (remaining > 1) {
            String c = hexAt(readPos, 2);
            readPos += 2;
            remaining -= 2;
            return c;
        } else
            return "";
    }

    public byte[] readShortBytes() {
        if (remaining > 1) {
            byte[] c = bytesAt(readPos, 2);
            readPos += 2;
            remaining -= 2;
            return c;
        } else
            return null;
    }

    /**
     * Big-endian through toInt: bytes 00 00 01 02 give 258.
     */
    public int readInt4() {
        if (remaining > 3) {
            int i = toInt(payload[readPos], payload[readPos + 1], payload[readPos + 2], payload[readPos + 3]);
            readPos += 4;
            remaining -= 4;
            return i;
        } else
            return 0;
    }

    /**
     * Copies eight bytes and combines them big-endian; returns -1, not 0, when fewer than eight
     * remain.
     */
    public long readLong8() {
        if (remaining > 7) {
            byte[] c = bytesAt(readPos, 8);
            readPos += 8;
            remaining -= 8;
            return bytesToLong(c);
        } else
            return -1;
    }

    /** Reads the next block, whatever its tag, as a byte-length string; null at the end of the frame. */
    public String readLenStr() {
        return remaining > 1 ? readByteLenString() : null;
    }

    /** Reads the next block, whatever its tag, as a byte-length hex string; null at the end of the frame. */
    public String readLenHexStr() {
        return remaining > 1 ? readByteLenHex() : null;
    }

    /** Reads the next block, whatever its tag, as byte-length bytes; null at the end of the frame. */
    public byte[] readLenBytes() {
        return remaining > 1 ? readByteLenBytes() : null;
    }

    /** Reads the next block, whatever its tag, as one unsigned short; 0 at the end of the frame. */
    public int readShortLenBytesCount() {
        // Requires four unread bytes: the tag, a skipped one-byte length, then the two-byte value.
        if (remaining > 3) {
            skipTagAndLength();
            return readUShortLen();
        } else
            return 0;
    }

    public int remainingCount() {
        return remaining;
    }

    /**
     * Reads count untagged two-byte values; returns null with nothing consumed if count is not
     * positive or fewer than count*2 bytes remain.
     */
    public int[] readInts(int count) {
        if (count <= 0 || remaining < count * 2)
            return null;
        int[] out = new int[count];
        for (int i = 0; i < out.length; i++)
            out[i] = readUShortLen();
        return out;
    }


    /**
     * Consumes the tag and length byte first; if fewer data bytes remain than the length claims,
     * it returns null with those two bytes consumed and the data left unread.
     */
    private String readByteLenString() {
        skipTag();
        int nl = readUByteLen();
        String s = null;
        if (nl == -1)
            return s;
        if (remaining >= nl) {
            s = new String(bytesAt(readPos, nl));
            readPos += nl;
            remaining -= nl;
        }
        return s;
    }

    private String readShortLenString() {
        skipTag();
        int nl = readUShortLen();
        String s = null;
        if (nl == -1)
            return s;
        if (remaining >= nl) {
            s = stringAt(readPos, nl);
            readPos += nl;
            remaining -= nl;
        }
        return s;
    }

    private String readShortLenHex() {
        skipTag();
        int nl = readUShortLen();
        String s = null;
        if (nl == -1)
            return s;
        if (remaining >= nl) {
            // Each byte adds two lowercase hex digits, so 0x0A and 0xFF give "0aff"; a zero length
            // gives an empty string rather than null.
            s = "";
            byte[] mac = bytesAt(readPos, nl);
            for (byte m : mac)
                s += String.format("%02x", m);

            readPos += nl;
            remaining -= nl;
        }
        return s;
    }

    private String readByteLenHex() {
        skipTag();
        int nl = readUByteLen();
        String s = null;
        if (nl == -1)
            return s;
        if (remaining >= nl) {
            s = "";
            byte[] mac = bytesAt(readPos, nl);
            for (byte m : mac)
                s += String.format("%02x", m);

            readPos += nl;
            remaining -= nl;
        }
        return s;
    }

    private byte[] readByteLenBytes() {
        skipTag();
        int nl = readUByteLen();
        byte[] s = null;
        if (nl == -1)
            return s;
        if (remaining >= nl) {
            s = new byte[nl];
            for (int i = 0; i < nl; i++) {
                s[i] = payload[readPos];
                readPos++;
                remaining--;
            }
        }
        return s;
    }

    /**
     * The length counts bytes, read as length/2 two-byte values; for an odd length, the last byte
     * is left unread.
     */
    private int[] readByteLenUShorts() {
        skipTag();
        int nl = readUByteLen();
        int[] s = null;
        if (nl == -1)
            return s;
        if (remaining >= nl) {
            s = new int[nl / 2];
            for (int i = 0; i < nl / 2; i++) {
                s[i] = ushortAt(readPos);
                readPos += 2;
                remaining -= 2;
            }
        }
        return s;
    }

    private byte[] readShortLenBytes() {
        skipTag();
        int nl = readUShortLen();
        byte[] s = null;
        if (nl == -1)
            return s;
        if (remaining >= nl) {
            s = new byte[nl];
            for (int i = 0; i < nl; i++) {
                s[i] = payload[readPos];
                readPos++;
                remaining--;
            }
        }
        return s;
    }

    /**
     * Decodes the same way as readShortLenBytes and serves the -32 and 0xD0 to 0xD2 readers.
     */
    private byte[] readShortLenData() {
        skipTag();
        int nl = readUShortLen();
        byte[] s = null;
        if (nl == -1)
            return s;
        if (remaining >= nl) {
            s = new byte[nl];
            for (int i = 0; i < nl; i++) {
                s[i] = payload[readPos];
                readPos++;
                remaining--;
            }
        }
        return s;
    }

    private int[] readShortLenUShorts() {
        skipTag();
        int nl = readUShortLen();
        int[] s = null;
        if (nl == -1)
            return s;
        if (remaining >= nl) {
            s = new int[nl / 2];
            for (int i = 0; i < nl / 2; i++) {
                s[i] = ushortAt(readPos);
                readPos += 2;
                remaining -= 2;
            }
        }
        return s;
    }

    /**
     * The two-byte length counts bytes, giving nl/4 values decoded by ByteUtil.bytesToInt; for
     * example, 12 bytes give three ints.
     */
    private int[] readShortLenInts() {
        skipTag();
        int nl = readUShortLen();
        int[] s = null;
        if (nl == -1)
            return s;
        if (remaining >= nl) {
            s = new int[nl / 4];
            for (int i = 0; i < nl / 4; i++) {
                s[i] = intAt(readPos);
                readPos += 4;
                remaining -= 4;
            }
        }
        return s;
    }

    /**
     * The two-byte length counts bytes, giving nl/8 values decoded by ByteUtil.bytesToULong.
     */
    private long[] readShortLenLongs() {
        skipTag();
        int nl = readUShortLen();
        long[] s = null;
        if (nl == -1)
            return s;
        if (remaining >= nl) {
            s = new long[nl / 8];
            for (int i = 0; i < nl / 8; i++) {
                s[i] = ulongAt(readPos);
                readPos += 8;
                remaining -= 8;
            }
        }
        return s;
    }

    /**
     * Reads at an absolute index without touching the cursor; callers advance readPos and
     * remaining themselves.
     */
    private int ushortAt(int i) {
        return ByteUtil.getUShort(payload[i], payload[i + 1]);
    }

    /**
     * Formats n bytes from index i as 2n lowercase hex digits; the first byte is always formatted,
     * so n must be at least 1.
     */
    private String hexAt(int i, int n) {
        String result = String.format("%02x", payload[i]);
        i++;
        for (int j = 1; j < n; j++) {
            result += String.format("%02x", payload[i]);
            i++;
        }
        return result;
    }

    private int intAt(int i) {
        return ByteUtil.bytesToInt(bytesAt(i, 4));
    }

    private long ulongAt(int i) {
        return ByteUtil.bytesToULong(bytesAt(i, 8));
    }

    private String stringAt(int i, int size) {
        return new String(bytesAt(i, size));
    }

    /**
     * Copies len bytes starting at start; reading past the end of payload throws
     * ArrayIndexOutOfBoundsException, which the two parameter loops catch and turn into false.
     */
    private byte[] bytesAt(int start, int len) {
        byte[] buffer = new byte[len];
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = payload[i + start];
        return buffer;
    }

    /**
     * skipTag, skipOneByte and skip move without bounds checks; remaining can go negative, after
     * which every tag check fails.
     */
    public void skipTag() {
        readPos += 1;
        remaining -= 1;
    }

    public void skipOneByte() {
        readPos += 1;
        remaining -= 1;
    }

    /**
     * Assumes a one-byte length field; blocks with two-byte lengths use skip(3), or skipTag
     * followed by readUShortLen, instead.
     */
    public void skipTagAndLength() {
        readPos += 2;
        remaining -= 2;
    }

    public void skip(int count) {
        readPos += count;
        remaining -= count;
    }


    private int intFromBytes(byte[] bytes) {
        if (bytes == null)
            return -1;
        return bytes[0] << 24
                | (bytes[1] & 0xff) << 16
                | (bytes[2] & 0xff) << 8
                | (bytes[3] & 0xff);
    }

    private int toInt(byte b1, byte b2, byte b3, byte b4) {

        return b1 << 24
                | (b2 & 0xff) << 16
                | (b3 & 0xff) << 8
                | (b4 & 0xff);
    }

    private int toUShort(byte b1, byte b2) {
        return (b1 & 0xff) * 256 + (b2 & 0xff);
    }

    /**
     * Big-endian, so the first byte ends up in the top eight bits: seven zero bytes followed by
     * 0x01 give 1, and 00 ... 01 00 gives 256. At least eight bytes are required.
     */
    private long bytesToLong(byte... v) {
        if (v == null)
            return -1;
        long out = 0;
        for (int i = 0; i < 8; i++) {
            out <<= 8;
            out |= v[i] & 0xff;
        }
        return out;
    }

    /**
     * Maps a signed byte to 0..255: for b < 0, ~b equals -b-1, so 255 - ~b equals b+256; for
     * example, -1 gives 255 and -128 gives 128.
     */
    private static int toUnsigned(byte b) {
        if (b < 0) {
            return 255 - (~b);
        } else
            return b;
    }

    /**
     * Receives one put per parameter from readFeatureJson; the value block's tag fixes the
     * overload, so tags 5 and 6 both arrive as int.
     */
    public interface ParamSink {
        void put(String name, int value);

        void put(String name, boolean value);

        void put(String name, String value);

        void put(String name, String[] value);

        void put(String name, int[] value);

        void put(String name, long value);

        void put(String name, byte[] value);

        void put(String name, long[] value);
    }
}
