/*
 * Connects to an MQTT broker, subscribes to the account topics and routes what arrives there.
 * Binary frames are split into header fields and passed to processByteMessage. That method decodes
 * the body with one shared MsgBlockNotifyReader and resolves ack callbacks registered under the
 * frame's sequence number, while JSON event text goes to the cloud session. The sync* methods work
 * the other way: they build outgoing frames with one shared MsgBlockBuilder and send them to a
 * device. Decoding and those builders run under syncLock. A keep-alive task and a delayed sync
 * check are posted on platform handlers and cancelled on stop or sign-out.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.IoTCloud;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTRunnableHandler;
import rogo.iot.module.platform.entity.IoTZigbeeDevice;
import rogo.iot.module.platform.entity.IoTZigbeeEndpoint;
import rogo.iot.module.platform.mqtt.IoTMqttConnectionCallback;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.platform.mqtt.IoTMqttStatus;
import rogo.iot.module.platform.mqtt.IoTMqttSubcribeCallback;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.FeatureValueRequestCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTFeatureEntity;
import rogo.iot.module.rogocore.sdk.entity.IoTIrProtocolInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;
import rogo.iot.module.utils.ByteUtil;

/**
 * Extends the core service with the MQTT transport and the binary notification protocol.
 * Subclasses inherit connection handling, frame decoding and the smart-rule sync senders. The ack
 * registry, sequence numbers, cloud session and app callback come from the base class.
 */
public abstract class SmartMqttService extends RogoServiceCore {

    private final String logTag = "RogoSmartMqttService";

    /**
     * Starts as Reconnecting rather than Connected. This makes the first Connected event a real
     * transition in connectionCallback, so it is announced through onConnectionChanged and the
     * topic subscriptions are made.
     */
    private IoTMqttStatus mqttStatus = IoTMqttStatus.Reconnecting;

    /**
     * One listener is shared by all three topic subscriptions made in onConnectionChanged. It
     * splits the raw payload by its first byte into ignored frames, binary frames and text events.
     */
    private final IoTMqttSubcribeCallback subscribeCallback = new IoTMqttSubcribeCallback() {
        @Override
        public void onMqttMsg(String topic, byte[] msgPayLoad) {
            // Payloads of two bytes or fewer are dropped without logging, whatever their first
            // byte.
            if (msgPayLoad.length > 2) {
                ILogR.D(logTag, "onMqttMsg", topic);
                MsgBlockReader.debugPrintBytes(msgPayLoad);

                // The first byte picks the format. 0x00 is ignored, 0x09 through 0x0F are binary
                // frames with a fixed header, and any other value is treated as text.
                switch (msgPayLoad[0]) {
                    case (byte) 0x00:
                        break;
                    case (byte) 0x09:
                    case (byte) 0x0A:
                    case (byte) 0x0B:
                    case (byte) 0x0C:
                    case (byte) 0x0D:
                    case (byte) 0x0E:
                    case (byte) 0x0F: {
                        // Bytes 5 and 6 are zeroed in the received array itself. The same array is
                        // later handed on as the frame payload, so any reader of the payload sees
                        // zeros at those positions.
                        msgPayLoad[5] = 0x00;
                        msgPayLoad[6] = 0x00;

                        // auth bytes start at index 11; afterwards pos points at the message body
                        int pos = 11;
                        // Byte 10 is an unsigned count of auth bytes, which start at index 11 and
                        // are appended as hex. For example, authSize 3 reads bytes 11, 12 and 13
                        // and leaves pos at 14, where the body starts.
                        int authSize = ByteUtil.getUByte2Int(msgPayLoad[10]);
                        StringBuilder authBuffer = new StringBuilder();
                        for (int i = 0; i < authSize; i++) {
                            authBuffer.append(ByteUtil.byteToHex(msgPayLoad[pos]));
                            pos++;
                        }
                        // Bytes 7 and 8 form an unsigned 16-bit value. It is passed in the sync
                        // slot of processByteMessage, where it is the key for pending ack
                        // callbacks. Byte 9 becomes protocolVer and byte 1 and byte 2 become
                        // sourceType and cmd.
                        int len = ByteUtil.getUShort(msgPayLoad[7], msgPayLoad[8]);
                        processByteMessage(msgPayLoad[0], msgPayLoad[1], msgPayLoad[2], msgPayLoad[9], authBuffer.toString(), msgPayLoad, len, pos);
                        break;
                    }
                    default:
                        ILogR.D(logTag, topic + ":onMessageArrive::");
                        try {
                            // Only topics whose name contains "evt" are decoded as JSON events.
                            // Text payloads on any other topic are only logged.
                            if (topic.contains("evt")) {
                                String jsonData = new String(msgPayLoad);
                                EventNotifyMessage msg = getJsonHelper().fromJson(jsonData, EventNotifyMessage.class);
                                // The decoded event reaches the cloud session only when
                                // isNotFromId holds for this client's cloud uuid.
                                if (msg.isNotFromId(getCloudUuid())) {
                                    getCloudSession().handleEvent(msg);
                                }
                            }
                        } catch (Exception e) {
                            ILogR.E(logTag, "onMessageArrive", e);
                        }
                        break;
                }
            }
        }

        @Override
        public void onSubcribeError(String topic, String msg) {

        }
    };

    /**
     * Called by the base class with a header that is already parsed. It uses the same handler as
     * frames from the subscription, so both paths resolve acks in the same registry and under the
     * same lock.
     */
    @Override
    public void onByteMessage(byte firstByte, byte sourceType, byte cmd, byte protocolVer, String payloadAuth,
                              byte[] payload, int sync, int pos) {
        processByteMessage(firstByte, sourceType, cmd, protocolVer, payloadAuth, payload, sync, pos);
    }

    /**
     * A single reader instance is reused for every frame. setFrame re-points it at the current
     * payload, auth and body offset, so it must only be touched while syncLock is held.
     */
    MsgBlockNotifyReader messageParser = new MsgBlockNotifyReader();

    /**
     * Guards messageParser and the shared encoder. Java monitors are reentrant, so a
     * SmartItemListener callback can call a sync* method from inside processByteMessage while this
     * lock is already held.
     */
    private final Object syncLock = new Object();

