/*
 * Configures infrared remotes that hang off a gateway device. It checks whether an IR hub answers
 * and lists catalog remotes, reading the local store first and syncing from the cloud when that is
 * empty. It tests key codes by sending a remote's stored header together with one key's data, and
 * registers catalog, air-conditioner and learned remotes as new device records through the
 * controller. Learning is stateful: each learnIr result is kept in irCodes and learnedKeys.
 * addIrRemoteLearned later turns irCodes into stored IR data, and stopLearnIr, also called after a
 * learned remote is saved, empties both.
 */
package jalvelix;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.rogocore.basesdk.define.IoTIrCode;
import rogo.iot.module.rogocore.basesdk.define.IoTProductId;
import rogo.iot.module.rogocore.sdk.callback.CheckIrHubAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.LearnIrCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.define.ir.IoTIrPrtc;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIrProtocolInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.handler.ConfigIrRemoteDeviceHandler;
import rogo.iot.module.utils.ArrayUtil;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.module.utils.StringUtil;

public class LearnIrDeviceHandler implements ConfigIrRemoteDeviceHandler {
    private final String logTag = "LearnIrDeviceHandler";

    /**
     * Every gateway request, cloud session and device insert goes through this service; the
     * handler itself only talks to the local DAO directly.
     */
    private RogoSmartService controller;

    public LearnIrDeviceHandler(RogoSmartService controller) {
        this.controller = controller;
    }


    @Override
    public Collection<Integer> getIrCodeLearned(String irCode) {
        return irCodes.keySet();
    }

    @Override
    public int[] getSupportManufacturers(int type) {
        switch (type) {
            case 0x10:
                return new int[]{
                        1010,
                        1005,
                        1007,
                        1016,
                        1006,
                        1000,
                        1011,
                        1012,
                        1002,
                        1003,
                        1009,
                        1021,
                        1030,
                        1022,
                        1014,
                        1031,
                };
            case 0x11:
                return new int[]{
                        1000,
                        1001,
                        1002,
                        1004,
                        1006,
                };
            case 0x12:
                return new int[]{
                        1006,
                        1011,
                };
        }

        return null;
    }

    /**
     * Holds the listener between checkIrHubAvailable and either stopCheckIrHubAvailable or a
     * timeout; while it is null, hub replies are dropped.
     */
    private CheckIrHubAvailableCallback hubCallback;

    @Override
    public void checkIrHubAvailable(CheckIrHubAvailableCallback callback) {
        // A second call replaces the listener, and replies to an earlier request will then reach
        // the newer listener because the field is read when each result arrives.
        this.hubCallback = callback;
        controller.requestIrHubInfo(new TypedAckStatusCallback<NamedCodeValue>(5000L, 0) {
            @Override
            public void onResult(NamedCodeValue p) {
                // The field is read here rather than the captured parameter, so that
                // stopCheckIrHubAvailable also silences replies that are already in flight.
                if (LearnIrDeviceHandler.this.hubCallback != null)  {
                    LearnIrDeviceHandler.this.hubCallback.onIrDeviceInfo(p.getName(), p.getCode(), p.getLevel());
                }
            }

            @Override
            public void onStatus(int ackId, IoTAckStatus status, int repliedStatusCode) {
                if (status == IoTAckStatus.Timeout) {
                    // Only a timeout ends the check; other statuses leave the listener in place
                    // for further replies.
                    LearnIrDeviceHandler.this.hubCallback = null;
                }
            }
        });
    }

    @Override
    public void stopCheckIrHubAvailable() {
        this.hubCallback = null;
    }

    @Override
    public void getIrRemotes(int type, int manufacturer, final RequestCallback<Collection<IoTIrRemote>> callback) {
        Collection<IoTIrRemote> rs = AppDao.getDao().getItems(IrRemoteRecord.class, IoTIrRemote.class, DbKeyNames.MFR_TYPE_PK, new Object[]{type, manufacturer});
        if(rs != null && rs.size() > 0) {
            callback.onSuccess(rs);
        }else {
            controller.getCloudSession()
                    .syncIrRemotes(type, manufacturer, new SuccessStatusCallback() {
                        @Override
                        public void onSuccess() {
                            Collection<IoTIrRemote> rs = AppDao.getDao().getItems(IrRemoteRecord.class, IoTIrRemote.class, DbKeyNames.MFR_TYPE_PK, new Object[]{type, manufacturer});
                            callback.onSuccess(rs);
                        }

                        @Override
                        public void onFailure(int ackId, String msg) {
                            callback.onFailure(ackId, msg);
                        }
                    });
        }
    }


