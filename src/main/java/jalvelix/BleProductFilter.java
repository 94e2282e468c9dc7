/*
 * Parses raw BLE advertising or scan-response bytes as a chain of records, each made of a length
 * byte followed by that many bytes: one type byte, then data. parseServiceUuids collects service
 * UUIDs. extractPayload and extractModelName look inside manufacturer-specific records. getBleType
 * reads 16-bit service data to tell unprovisioned nodes from provisioned ones.
 * resolveUnprovisionedModel ties these together: it tries the fixed name table first, then the
 * model read from the record bytes, and it returns a result only when getBleType reports an
 * unprovisioned node. All methods are static and keep no state between calls.
 */
package jalvelix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTBleDevice;
import rogo.iot.module.utils.ByteUtil;

/**
 * Description: 该辅助类用于解析BLE产品的广播数据。
 */
public class BleProductFilter {
    /**
     * Log tag used when extractModelName catches an exception while reading a record.
     */
    private static final String TAG = "BrandProductBleFilter";

    private static final byte MANUFACTURER_DATA_TYPE = (byte)0xFF;
    /**
     * Marker bytes that extractModelName checks at fixed record offsets. The pair 0x11 0x02 at the
     * company-ID position selects the UUID-block layout. The ASCII pair 'r' 'g' must follow a 0xFF
     * 0xFF company ID.
     */
    private static final byte MARK_R = (byte)'r';
    private static final byte MARK_G = (byte)'g';
    private static final byte MARK_H = (byte)'h';
    private static final byte MARKER_UUID128 = 0x11;
    private static final byte SUBTYPE_MARKER = 0x02;

    /**
     * Vendor IDs compared in extractModelName against the two bytes just before the product-type
     * byte. Both sides are built with the same ByteUtil.getUShort call, so they are equal whenever
     * the two byte pairs match.
     */
    public static final int VENDOR_ID_GENERIC = ByteUtil.getUShort((byte)0x00, (byte)0x01); //通用
    public static final int VENDOR_ID_RG    = ByteUtil.getUShort((byte)'r', (byte)'g');
    public static final int VENDOR_ID_RH    = ByteUtil.getUShort((byte)'r', (byte)'h');


