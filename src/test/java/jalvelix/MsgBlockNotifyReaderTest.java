/*
 * Reads notify frames for several device kinds with MsgBlockNotifyReader: learned IR codes, paired
 * Zigbee and RF devices, an unknown Zigbee device with its endpoints, a Wi-Fi device, and feature
 * lists, method replies and states. Each test builds its frame through notify, hands it to read to
 * position the reader at the body, and then makes reader calls in the order the blocks were
 * written. The last test checks the exact bytes addFeatureValues produces for hex and text list
 * params.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.feature.IoTFeature;

/**
 * Notify frames built as a device sends them (type 13, source type / command in bytes 1-2, the SDK's message id,
 * the device key) and read with the reader calls SmartMqttService makes for that kind.
 */
class MsgBlockNotifyReaderTest {

    /**
     * The casts keep negative kinds such as -59 as single signed bytes, and sync is written as the
     * message id.
     */
    private static MsgBlockBuilder notify(int sourceType, int cmd, int sync) {
        MsgBlockBuilder builder = new MsgBlockBuilder();
        builder.setKey("d1d2d3d4");
        builder.withHeaderIndex((byte) 13, (byte) sourceType, (byte) cmd, sync);
        return builder;
    }

    /** What SmartMqttService does with an MQTT frame: header decoded by hand, then setFrame at the body. */
    private static MsgBlockNotifyReader read(MsgBlockBuilder builder) {
        byte[] frame = builder.build();
        MsgBlockNotifyReader reader = new MsgBlockNotifyReader();
        // Bytes 7 and 8 are joined big-endian. Masking with 0xff stops sign extension, so an id of
        // 40001 (bytes 0x9C, 0x41) stays 40001 instead of going negative.
        int sync = ((frame[7] & 0xff) << 8) | (frame[8] & 0xff);
        // The body offset is 11 plus the key length held in byte 10.
        reader.setFrame("d1d2d3d4", sync, 11 + frame[10], frame);
        return reader;
    }

    @Test
    void learnedIrCodeIsTheProtocolInTheHeaderAndShortsOfTheTag9Bytes() {
        MsgBlockBuilder even = notify(-59, 5, 1);
        // The 16-bit header value becomes the IR category. The blob is read as big-endian unsigned
        // shorts, so 0x01, 0x02, 0xff, 0x04 gives 0x0102 and 0xff04 rather than a negative value.
        even.setShortValue(0x0123);
        even.addBlob(new byte[]{0x01, 0x02, (byte) 0xff, 0x04});
        IrCodeData data = read(even).readIrCodeData();
        assertEquals(0x0123, data.getCategory());
        assertArrayEquals(new int[]{0x0102, 0xff04}, data.getCodes());

        MsgBlockBuilder odd = notify(-59, 2, 1);
        // With an odd byte count the first byte stands alone: 0x05, 0x01, 0x02 reads as 5 and
        // 0x0102.
        odd.addBlob(new byte[]{0x05, 0x01, 0x02});
        assertArrayEquals(new int[]{5, 0x0102}, read(odd).readIrCodeData().getCodes());

        // Without a blob there is no IR code, and the reader returns null.
        assertNull(read(notify(-59, 2, 1)).readIrCodeData());
    }

    @Test
    void zigbeePairedProductFrameListsHexIdProductAndAddressPerDevice() {
        MsgBlockBuilder builder = notify(-61, -61, 2);
        builder.setIntValues(0, 2);
        // 0x1a2b is 6699 and 0x1a2c is 6700, the address values expected below.
        builder.addHexString("00124b0001a2b3c4").addString("zb-switch-2").addShortField(0x1a2b);
        builder.addTag98Hex("00124b0001a2b3c5").addString("zb-plug").addShortField(0x1a2c);
        MsgBlockNotifyReader reader = read(builder);

        List<String> read = new ArrayList<>();
        // getByte4 returns the device count written by setIntValues(0, 2).
        for (int i = 0; i < reader.getByte4(); i++) {
            String hexId = reader.readTag1Str();
            // The first id is written as a tag-1 hex string and the second as a tag-98 one, so the
            // loop falls back to readLenHexStr when the tag-1 read finds nothing.
            if (hexId == null)
                hexId = reader.readLenHexStr();
            read.add(hexId + "/" + reader.readLenStr() + "/" + reader.readShortLenBytesCount());
        }
        assertEquals(List.of("00124b0001a2b3c4/zb-switch-2/6699", "00124b0001a2b3c5/zb-plug/6700"), read);
        // All six blocks have been consumed.
        assertEquals(0, reader.remainingCount());
    }