    @Override
    public void preloadTestIrRemote(int remoteType, int partnerId, int remoteId, final SuccessStatus status) {
        IrRemoteRecord learnedRemote = AppDao.getDao().getItem(IrRemoteRecord.class, "rid", remoteId);
        if (learnedRemote != null) {
            IrDataRecord d = AppDao.getDao().getItem(IrDataRecord.class, DbKeyNames.IR_DATA_PK, new Object[]{learnedRemote.getRemoteKey(), 65534});
            if (d != null) {
                status.onStatus(true);
            } else {
                controller.getCloudSession()
                        .syncIrRemoteItems(remoteType, partnerId, remoteId, new SuccessStatusCallback() {
                            @Override
                            public void onSuccess() {
                                status.onStatus(true);
                            }

                            @Override
                            public void onFailure(int ackId, String msg) {
                                status.onStatus(false);
                            }
                        });
            }
        }
    }

    @Override
    public void testAcIrRemote(String deviceId, int rid, boolean isOn, int mode, int temp, int fan, SuccessStatus status) {
        IrRemoteRecord iRemoteRecord = AppDao.getDao().getItem(IrRemoteRecord.class, "rid", rid);
        ILogR.D(logTag, "testAcIrRemote: ", new GsonJsonUtil().toJson(iRemoteRecord));
        if (iRemoteRecord != null) {
            int keyCode = 0;
            if (isOn) {
                ILogR.D(logTag, "testAcIrRemote", "isOn", isOn, "mode", mode, "temp", temp, "fan", fan, Arrays.toString(iRemoteRecord.getFanAllowIn()));
                // Four bits hold temp - 15, so temperatures 15 to 30 map to 0 to 15.
                int temp_code = ArrayUtil.hasIntValue(iRemoteRecord.getTempAllowIn(), mode) ? temp - 15 : 0x0f;//dec 15
                int fan_code = ArrayUtil.hasIntValue(iRemoteRecord.getFanAllowIn(), mode) ? fan : 0x07;//dec 7


                // Bits, high to low, are a power bit 1, mode in 3 bits, temperature code in 4, fan
                // code in 3 and five trailing ones. For mode 1, temp 25 and fan 2 that gives
                // 1001101001011111, which is 0x9A5F or 39519.
                String s1 = "1" + ByteUtil.getBinary(mode, 3);
                String s2 = s1 + ByteUtil.getBinary(temp_code, 4);
                String s3 = s2 + ByteUtil.getBinary(fan_code, 3);
                String binary = s3 + "11111";
                ILogR.D(logTag, "testAcIrRemote", "binary", binary);
                keyCode = ByteUtil.getUShort(binary);
            }

            // IR data records are keyed by the pair (remote key, key code), so each remote has at
            // most one entry per key code.
            IrDataRecord d = AppDao.getDao().getItem(IrDataRecord.class, DbKeyNames.IR_DATA_PK, new Object[]{iRemoteRecord.getRemoteKey(), keyCode});
            ILogR.D(logTag, "testAcIrRemote", "keyCode", keyCode, d, iRemoteRecord.getRemoteKey());
            if (d != null) {
                // The header is sent ahead of the key data. Without it nothing is sent and status
                // reports false even though the key itself was found.
                IrDataRecord header = AppDao.getDao().getItem(IrDataRecord.class, DbKeyNames.IR_DATA_PK, new Object[]{iRemoteRecord.getRemoteKey(), 65534});
                if (header != null)
                    controller.sendIrData(deviceId, header.getIrd(), d.getIrd(), null);
                status.onStatus(header != null);
            } else {
                ILogR.D(logTag, "testAcIrRemote failure by not found irdata");
                status.onStatus(false);
            }

        }else{
            ILogR.D(logTag, "testAcIrRemote failure by not found irremote");
            status.onStatus(false);
        }

    }

    @Override
    public void testAcIrPrtc(String deviceId, int endpointId, boolean isOn, int mode, int temp, int fan, boolean dirSwing) {
        int[] params = new int[]{257, isOn ? 1 : 0, mode, temp, fan, !dirSwing ? 0: 255};
        controller.controlDeviceIndexed(deviceId, endpointId, 0, false, null, params);
    }