    /**
     * Returns the UUIDs in the order they appear, or an empty list if there are none. A zero
     * length byte ends the walk, as it marks the padding after the last record. A null array
     * throws NullPointerException.
     */
    public static ArrayList<UUID> parseServiceUuids(byte[] scanRecord) {
        int currentPos = 0;
        int advertiseFlag=-1;
        ArrayList<UUID> uuids = new ArrayList<UUID>();
        // Stops once fewer than three bytes remain, because a record needs at least a length byte,
        // a type byte and some data.
        while (currentPos < (scanRecord.length - 2)) {
            int length = scanRecord[currentPos++]; // AD structure length
            if (length == 0)break;

            // currentPos now points at the first data byte, and each case must leave it on the
            // next record's length byte.
            int dataType = scanRecord[currentPos++];
            switch (dataType) {
                case 0x02:
                case 0x03:
                    // Partial list (0x02) or complete list (0x03) of 16-bit UUIDs.
                    while (length >= 2) {
                        // Each 16-bit UUID is sent low byte first, so the bytes 0x0D 0x18 give
                        // 0x180D, which expands to 0000180d-0000-1000-8000-00805f9b34fb on the
                        // Bluetooth base UUID.
                        int uuid16 = (scanRecord[currentPos++] & 0xFF) | ((scanRecord[currentPos++] & 0xFF) << 8);
                        // The remaining length drops by two per UUID, and the loop ends once fewer
                        // than two bytes are left.
                        length -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;

                case 0x06:
                case 0x07:
                    // Partial list (0x06) or complete list (0x07) of 128-bit UUIDs.
                    while (length >= 16) {
                        //Even if somehow it's beyond data length, it won't throw exception.
                        try {
                            // Reads 16 bytes as two little-endian longs: the first eight form the
                            // low half of the UUID and the next eight the high half. wrap throws
                            // IndexOutOfBoundsException when fewer than 16 bytes remain in the
                            // array.
                            ByteBuffer buffer = ByteBuffer.wrap(scanRecord, currentPos++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long lowerOrder = buffer.getLong();
                            long upperOrder = buffer.getLong();
                            uuids.add(new UUID(upperOrder, lowerOrder));
                        } catch (IndexOutOfBoundsException e) {
                            // A record claiming more bytes than the array holds is logged, not
                            // thrown, and the walk goes on.
                            ILogR.E("BlueToothDeviceFilter.parseUUID",e.toString());
                        } finally {
                            // Together with the increment inside the wrap call, this moves 16
                            // bytes per UUID. Because it sits in finally, the position and count
                            // still advance when wrap failed, so the loop always ends.
                            currentPos += 15;
                            length -= 16;
                        }
                    }
                    break;

                case 0xFF:  // Manufacturer Specific data
                    advertiseFlag=0;
                    break;
                default:
                    // Advance the current pointer by the specified length
                    // decrement by 1 to account for the data type byte which was already accounted for.
                    currentPos += length - 1;
                    break;
            }
        }

        return uuids;
    }

    /**
     * isStrict is passed to extractModelName as its provisioned flag. When advRspData is null,
     * getBleType reports Ble, so even a name found in the table gives null. Any node type other
     * than UnprovisionNode also gives null.
     */
    public static String resolveUnprovisionedModel(String name,
                                                   byte[] advRspData, boolean isStrict) {
        String model = mapDeviceNameToModel(name);
        if (model == null && advRspData != null) {
            model = extractModelName(advRspData, isStrict);
        }
        if (null != model && getBleType(advRspData) == IoTBleDevice.IoTBleType.UnprovisionNode) {
            return model;
        }
        return null;
    }

    /**
     * Maps a known advertised device name to its model name.
     */
    public static String mapDeviceNameToModel(String name) {
        if (name == null) {
            return null;
        }
        // Matching is exact and case-sensitive, which is why the "Apollo" and "APOLLO" spellings
        // are listed separately. Several names share one model, and unknown names give null.
        switch (name) {
            case "RGWLSW0302010001":
                return "RGWLSW0302010001";
            case "DQ SCU01SM 35 V02":
                return "DQLTBMTL01040101";
            case "DQ LRD04 05727 V02":
            case "Apollo 03070601":
            case "Apollo 03070602":
            case "APOLLO 03070603":
                return "DQLTBMDL01070101";
            case "Apollo 020C0601":
            case "Apollo 00070602":
            case "APOLLO 00070603":
            case "HueBulb":
                return "DQLTBMBU01050101";
            case "T&H Sensor v1.5 FB0E":
                return "RGBMTH1E010100";
            case "RGRDSWBM040001WH":
            case "RGRD SWBM040001WH-03042020":
                return "RGRDSWBM040001WH";
            case "RGRDSWBM030001WH":
                return "RGRDSWBM030001WH";
            case "RGRDSWBM020001WH":
                return "RGRDSWBM020001WH";
            case "RGRDSWBM010001WH":
                return "RGRDSWBM010001WH";
            case "RGWLIR63010001":
                return "RGWLIR63010001";
            case "RGWLAC60010001":
                return "RGWLAC60010001";
            default:
                return null;
        }
    }

    /**
     * Returns the bytes of the first manufacturer record whose first two data bytes are 0xFF 0xFF
     * and whose length byte is 16 or 18; otherwise returns null. The copy covers record offsets 4
     * through length, which is length-3 bytes: for length 16 that is 13 bytes, from just after the
     * ID bytes to the record's last byte.
     */
    public static byte[] extractPayload(byte[] scanRecord) {
        int currentPos=0;
        int length;
        byte dataType;
        // Walks while at least a length byte and a type byte remain. A record running past the end
        // of the array throws ArrayIndexOutOfBoundsException, because this method catches nothing.
        while (currentPos < scanRecord.length - 1) {
            length = Byte.valueOf(scanRecord[currentPos]);
            dataType = scanRecord[currentPos + 1];
            switch (dataType) {
                case MANUFACTURER_DATA_TYPE: //extract vendor_id
                    //vid
                    byte idHigh8 = scanRecord[currentPos + 2];
                    byte idLow8 = scanRecord[currentPos + 3];
                    if (idHigh8 == (byte) 0xff && idLow8 == (byte) 0xff && (length == 16||length==18)) {
                        byte[] payload = new byte[length - 3];
                        int i=0;
                        for (int k = 4;k<=length;k++) {
                            payload[i] = scanRecord[currentPos + k];
                            i++;
                        }
                        return payload;
                    }
                    break;
            }
            // A record takes its length byte plus length more bytes, so this lands on the next
            // length byte. For example, length 3 at position 0 moves to position 4.
            currentPos += (length + 1);
        }
        return null;
    }

    /**
     * Get model name from advertisement data
     * @param scanRecord advRsp data
     * @param isResolvable 是否完成配网
     * @return model name
     */
    public static String extractModelName(byte[] scanRecord, boolean isResolvable) {
        // Returns the first model string built from a manufacturer record, or null. Two layouts
        // are recognised. The first has company bytes 0x11 0x02 and a block starting length-16
        // bytes into the record. The second has company bytes 0xFF 0xFF, an 'r' 'g' marker and a
        // length of 13 or 15.
        int currentPos=0;
        int length;
        byte dataType;
        String model = null;
        while (currentPos < scanRecord.length - 1) {
            length = Byte.valueOf(scanRecord[currentPos]);
            dataType = scanRecord[currentPos + 1];
            switch (dataType) {
                case MANUFACTURER_DATA_TYPE: //extract vendor_id
                    // A length above 3 ensures the two company-ID bytes lie inside the record.
                    if (length > 3) {
                        //vid
                        byte idHigh8 = scanRecord[currentPos + 2];
                        byte idLow8 = scanRecord[currentPos + 3];
                        //get device UUID and extract unique id
                        if (idHigh8 == MARKER_UUID128 && idLow8 == SUBTYPE_MARKER) {
                            try {
                                // For length 27, the block starts 11 bytes into the record. Its
                                // first two bytes are tested as a pair, and the eight bytes after
                                // them are hex-encoded.
                                int uuidBeginPos = currentPos + (length - 16);
                                byte uuidHigh8 = scanRecord[uuidBeginPos];
                                uuidBeginPos++;
                                byte uuidLow8 = scanRecord[uuidBeginPos];
                                uuidBeginPos++;
                                // On the provisioned path, a non-zero pair falls through to the
                                // same 8-byte hex dump as the unprovisioned path. A zero pair
                                // instead decodes the vendor ID and product type from the record's
                                // tail.
                                if (isResolvable) {//if already provisioned
                                    if (uuidHigh8 == (byte) 0x00 && uuidLow8 == ((byte) 0x00)) {
                                        // The type byte sits five bytes before the record's last
                                        // byte, with the vendor ID in the two bytes before it. For
                                        // length 27, the vendor ID is at offsets 20 and 21 and the
                                        // type at offset 22.
                                        int typePos = length - 5;
                                        int vendorId = ByteUtil.getUShort(scanRecord[currentPos + (typePos - 2)], scanRecord[currentPos + (typePos - 1)]);
                                        StringBuilder builder = null;
                                        if (vendorId == VENDOR_ID_GENERIC || vendorId == VENDOR_ID_RH) {
                                            switch (scanRecord[currentPos + typePos]) {
                                                case 2:
                                                    builder = new StringBuilder("RDLTBM");
                                                    break;
                                                case 3:
                                                    builder = new StringBuilder("RDSWBM");
                                                    break;
                                                case 4:
                                                    builder = new StringBuilder("RDPLBM");
                                                    break;
                                                case 12:
                                                    builder = new StringBuilder("RDRPBM");
                                                    break;
                                                case 19:
                                                    builder = new StringBuilder("RDMTBM");
                                                    break;
                                                case 21:
                                                    builder = new StringBuilder("RDSSBM");
                                                    break;
                                                case 30:
                                                    builder = new StringBuilder("RGBMTH");
                                                    break;
                                                case 31:
                                                    builder = new StringBuilder("RDDSBM");
                                                    break;
                                                case 32:
                                                    builder = new StringBuilder("RDSMBM");
                                                    break;
                                                case 33:
                                                    builder = new StringBuilder("RDMLBM");
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if (vendorId == VENDOR_ID_RG) {
                                            switch (scanRecord[currentPos + typePos]) {
                                                case 30:
                                                    builder = new StringBuilder("RGBMTH");
                                                    break;
                                                case 37:
                                                    builder = new StringBuilder("RGBMSD");
                                                    // Lowering length shortens the hex suffix below by
                                                    // one byte, for this product type only.
                                                    length--;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if (builder != null) {
                                            // Appends the type byte and the bytes after it, up to
                                            // offset length-1, as uppercase hex. That is normally
                                            // five bytes, for example a prefix of RDSWBM followed
                                            // by 10 hex digits.
                                            for (int k = typePos;k<length;k++) {
                                                builder.append(String.format("%02X", scanRecord[currentPos + k]));
                                            }
                                        } else {
                                            // unknown product type: use the last bytes of the record
                                            builder = new StringBuilder("");
                                            // With no known prefix, the model is the hex of
                                            // offsets length-7 through length, the record's last
                                            // eight bytes, giving 16 hex digits.
                                            for (int k = length - 7;k<=length;k++) {
                                                builder.append(String.format("%02X", scanRecord[currentPos + k]));
                                            }
                                        }
                                        model = builder.toString();
                                        // Leaves the outer switch so the shared tail advances past
                                        // the record and then returns the model.
                                        break;
                                    }
                                    // Hex-encodes the eight bytes after the two-byte pair, giving
                                    // a 16-digit uppercase string.
                                    model = "";
                                    for (int k = 0;k<8;k++) {
                                        model = model + String.format("%02X", scanRecord[uuidBeginPos]);
                                        uuidBeginPos++;
                                    }
                                    return model;
                                } else {//if not yet provisioned
                                    model = "";
                                        for (int k = 0;k<8;k++) {
                                            model = model + String.format("%02X", scanRecord[uuidBeginPos]);
                                            uuidBeginPos++;
                                        }
                                    return model;
                                }
                            } catch (Exception e) {
                                // Any exception, such as a record shorter than its offsets imply,
                                // is logged and the record is skipped. Scanning then continues
                                // with the next record.
                                ILogR.E(TAG,"model:",e);
                                break;
                            }
                        }
                        if (idHigh8 == (byte) 0xff && idLow8 == (byte) 0xff) {
                            // With an 'r' 'g' marker, the model is the hex of the length-5 bytes
                            // after the marker, running to the end of the record: 8 bytes (16
                            // digits) for length 13, or 10 bytes for length 15.
                            if ((length == 0x0d)||(length == 0x0f)) {
                                int dataPos = 4;
                                int realLength = length - 5;
                                byte markHigh8 = scanRecord[currentPos + dataPos];
                                dataPos ++;
                                byte markLow8 = scanRecord[currentPos + dataPos];
                                dataPos ++;
                                if (markHigh8 == MARK_R && markLow8 == MARK_G) {
                                    model = "";
                                    for (int k = 0;k<realLength;k++) {
                                        model = model + String.format("%02X", scanRecord[currentPos + dataPos]);
                                        dataPos++;
                                    }
                                    return model;
                                }
                            }else if (length == 0x13) {
                                int dataPos = 4;
                                byte markHigh8 = scanRecord[currentPos + dataPos];
                                dataPos ++;
                                byte markLow8 = scanRecord[currentPos + dataPos];
                                dataPos ++;
                                if (markHigh8 == MARK_R && markLow8 == MARK_H) {
                                    String rhModel = "";
                                }
                            }
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Same advance as in extractPayload: one length byte plus length more bytes.
            currentPos += (length + 1);
            if (model != null) {//如果找到数据就停止扫描
                return model;
            }
        }
        return null;
    }


    /**
     * Classifies the device by the first 16-bit service-data record whose UUID matches one of the
     * two values. A null input, or no matching record, gives Ble.
     */
    public static IoTBleDevice.IoTBleType getBleType(byte[] advRspData) {
        if (advRspData == null) { // default
            return IoTBleDevice.IoTBleType.Ble;
        }
        int currentPos=0;
        byte dataType;
        while (currentPos < advRspData.length - 1) {
            dataType = advRspData[currentPos + 1];
            switch (dataType) {
                case BleAdType.TYPE_SERVICE_DATA16: // 0x1827 unprovisioned, 0x1828 provisioned
                    // The UUID bytes arrive low byte first, so 0x27 followed by 0x18 reads as
                    // 0x1827.
                    if (advRspData[currentPos+2]==(byte)0x27&&advRspData[currentPos+3]==(byte)0x18) {
                        return IoTBleDevice.IoTBleType.UnprovisionNode;
                    }else if (advRspData[currentPos+2]==(byte)0x28&&advRspData[currentPos+3]==(byte)0x18) {
                        return IoTBleDevice.IoTBleType.ProvisionnedNode;
                    }
                    // other service data: go on with the next record
                default:
                    // Advance the current pointer by the specified length
                    // decrement by 1 to account for the data type byte which was already accounted for.
                    currentPos += ByteUtil.getUByte2Int(advRspData[currentPos]) + 1;
                    break;
            }
        }
        return IoTBleDevice.IoTBleType.Ble;
    }
}
