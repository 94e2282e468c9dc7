/*
 * Appends tagged blocks to a growing byte buffer: payload holds the bytes and offset is the write
 * cursor, which MsgBlockBuilder sets to the end of its header before blocks are added. Almost
 * every add method funnels into addByteArray, addShortArray, addIntArray, addIntArrayQuad or
 * addLongArray, which call writeHeader to grow the buffer by exactly header plus body and then
 * write the body after it. A small block has a one-byte tag and a one-byte length; a large block
 * has a one-byte tag and a two-byte length. Each add method returns this for chaining.
 */
package jalvelix;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.UUID;

import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.platform.feature.IoTFeature;
import rogo.iot.module.utils.ByteUtil;

public abstract class MsgBlockBuilderBase extends ProtocolConstants {

    private final String baseName = "MsgBlockBuilderBase";
    /**
     * Growth always starts at payload.length while writes start here, so offset must equal
     * payload.length when an add method begins or the block lands in the wrong place.
     */
    protected int offset;

    /** Write one byte  of data to the buffer */
    protected void putByte(int offset, byte value) {
        payload[offset] = value;
    }

    /** Write one short of data to the buffer */
    protected void putShort(int offset, int value) {
        payload[offset] = ByteUtil.getUShortB0(value);
        payload[offset + 1] = ByteUtil.getUShortB1(value);
    }

    /** Write four bytes of data in big-endian order */
    protected void putInt(int offset, int value) {
        // Shifts give big-endian order: 0x01020304 becomes 01 02 03 04 starting at offset.
        payload[offset] = (byte) (value >> 24);
        payload[offset + 1] = (byte) (value >> 16);
        payload[offset + 2] = (byte) (value >> 8);
        payload[offset + 3] = (byte) value;
    }

    /** Write the eight bytes of a long to the buffer */
    protected void putLong(int offset, long value) {
        // The offset parameter shadows the field, so these increments never move the cursor;
        // callers advance it themselves, as addLongArray does with += 8. The same holds for
        // putString, putBytes and putByteCollection.
        for (byte b : ByteUtil.longToBytes(value)) {
            payload[offset] = b;
            offset++;
        }
    }

    /** Write a string to the buffer */
    protected void putString(int offset, String value) {
        // getBytes() with no argument uses the platform default charset, so the byte count can
        // differ from value.length() for non-ASCII text; every text method here encodes the same
        // way.
        for (byte b : value.getBytes()) {
            payload[offset] = b;
            offset++;
        }
    }

    /** Write a byte array to the buffer */
    protected void putBytes(int offset, byte[] values) {
        for (byte value : values) {
            payload[offset] = value;
            offset++;
        }
    }

    /** Write a byte collection (List or Set) to the buffer */
    protected void putByteCollection(int offset, Collection<Byte> byteCollection) {
        for (byte b : byteCollection) {
            payload[offset] = b;
            offset++;
        }
    }

    /** Increase the size of the buffer array by adding len bytes to it */
    public void ensureCapacity(int len) {
        // Grows from payload.length, not from offset, and copies the old content so the added
        // bytes start as zeros at the end.
        int newLen = payload.length + len;
        byte[] newData = new byte[newLen];
        System.arraycopy(payload, 0, newData, 0, payload.length);
        payload = newData;
    }

    /** Add a byte to the end of the buffer */
    public MsgBlockBuilderBase appendByte(byte value) {
        // appendByte, appendShort and appendBytes do not grow the buffer; they need room reserved
        // earlier, as writeHeader reserves the count byte that addPlainStrings fills.
        putByte(offset, value);
        offset++;
        return this;
    }

    /** Add a short to the end of the buffer */
    public MsgBlockBuilderBase appendShort(int value) {
        putShort(offset, value);
        offset += 2;
        return this;
    }

    /** Add bytes to the end of the buffer */
    public MsgBlockBuilderBase appendBytes(byte[] value) {
        putBytes(offset, value);
        offset += value.length;
        return this;
    }

    /** Grow the buffer and add bytes to its end */
    public MsgBlockBuilderBase appendLengthBytes(byte[] value) {
        ensureCapacity(value.length);
        appendBytes(value);
        return this;
    }

    /** Grow the buffer and add a byte to its end */
    public MsgBlockBuilderBase appendLengthByte(byte value) {
        ensureCapacity(1);
        putByte(offset, value);
        offset++;
        return this;
    }

    public MsgBlockBuilderBase addHexString(String hexStr) {
        // A null hex string is skipped here, while addString, addUuidString and the other text
        // methods without such a check throw NullPointerException on null.
        if ( hexStr == null ) return this;
        byte[] value = ByteUtil.hexToBytes(hexStr);
        return addByteArray(MessageTypes.HEX_STRING_TYPE, true, value);
    }