    @Override
    public void testIrRemote(String deviceId, int rid, int keyCode, SuccessStatus status) {
        IrRemoteRecord iRemoteRecord = AppDao.getDao().getItem(IrRemoteRecord.class, "rid", rid);
        if (iRemoteRecord != null) {
            IrDataRecord d = AppDao.getDao().getItem(IrDataRecord.class, DbKeyNames.IR_DATA_PK, new Object[]{iRemoteRecord.getRemoteKey(), keyCode});
            if (d != null) {
                IrDataRecord header = AppDao.getDao().getItem(IrDataRecord.class, DbKeyNames.IR_DATA_PK, new Object[]{iRemoteRecord.getRemoteKey(), 65534});
                if (header != null)
                    controller.sendIrData(deviceId, header.getIrd(), d.getIrd(), null);
                status.onStatus(header != null);
            } else {
                status.onStatus(false);
            }
        } else {
            status.onStatus(false);
        }

    }

    @Override
    public void addIrRemote(String gatewayId, IoTIrRemote remote, String name, String roomId, final RequestCallback<IoTDevice> callback) {
        DeviceRecord gateway = AppDao.getDao().getItem(DeviceRecord.class, "uuid", gatewayId);
        if (gateway != null) {
            if (remote == null) {
                return;
            }

            final DeviceRecord device = new DeviceRecord();
            device.setRootUuid(gatewayId);
            device.setLabel(name);
            device.setGroupId(roomId);
            device.setElementIds(new int[]{1});
            device.setFirmCode(0);
            device.setFirmVer(StringUtil.getStringFirmVer(0));
            device.setCdev(CdevType.IR_REMOTE);
            // The catalog remote id serves as both the source address and, in hex form, the
            // network address.
            device.setSrcAddr(remote.getRid());
            device.setNwkAddr(ByteUtil.getShortHex(remote.getRid()));

            final int[] features;
                switch (remote.getType()) {
                    case 16:
                        device.setProductId(IoTProductId.RGIR00100001.name());
                        features = new int[]{
                                1,
                                17,
                                20,
                                19
                        };
                        break;
                    case 17:
                        device.setProductId(IoTProductId.RGIR00110001.name());
                        features = new int[]{
                                1
                        };
                        break;
                    case 18:
                        device.setProductId(IoTProductId.RGIR00120001.name());
                        features = new int[]{
                                1,
                                19,
                                18
                        };
                        break;
                    default:
                        callback.onFailure(21, "Không hỗ trợ kiểu thiết bị này");
                        return;
                }

                device.setFeatures(features);
            // Product info is [manufacturer, type, 0xff]; buildLearnedRemote puts the caller's
            // category in the first slot instead.
            device.setProductInfos(new int[]{remote.getMfr(), remote.getType(), 0xff});

                // Long.toHexString drops leading zeros, so an odd-length result is padded (for
                // example "abc" becomes "0abc"). The suffix then covers whole bytes before it is
                // appended to the gateway MAC.
                String mac = Long.toHexString(new Date().getTime());
                if (mac.length() % 2 == 1) {
                    mac = "0" + mac;
                }
                device.setMac(gateway.getMac() + mac);


            device.setLocationId(controller.getLocationId());
            device.setPartnerId(AppPref.getPrefUtil().getString("app_partner_id", "RG"));
            device.setUserId(AppDao.getAppKey());
            // Protocol value 10 marks catalog remotes; buildAcRemote uses 9 and buildLearnedRemote
            // uses 8.
            device.setProtocolCtl(10);
            HashMap<Integer, IoTElementInfo> infos = new HashMap<>();
            infos.put(1, new IoTElementInfo(features));
            device.setElementInfos(infos);
            DeviceDetail deviceDetail = new DeviceDetail();
            device.setExtraInfo(deviceDetail);

            // The adapter is needed because the controller reports a DeviceRecord while the caller
            // expects IoTDevice; the record is forwarded unchanged.
            controller.addDevice(device, new RequestCallback<DeviceRecord>() {
                @Override
                public void onSuccess(DeviceRecord s) {
                    callback.onSuccess(s);
                }

                @Override
                public void onFailure(int ackId, String msg) {
                    callback.onFailure(ackId, msg);
                }
            });
        }
    }