    @Test
    void rfPairedFrameCarriesIdModelProfilesTypesAndVersion() {
        MsgBlockBuilder builder = notify(-60, -61, 3);
        builder.setIntValues(0, 1);
        builder.addString("rf-01").addPlainString("RF-REMOTE");
        builder.addTag147Ints(5, 17, 3, 2).addTag131Ints(1, 2).addString("1.0.3");
        MsgBlockNotifyReader reader = read(builder);

        assertEquals(1, reader.getByte4());
        assertEquals("rf-01", reader.readTag2Str());
        assertEquals("RF-REMOTE", reader.readTag4Str());
        // The tag-147 and tag-131 lists come back with exactly the values and order they were
        // written with.
        assertArrayEquals(new int[]{5, 17, 3, 2}, reader.readTag147Ints());
        assertArrayEquals(new int[]{1, 2}, reader.readTag131Ints());
        assertEquals("1.0.3", reader.readLenStr());
    }

    @Test
    void unknownZigbeeDeviceFrameCarriesAttrsAndOneBlockPerEndpoint() {
        MsgBlockBuilder builder = notify(-61, -60, 4);
        builder.setIntValues(0, 1);
        builder.addHexString("00124b0001a2b3c4").addString("lumi.sensor").addPlainString("LUMI");
        builder.addTag150Ints(0x1a2b, 0x0104, 0x0104, 1, 3, 0x115f, 0, 2);
        // Each endpoint block holds two fixed ints and then two arrays, each preceded by its
        // length, so {0, 6} and {0x19} read back as 1, 0, 2, 0, 6, 1, 0x19.
        builder.addIntsTwoArrays(1, 0, new int[]{0x0000, 0x0006}, new int[]{0x0019});
        // A null second array is written with length 0, giving 2, 0, 1, 0x0402, 0.
        builder.addIntsTwoArrays(2, 0, new int[]{0x0402}, null);
        MsgBlockNotifyReader reader = read(builder);

        assertEquals("00124b0001a2b3c4", reader.readLenHexStr());
        assertEquals("lumi.sensor", reader.readTag2Str());
        assertEquals("LUMI", reader.readTag4Str());
        // The last of the eight tag-150 values, 2, matches the two tag-151 blocks that follow.
        assertEquals(2, reader.readTag150Ints()[7]);
        assertArrayEquals(new int[]{1, 0, 2, 0x0000, 0x0006, 1, 0x0019}, reader.readTag151Ints());
        assertArrayEquals(new int[]{2, 0, 1, 0x0402, 0}, reader.readTag151Ints());
        assertNull(reader.readTag151Ints());
    }

    @Test
    void wifiDeviceFrameNamesTheDeviceByItsUuid() {
        MsgBlockBuilder builder = notify(4, 2, 5);
        builder.setShortValue(7);
        builder.addHexString("AABBCC").addUuidBytes("0f8fad5b-d9cb-469f-a165-70867728950e").addString("Kitchen");
        MsgBlockNotifyReader reader = read(builder);

        // readWifiDevice consumes the hex id, the UUID and the name, leaving nothing to read, and
        // reports the UUID in dashed form.
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", reader.readWifiDevice().getUuid());
        assertEquals(0, reader.remainingCount());
    }

    @Test
    void featureListFrameGivesEachFeatureItsParamsAsJson() {
        MsgBlockBuilder builder = notify(-16, -15, 6);
        builder.addCodedShort(300);
        builder.addShortValue(1).addFeatureValues(new Values(3, "eco", true));
        builder.addShortValue(2);
        MsgBlockNotifyReader reader = read(builder);

        assertEquals(300, reader.readEid());
        List<Integer> ids = new ArrayList<>();
        List<String> states = new ArrayList<>();
        // Only setId is overridden; it records the id of each feature entity so the test can check
        // they arrive in order.
        FeatureEntityRecord record = new FeatureEntityRecord() {
            @Override
            public void setId(int id) {
                ids.add(id);
            }
        };
        JsonParamWriter json = new JsonParamWriter();
        while (reader.readFeatureEntity(record)) {
            // The writer is reset before each feature so that one feature's params do not carry
            // over into the next.
            json.reset();
            assertTrue(reader.readFeatureJson(json));
            states.add(json.getJson().toString());
        }
        assertEquals(List.of(1, 2), ids);
        JSONObject first = new JSONObject(states.get(0));
        assertEquals(3, first.getInt("level"));
        assertEquals("eco", first.getString("mode"));
        assertTrue(first.getBoolean("on"));
        // Feature 2 was written with no values, so its params serialise to an empty object.
        assertEquals("{}", states.get(1));
    }