    /**
     * Dispatches on firstByte, then on sourceType, then on cmd. The negative case labels are
     * signed Java byte values; for example, -64 matches 0xC0. Each branch looks up the callback
     * registered under the frame's sequence number, or under a string key, and hands it the
     * decoded result. An early return ends the whole call, so nothing after it in the frame is
     * read.
     */
    private void processByteMessage(byte firstByte, byte sourceType, byte cmd, byte protocolVer,
                                    String payloadAuth, byte[] payload, int sync, int pos) {
        ILogR.D(logTag, "processByteMessage", pos);
        synchronized (syncLock) {
            switch (firstByte) {
                // Frame type 11 has no body to read. It only marks the request with this sequence
                // number as Delivered, with code 0.
                case 11: {
                    AckStatusCallback ackStatus = getAckRegistry().getCallback(sync, AckStatusCallback.class);
                    if (ackStatus != null) {
                        ackStatus.onStatus(ackStatus.getAckId(), IoTAckStatus.Delivered, 0);
                    }
                }
                break;
                // Frame type 13 carries a body. setFrame must run before any read, because every
                // get/read call below consumes from the position set here.
                case 13: {
                    messageParser.setFrame(payloadAuth, sync, pos, payload);
                    switch (sourceType) {
                        case -64: {
                            switch (cmd) {
                                case -64: {
                                    // The callback registered for this sequence is treated as a
                                    // TypedAckStatusCallback. It receives byte 3 of the body
                                    // wrapped in an IntValue.
                                    AckStatusCallback ackStatus = getAckRegistry().getCallback(sync, AckStatusCallback.class, true);
                                    if (ackStatus != null) {
                                        byte type = messageParser.getByte3();
                                        TypedAckStatusCallback<IntValue> typedAckStatusCallback = (TypedAckStatusCallback<IntValue>) ackStatus;
                                        typedAckStatusCallback.onResult(new IntValue(type));
                                    }
                                }
                                break;
                            }
                        }
                        break;
                        case -62: {
                            switch (cmd) {
                                case -64: {
                                    ILogR.D(logTag, "STATUS_NOTIFY:MESH_GET_NEXT_ADDRESS_AVAILABLE");
                                    // The next free address comes from bytes 3 and 4. The owning
                                    // device is found by the tag-1 uuid, or by eid when that tag
                                    // is absent, and the reply carries the stored device uuid
                                    // rather than the raw id.
                                    int nextAddress = messageParser.getUShort34();
                                    String deviceId = messageParser.readTag1Str();
                                    DeviceRecord zigbeeDevice;
                                    if (deviceId == null) {
                                        int eid = messageParser.readEid();
                                        ILogR.D(logTag, "eid", eid);
                                        zigbeeDevice = AppDao.getDao().getItem(DeviceRecord.class,
                                                "eid", eid);
                                    } else {
                                        ILogR.D(logTag, "deviceId", deviceId);
                                        zigbeeDevice = AppDao.getDao().getItem(DeviceRecord.class,
                                                "uuid", deviceId);
                                    }

                                    if (zigbeeDevice != null) {
                                        TypedAckStatusCallback<NamedCount> ack
                                                = getAckRegistry().getCallback(sync, TypedAckStatusCallback.class, false);
                                        // With no pending request for this sequence, the reply is
                                        // discarded and the handler returns.
                                        if (ack == null) {
                                            return;
                                        }
                                        ack.onResult(new NamedCount(zigbeeDevice.getUuid(), nextAddress));
                                    } else {
                                        ILogR.D(logTag, "not found gateway", "deviceId", deviceId, "nextAddress", nextAddress);
                                    }
                                }
                                break;
                            }
                        }
                        break;
                        case -61:
                        case -60: {
                            switch (cmd) {
                                case -64: {
                                    ILogR.D(logTag, "STATUS_NOTIFY:ZIGBEE_CHECK_AVAILABLE");
                                    // The hex id comes from tag 1 when present. Otherwise it is
                                    // resolved from the stored device with the frame's eid. A
                                    // reply is sent only if one of these yields an id.
                                    String hex_id = messageParser.readTag1Str();
                                    ILogR.D(logTag, "HEX_ID ", hex_id);
                                    if (hex_id == null) {
                                        int eid = messageParser.readEid();
                                        DeviceRecord zigbeeGateway = AppDao.getDao().getItem(DeviceRecord.class, "eid", eid);
                                        if (zigbeeGateway != null) {
                                            hex_id = zigbeeGateway.getUuid();
                                        }
                                        ILogR.D(logTag, "HEX_ID == null ");
                                    }
                                    if (hex_id != null) {
                                        TypedAckStatusCallback<NamedCodeValue> ack
                                                = getAckRegistry().getCallback(sync, TypedAckStatusCallback.class, false);
                                        if (ack == null) {
                                            return;
                                        }
                                        ILogR.D(logTag, "Call replied");
                                        ack.onResult(new NamedCodeValue(hex_id));
                                    } else {
                                        ILogR.D(logTag, "this zigbeeGateway is not exist int database");
                                    }
                                }
                                break;
                                case -61: {
                                    ILogR.D(logTag, "STATUS_NOTIFY:ZIGBEE_NEW_DEVICE_PRODUCT_PAIRED", sync);
                                    // Byte 4 gives the number of entries. A count above 10 makes
                                    // the handler drop the frame before any callback is looked up.
                                    int numberDevicePaired = messageParser.getByte4();

                                    if (numberDevicePaired > 10) {
                                        return;
                                    }
                                    ILogR.D(logTag, "STATUS_NOTIFY:ZIGBEE_NEW_DEVICE_PRODUCT_PAIRED numberDevicePaired", numberDevicePaired);
                                    TypedAckStatusCallback<FlaggedValue> typedAckStatusCallback
                                            = getAckRegistry().getCallback(sync, TypedAckStatusCallback.class, false);
                                    if (typedAckStatusCallback == null) {
                                        return;
                                    }
                                    // Callbacks that report isClear are removed from the registry
                                    // before any result is delivered. Later frames with the same
                                    // sequence will not find them, but the local reference still
                                    // receives every entry of this frame.
                                    if (typedAckStatusCallback.isClear()) {
                                        getAckRegistry().removeCallback(typedAckStatusCallback.getAckId());
                                    }

                                    // Source -61 entries carry a device id, a product id and a
                                    // profile count. Any other source reaches the else branch,
                                    // whose entries carry RF device tags.
                                    if (sourceType == -61) {
                                        for (int i = 0; i < numberDevicePaired; i++) {
                                            String hexId = messageParser.readTag1Str();
                                            if (hexId == null) {
                                                hexId = messageParser.readLenHexStr();
                                            }
                                            String productId = messageParser.readLenStr();
                                            ILogR.D(logTag, "STATUS_NOTIFY:ZIGBEE_NEW_DEVICE_PRODUCT_PAIRED productId", productId);
                                            int profileID = messageParser.readShortLenBytesCount();
                                            // An entry is reported only when it has a hex id and
                                            // either a product id or a profile count of at least
                                            // 1. The first entry that fails this check ends the
                                            // loop, and later entries in the frame are not read.
                                            if (hexId != null && (productId != null || profileID >= 1)) {
                                                ILogR.D(logTag, "STATUS_NOTIFY:ZIGBEE_NEW_DEVICE_PRODUCT_PAIRED", hexId, productId, profileID);
                                                typedAckStatusCallback.onResult(
                                                        new NamedIdentifiedEntry(hexId, productId, profileID));
                                            } else {
                                                break;
                                            }
                                        }
                                    } else {
                                        for (int i = 0; i < numberDevicePaired; i++) {
                                            String did = messageParser.readTag2Str();
                                            String model = messageParser.readTag4Str();
                                            // The tag-147 list supplies the numeric arguments of
                                            // IoTPairedRfDevice in order: profiles[0], profiles[1]
                                            // and profiles[2] first, then did and model, then
                                            // profiles[3]. The list must therefore hold at least
                                            // four ints.
                                            int[] profiles = messageParser.readTag147Ints();
                                            int[] types = messageParser.readTag131Ints();
                                            String deviceSwVersion = messageParser.readLenStr();
                                            ILogR.D(logTag, "STATUS_NOTIFY:RF_NEW_DEVICE_UNKNOWN_MODEL_PAIRED", did, model,
                                                    Arrays.toString(types), Arrays.toString(profiles));
                                            if (typedAckStatusCallback != null) {
                                                typedAckStatusCallback.onResult(
                                                        new PairedRfDeviceHolder(
                                                                new IoTPairedRfDevice(
                                                                        profiles[0], profiles[1],
                                                                        profiles[2], did, model, profiles[3], types, deviceSwVersion
                                                                )
                                                        )
                                                );
                                            }
                                        }
                                    }
                                }
                                break;
                                case -60: {
                                    // Byte 4 is the device count. The callback is looked up before
                                    // the count is checked, and a count above 10 drops the frame.
                                    // Only source -61 builds devices; for source -60 nothing more
                                    // is read here.
                                    int quantity = messageParser.getByte4();
                                    ILogR.D(logTag, "STATUS_NOTIFY:ZIGBEE_RF___NEW_DEVICE_UNKNOWN_MODEL_FOUND", quantity);

                                    TypedAckStatusCallback<ZigbeeDeviceHolder> typedAckStatusCallback
                                            = getAckRegistry().getCallback(sync, TypedAckStatusCallback.class, true);
                                    if (typedAckStatusCallback == null) {
                                        ILogR.D(logTag, "not found AckMsgCallback");
                                        return;
                                    }
                                    if (quantity > 10) {
                                        return;
                                    }
                                    if (sourceType == -61) {
                                        for (int i = 0; i < quantity; i++) {
                                            String zigbeeId = messageParser.readLenHexStr();
                                            String hexName = messageParser.readTag2Str();
                                            String manufacturer = messageParser.readTag4Str();
                                            // The tag-150 list per device is used as follows.
                                            // Indexes 0 and 1 go to the constructor around the
                                            // decoded id bytes. Indexes 2 to 5 set profile id,
                                            // status, device version and manufacturer code. Index
                                            // 7 sizes the endpoint array, and index 6 is not read
                                            // here.
                                            int[] attrs = messageParser.readTag150Ints();

                                            IoTZigbeeDevice device = new IoTZigbeeDevice(attrs[0],
                                                    ByteUtil.hexToBytes(zigbeeId), attrs[1]);
                                            device.setName(hexName);
                                            device.setManufacturer(manufacturer);
                                            device.setProfileId(attrs[2]);
                                            device.setStatus(attrs[3]);
                                            device.setDeviceVersion(attrs[4]);
                                            device.setManufacturerCode(attrs[5]);
                                            int endpointQuantity = attrs[7];

                                            int index = 0;
                                            // Endpoint records are read until readTag151Ints
                                            // returns null. Each one fills the next slot of an
                                            // array sized by attrs[7], so the record count and
                                            // that field agree.
                                            int[] nextEndpointAttrs = messageParser.readTag151Ints();
                                            IoTZigbeeEndpoint[] endpoints =
                                                    new IoTZigbeeEndpoint[endpointQuantity];
                                            while (nextEndpointAttrs != null) {
                                                int endPointId = nextEndpointAttrs[0];
                                                int endPointStatus = nextEndpointAttrs[1];

                                                IoTZigbeeEndpoint ep = new IoTZigbeeEndpoint(endPointId);
                                                endpoints[index] = ep;
                                                index++;

                                                ep.setStatus(endPointStatus);
                                                // Each tag-151 record is laid out as endpoint id,
                                                // status, in-cluster count, in-clusters, out-cluster
                                                // count, out-clusters. For example, [1,0,2,6,8,1,25]
                                                // gives endpoint 1 with status 0 and in-clusters
                                                // {6,8}. count then reaches 5, so the out size is 1
                                                // and the out-clusters are {25}.
                                                int inClusterSize = nextEndpointAttrs[2];
                                                int count = 3;
                                                int[] inClusters = new int[inClusterSize];
                                                for (int i1 = 0; i1 < inClusters.length; i1++) {
                                                    inClusters[i1] = nextEndpointAttrs[count];
                                                    count++;
                                                }
                                                int outClusterSize = nextEndpointAttrs[count];
                                                count++;
                                                int[] outClusters = new int[outClusterSize];
                                                for (int i2 = 0; i2 < outClusters.length; i2++) {
                                                    outClusters[i2] = nextEndpointAttrs[count];
                                                    count++;
                                                }
                                                ep.setInClusters(inClusters);
                                                ep.setOutClusters(outClusters);
                                                nextEndpointAttrs = messageParser.readTag151Ints();
                                            }
                                            device.setEndpoints(endpoints);

                                            // The callback was already checked for null above.
                                            // Each device is delivered in a separate onResult call
                                            // as soon as its endpoints are complete.
                                            if (typedAckStatusCallback != null) {
                                                typedAckStatusCallback.onResult(new ZigbeeDeviceHolder(device));
                                            }

                                            ILogR.D(logTag, "STATUS_NOTIFY:ZIGBEE_NEW_DEVICE_UNKNOWN_MODEL_PAIRED", getJsonHelper().toJson(device));
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        break;
                        case -59: {
                            switch (cmd) {
                                case 1: {
                                    // The device is found by eid, and the reply carries its stored
                                    // uuid together with bytes 3 and 4 of the body. An unknown eid
                                    // is only logged.
                                    int eid = messageParser.readEid();
                                    DeviceRecord zigbeeDevice = AppDao.getDao().getItem(DeviceRecord.class,
                                            "eid", eid);
                                    if (zigbeeDevice != null) {
                                        TypedAckStatusCallback<NamedCodeValue> ack
                                                = getAckRegistry().getCallback(sync, TypedAckStatusCallback.class, false);
                                        if (ack == null) {
                                            ILogR.D(logTag, "Not found AckReplyStatus");
                                            return;
                                        }
                                        ack.onResult(
                                                new NamedCodeValue(zigbeeDevice.getUuid(),
                                                        messageParser.getByte3(), messageParser.getByte4())
                                        );
                                    } else {
                                        ILogR.D(logTag, "Not found device with eid", eid);
                                    }
                                }
                                break;
                                case 2: {
                                    // A learned IR code is forwarded only when the body holds one
                                    // and a callback is pending; otherwise the frame is ignored.
                                    IrCodeData irCodeData = messageParser.readIrCodeData();
                                    if (irCodeData == null) {
                                        return;
                                    }

                                    TypedAckStatusCallback<IrCodeData> ack
                                            = getAckRegistry().getCallback(sync, TypedAckStatusCallback.class, true);
                                    if (ack == null) {
                                        return;
                                    }
                                    ack.onResult(irCodeData);
                                }
                                break;
                                case 4: {
                                    ILogR.D(logTag, "protocol_detected: ", ByteUtil.bytesToHex(payload));
                                    // The body is read in a fixed order: the tag-128 protocol
                                    // info, the tag-131 attrs, then the IR code. Up to
                                    // attrs.length tag-127 lists follow. For example, three attrs
                                    // but only two tag-127 lists leave attrsList with two entries.
                                    int[] protocolInfo = messageParser.readTag128Ints();
                                    int[] attrs = messageParser.readTag131Ints();
                                    IrCodeData irCodeData = messageParser.readIrCodeData();
                                    ILogR.D(logTag, "protocolInfo or attr", Arrays.toString(protocolInfo),
                                            Arrays.toString(attrs), new GsonJsonUtil().toJson(irCodeData));
                                    if (protocolInfo != null) {
                                        ArrayList<int[]> attrsList = new ArrayList<>();
                                        if (attrs != null) {
                                            for (int i = 0; i < attrs.length; i++) {
                                                int[] nextLongAttrs = messageParser.readTag127Ints();
                                                if (nextLongAttrs == null) {
                                                    break;
                                                }
                                                attrsList.add(nextLongAttrs);
                                            }
                                        }

                                        TypedAckStatusCallback<IrCodeData> ack
                                                = getAckRegistry().getCallback(sync, TypedAckStatusCallback.class,
                                                true);
                                        if (ack == null) {
                                            ILogR.D(logTag, "irLearnStatus2 null");
                                            return;
                                        }

                                        // A protocol detected without a raw code still yields a
                                        // reply. An empty IrCodeData is created to carry the
                                        // protocol info.
                                        if (irCodeData == null) {
                                            irCodeData = new IrCodeData();
                                        }
                                        IoTIrProtocolInfo irProtocolInfo = new IoTIrProtocolInfo();
                                        // Indexes 2 and 4 of the protocol info become device type
                                        // and manufacturer. The irp read from bytes 3 and 4 is
                                        // stored both on the protocol info and as the code's
                                        // category.
                                        irProtocolInfo.setDeviceType(protocolInfo[2]);
                                        irProtocolInfo.setManufacturer(protocolInfo[4]);
                                        irProtocolInfo.setAttrs(attrs);
                                        irProtocolInfo.setAttrInfos(attrsList);
                                        irProtocolInfo.setIrp(messageParser.getUShort34());
                                        irCodeData.setProtocolInfo(irProtocolInfo);
                                        irCodeData.setCategory(irProtocolInfo.getIrp());
                                        ack.onResult(irCodeData);
                                        ILogR.D(logTag, "IR_PROTOCOL_DETECTED ", irProtocolInfo.getIrp());
                                    }
                                }
                                break;
                                case 5: {
                                    ILogR.D(logTag, "IR_DATA_LEARNED: ", "replyLearnIrAckRaw", ByteUtil.bytesToHex(payload));
                                    IrCodeData irCodeData = messageParser.readIrCodeData();
                                    if (irCodeData == null) {
                                        return;
                                    }

                                    TypedAckStatusCallback<IrCodeData> ack
                                            = getAckRegistry().getCallback(sync, TypedAckStatusCallback.class, true);
                                    if (ack == null) {
                                        return;
                                    }
                                    ack.onResult(irCodeData);
                                    ILogR.D(logTag, "IR_DATA_LEARNED: ", "replyLearnIrAckRaw");
                                }
                                break;
                            }
                        }
                        break;
                        case -16: {
                            switch (cmd) {
                                case -61: {
                                    ILogR.D(logTag, "NOTIFY_MSG:MEDIA___SPOTIFY_REQUEST_LINKING_ACCOUNT");
                                    // This case handles the logged linking request. The registered
                                    // callback is cast to a typed callback and given the three
                                    // strings, but only when pairing id, account id and name are
                                    // all present.
                                    AckStatusCallback ackStatusCallback
                                            = getAckRegistry().getCallback(sync, AckStatusCallback.class, false);
                                    if (ackStatusCallback != null) {
                                        String pairingHexId = messageParser.readTag1Str();
                                        String spotifyId = messageParser.readLenStr();
                                        String spotifyName = messageParser.readTag3Str();
                                        ILogR.D(logTag, "NOTIFY_MSG:spotifyId", spotifyId, "pairingHexId", pairingHexId, "spotifyName", spotifyName, "ackStatusCallback != null", ackStatusCallback != null);
                                        if (pairingHexId != null && spotifyId != null && spotifyName != null) {
                                            TypedAckStatusCallback<NamedUnitValue> ack
                                                    = (TypedAckStatusCallback<NamedUnitValue>) ackStatusCallback;
                                            ack.onResult(
                                                    new NamedUnitValue(pairingHexId, spotifyId, spotifyName)
                                            );
                                        }
                                    }
                                }
                                break;
                                case -16: {
                                    ILogR.D(logTag, "STATUS_NOTIFY:FEATURE___METHOD");
                                    // Only a FeatureValueAckCallback whose feature id equals the
                                    // frame's feature gets the value. fillFeatureValues runs
                                    // before onSuccess, so any extra values are already on the
                                    // request callback when it is notified.
                                    AckStatusCallback ack = getAckRegistry().getCallback(sync, AckStatusCallback.class,
                                            true);
                                    if (ack instanceof FeatureValueAckCallback) {
                                        FeatureValueAckCallback valueAckCallback =
                                                (FeatureValueAckCallback) ack;
                                        String objId = AppDao.getObjStateUuid(messageParser.readEid());
                                        if (objId != null) {
                                            int feature = messageParser.readFeatureId();
                                            if (valueAckCallback.getFeatureId() == feature) {
                                                String featureValue = messageParser.readFeatureValue();
                                                FeatureValueRequestCallback requestCallback =
                                                        valueAckCallback.getValueCallback();
                                                messageParser.fillFeatureValues(requestCallback);
                                                requestCallback.onSuccess(feature, featureValue);
                                            }
                                        }
                                    }
                                }
                                break;
                                case -15: {
                                    ILogR.D(logTag, "STATUS_NOTIFY:FEATURE___INFOS");
                                    // The entities of one frame are collected into this list, each
                                    // also written to the store.
                                    ArrayList<IoTFeatureEntity> currents = new ArrayList<>();
                                    String objId = AppDao.getObjStateUuid(messageParser.readEid());
                                    if (objId != null) {
                                        JsonParamWriter jsonWriter = new JsonParamWriter();
                                        FeatureEntityRecord featureEntity = new FeatureEntityRecord();
                                        // Each entity is read into a fresh record, because the
                                        // previous one is already in the list and was written to
                                        // the store. The JSON writer is reset per entity, so one
                                        // feature's state never carries into the next.
                                        while (messageParser.readFeatureEntity(featureEntity)) {
                                            jsonWriter.reset();
                                            featureEntity.setDevId(objId);
                                            if (messageParser.readFeatureJson(jsonWriter)) {
                                                featureEntity.setState(jsonWriter.getJson().toString());
                                            }
                                            AppDao.getDao().insertOrReplace(featureEntity);
                                            currents.add(featureEntity);
                                            featureEntity = new FeatureEntityRecord();
                                        }
                                        // The full list is reported even when empty. The pending
                                        // ping is then resolved by the key objId +
                                        // "pingFeatureList" rather than by sequence number.
                                        getAppCallback().onFeatureList(objId, currents);

                                        AckStatusCallback ackStatusCallback
                                                = getAckRegistry().getCallbackByKey(objId + "pingFeatureList", AckStatusCallback.class);
                                        if (ackStatusCallback != null) {
                                            ackStatusCallback.onStatus(ackStatusCallback.getAckId(), IoTAckStatus.RepliedStatusSuccess, 0);
                                        }
                                    } else {
                                        ILogR.D(logTag, "STATUS_NOTIFY:FEATURE___ADDON_CURRENTS:Notfound device");
                                    }
                                }
                                break;
                                case -14:
                                case -13: {
                                    String objId = AppDao.getObjStateUuid(messageParser.readEid());
                                    if (objId != null) {
                                        int feature = messageParser.readFeatureId();
                                        // The existing row is looked up by the composite key of
                                        // object uuid and feature id, and created if absent. Its
                                        // state is replaced only when the body holds readable
                                        // JSON. Both commands persist the row, but only -14
                                        // resolves an ack by sequence.
                                        FeatureEntityRecord featureEntity =
                                                AppDao.getDao().getItem(FeatureEntityRecord.class, DbKeyNames.DEV_ID_PK,
                                                        new Object[]{objId, feature}
                                                );
                                        if (featureEntity == null) {
                                            featureEntity = new FeatureEntityRecord();
                                            featureEntity.setDevId(objId);
                                            featureEntity.setId(feature);
                                        }
                                        JsonParamWriter jsonWriter = new JsonParamWriter();
                                        jsonWriter.reset();
                                        if (messageParser.readFeatureJson(jsonWriter)) {
                                            featureEntity.setState(jsonWriter.getJson().toString());
                                        }
                                        AppDao.getDao().insertOrReplace(featureEntity);
                                        if (cmd == -14) {
                                            AckStatusCallback ackStatusCallback
                                                    = getAckRegistry().getCallback(sync, AckStatusCallback.class, true);
                                            if (ackStatusCallback != null) {
                                                ackStatusCallback.onStatus(ackStatusCallback.getAckId(), IoTAckStatus.RepliedStatusSuccess, 0);
                                            }
                                        }
                                    }
                                }
                                break;
                                case -6: {
                                    ILogR.D(logTag, "STATUS_NOTIFY:FEATURE___ADDON_LOAD");
                                    // Byte 4 selects the link type. Types 3 and 4 report an addon
                                    // being installed, with isOnlyOneFeature true only for 3. Type
                                    // 5 stores one changed feature and reports it. Any other value
                                    // is ignored.
                                    int sourceLinkType = messageParser.getByte4();
                                    if (sourceLinkType == 3 || sourceLinkType == 4) {
                                        boolean isOnlyOneFeature = sourceLinkType == 3;
                                        String parentObjId = AppDao.getObjStateUuid(messageParser.readEid());
                                        if (parentObjId != null) {
                                            int parentFeature = messageParser.readFeatureId();
                                            int addonType = messageParser.getByte4Unsigned();
                                            String addonValue = messageParser.readTag3Str();

                                            getAppCallback().onFeatureAddonInstalling(parentObjId, parentFeature, isOnlyOneFeature, addonType, addonValue);
                                        }
                                    } else if (sourceLinkType == 5) {
                                        String parentObjId = AppDao.getObjStateUuid(messageParser.readEid());
                                        if (parentObjId != null) {
                                            FeatureEntityRecord featureEntity = new FeatureEntityRecord();
                                            featureEntity.setDevId(parentObjId);
                                            if (messageParser.readFeatureEntity(featureEntity)) {
                                                AppDao.getDao().insertOrReplace(featureEntity);
                                                getAppCallback().onFeatureChanged(parentObjId, featureEntity);
                                            }
                                        }
                                    }
                                }
                                break;
                                case -5:
                                    ILogR.D(logTag, "STATUS_NOTIFY:FEATURE___ADDON_LOAD");
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                        case 1: {
                            switch (cmd) {
                                case 2:
                                case 3:
                                case 4:
                                    // Commands 2, 3 and 4 share one path. The callback for the
                                    // sequence, possibly null, is handed to setStateReport along
                                    // with the app callback.
                                    ILogR.D(logTag, "STATUS_NOTIFY:STATE_DEVICE_ATTR after ping state", sync, ByteUtil.bytesToHex(payload));

                                    AckStatusCallback ackStatusCallback
                                            = getAckRegistry().getCallback(sync, AckStatusCallback.class, true);
                                    messageParser.setStateReport(getAppCallback(), ackStatusCallback);
                                    break;
                                case 5:
                                    ILogR.D(logTag, "STATUS_NOTIFY:STATE_DEVICE_SENSORLOG");
                                    messageParser.readSensorData(getAppCallback());
                                    break;
                                case 6:
                                    messageParser.readNotifyStateEvent(getAppCallback());
                                    break;
                                case 8:
                                    ILogR.D(logTag, "processByteMessage:STATE___DEVICE_RPT", ByteUtil.bytesToHex(payload));
                                    messageParser.readStateReport(getAppCallback());
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                        case 4: {
                            switch (cmd) {
                                case 2: {
                                    // A Wi-Fi device reply is matched by its upper-cased uuid
                                    // through takeCallbackByKey, not by sequence. The waiting
                                    // request must therefore be registered under the upper-case
                                    // uuid.
                                    WifiDeviceInfo deviceRecord
                                            = messageParser.readWifiDevice();
                                    ILogR.D(logTag, "replyWifiDeviceWaitingCfgAck", getJsonHelper().toJson(deviceRecord));
                                    if (deviceRecord != null) {
                                        TypedAckStatusCallback<WifiDeviceInfo> typedAckStatusCallback
                                                = getAckRegistry().takeCallbackByKey(deviceRecord.getUuid().toUpperCase(), TypedAckStatusCallback.class, true);
                                        if (typedAckStatusCallback == null) {
                                            return;
                                        }
                                        typedAckStatusCallback.onResult(deviceRecord);
                                    }
                                }
                                break;
                                case 113:
                                case 114: {
                                    // Commands 113 and 114 both deliver self-test results to the
                                    // callback for the sequence. A null result is only logged.
                                    SelfTestResultMap results
                                            = messageParser.readSelfTestResults();
                                    if (results != null) {
                                        TypedAckStatusCallback<SelfTestResultMap> typedAckStatusCallback
                                                = getAckRegistry().getCallback(sync, TypedAckStatusCallback.class, true);
                                        if (typedAckStatusCallback == null) {
                                            return;
                                        }
                                        typedAckStatusCallback.onResult(results);
                                    } else {
                                        ILogR.D(logTag, "replySelfTestResult failure by null");
                                    }
                                }
                                break;
                            }
                        }
                        break;
                        case 11: {
                            switch (cmd) {
                                case -1: {
                                    ILogR.D(logTag, "STATUS_NOTIFY:SMART_CHECK_SYNC");

                                    // readParams reports each item whose stored state differs from
                                    // the device. Direction 0 resends only the state or enable
                                    // flag; any other direction resends the full command list or
                                    // trigger. No ack callback is passed, so these resends are not
                                    // tracked.
                                    messageParser.readParams(new MsgBlockNotifyReader.SmartItemListener() {
                                        @Override
                                        public void onCfItemResult(SmartCmdEntity smartEntity,
                                                                   int eid, int[] diff, int direction) {
                                            // The state array is looked up by the entity's target
                                            // id. When no entity was decoded, the uuid mapped from
                                            // diff[0] is used instead.
                                            int[] stateArray = AppDao.getStateInfo(smartEntity != null ? smartEntity.getTargetId() : AppDao.getObjStateUuid(diff[0]));
                                            if (direction == 0) {
                                                syncSmartState(stateArray, eid, null);
                                            } else {
                                                syncTargetCmds(stateArray, smartEntity, eid, null);
                                            }
                                        }

                                        @Override
                                        public void onChItemResult(SmartTriggerEntity triggerItem,
                                                                   int eid, int[] diff, int direction) {
                                            int[] stateArray = AppDao.getStateInfo(triggerItem != null ? triggerItem.getDevId() : AppDao.getObjStateUuid(diff[0]));
                                            if (direction == 0) {
                                                syncSmartEnable(stateArray, eid, null);
                                            } else {
                                                // The smart rule and its companion trigger are
                                                // loaded by smartId. The companion is looked up by
                                                // the composite key of smartId and the trigger's
                                                // other type and is sent as the side trigger.
                                                SmartEntity smartEntity
                                                        = AppDao.getDao().getItem(SmartEntity.class, "uuid",
                                                        triggerItem.getSmartId());
                                                SmartTriggerEntity typeEntity
                                                        = AppDao.getDao().getItem(SmartTriggerEntity.class, DbKeyNames.SMART_TYPE_PK,
                                                        new Object[]{triggerItem.getSmartId(), triggerItem.getOtherType()});

                                                syncTriggerToDevice(stateArray, smartEntity, triggerItem, typeEntity, null);
                                            }
                                        }
                                    });
                                }
                                break;
                                default:
                                    break;
                            }
                        }
                        break;
                        case 15:
                            // The whole payload is logged for every command of this source before
                            // dispatching on cmd.
                            ILogR.D(logTag, "STATUS_NOTIFY:WILE SETTING ", ByteUtil.bytesToHex(payload));
                            switch (cmd) {
                                case -3: {
                                    String objId = messageParser.readIdStr();
                                    ILogR.D(logTag, "STATUS_NOTIFY:WILE deviceId ", objId, sync);
                                    byte objType = messageParser.getByte3();
                                    ILogR.D(logTag, "STATUS_NOTIFY:WILE versionType ", objType);
                                    // The version bytes are turned into a String with the platform
                                    // default charset, as new String(byte[]) does.
                                    byte[] assetsVersion = messageParser.readLenBytes();
                                    TypedAckStatusCallback<TextValue> typedAckStatusCallback
                                            = getAckRegistry().getCallback(sync, TypedAckStatusCallback.class, true);
                                    if (typedAckStatusCallback != null) {
                                        typedAckStatusCallback.onResult(new TextValue(new String(assetsVersion)));
                                    }
                                }
                                break;
                                case -2: {
                                    // The OTA progress update reads the status from byte 3, then
                                    // the object id, then the progress value. It is passed
                                    // straight to Helper.updateOtaProgress without any ack lookup.
                                    byte status = messageParser.getByte3();
                                    String objId = messageParser.readIdStr();
                                    int code = messageParser.readShortLenBytesCount();
                                    ILogR.D(logTag, "STATUS_NOTIFY:WILE OTA_PROGRESS_INFO ", ByteUtil.bytesToHex(payload));
                                    ILogR.D(logTag, "STATUS_NOTIFY:WILE status ", status);
                                    ILogR.D(logTag, "STATUS_NOTIFY:WILE deviceId ", objId);
                                    ILogR.D(logTag, "STATUS_NOTIFY:WILE progress ", code);
                                    Helper.updateOtaProgress(objId, status, code);
                                }
                                break;
                            }

                            break;
                    }
                }
                break;
                case 14:
                // Frame types 14 and 15 are replies: 14 means success and 15 failure. The body is
                // re-framed here because branch 13 is not shared.
                case 15: {
                    ILogR.D(logTag, "REP_ACK_NOTIFY:", String.format("%02x", firstByte));
                    messageParser.setFrame(payloadAuth, sync, pos, payload);

                    String newId = messageParser.readTag1Str();

                    // With no callback for the sequence, the reply is dropped.
                    AckStatusCallback ackStatus = getAckRegistry().getCallback(sync, AckStatusCallback.class, false);
                    if (ackStatus == null) {
                        ILogR.D(logTag, "REP_ACK_NOTIFY:ackStatus not found , ", sync);
                        return;
                    }

                    if (ackStatus != null && ackStatus.isClear()) {
                        getAckRegistry().removeCallback(ackStatus.getAckId());
                    }

                    // When the body has a tag-1 id, a typed callback gets a LabelledStatus with
                    // that id and the success flag, and a plain callback gets nothing. Otherwise
                    // onStatus gets success or failure plus the code from bytes 3 and 4. For
                    // example, type 15 with no id gives RepliedStatusFailure.
                    if (newId != null) {
                        if (ackStatus instanceof TypedAckStatusCallback) {
                            ILogR.D(logTag, "wtf here");
                            TypedAckStatusCallback typedAckStatusCallback = (TypedAckStatusCallback) ackStatus;
                            typedAckStatusCallback.onResult(new LabelledStatus(newId, firstByte == 14));
                        }
                    } else {
                        ILogR.D(logTag, "wtf here : success :", firstByte == 14, messageParser.getUShort34());
                        ackStatus.onStatus(ackStatus.getAckId(), firstByte == 14
                                ? IoTAckStatus.RepliedStatusSuccess : IoTAckStatus.RepliedStatusFailure, messageParser.getUShort34());
                    }

                }
                break;

            }
        }
    }

    private JSONObject toJsonObject(Object o) {
        return null;
    }

    /**
     * Sends a rule's target commands to a device. deviceInfo[0] and deviceInfo[3] go into the
     * header block, and deviceInfo[1] addresses both the header and the send. The callback, if
     * any, gets the built bytes and is registered under the new sequence before sending, so the
     * reply carrying that sequence can find it.
     */
    protected void syncTargetCmds(int[] deviceInfo, SmartCmdEntity smartEntity, int eid, final AckStatusCallback ackStatusCallback) {
        synchronized (syncLock) {
            int sync = nextSequence();
            encoder.withHeaderIndex((byte) 10, (byte) 11,
                    (byte) 14, sync)
                    .addTargetCmds(eid, deviceInfo[0],
                            deviceInfo[1], deviceInfo[3],
                            smartEntity.getFilter(), smartEntity.getCmds().size());
            for (Map.Entry<Integer, IoTTargetCmd> entry : smartEntity.getCmds().entrySet()) {
                IoTTargetCmd cmd = entry.getValue();

                // One tag-134 int list is added per map entry. It is sized to the command's ints
                // plus three slots for the entry key, delay and reversing flag.
                int[] nextCfs = new int[cmd.getCmd().length + 3];
                nextCfs[0] = entry.getKey();
                nextCfs[1] = cmd.getDelay();
                nextCfs[2] = cmd.getReversing();
                int nextIndex = 0;
                for (int i : cmd.getCmd()) {
                    nextCfs[nextIndex] = i;
                    nextIndex++;
                }

                nextCfs[nextIndex] = cmd.getReversing();
                nextIndex++;
                nextCfs[nextIndex] = cmd.getDelay();
                nextIndex++;
                nextCfs[nextIndex] = entry.getKey();

                encoder.addTag134Ints(nextCfs);
            }
            // build is called after each withHeaderIndex call. The same encoder serves every sync*
            // method, which is why all of them hold syncLock.
            byte[] msg = encoder.build();

            if (ackStatusCallback != null) {
                ackStatusCallback.setPayload(msg);
                registerAck(sync, ackStatusCallback);
            }
            ILogR.D(logTag, "syncSmartCmdToDevice: ", ByteUtil.bytesToHex(msg));

            sendDeviceCommand(deviceInfo[1], msg, false);
        }
    }


    /**
     * Sends a rule's state with command byte 15, carrying only the eid and deviceInfo[0].
     * deviceInfo[1] addresses the send.
     */
    protected void syncSmartState(int[] deviceInfo, int eid, final AckStatusCallback ackStatusCallback) {
        synchronized (syncLock) {
            int sync = nextSequence();
            encoder.withHeaderIndex((byte) 10, (byte) 11,
                    (byte) 15, sync)
                    .addSmartState(eid, deviceInfo[0]);

            byte[] msg = encoder.build();

            if (ackStatusCallback != null) {
                ackStatusCallback.setPayload(msg);
                registerAck(sync, ackStatusCallback);
            }

            sendDeviceCommand(deviceInfo[1], msg, false);
        }
    }

    /**
     * Sends one trigger, with an optional side trigger, using command byte 6. The frame order is
     * header, trigger pair, trigger body, values, optional extension, optional side device ids,
     * time config and time job.
     */
    protected void syncTriggerToDevice(int[] deviceInfo, SmartEntity smartEntity,
                                       SmartTriggerEntity main, SmartTriggerEntity side,
                                       final AckStatusCallback ackStatusCallback) {
        synchronized (syncLock) {
            int sync = nextSequence();
            encoder.withHeaderIndex((byte) 10, (byte) 11,
                    (byte) 6, sync);
            // A missing side trigger contributes 0. When main has type 0 its value goes first in
            // the pair; otherwise the side value goes first.
            int sideType = side != null ? side.getMixValue() : 0;
            if (main.getType() == 0) {
                encoder.addTriggerPair(main.getMixValue(), sideType);
            } else {
                encoder.addTriggerPair(sideType, main.getMixValue());
            }

            ILogR.D("syncTriggerToDevice: ", new GsonJsonUtil().toJson(smartEntity));

            encoder.addTriggerBody(main.getType(), smartEntity.getSmartId(),
                    smartEntity.getType(), smartEntity.getSubType(),
                    deviceInfo[0], main.getElm(), main.getCondition(),
                    main.getCfm());
            encoder.addSignedIntList(main.getValue());
            // The extension fields and the second value list are added only when main has
            // extension values.
            if (main.getValueExt() != null) {
                encoder.addTriggerExt(main.getElmExt(), main.getConditionExt());
                encoder.addSignedIntList(main.getValueExt());
            }

            if (side != null) {
                DeviceRecord childDevice
                        = AppDao.getDao().getItem(DeviceRecord.class, "uuid", side.getDevId());
                if (childDevice != null) {
                    DeviceRecord rootDevice
                            = AppDao.getDao().getItem(DeviceRecord.class, "uuid",
                            childDevice.getRootUuid());
                    // When the child device's root uuid is not in the store, the child's own eid
                    // is sent as the root eid. A side trigger whose device is unknown adds no ids
                    // at all.
                    rootDevice = rootDevice != null ? rootDevice : childDevice;
                    encoder.addDeviceIds(childDevice.getEid(), rootDevice.getEid(), side.getElm());
                }
            }

            encoder.addTimeCfg(main.getTimeCfg());
            encoder.addTimeJob(main.getTimeJob());

            byte[] msg = encoder.build();
            ILogR.D("syncTriggerToDevice: payload", ByteUtil.bytesToHex(msg));

            if (ackStatusCallback != null) {
                ackStatusCallback.setPayload(msg);
                registerAck(sync, ackStatusCallback);
            }

            sendDeviceCommand(deviceInfo[1], msg, false);
        }
    }

    /**
     * Sends a rule's enable flag. It has the same body as syncSmartState but uses command byte 7.
     */
    protected void syncSmartEnable(int[] deviceInfo, int eid, final AckStatusCallback ackStatusCallback) {
        synchronized (syncLock) {
            int sync = nextSequence();
            encoder.withHeaderIndex((byte) 10, (byte) 11,
                    (byte) 7, sync);
            encoder.addSmartState(eid, deviceInfo[0]);
            byte[] msg = encoder.build();

            if (ackStatusCallback != null) {
                ackStatusCallback.setPayload(msg);
                registerAck(sync, ackStatusCallback);
            }

            sendDeviceCommand(deviceInfo[1], msg, false);
        }
    }

    /**
     * Period of the keep-alive check, in milliseconds (30 seconds).
     */
    private final long KEEP_ALIVE_INTERVAL_MS = 30000;

    private IoTMqttHandler mqttHandler;
    private IoTRunnableHandler delayHandler;
    /**
     * Probes the connection only when the handler is not ready. It reschedules itself only while a
     * handler exists, so the chain ends once stop or signOutInternal sets mqttHandler to null.
     */
    private final Runnable keepAliveTask = () -> {
        if (mqttHandler != null) {
            if (!mqttHandler.isReady()) {
                mqttHandler.checkKeepConnection();
            }
            scheduleKeepAlive();
        }
    };

    private void scheduleKeepAlive() {
        // Removing the task before posting keeps at most one keep-alive pending, however often
        // scheduleKeepAlive is called.
        delayHandler.removeCallbacks(keepAliveTask);
        delayHandler.postDelayed(keepAliveTask, KEEP_ALIVE_INTERVAL_MS);
    }

    /**
     * Shared frame builder. Its key is set in run and again in connectMqtt, so frames built after
     * a reconnect use the current account key.
     */
    private MsgBlockBuilder encoder = new MsgBlockBuilder();

    public SmartMqttService() {
        super();
        // delayHandler is created here for the keep-alive, while refreshHandler is created at
        // field initialisation.
        delayHandler = IoTPlatform.facRunnableHandler();
    }

    @Override
    public void run() {
        super.run();

        ILogR.D(logTag, "AppID:" + getCloudUuid());
        AppPref.getPrefUtil().setBoolean("service_start", true);
        // The key is set after super.run, so it reflects whatever account state the base class set
        // up.
        encoder.setKey(getAccountKey());
    }

    @Override
    public boolean hasDevice() {
        return false;
    }

    @Override
    protected void signOutInternal() {
        ILogR.D(logTag, "signOutInternal");
        super.signOutInternal();

        // Setting the status to ConnectionLost makes the next Connected event count as a
        // transition again. clearPending cancels both the keep-alive and the pending sync check.
        // The handler is closed and cleared, so the next connectMqtt builds a new one and
        // registers the callback again.
        stopped = true;
        mqttStatus = IoTMqttStatus.ConnectionLost;
        clearPending();

        if (mqttHandler != null) {
            mqttHandler.close();
            mqttHandler = null;
        }
    }

    @Override
    protected boolean publishMqtt(String channelMqtt, byte[] data) {
        // Returns false without a handler; the data is neither queued nor retried.
        if (mqttHandler == null) {
            return false;
        }
        return mqttHandler.publishMsg(channelMqtt, data, false);
    }

    @Override
    protected boolean publishMqttAssured(String channelTsp, byte[] data) {
        if (mqttHandler == null) {
            return false;
        }
        return mqttHandler.publishMsg(channelTsp, data, true);
    }

    @Override
    protected IoTMqttHandler getMqttHandler() {
        return mqttHandler;
    }

    @Override
    public boolean isConnected() {
        // Reports the handler's ready state, and false before the first connect or after stop or
        // sign-out.
        if (mqttHandler != null) {
            return mqttHandler.isReady();
        }
        return false;
    }

    @Override
    protected void connectMqtt() {
        // The encoder key is refreshed before every connect, not only in run.
        encoder.setKey(getAccountKey());
        String mqttUrl = AppDao.getMqttUrl();
        String mqttEndpoint = AppDao.getLowerMqttEndpoint();
        int port = AppDao.getMqttPort();
        String mqttCert = AppDao.getMqttCert();

        // The handler is fetched lazily and the connection callback is registered once per handler
        // instance, so repeated connects reuse it.
        if (mqttHandler == null) {
            mqttHandler = IoTPlatform.getServiceMqttHandler();
            mqttHandler.registerConnectionCallback(connectionCallback);
        }

        // The user name is "_" + protocol byte as hex + "_" + device MAC or cloud uuid + "_" + app
        // version as short hex + SDK version byte as hex + "00". The client id is app name + "_" +
        // app key, and the password is the current access token.
        String mqttUserName = "_";
        String mqttUserId = AppDao.getAppName() + "_" + AppDao.getAppKey();
        String mqttPassword = IoTCloud.getAuthHandler().getAccessToken();
        String endpoint;
        if (hasDevIoT()) {
            int protocolVersion;
            // With a local device, its OS type selects the protocol byte, and unknown types fall
            // back to 32. Without one, the byte is 1 and the cloud uuid takes the MAC's place.
            switch (getDevIoT().getDeviceConfiguration().getOsType()) {
                case 0x01:
                    protocolVersion = 96;
                    break;
                case 0x40:
                case 0x42:
                    protocolVersion = 124;
                    break;
                case 0x80:
                case 0x88:
                    protocolVersion = 112;
                    break;
                case 0x81:
                    protocolVersion = 113;
                    break;
                case 0x82:
                    protocolVersion = 114;
                    break;
                case 0x8C:
                    protocolVersion = 115;
                    break;
                default:
                    protocolVersion = 32;
                    break;
            }
            mqttUserName += ByteUtil.byteToHex(ByteUtil.getUByte(protocolVersion)) + "_" + getDevIoT().getLocalDevMac() + "_";
            mqttUserName += ByteUtil.getShortHex(SmartSdk.APP_VERSION);
            mqttUserName += ByteUtil.byteToHex(ByteUtil.getUByte(SmartSdk.SDK_VERSION));
            mqttUserName += "00";
        } else {
            mqttUserName += ByteUtil.byteToHex(ByteUtil.getUByte(1)) + "_" + getCloudUuid() + "_";
            mqttUserName += ByteUtil.getShortHex(SmartSdk.APP_VERSION);
            mqttUserName += ByteUtil.byteToHex(ByteUtil.getUByte(SmartSdk.SDK_VERSION));
            mqttUserName += "00";
        }

        endpoint = "ssl://" + mqttEndpoint + "." + mqttUrl + ":" + port;
        ILogR.D(logTag, "connectMqtt:mqttUserId", mqttUserId);
        mqttHandler.connect(mqttUserName, endpoint, mqttUserId, mqttPassword, mqttCert);
        // The keep-alive chain starts with every connect attempt, whether or not the connection
        // succeeds.
        scheduleKeepAlive();
    }

    // drops the posted connection work: the sync check after a connect and the keep-alive
    private void clearPending() {
        refreshHandler.removeCallbacks(refreshTask);
        delayHandler.removeCallbacks(keepAliveTask);
    }

    /**
     * Unlike keepAliveTask, this probes regardless of readiness and does not reschedule anything.
     */
    public void keepConnectionAlive() {
        if (mqttHandler != null) {
            mqttHandler.checkKeepConnection();
        }
    }

    @Override
    public String getProductId() {
        // The product id comes from the app name, else from the stored partner id, else null.
        String productId = AppDao.getAppName();
        if (productId == null) {
            productId = AppPref.getPrefUtil().getString("app_partner_id", null);
        }
        return productId;
    }

    final IoTMqttConnectionCallback connectionCallback = mqttStatus -> {
        ILogR.D(logTag, "onMqttStateChange", mqttStatus);

        // Once Connected, a further Connected event announces nothing and any other status
        // announces false. From every other status, each event announces whether it is Connected.
        // For example, Reconnecting to Connected reports true, while Connected to Connected
        // reports nothing.
        switch (this.mqttStatus) {
            case Connected:
                this.mqttStatus = mqttStatus;
                if (mqttStatus != IoTMqttStatus.Connected) {
                    onConnectionChanged(false);
                }
                break;
            default:
                this.mqttStatus = mqttStatus;
                onConnectionChanged(mqttStatus == IoTMqttStatus.Connected);
                break;
        }
    };

    boolean stopped = true;
    IoTRunnableHandler refreshHandler = IoTPlatform.facRunnableHandler();
    /**
     * Asks the cloud session to check sync, with an MqttSyncCallback bound to this service.
     */
    Runnable refreshTask = () -> {
        getCloudSession().checkSync(new MqttSyncCallback(this), false, true);
    };

    @Override
    public void onConnectionChanged(boolean isConnected) {
        if (isConnected) {
            // On each connect, three subscriptions are made: this client's wildcard under the app
            // path, the user state-report topic, and the user wildcard. All three share
            // subscribeCallback.
            mqttHandler.subcribeTopic(getAccountKey() + "/" + AppDao.getAppName() + "/app/" + AppDao.getAppKey() + "/" + getCloudUuid() + "/+",
                    subscribeCallback);
            mqttHandler.subcribeTopic(getAccountKey() + "/" + AppDao.getAppName() + "/usr/" + AppDao.getAppKey() + "/rpt/state",
                    subscribeCallback);
            mqttHandler.subcribeTopic(getAccountKey() + "/" + AppDao.getAppName() + "/usr/" + AppDao.getAppKey() + "/+",
                    subscribeCallback);

            // The time of this connect is stored under last_announce_im_online.
            AppPref.getPrefUtil().setLong("last_announce_im_online", (new Date()).getTime());
            // The sync check is posted 2 seconds later, replacing any check still pending, so a
            // burst of reconnects yields one check.
            refreshHandler.removeCallbacks(refreshTask);
            refreshHandler.postDelayed(refreshTask, 2000);
            ILogR.D(logTag, "ApiGetStatesByLocation starting");
        }
        // Listeners are told of both connects and disconnects; only connects trigger subscriptions
        // and the sync check.
        Helper.notifyConnection(isConnected);
    }

    @Override
    public void stop() {
        // Disconnects and drops the handler, so keepAliveTask stops rescheduling. The keep-alive
        // is then cancelled and the service_start flag cleared before the base class stops.
        ILogR.D(logTag, "onDestroy", (new Date()).getTime(), getStartTime());
        if (mqttHandler != null) {
            mqttHandler.disconnect();
            mqttHandler = null;
        }

        delayHandler.removeCallbacks(keepAliveTask);
        AppPref.getPrefUtil().setBoolean("service_start", false);

        super.stop();
    }
}