    public MsgBlockBuilderBase addString(String value) {
        return addByteArray((byte) 0x02, true, value.getBytes());
    }

    public MsgBlockBuilderBase addUuidString(String value) {
        // Dashes are removed so a canonical UUID string decodes as plain hex into a
        // UUID_STRING_TYPE block; addUuidBytes does the same under tag 0x21.
        value = value.replace("-", "");
        return addByteArray(MessageTypes.UUID_STRING_TYPE, true, ByteUtil.hexToBytes(value));
    }

    public MsgBlockBuilderBase addBytes(byte[] byteValues) {
        return addByteArray(MessageTypes.BYTES_TYPE, true, byteValues);
    }

    public MsgBlockBuilderBase addHexBytes(String hexStr) {
        return addByteArray(MessageTypes.BYTES_TYPE, true, ByteUtil.hexToBytes(hexStr));
    }

    public MsgBlockBuilderBase addUuidBytes(String value) {
        value = value.replace("-", "");
        return addByteArray((byte) 0x21, true, ByteUtil.hexToBytes(value));
    }

    public MsgBlockBuilderBase addHexValue(String value) {
        return addByteArray((byte) 0x25, true, ByteUtil.hexToBytes(value));
    }

    public MsgBlockBuilderBase addShortValue(int value) {
        return addByteArray((byte) 0x26, true, ByteUtil.shortToBytes(value));
    }

    public MsgBlockBuilderBase addTextValue(String text) {
        return addByteArray((byte) 0x27, true, text.getBytes());
    }

    /**
     * These are compared with == against field.getType(); the primitive class objects match only
     * primitive fields, so a boxed Integer, Long or Boolean field matches none and is skipped.
     */
    private final static Class<?> intType = Integer.TYPE;
    private final static Class<?> longType = Long.TYPE;
    private final static Class<?> stringType = String.class;
    private final static Class<?> booleanType = Boolean.TYPE;
    private final static Class<?> intArrayType = int[].class;
    private final static Class<?> longArrayType = long[].class;
    private final static Class<?> stringArrayType = String[].class;
    private final static Class<?> byteArrayType = byte[].class;
    private final static Class<?> uuidType = UUID.class;
    private final static Class<?> uuidArrayType = UUID[].class;

    private final static Class<IoTFeature.FeatureParam> featureParamType = IoTFeature.FeatureParam.class;