    @Test
    void featureMethodReplyFillsTheCallersFeatureValues() {
        MsgBlockBuilder builder = notify(-16, -16, 7);
        builder.addCodedShort(300).addShortValue(9).addTextValue("done");
        builder.addFeatureValues(new Values(70, "night", false));
        MsgBlockNotifyReader reader = read(builder);

        assertEquals(300, reader.readEid());
        assertEquals(9, reader.readFeatureId());
        assertEquals("done", reader.readFeatureValue());
        // The starting values all differ from those in the frame, including on = true, so each
        // field shows it was overwritten.
        Values filled = new Values(0, null, true);
        assertTrue(reader.fillFeatureValues(filled));
        assertEquals(70, filled.level);
        assertEquals("night", filled.mode);
        assertEquals(false, filled.on);
    }

    @Test
    void featureStateReadsShortShortListAndHexListParamsAndWhatFollowsThem() {
        MsgBlockBuilder builder = notify(-16, -13, 8);
        builder.addCodedShort(300).addShortValue(4);
        // Each param is a 0x28 block holding its name, followed by its value. A short field
        // becomes a number and a 0xE7 short array becomes a list. A 0xBC count of 1 followed by a
        // 0xE2 byte block becomes a list with one hex string, and a bool field becomes true.
        builder.addByteArray((byte) 0x28, true, "step".getBytes()).addShortField(5);
        builder.addByteArray((byte) 0x28, true, "levels".getBytes()).addShortArray((byte) 0xE7, false, 1, 2);
        builder.addByteArray((byte) 0x28, true, "keys".getBytes()).addByteArray((byte) 0xBC, true, (byte) 1);
        builder.addByteArray((byte) 0xE2, false, (byte) 0x0a, (byte) 0x0b);
        builder.addByteArray((byte) 0x28, true, "on".getBytes()).addBoolField(true);
        MsgBlockNotifyReader reader = read(builder);

        assertEquals(300, reader.readEid());
        assertEquals(4, reader.readFeatureId());
        JsonParamWriter json = new JsonParamWriter();
        json.reset();
        assertTrue(reader.readFeatureJson(json));
        // Both sides are compared as maps, so key order in the JSON does not matter.
        assertEquals(new JSONObject("{step:5,levels:[1,2],keys:[\"0a0b\"],on:true}").toMap(), new JSONObject(json.getJson().toString()).toMap());
    }

    @Test
    void hexParamsGoAsTheirBytesAndEveryListEntryHasItsBlock() {
        MsgBlockBuilder builder = new MsgBlockBuilder();
        // After clear the builder holds no header, so build returns only the param blocks.
        builder.clear();
        builder.addFeatureValues(new Lists());
        // Each param is 0x28, a name-length byte and the name. A HEX value is 0xE1, a two-byte
        // length and the raw bytes. A list is 0xBC for HEX or 0xBB for text, then 1 and the entry
        // count, then one 0xE1 block per entry; empty and null entries are both written with
        // length 0.
        assertArrayEquals(new byte[]{0x28, 3, 'k', 'e', 'y', (byte) 0xE1, 0, 2, 0x0a, 0x0b,
                0x28, 4, 'k', 'e', 'y', 's', (byte) 0xBC, 1, 3, (byte) 0xE1, 0, 1, 0x0c, (byte) 0xE1, 0, 0, (byte) 0xE1, 0, 0,
                0x28, 5, 'n', 'a', 'm', 'e', 's', (byte) 0xBB, 1, 2, (byte) 0xE1, 0, 0, (byte) 0xE1, 0, 1, 'a'}, builder.build());
    }

    /**
     * Holds a HEX string, a HEX array with an empty and a null entry, and a text array with an
     * empty entry, covering each case in the expected bytes.
     */
    static class Lists implements IoTFeature.FeatureValues {
        @IoTFeature.FeatureParam(value = "key", type = IoTFeature.ParamType.HEX)
        String key = "0a0b";
        @IoTFeature.FeatureParam(value = "keys", type = IoTFeature.ParamType.HEX)
        String[] keys = {"0c", "", null};
        @IoTFeature.FeatureParam("names")
        String[] names = {"", "a"};
    }

    /**
     * Has three params of int, string and boolean type. It is used both to write feature values
     * and as the target filled from a reply.
     */
    static class Values implements IoTFeature.FeatureValues {
        @IoTFeature.FeatureParam("level")
        int level;
        @IoTFeature.FeatureParam("mode")
        String mode;
        @IoTFeature.FeatureParam("on")
        boolean on;

        Values(int level, String mode, boolean on) {
            this.level = level;
            this.mode = mode;
            this.on = on;
        }
    }
}