    @Override
    public void addIrRemoteLearned(String gatewayId, String name, int category, int type, String roomId, IoTIrProtocolInfo info, final RequestCallback<IoTDevice> callback) {
        DeviceRecord gateway = AppDao.getDao().getItem(DeviceRecord.class, "uuid", gatewayId);

        if (gateway != null) {
            // The allowed key codes are gathered from every static field of IoTIrCode. A field
            // that cannot be read as an int throws, is caught, and is left out.
            Field[] field = IoTIrCode.class.getDeclaredFields();
            List<Integer> irKeyCodes = new ArrayList<>();
            for (Field f : field) {
                if (Modifier.isStatic(f.getModifiers())) {
                    try {
                        irKeyCodes.add(f.getInt(null));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            ArrayList<IrDataRecord> items = new ArrayList<>();

            ILogR.D(logTag, "IR_DATA1 ", irCodes.size());

            for (Integer keyCode : irCodes.keySet()) {
                ILogR.D(logTag, "IR_DATA2 ", keyCode);
                if (irKeyCodes.contains(keyCode)) {
                    ILogR.D(logTag, "IR_DATA3 ", keyCode);
                    IrDataRecord data = new IrDataRecord();
                    data.setKey(keyCode);
                    int[] values = irCodes.get(keyCode);

                    ILogR.D(logTag, "IR_DATA3 ", Arrays.toString(values));

                    // A key whose stored value array is null or empty is skipped without error, so
                    // it adds no record.
                    if (values != null && values.length != 0) {
                        // Each raw value is encoded as a short hex string
                        StringBuilder builder = new StringBuilder();
                        for (int value : values) {
                            // Hex pieces are joined with no separator, so the decoder must rely on
                            // each piece having a fixed width.
                            builder.append(ByteUtil.getShortHex(value));
                        }
                        ILogR.D(logTag, "IR_DATA ", builder);

                        data.setIrd(builder.toString());
                        data.setUserId(AppDao.getAppKey());
                        items.add(data);
                    }
                } else {
                    ILogR.D(logTag, "IR_DATA4 ", String.format("Not support this ir key code (%d)", keyCode));
                    callback.onFailure(21, String.format("Not support this ir key code (%d)", keyCode));
                    return;
                }

            }
            ILogR.D(logTag, "IR_PROTOCOL_DETECTED: addIrRemoteLearned ", items.size());

            // This is reached when nothing was learned, or when every learned key had empty data.
            if(items.isEmpty()){
                callback.onFailure(-1, "Ir code hasn't learned yet");
                return;
            }

            // Only the protocol id from info is used here; it becomes the device's source address.
            buildLearnedRemote(gateway, name, roomId, category, type, items, info.getIrp(), callback);
        }
    }

    @Override
    public void addAcIrRemote(String gatewayId, String name, String roomId, IoTIrProtocolInfo info, IoTIrRemote remote, final RequestCallback<IoTDevice> callback) {
        DeviceRecord gateway = AppDao.getDao().getItem(DeviceRecord.class, "uuid", gatewayId);

        if (gateway != null) {
            if (info.getDeviceType() == 16){
                buildAcRemote(gateway, name, roomId,info, remote, callback);
            }else{
                callback.onFailure(21, "Không hỗ trợ kiểu thiết bị này");
            }

        }
    }

    private void buildAcRemote(DeviceRecord gateway, String name, String groupId, IoTIrProtocolInfo info, IoTIrRemote remote, final RequestCallback<IoTDevice> callback
    ) {
        final DeviceRecord device = new DeviceRecord();
        device.setRootUuid(gateway.getUuid());
        device.setLabel(name);
        device.setGroupId(groupId);
        device.setElementIds(new int[]{1});
        device.setFirmCode(0);
        device.setFirmVer(StringUtil.getStringFirmVer(0));
        device.setCdev(CdevType.IR_REMOTE);
        // Unlike addIrRemote, the addresses come from the protocol id and not from a catalog
        // remote id.
        device.setSrcAddr(info.getIrp());
        device.setNwkAddr(ByteUtil.getShortHex(info.getIrp()));

        int[] features = info.getAttrs();
        device.setProductId(IoTProductId.RGIR00100001.name());
        if (features == null){
            features = new int[]{1, 17, 20, 19};
        }

        device.setFeatures(features);
        device.setProductInfos(new int[]{info.getManufacturer(), info.getDeviceType(), 0xff});

        String mac = Long.toHexString(new Date().getTime());
        if (mac.length() % 2 == 1) {
            mac = "0" + mac;
        }
        device.setMac(gateway.getMac() + mac);


        device.setLocationId(controller.getLocationId());
        device.setPartnerId(AppPref.getPrefUtil().getString("app_partner_id", "RG"));
        device.setUserId(AppDao.getAppKey());
        device.setProtocolCtl(9);
        HashMap<Integer, IoTElementInfo> infos = new HashMap<>();
        List<int[]> attrsPrivate = new ArrayList<>();
        if (remote != null){
            // Each row starts with a feature id from the feature list, followed by its values.
            // Temperature range ids 20 takes the first two entries of getTempRange, which must
            // therefore have at least two elements. With modes {0, 1, 2}, the mode row becomes
            // {17, 0, 1, 2}.
            attrsPrivate.add(new int[]{1, 1, 0});
            attrsPrivate.add(new int[]{20, remote.getTempRange()[0], remote.getTempRange()[1]});
            // First slot holds the value type, the modes follow
            int[] modes = new int[remote.getModes().length + 1];
            modes[0] = 17;
            for (int i =1; i <= remote.getModes().length; i++){
                modes[i] = remote.getModes()[i - 1];
            }
            attrsPrivate.add(modes);
            // The fan row follows the same layout as modes under id 19; for fans {1, 2, 3} it
            // becomes {19, 1, 2, 3}.
            int[] levels = new int[remote.getFans().length + 1];
            levels[0] = 19;
            for (int i =1; i <= remote.getFans().length; i++){
                levels[i] = remote.getFans()[i - 1];
            }
            attrsPrivate.add(levels);
        }



        // This builder and buildLearnedRemote key element info by DeviceUtils.defaultElementBase,
        // while addIrRemote uses the literal 1.
        infos.put(DeviceUtils.defaultElementBase, new IoTElementInfo(features, attrsPrivate));
        device.setElementInfos(infos);
        DeviceDetail deviceDetail = new DeviceDetail();
        deviceDetail.setIrRemote(remote);
        device.setExtraInfo(deviceDetail);

        controller.addDevice(device, new RequestCallback<DeviceRecord>() {
            @Override
            public void onSuccess(DeviceRecord s) {
                callback.onSuccess(s);
            }

            @Override
            public void onFailure(int ackId, String msg) {
                callback.onFailure(ackId, msg);
            }
        });
    }

    private void buildLearnedRemote(DeviceRecord gateway, String name, String groupId, int category, int type, Collection<IrDataRecord> items, int irp, final RequestCallback<IoTDevice> callback) {
        // Only types 17 and 18 are accepted here; type 16 is handled by the air-conditioner path.
        // The records are handed to addIrDevice together with the device, so the data and the
        // remote are stored in a single request.
        final DeviceRecord device = new DeviceRecord();
        device.setRootUuid(gateway.getUuid());
        device.setLabel(name);
        device.setGroupId(groupId);
        device.setElementIds(new int[]{1});
        device.setFirmCode(0);
        device.setFirmVer(StringUtil.getStringFirmVer(0));
        device.setCdev(CdevType.IR_REMOTE);
        device.setSrcAddr(irp);
        device.setNwkAddr(ByteUtil.getShortHex(irp));

        final int[] features;
        switch (type) {
            case 17:
                device.setProductId(IoTProductId.RGIR00110001.name());
                features = new int[]{
                        1
                };
                break;
            case 18:
                device.setProductId(IoTProductId.RGIR00120001.name());
                features = new int[]{
                        1,
                        19,
                        18
                };
                break;
            default:
                callback.onFailure(21, "Không hỗ trợ kiểu thiết bị này");
                return;
        }

        device.setFeatures(features);
        device.setProductInfos(new int[]{category, type, 0xff});

        String mac = Long.toHexString(new Date().getTime());
        if (mac.length() % 2 == 1) {
            mac = "0" + mac;
        }
        device.setMac(gateway.getMac() + mac);


        device.setLocationId(controller.getLocationId());
        device.setPartnerId(AppPref.getPrefUtil().getString("app_partner_id", "RG"));
        device.setUserId(AppDao.getAppKey());
        device.setProtocolCtl(8);
        HashMap<Integer, IoTElementInfo> infos = new HashMap<>();
        infos.put(DeviceUtils.defaultElementBase, new IoTElementInfo(features, new ArrayList<>()));
        device.setElementInfos(infos);
        DeviceDetail deviceDetail = new DeviceDetail();
        device.setExtraInfo(deviceDetail);

        ILogR.D(logTag, "LEARN_IR_TEST1 ", device.getLabel(), new GsonJsonUtil().toJson(items));
        // PendingRemoteLearn is used only to serialize the device and its records into this debug
        // log.
        ILogR.D(logTag, "LEARN_IR_TEST", new GsonJsonUtil().toJson(new PendingRemoteLearn(device, items)));
        controller.addIrDevice(device, items, new RequestCallback<DeviceRecord>() {
            @Override
            public void onSuccess(DeviceRecord s) {
                callback.onSuccess(s);
                // Learning state is cleared only after a successful save. After a failure irCodes
                // is kept, so the add can be retried without learning every key again.
                stopLearnIr();
            }

            @Override
            public void onFailure(int ackId, String msg) {
                callback.onFailure(ackId, msg);
            }
        });
    }

    /**
     * Pairs a device with its pending IR data records.
     */
    private class PendingRemoteLearn {
        private DeviceRecord remote;
        private Collection<IrDataRecord> items;

        public PendingRemoteLearn(DeviceRecord remote, Collection<IrDataRecord> items) {
            this.remote = remote;
            this.items = items;
        }


        public DeviceRecord getRemote() {
            return remote;
        }

        public void setRemote(DeviceRecord remote) {
            this.remote = remote;
        }

        public Collection<IrDataRecord> getItems() {
            return items;
        }

        public void setItems(Collection<IrDataRecord> items) {
            this.items = items;
        }
    }


    /**
     * Maps each requested key code to the raw values from its latest learn, and learning the same
     * key again replaces the entry. The map is filled by learnIr, read by addIrRemoteLearned,
     * getIrCodeLearned and getIrData, and emptied by stopLearnIr.
     */
    HashMap<Integer, int[]> irCodes = new HashMap<>();

    @Override
    public void learnIr(String gatewayId, int code, LearnIrCallback callback) {
        controller.requestLearnIr(gatewayId, new TypedAckStatusCallback<IrCodeData>(8000) {
            @Override
            public void onResult(IrCodeData p) {
                if (p.getCodes() == null) {
                    callback.onIrProtocolDetected(p.getProtocolInfo());
                } else {
                    ILogR.D(logTag, "learnIr ", code, Arrays.toString(p.getCodes()));
                    irCodes.put(code, p.getCodes());
                    for (int v : p.getCodes()) {
                        // List.contains keeps learnedKeys free of duplicates in first-seen order,
                        // at the cost of a linear scan for each value.
                        if (!learnedKeys.contains(v)) {
                            learnedKeys.add(v);
                        }
                    }

                    IoTIrProtocolInfo protocolInfo = new IoTIrProtocolInfo();

                    protocolInfo.setIrp(p.getCategory());
                    // Index 0 requires getManufacturerByPtc to return at least one manufacturer
                    // for this category.
                    protocolInfo.setManufacturer(IoTIrPrtc.getManufacturerByPtc(protocolInfo.getIrp())[0]);

                    callback.onIrRawLearned(code, protocolInfo);
                }
            }

            @Override
            public void onStatus(int ackId, IoTAckStatus status, int repliedStatusCode) {
                ILogR.D(logTag, "learnIrCode ackId", ackId, status);
                // Statuses other than these three are ignored. A timeout is reported through
                // onFailure with the requested key code and code 20.
                switch (status) {
                    case RepliedStatusFailure:
                        callback.onRequestLearnIrStatus(false);
                        break;
                    case RepliedStatusSuccess:
                        callback.onRequestLearnIrStatus(true);
                        break;
                    case Timeout:
                        callback.onFailure(code, 20, status.name());
                        break;
                }
            }
        });
    }

    /**
     * Distinct raw values seen across every learned key since the last stopLearnIr.
     */
    ArrayList<Integer> learnedKeys = new ArrayList<>();

    @Override
    public int learnIrAcCode(String deviceId, boolean isOn, int mode, int temp, int fan, SuccessStatus status) {

        int keyCode = 0;
        if(isOn) {
            String s1 = "1" + ByteUtil.getBinary(mode, 3);
            String s2 = s1 + ByteUtil.getBinary(temp - 15, 4);
            String s3 = s2 + ByteUtil.getBinary(fan, 3);
            String binary = s3 + "11111";
            keyCode = ByteUtil.getUShort(binary);

        }

        return keyCode;
    }

    @Override
    public void stopLearnIr() {
        irCodes.clear();
        learnedKeys.clear();
    }

    @Override
    public Map<Integer, int[]> getIrData() {
        // The field itself is returned, not a copy, so changes the caller makes alter the codes
        // that addIrRemoteLearned will save.
        return irCodes;
    }

}