    public MsgBlockBuilderBase addFeatureValues(IoTFeature.FeatureValues featureValues) {
        if (featureValues != null) {
            // getDeclaredFields covers only fields declared on the runtime class itself, not
            // inherited ones, and the JDK does not fix their order, which decides the order of the
            // blocks.
            Field[] fields = featureValues.getClass().getDeclaredFields();
            for (Field field : fields) {
                IoTFeature.FeatureParam fp = field.getDeclaredAnnotation(featureParamType);
                // Each annotated field yields a 0x28 block with the parameter name, then one value
                // block chosen by the field type and the annotation's type(); unannotated fields
                // and unlisted types write nothing.
                if (fp != null) {
                    field.setAccessible(true);
                    String paramName = fp.value();
                    // Any exception in this try is caught below and the loop moves on to the next
                    // field; bytes already appended for the failing field stay in the buffer.
                    try {
                        Class<?> fieldType = field.getType();
                        if (fieldType == intType) {
                            addByteArray((byte) 0x28, true, paramName.getBytes());
                            int intValue = field.getInt(featureValues);
                            // SHORT selects a two-byte 0x05 block; any other param type gives a
                            // 0x06 block from intToBytes.
                            if (fp.type() == IoTFeature.ParamType.SHORT) {
                                addShortField(intValue);
                            } else {
                                addIntField(intValue);
                            }
                        } else if (fieldType == longType) {
                            addByteArray((byte) 0x28, true, paramName.getBytes());
                            long lv = field.getLong(featureValues);
                            addLongField(lv);
                        } else if (fieldType == booleanType) {
                            addByteArray((byte) 0x28, true, paramName.getBytes());
                            boolean flag = field.getBoolean(featureValues);
                            addBoolField(flag);
                        } else if (fieldType == stringType) {
                            // Reference-typed fields that are null write neither name nor value,
                            // unlike primitive fields, which are always written.
                            Object objValue = field.get(featureValues);
                            if (objValue != null) {
                                addByteArray((byte) 0x28, true, paramName.getBytes());
                                String str = (String) objValue;
                                if (fp.type() == IoTFeature.ParamType.HEX) {
                                    addRawHex(str);
                                } else {
                                    addRawPlainText(str);
                                }
                            }
                        } else if (fieldType == intArrayType) {
                            Object objValue = field.get(featureValues);
                            if (objValue != null) {
                                addByteArray((byte) 0x28, true, paramName.getBytes());
                                int[] intValues = (int[])objValue;
                                // Arrays go into large blocks: 0xE7 holds two bytes per element,
                                // 0xE8 four big-endian bytes, so {1, 2} under 0xE8 is a 3-byte
                                // header plus 8 data bytes.
                                if (fp.type() == IoTFeature.ParamType.SHORT) {
                                    addShortArray((byte) 0xE7, false, intValues);
                                } else {
                                    addIntArrayQuad((byte) 0xE8, false, intValues);
                                }
                            }
                        } else if (fieldType == longArrayType) {
                            Object objValue = field.get(featureValues);
                            if (objValue != null) {
                                addByteArray((byte) 0x28, true, paramName.getBytes());
                                long[] longValues = (long[])objValue;
                                addLongArray((byte) 0xE9, false, longValues);
                            }
                        } else if (fieldType == stringArrayType) {
                            Object objValue = field.get(featureValues);
                            if (objValue != null) {
                                addByteArray((byte) 0x28, true, paramName.getBytes());
                                String[] strings = (String[])objValue;
                                if (fp.type() == IoTFeature.ParamType.HEX) {
                                    addHexStrings(strings);
                                } else {
                                    addPlainStrings(strings);
                                }
                            }
                        } else if (fieldType == byteArrayType) {
                            Object objValue = field.get(featureValues);
                            if (objValue != null) {
                                addByteArray((byte) 0x28, true, paramName.getBytes());
                                byte[] byteValues = (byte[])objValue;
                                addByteArray((byte) 0xE6, false, byteValues);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return this;
    }

    public MsgBlockBuilderBase addNamedText(int paramId, int blockIndex, int blockValueId, String text) {
        byte[] textBytes = text.getBytes();
        // Layout is paramId as two bytes, blockIndex and blockValueId as one byte each, then the
        // text; text "on" gives 6 data bytes and an 8-byte block under tag 0x29.
        byte[] data = new byte[4 + textBytes.length];
        data[0] = ByteUtil.getUShortB0(paramId);
        data[1] = ByteUtil.getUShortB1(paramId);
        data[2] = ByteUtil.getUByte(blockIndex);
        data[3] = ByteUtil.getUByte(blockValueId);
        for (int i = 0; i < textBytes.length; i++) {
            data[i + 4] = textBytes[i];
        }
        return addByteArray((byte) 0x29, true, data);
    }

    public MsgBlockBuilderBase addBlob(byte[] rawBytes) {
        return addByteArray((byte) 0x09, true, rawBytes);
    }

    public MsgBlockBuilderBase addRawBytes(byte[] rawBytes) {
        // Raw blocks use the large three-byte header instead of the small two-byte one.
        return addByteArray((byte) 0xE0, false, rawBytes);
    }

    public MsgBlockBuilderBase addPlainString(String text) {
        if ( text == null ) return this;
        return addByteArray(MessageTypes.TEXT_TYPE, true, text.getBytes());
    }

    public MsgBlockBuilderBase addRawText(String value) {
        return addByteArray((byte) 0xC7, false, value.getBytes());
    }

    public MsgBlockBuilderBase addRawAscii(String value) {
        return addByteArray((byte) 0xC8, false, value.getBytes());
    }

    public MsgBlockBuilderBase addRawPlainText(String value) {
        return addByteArray((byte) 0xE1, false, value.getBytes());
    }

    public MsgBlockBuilderBase addRawHex(String value) {
        // Shares tag 0xE1 with addRawPlainText; only the conversion differs, hex decoding here
        // versus the string's bytes there.
        return addByteArray((byte) 0xE1, false, ByteUtil.hexToBytes(value));
    }

    public MsgBlockBuilderBase addShortField(int value) {
        return addByteArray((byte) 0x05, true, ByteUtil.shortToBytes(value));
    }

    public MsgBlockBuilderBase addIntField(int value) {
        return addByteArray((byte) 0x06, true, ByteUtil.intToBytes(value));
    }

    public MsgBlockBuilderBase addLongField(long value) {
        return addByteArray((byte) 0x07, true, ByteUtil.longToBytes(value));
    }

    public MsgBlockBuilderBase addBoolField(boolean value) {
        // true is written as 1 and false as 0 in a single data byte.
        int iv = value ? 1 : 0;
        return addByteArray((byte) 0x08, true, new byte[] { (byte)iv });
    }

    public MsgBlockBuilderBase addIntList(int... ints) {
        return addShortArray((byte) 0x7F, true, ints);
    }
    public MsgBlockBuilderBase addSignedIntList(int... ints) {
        return addShortArray((byte) 0x80, true, ints);
    }
    public MsgBlockBuilderBase addByteList(byte... byteValues) {
        // Unlike the tagged adds, addByteList and addShortList write no header: the values are
        // appended bare after the buffer grows by their size, so {1, 2, 3} as shorts grows it by
        // 6.
        if ( byteValues != null ) {
            ensureCapacity(byteValues.length);
            for (byte b : byteValues) {
                putByte(offset, b);
                offset++;
            }
        }
        return this;
    }
    public MsgBlockBuilderBase addShortList(int... shortValues) {
        if ( shortValues != null ) {
            ensureCapacity(shortValues.length * 2);
            for (int value : shortValues) {
                putShort(offset, value);
                offset += 2;
            }
        }
        return this;
    }

    public MsgBlockBuilderBase addCodedShort(int value) {
        return addByteArray((byte) 0x40, true, ByteUtil.shortToBytes(value));
    }

    public MsgBlockBuilderBase addIntPair(int value1, int value2) {
        return addShortArray((byte) 0x41, true, new int[] {value1, value2});
    }

    public MsgBlockBuilderBase addIntValue(int value) {
        // Uses tag 0x41 like addIntPair but fills it from ByteUtil.intToBytes instead of two
        // shorts.
        return addByteArray((byte) 0x41, true, ByteUtil.intToBytes(value));
    }

    public MsgBlockBuilderBase addIntTriple(int value1, int value2, int value3) {
        return addShortArray((byte) 0x42, true, new int[] {value1, value2, value3});
    }

    public MsgBlockBuilderBase addDeviceAndGroup(int value1, int value2) {
        return addShortArray((byte) 0x43, true, new int[] {value1, value2});
    }

    public MsgBlockBuilderBase addTag67Ints(int groupAddr) {
        // Single-value form of tag 0x43; addDeviceAndGroup writes the same tag with two values.
        return addShortArray((byte) 0x43, true, groupAddr);
    }

    public MsgBlockBuilderBase addIntQuintet(int value1, int value2, int value3, int value4, int value5) {
        return addTag69Ints(value1, value2, value3, value4, value5);
    }

    public MsgBlockBuilderBase addDeviceInfo(int eid, int parentEid, int protocolCtl, int srcAddr,
                                             int manufacturer, int devType, int elementCount, int groupAddr) {
        return addShortArray((byte) 0x46, true, eid, parentEid, protocolCtl, srcAddr,
                manufacturer, devType, elementCount, groupAddr);
    }

    public MsgBlockBuilderBase addTag69Ints(int... ints) {
        return addShortArray((byte) 0x45, true, ints);
    }

    public MsgBlockBuilderBase addTag141Ints(int... ints) {
        return addShortArray((byte) 0x8D, true, ints);
    }

    public MsgBlockBuilderBase addTag132Ints(int[] ints) {
        return addShortArray((byte) 0x84, true, ints);
    }

    public MsgBlockBuilderBase addIntsWithCount(int count, int partition, int[] ints) {
        // Length counts the two leading shorts plus one short per element: ints {9} gives (1 + 2)
        // * 2 = 6 data bytes, null gives 4. Tag 0x84 is also what addTag132Ints writes, without
        // the count and partition prefix.
        int resValLength = (ints != null ? ints.length + 2 : 2) * 2;
        writeHeader((byte) 0x84, true, resValLength);
        putShort(offset, count);
        offset += 2;
        putShort(offset, partition);
        offset += 2;
        if ( ints != null ) {
            for (int v : ints) {
                putShort(offset, v);
                offset += 2;
            }
        }
        return this;
    }

    public MsgBlockBuilderBase addTag133IntsWithCount(int count, int length, int[] intArr) {
        // Same layout as addIntsWithCount but under tag 0x85, with count and length as the two
        // leading shorts.
        int resValLength = (intArr != null ? intArr.length + 2 : 2) * 2;
        writeHeader((byte) 0x85, true, resValLength);
        putShort(offset, count);
        offset += 2;
        putShort(offset, length);
        offset += 2;
        if ( intArr != null ) {
            for (int v : intArr) {
                putShort(offset, v);
                offset += 2;
            }
        }
        return this;
    }

    public MsgBlockBuilderBase addIntsWithHead(int head, int[] ints) {
        // One leading short for head plus one per element, so ints {1, 2} gives (2 + 1) * 2 = 6
        // data bytes.
        int resValLength = (ints != null ? ints.length + 1 : 1) * 2;
        writeHeader((byte) 0x88, true, resValLength);
        putShort(offset, head);
        offset += 2;
        if ( ints != null ) {
            for (int v : ints) {
                putShort(offset, v);
                offset += 2;
            }
        }
        return this;
    }

    public MsgBlockBuilderBase addIntTriplet(int value1, int value2, int[] intArray) {
        // Only intArray[0] is written, so intArray must hold at least one element; a null or empty
        // array throws.
        return addShortArray((byte) 0x44, true, new int[] {value1, value2, intArray[0]});
    }

    public MsgBlockBuilderBase addShortBytes(int value) {
        return addByteArray((byte) 0x50, true, ByteUtil.shortToBytes(value));
    }

    public MsgBlockBuilderBase addTag84Ints(int... intArr) {
        return addShortArray((byte) 0x54, true, intArr);
    }

    public MsgBlockBuilderBase addTag71Ints(int... intArr) {
        return addShortArray((byte) 0x47, true, intArr);
    }

    public MsgBlockBuilderBase addTag72Ints(int... intArr) {
        return addShortArray((byte) 0x48, true, intArr);
    }

    public MsgBlockBuilderBase addTag94Ints(int... intArr) {
        return addShortArray((byte) 0x5E, true, intArr);
    }

    public MsgBlockBuilderBase addTriggerPair(int value1, int value2) {
        // The four slots receive, in order, the entries ByteUtil.intToShort returns for value1 and
        // then for value2; more than four in total would not fit. Each slot goes out as two bytes
        // under tag 0x5F, the tag addTag95Ints also writes.
        int[] pairData = new int[4];
        int[] value1Bytes = ByteUtil.intToShort(value1);
        int j = 0;
        for (int b : value1Bytes) {
            pairData[j] = b;
            j++;
        }
        int[] value2Bytes = ByteUtil.intToShort(value2);
        for (int b : value2Bytes) {
            pairData[j] = b;
            j++;
        }
        return addShortArray((byte) 0x5F, true, pairData);
    }

    public MsgBlockBuilderBase addTag93Ints(int... intArr) {
        return addShortArray((byte) 0x5D, true, intArr);
    }

    public MsgBlockBuilderBase addTag95Ints(int[] intArr) {
        return addShortArray((byte) 0x5F, true, intArr);
    }

    public MsgBlockBuilderBase addTag135Bytes(byte... byteArr) {
        return addByteArray((byte) 0x87, true, byteArr);
    }

    public MsgBlockBuilderBase addTag134Ints(int... intArr) {
        return addShortArray((byte) 0x86, true, intArr);
    }

    public MsgBlockBuilderBase addSmartState(int smartId, int eid) {
        // Tag 0x51 is also written by addTargetCmds and addTag81Ints with more values; only the
        // length field differs between them.
        return addShortArray((byte) 0x51, true, smartId, eid);
    }

    public MsgBlockBuilderBase addTargetCmds(int smartId, int eid, int rootEid, int protocol, int filter, int count) {
        return addShortArray((byte) 0x51, true, smartId, eid, rootEid, protocol, filter, count);
    }

    public MsgBlockBuilderBase addTriggerBody(int type, int smartId, int smartType, int smartSubType,
                                              int eid, int elm, int condition, int cfm) {
        return addShortArray((byte) 0x52, true, type, smartId, smartType, smartSubType, eid, elm, condition, cfm);
    }

    public MsgBlockBuilderBase addTriggerExt(int elmExt, int conditionExt) {
        return addTag83Ints(elmExt, conditionExt);
    }

    public MsgBlockBuilderBase addDeviceIds(int eid, int rootEid, int elm) {
        return addTag84Ints(eid, rootEid, elm);
    }

    public MsgBlockBuilderBase addTag81Ints(int value1, int value2, int value3) {
        return addShortArray((byte) 0x51, true, new int[] {value1, value2, value3});
    }

    public MsgBlockBuilderBase addTag82Ints(int value1, int value2) {
        return addShortArray((byte) 0x52, true, new int[] {value1, value2});
    }

    public MsgBlockBuilderBase addTag83Ints(int value1, int value2) {
        return addShortArray((byte) 0x53, true, new int[] {value1, value2});
    }

    public MsgBlockBuilderBase addTag87Ints(int... intArr) {
        return addShortArray((byte) 0x57, true, intArr);
    }

    public MsgBlockBuilderBase addWifiInfo(IoTWifiInfo wifi) {
        if ( wifi != null ) {
            // RSSI is sent with its sign flipped, so -60 becomes 60; a null wifi writes nothing.
            return addShortArray((byte) 0x64, true, new int[] {wifi.getAuthType(),
                    wifi.getRssi() * (-1), wifi.getFreq()});
        }
        return this;
    }

    public MsgBlockBuilderBase addTag101Ints(int value1, int value2) {
        return addShortArray((byte) 0x65, true, new int[] { value1, value2 });
    }

    public MsgBlockBuilderBase addTag106Ints(int... intArr) {
        if ( intArr != null )  {
            // Null is skipped explicitly here, though addShortArray would skip a null or empty
            // array too.
            return addShortArray((byte) 0x6A, true, intArr);
        }
        return this;
    }

    public MsgBlockBuilderBase addTag112Ints(int... intArr) {
        if ( intArr != null )  {
            return addShortArray((byte) 0x70, true, intArr);
        }
        return this;
    }

    public MsgBlockBuilderBase addTag113Bytes(byte... byteArr) {
        if ( byteArr != null )  {
            return addByteArray((byte) 0x71, true, byteArr);
        }
        return this;
    }

    public MsgBlockBuilderBase addTag114Ints(int... intArr) {
        if ( intArr != null )  {
            return addShortArray((byte) 0x72, true, intArr);
        }
        return this;
    }

    public MsgBlockBuilderBase addTag115Ints(int... intArr) {
        if ( intArr != null )  {
            return addShortArray((byte) 0x73, true, intArr);
        }
        return this;
    }

    public MsgBlockBuilderBase addTag122Ints(int... intArr) {
        if ( intArr != null )  {
            return addShortArray((byte) 0x7A, true, intArr);
        }
        return this;
    }

    public MsgBlockBuilderBase addTag123Ints(int... intArr) {
        if ( intArr != null )  {
            return addShortArray((byte) 0x7B, true, intArr);
        }
        return this;
    }

    public MsgBlockBuilderBase addLongValue(long value) {
        // Only positive values are written; 0 or a negative value leaves the buffer untouched.
        // addTag142Long follows the same rule under tag 0x8E.
        if ( value > 0 ) {
            return addByteArray((byte) 0x7C, true, ByteUtil.longToBytes(value));
        }
        return this;
    }

    public MsgBlockBuilderBase addTag142Long(long value) {
        if ( value > 0 ) {
            return addByteArray((byte) 0x8E, true, ByteUtil.longToBytes(value));
        }
        return this;
    }

    public MsgBlockBuilderBase addTimeSlots(int value1, int[] intArr) {
        int[] vals = new int[intArr.length];
        // Each entry becomes value1 + entry * 1440 (24 * 60): value1 480 with intArr {0, 2} gives
        // {480, 3360}, each written as a short under tag 0x7D. intArr must not be null.
        int test = 24 * 60;
        for (int i = 0; i < intArr.length; i++) {
            vals[i] = value1 + intArr[i] * test;
        }
        return addShortArray((byte) 0x7D, true, vals);
    }

    public MsgBlockBuilderBase addTimeCfg(int[] timeCfg) {
        // Writes the values as given under the same tag 0x7D for which addTimeSlots computes
        // values.
        return addShortArray((byte) 0x7D, true, timeCfg);
    }

    public MsgBlockBuilderBase addTimeJob(int[] timeJob) {
        return addShortArray((byte) 0x7E, true, timeJob);
    }

    public MsgBlockBuilderBase addTimeJobSlots(int value1, int[] intArr) {
        int[] vals = new int[intArr.length];
        // Same arithmetic as addTimeSlots, written under tag 0x7E like addTimeJob.
        int test = 24 * 60;
        for (int i = 0; i < intArr.length; i++) {
            vals[i] = value1 + intArr[i] * test;
        }
        return addShortArray((byte) 0x7E, true, vals);
    }

    public MsgBlockBuilderBase addTag90Ints(int... intArr) {
        return addShortArray((byte) 0x5A, true, intArr);
    }

    public MsgBlockBuilderBase addTag91Ints(int... intArr) {
        return addShortArray((byte) 0x5B, true, intArr);
    }

    public MsgBlockBuilderBase addTag96Ints(int... intArr) {
        return addShortArray((byte) 0x60, true, intArr);
    }

    public MsgBlockBuilderBase addTag97Ints(int... intArr) {
        return addShortArray((byte) 0x61, true, intArr);
    }

    public MsgBlockBuilderBase addTag98Hex(String hexStr) {
        if ( hexStr != null )  {
            return addByteArray((byte) 0x62, true, ByteUtil.hexToBytes(hexStr));
        }
        return this;
    }

    public MsgBlockBuilderBase addTag192Hex(String hexStr) {
        if ( hexStr != null )  {
            // The HEX_CTRL_TYPE_A and HEX_CTRL_TYPE_B blocks use the large header, unlike the 0x62
            // hex block above.
            return addByteArray(MessageTypes.HEX_CTRL_TYPE_A, false, ByteUtil.hexToBytes(hexStr));
        }
        return this;
    }

    public MsgBlockBuilderBase addTag193Hex(String hexStr) {
        if ( hexStr != null )  {
            return addByteArray(MessageTypes.HEX_CTRL_TYPE_B, false, ByteUtil.hexToBytes(hexStr));
        }
        return this;
    }

    public MsgBlockBuilderBase addTag98Bytes(byte[] byteArr) {
        if ( byteArr != null )  {
            return addByteArray((byte) 0x62, true, byteArr);
        }
        return this;
    }

    public MsgBlockBuilderBase addTag129Ints(int... intArr) {
        return addShortArray((byte) 0x81, true, intArr);
    }

    public MsgBlockBuilderBase addIntBytes(int singleInt) {
        // Tag 0x8A is shared by addIntBytes, addHexRaw, addTag138Bytes and addTag138Ints, each
        // with its own body encoding.
        return addByteArray((byte) 0x8A, true, ByteUtil.intToBytes(singleInt));
    }

    public MsgBlockBuilderBase addHexRaw(String hexStr) {
        return addByteArray((byte) 0x8A, true, ByteUtil.hexToBytes(hexStr));
    }

    public MsgBlockBuilderBase addTag138Bytes(byte[] byteArr) {
        return addByteArray((byte) 0x8A, true, byteArr);
    }

    public MsgBlockBuilderBase addTag138Ints(int v1, int v2) {
        return addShortArray((byte) 0x8A, true, new int[] { v1, v2 });
    }

    public MsgBlockBuilderBase addTag130Ints(int... intArr) {
        return addShortArray((byte) 0x82, true, intArr);
    }

    public MsgBlockBuilderBase addTag131Ints(int... intArr) {
        return addShortArray((byte) 0x83, true, intArr);
    }

    public MsgBlockBuilderBase addSingleInt(int singeInt) {
        return addShortArray((byte) 0x8B, true, new int[] { singeInt });
    }

    public MsgBlockBuilderBase addTag143Ints(int... intArr) {
        return addShortArray((byte) 0x8F, true, intArr);
    }

    public MsgBlockBuilderBase addTag144Text(String text) {
        return addByteArray((byte) 0x90, true, text.getBytes());
    }

    public MsgBlockBuilderBase addTag145Text(String text) {
        return addByteArray((byte) 0x91, true, text.getBytes());
    }

    public MsgBlockBuilderBase addTag147Ints(int... intArr) {
        return addShortArray((byte) 0x93, true, intArr);
    }

    public MsgBlockBuilderBase addTag150Ints(int... intArr) {
        return addShortArray((byte) 0x96, true, intArr);
    }

    public MsgBlockBuilderBase addIntsTwoArrays(int sPair1, int sPair2, int[] arr1, int[] arr2) {
        if (arr1 == null) arr1 = new int[0];
        if (arr2 == null) arr2 = new int[0];
        // Four fixed shorts (sPair1, sPair2 and the two array lengths) plus one per element: arr1
        // {1, 2} and a null arr2 give (2 + 0 + 4) * 2 = 12 data bytes. Each array's count directly
        // precedes its values, and a null array still writes a zero count.
        int resValLength = (arr1.length + arr2.length + 4) * 2;
        writeHeader((byte) 0x97, true, resValLength);
        putShort(offset, sPair1);
        offset += 2;
        putShort(offset, sPair2);
        offset += 2;
        putShort(offset, arr1.length);
        offset += 2;
        for (int v : arr1) {
            putShort(offset, v);
            offset += 2;
        }
        putShort(offset, arr2.length);
        offset += 2;
        for (int v : arr2) {
            putShort(offset, v);
            offset += 2;
        }
        return this;
    }

    // Write a block header into the current buffer content
    private void writeHeader(byte blockType, boolean smallBlock, int len) {
        // Small form is tag plus a one-byte length from getUByte, two header bytes; large form is
        // tag plus a two-byte length, three header bytes. Either way the buffer grows by header
        // plus len, leaving exactly len bytes after the header for the caller to fill.
        if ( smallBlock ) {
            ensureCapacity(len + 2);
            putByte(offset, blockType);
            offset++;
            putByte(offset, ByteUtil.getUByte(len));
            offset++;
        } else {
            ensureCapacity(len + 3);
            putByte(offset, blockType);
            offset++;
            putShort(offset, len);
            offset += 2;
        }
    }

    // Add data to the end of the buffer
    public MsgBlockBuilderBase addByteArray(byte blockType, boolean smallBlock, byte... byteArr) {
        if (byteArr != null) {
            int len = byteArr.length;
            // Empty arrays write no block at all, not even a zero-length header.
            if (len > 0) {
                writeHeader(blockType, smallBlock, len);
                for (byte b : byteArr) {
                    putByte(offset, b);
                    offset++;
                }
            }
        }
        return this;
    }

    // Add data to the end of the buffer
    public MsgBlockBuilderBase addIntArray(byte blockType, boolean smallBlock, int... intArr) {
        if (intArr != null) {
            int len = intArr.length;
            if (len > 0) {
                writeHeader(blockType, smallBlock, len);
                for (int i : intArr) {
                    // Each int becomes one byte through getUByte, so len equals the element count.
                    putByte(offset, ByteUtil.getUByte(i));
                    offset++;
                }
            }
        }
        return this;
    }

    // Add data to the end of the buffer
    public MsgBlockBuilderBase addShortArray(byte blockType, boolean smallBlock, int... shortArr) {
        if (shortArr != null) {
            int len = shortArr.length;
            if (len > 0) {
                // The length field is in bytes, twice the element count: {5, 7} gives length 4 and
                // a 6-byte small block.
                writeHeader(blockType, smallBlock, len * 2);
                for (int i : shortArr) {
                    putShort(offset, i);
                    offset += 2;
                }
            }
        }
        return this;
    }

    // Add data to the end of the buffer
    public MsgBlockBuilderBase addIntArrayQuad(byte blockType, boolean smallBlock, int... intArr) {
        if (intArr != null) {
            int len = intArr.length;
            if (len > 0) {
                // Four bytes per element, so three ints give length 12 and a 14-byte small block.
                writeHeader(blockType, smallBlock, len * 4);
                for (int i : intArr) {
                    putInt(offset, i);
                    offset += 4;
                }
            }
        }
        return this;
    }

    // Add data to the end of the buffer
    public MsgBlockBuilderBase addLongArray(byte blockType, boolean smallBlock, long... longArr) {
        if (longArr != null) {
            int len = longArr.length;
            if (len > 0) {
                // writeHeader reserves 8 bytes per element and the cursor moves by 8 after each
                // putLong.
                writeHeader(blockType, smallBlock, len * 8);
                for (long l : longArr) {
                    putLong(offset, l);
                    offset += 8;
                }
            }
        }
        return this;
    }

    // Add data to the end of the buffer
    public MsgBlockBuilderBase addPlainStrings(String... stringArr) {
        if (stringArr != null) {
            int len = stringArr.length;
            if (len > 0) {
                // The 0xBB header reserves one byte, which appendByte fills with the string count;
                // each string follows as its own large 0xE1 block. {"ab", null} gives BB 01 02,
                // then E1 with length 2 and the bytes of "ab", then E1 with length 0.
                writeHeader((byte) 0xBB, true, 1);
                appendByte(ByteUtil.getUByte(len));
                for (String str : stringArr) {
                    if (str == null) str = "";
                    // addByteArray skips empty data, so an empty or null entry gets an explicit
                    // zero-length 0xE1 header here, keeping the number of 0xE1 blocks equal to the
                    // count byte.
                    if (str.isEmpty()) writeHeader((byte) 0xE1, false, 0);
                    addRawPlainText(str);
                }
            }
        }
        return this;
    }

    // Add data to the end of the buffer
    public MsgBlockBuilderBase addHexStrings(String... stringArr) {
        if (stringArr != null) {
            int len = stringArr.length;
            if (len > 0) {
                writeHeader(MessageTypes.HEX_LIST_TYPE, true, 1);
                appendByte(ByteUtil.getUByte(len));
                for (String str : stringArr) {
                    if (str == null) str = "";
                    // As in addPlainStrings, an empty or null entry gets a zero-length 0xE1 header
                    // so the blocks that follow match the count byte.
                    if (str.isEmpty()) writeHeader((byte) 0xE1, false, 0);
                    addRawHex(str);
                }
            }
        }
        return this;
    }

    /**
     * Returns the finished frame; MsgBlockBuilder writes its block type into byte 9 of indexed
     * headers here.
     */
    public abstract byte[] build();
}
