/*
 * Translates app-level requests into binary command blocks and sends them to devices, groups or
 * the whole location, then routes any device replies back to callers. The requests cover control,
 * pings, diagnostics, log upload and Wi-Fi setup. Every block is built on one shared
 * commandBuilder under commandLock. Device commands go through sendMsgToDevice first and fall back
 * to MQTT. Group and location commands go straight to an MQTT location topic. Replies reach
 * callers through ackRegistry, keyed by the sequence number from nextSequence or by a string key.
 * run() creates the builder and registry, so it must run before any other method that uses them.
 * Target data comes from the int array returned by AppDao.getStateInfo, whose index 1 is the send
 * address and topic number.
 */
package jalvelix;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.cloudapi.IoTCloud;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.SelfTestDeviceAckCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;

public abstract class RogoServiceCore extends AppServiceBase {
	private final String logTag = "RogoServiceCore";
    /**
     * Pending reply callbacks, stored by numeric ack id through registerAck or by string key
     * through registerAckByUuid; null until run() has executed.
     */
    private AckMsgHandler ackRegistry;
    private HashMap<String, IoTDevice> deviceMap;
    /**
     * Guards commandBuilder, which holds the block being assembled. The steps from withHeader or
     * withHeaderIndex to build() must stay inside one synchronized block, or two threads would mix
     * their fields into one message.
     */
    private final Object commandLock = new Object();
    /**
     * Reused for every outgoing block; each withHeader/withHeaderIndex call starts a new block on
     * the same instance.
     */
    private MsgBlockBuilder commandBuilder;


    @Override
    public void run() {
        // The base service setup runs before the builder reads getCloudKey() below.
        super.run();
        ackRegistry = new AckMsgHandler();
        deviceMap = new HashMap<>();
        commandBuilder = new MsgBlockBuilder();
        // The key and block type 0x10 are set only here, so every block built later in this class
        // carries them.
        this.commandBuilder.setKey(this.getCloudKey());
        this.commandBuilder.setBlockType((byte) 0x10);
    }

    public String getAccountId() {
        return getCloudSession().getAccountId();
    }

    public int getVersion() {
        // Constant reported regardless of session or device state.
        return 7;
    }
    @Override
    protected void signOutInternal() {
        // The session logs out before preferences and platform data are wiped.
        ILogR.D(logTag,"signOut");
        this.getCloudSession().logout();
        AppPref.getInstance().clearPref();
        // The key and secret are copied into locals before IoTPlatform.resetAppData(), so they can
        // be reloaded once the reset is done.
        String appKey = AppPref.getAppKey(), appSecret = AppPref.getAppKeySecret();
        IoTPlatform.resetAppData();
        IoTCloud.getAuthHandler().loadAppKey(appKey, appSecret); // the app credentials stay for the next sign-in
    }

    @Override
    public void onDeviceRemoved(DeviceRecord deviceItem, boolean isDeleted) {
        // Only a real deletion counts; a removal with isDeleted false leaves the session alone.
        if (isDeleted) {
            IoTServiceDevice devIoT = this.getDevIoT();
            // Acts only when the removed record's MAC equals this device's own local MAC. Both
            // sign-outs then run, and the final reset and process exit are posted on the platform
            // handler 1000 ms later.
            if(devIoT != null && devIoT.getLocalDevMac().equals(deviceItem.getMac())){
                signOutInternal();
                devIoT.signOut();
                IoTPlatform.facRunnableHandler().
                        postDelayed(() -> {
                            IoTPlatform.resetAppData();
                            RogoServiceCore.exitApp();
                        }, 1000);
            }
        }
    }

    @Override
    public void onKeyChanged(String value, String key) {
        // Completes a callback registered earlier through registerAckByUuid under this key; the
        // value's bytes become its payload.
        AckStatusCallback cb = this.getAckRegistry().takeCallbackByKey(key, AckStatusCallback.class,true);
        if (cb != null) {
            // String.getBytes() encodes with the platform default charset.
            cb.setPayload(value.getBytes());
            // A key update is always reported as a successful reply with code 0; there is no
            // failure path here.
            cb.onStatus(cb.getAckId(), IoTAckStatus.RepliedStatusSuccess, 0);
        } else {
            ILogR.D(logTag,"not found ack status call for cloud config ", key);
        }
    }

    public void addDevice(DeviceRecord recordObject, int type, RequestCallback<DeviceRecord> callback) {
        // Without a cloud connection, the request fails with code 23 and the record is not
        // touched.
        if(this.isConnected()) {
            if (recordObject == null) {
                // A null record fails with code 2 before any cloud call is made.
                callback.onFailure(2, "device iot is null or root id is not exist");
                return;
            }
            recordObject.setLocationId(this.getLocationId());
            // The partner id falls back to "RG" when the preference has no "app_partner_id".
            recordObject.setPartnerId(AppPref.getInstance().getString("app_partner_id","RG"));
            // The cloud's result or error is passed straight to the caller's callback, so the
            // callback is called once for each cloud response.
            this.getCloudSession().addDeviceWithCode(recordObject, type, new ResultCallback<DeviceRecord>() {
                @Override
                public void onResult(DeviceRecord result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onError(int code, String message) {
                    ILogR.D("DeviceAddCallback request cloud failure", code, message);
                    callback.onFailure(code, message);
                }
            });
        }else {
            ILogR.D("IOTMSG_NOTREADY", "Cloud Message Not Ready");
            callback.onFailure(23, "Cloud Message Not Ready");
        }
    }
    public abstract void deleteDevice(String uuid, boolean force, RequestCallback<DeviceRecord> callback);

    public String getAccountKey() {
        // A stored "account_id" preference wins over the session's account id.
        String aid = AppDao.getPreferenceString("account_id");
        if (aid ==null) {
            aid = this.getCloudSession().getAccountId();
        }
        // Lower-cased for use as the first topic segment; for example "AB12" becomes "ab12", and
        // it is empty when neither source has a value.
        return aid != null ? aid.toLowerCase() : "";
    }

    public String getLocationId() {
        return this.getCloudSession().getAppLocationId();
    }

    public void sendDeviceCommandLocalFirst(final String mac, int didLow, byte[] payload, boolean lowPri) {
        // sendMsgToDevice is tried first; only a reported failure triggers the MQTT publish with
        // the same payload.
        sendMsgToDevice(mac, didLow, payload, new SuccessStatus() {
            @Override
            public void onStatus(boolean success) {
                if (!success) {
                    // The timed device topic is filled with the account key, product id, location
                    // id and didLow; for example "abc", "p1", "L9" and 5 give
                    // "abc/p1/dev/L9/5/cmd".
                    publishMqtt(String.format(getDeviceTimedCmdTopic(),
                            getAccountKey(),getProductId(),getLocationId(),didLow),payload);
                    ILogR.D("RogoNetworkCallback", "executeDeviceEidCmd send local failure and via mqtt ");
                }else {
                    ILogR.D("RogoNetworkCallback", "send via local success");
                }

            }
        });
    }
    public void sendDeviceCommand(int deviceIid, byte[] payload, boolean isHighPriority) {
        // High-priority commands skip the local network and go only through publishMqttAssured.
        if(isHighPriority){
            publishMqttAssured(String.format(getDeviceTimedCmdTopic(),
                    getAccountKey(),getProductId(),getLocationId(),deviceIid),payload);
        }else {
            // Otherwise the EID-based local send is tried first, and the assured MQTT publish runs
            // only when it reports failure.
            this.sendMsgToLocalNwkByEid(deviceIid, payload, new SuccessStatus() {
                @Override
                public void onStatus(boolean success) {
                    if (!success) {
                        publishMqttAssured(String.format(getDeviceTimedCmdTopic(),
                                getAccountKey(), getProductId(), getLocationId(), deviceIid), payload);
                    }else{
                        ILogR.D(logTag,"RogoNetworkCallback: send via local success");
                    }
                }
            });
        }
    }

    public void sendGroupCommand(int addr, byte[] payload) {
        ILogR.D(logTag,"controlGroup executeGroupCmd");
        // Group commands go only over MQTT on the location topic, with addr as the numeric
        // segment; no local send is tried, unlike the device methods.
        publishMqtt(String.format(getLocationCmdTopic(),
                getAccountKey(),getProductId(),getLocationId(),addr),payload);
    }

    public void sendGroupCommandViaCloud(int addr, byte[] payload) {
        // Same topic as sendGroupCommand, but published with publishMqttAssured.
        publishMqttAssured(String.format(getLocationCmdTopic(),
                getAccountKey(),getProductId(),getLocationId(),addr),payload);
    }


    public void sendDeviceRequest(String mac,int requestId) {
        synchronized (commandLock) {
            // No state info means the request is dropped silently, with no callback to report it.
            int[] addrMap = AppDao.getStateInfo(mac);
            if (addrMap == null)
                return;
            // No ack is registered for this sequence number, so any reply is not routed back
            // through ackRegistry.
            commandBuilder.withHeaderIndex((byte) 0x0a, (byte) 0xc0, (byte) 1, this.nextSequence())
                    .setShortValue(requestId);
            // The local target is the uuid from AppDao.getRootOrSelfUuid, while addrMap[1]
            // supplies the address used for the MQTT fallback.
            this.sendDeviceCommandLocalFirst(AppDao.getRootOrSelfUuid(mac), addrMap[1],
                    commandBuilder.build(), false);
        }
    }

    // Asks the device for its log capacity, then has it upload the log to a storage URL created in the cloud.
    public int requestTrackingLog(DeviceRecord recordDevice, SuccessStatus status) {
        // Runs in two phases. First a capacity query is sent with a 5000 ms ack. If the reply
        // value is 1, a storage URL is created in the cloud and an upload command follows with a
        // 300000 ms ack. status becomes true only when that second ack succeeds.
        synchronized (commandLock) {
            int[] addrMap = AppDao.getStateInfo(recordDevice.getUuid());
            if (addrMap == null) {
                // -1 tells the caller no request was sent and no ack id exists.
                return -1;
            }
            // The returned value is also the ack id, so the caller can cancel the first phase with
            // unregisterAckById.
            final int trackingState = this.nextSequence();
            this.commandBuilder.withHeaderIndex((byte)0x0c, (byte) 0xc0, (byte)0xc0, trackingState);
            this.commandBuilder.addHexString(recordDevice.getUuid());

            this.sendDeviceCommandLocalFirst(AppDao.getRootOrSelfUuid(recordDevice.getUuid()), addrMap[1],
                    this.commandBuilder.build(), false);
            // onResult handles the decoded capacity reply; onStatus below only handles failure and
            // timeout of this first phase.
            this.registerAck(trackingState, new TypedAckStatusCallback<IntValue>(5000) {
                @Override
                public void onResult(IntValue returnData) {
                    ILogR.D(logTag,"requestUploadTrackingLog:capacity", returnData.getValue());
                    // Any capacity other than 1 ends the flow with status false.
                    if(returnData.getValue() == 1){
                        // The object path is derived from the device uuid, e.g. uuid "a1b2" gives
                        // "device/a1b2.zip".
                        StorageFileUrlRequest ApiCreateStorageFileUrl =
                                new StorageFileUrlRequest("tracking","device/" + recordDevice.getUuid() + ".zip",
                                        5,true) {
                                    @Override
                                    protected void onUrlReady(String targetUrl, String selectKey) {
                                        ILogR.D(logTag, "ApiCreateStorageFileUrl:url", targetUrl);
                                        // The upload phase gets its own sequence number, separate
                                        // from trackingState.
                                        int uploadTrackingState = nextSequence();
                                        // This callback runs later, outside the outer synchronized
                                        // block, so the shared builder must be locked again here.
                                        synchronized (commandLock) {
                                            commandBuilder.withHeaderIndex((byte) 0X0A, (byte) 0xC0, (byte) 0xC1, uploadTrackingState)
                                                    .setIntValues(1, 0);
                                            commandBuilder.addHexString(recordDevice.getUuid());
                                            commandBuilder.addRawAscii(targetUrl);
                                            // The optional key is appended only when the cloud
                                            // supplied one.
                                            if (selectKey != null) {
                                                commandBuilder.addRawPlainText(selectKey);
                                            }
                                            sendDeviceCommandLocalFirst(AppDao.getRootOrSelfUuid(recordDevice.getUuid()), addrMap[1], commandBuilder.build(), false);
                                        }
                                        // The upload may take up to 300000 ms (five minutes);
                                        // statuses other than success, failure or timeout leave
                                        // status untouched.
                                        registerAck(uploadTrackingState, new AckStatusCallback(300000) {
                                            @Override
                                            public void onStatus(int ackId, IoTAckStatus retType, int retCode) {
                                                ILogR.D(logTag,"requestUploadTrackingLog:onStatus", retType);
                                                if (retType == IoTAckStatus.RepliedStatusSuccess) {
                                                    status.onStatus(true);
                                                } else if (retType == IoTAckStatus.RepliedStatusFailure ||
                                                        retType == IoTAckStatus.Timeout) {
                                                    status.onStatus(false);
                                                }
                                            }
                                        });

                                    }

                                    @Override
                                    public void onError(int code, String message) {
                                        // A failure to create the storage URL ends the flow with
                                        // status false, and no upload command is sent.
                                        status.onStatus(false);
                                    }
                                };
                        getCloudSession().callApi(ApiCreateStorageFileUrl);

                    }else {
                        status.onStatus(false);
                    }
                }

                @Override
                public void onStatus(int ackId, IoTAckStatus retType, int retCode) {
                    ILogR.D(logTag,"requestUploadTrackingLog:onStatus", retType);
                    // Statuses other than failure and timeout are ignored, so success in this
                    // phase is reported only through onResult.
                    switch (retType) {
                        case RepliedStatusFailure:
                        case Timeout:{
                            status.onStatus(false);
                            break;}
                    }
                }
            });
            return trackingState;
        }
    }

    /**
     * Hook with an empty body; device events have no effect unless a subclass overrides it.
     */
    public void onDeviceEvent(String mac, int eventVal) { }

    public void onDeviceNotify(String mac,int eventVal) {
    }


    @Override
    public boolean onControlDevice(String mac, int[] idBundle,int[] states) {
        int[] addrMap = AppDao.getStateInfo(mac);
        // Returns false without sending when the target has no cached state info.
        if (addrMap != null) {
            synchronized (commandLock) {
                int seqNo = this.nextSequence();
                // Opcode 0x09 is used and no ack is registered, so this path never reports the
                // device's reply.
                this.commandBuilder.withHeaderIndex((byte) 0x09, (byte) 0x01, (byte) 0x0, seqNo)
                        .addSignedIntList(states);
                                // The triplet carries addrMap[0], addrMap[3] and the element ids
                                // in idBundle.
                                this.commandBuilder.addIntTriplet(addrMap[0], addrMap[3], idBundle);
                this.sendDeviceCommandLocalFirst(AppDao.getRootOrSelfUuid(mac), addrMap[1],
                        this.commandBuilder.build(), false);

                // The local cache is updated optimistically, without waiting for a reply. Each
                // element receives the whole states array, so idBundle {2, 3} gives two updates
                // with the same states.
                for (int elementId : idBundle) {
                    AppDao.updateElementStateFromControl(mac, elementId, states);
                }

            }
            // true only means the command was handed off, not that the device confirmed it.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onControlGroup(String mac, int[] idBundle, int dstCode)
    {
        synchronized (commandLock) {
            int[] addrMap = AppDao.getStateInfo(mac);
            if (addrMap == null) {
                return false;
            }
            // dstCode is used both as the first int value and as the single-entry state list.
            this.commandBuilder.withHeaderIndex((byte) 0x09, (byte) 0x01, (byte) 0x0, nextSequence())
                    .setIntValues(dstCode, 0).addSignedIntList(new int[] {dstCode});
            // The element list is always {addrMap[4]}, whatever idBundle holds.
            this.commandBuilder.addIntTriplet(addrMap[0],
                    addrMap[3], new int[] {addrMap[4]});
            byte[] buff = this.commandBuilder.build();
            // Sent as a group command, so it goes over the MQTT location topic numbered by
            // addrMap[1] with no local attempt.
            this.sendGroupCommand(addrMap[1], buff);
            return true;
        }
    }

    @Override
    public boolean onControlLocation(String mac, int[] idBundle, int dstCode)
    {
        synchronized (commandLock) {
            // Here idBundle, not a states array, is written as the signed state list.
            this.commandBuilder.withHeaderIndex((byte) 0x09, (byte) 0x01, (byte) 0x0, nextSequence())
                    .setIntValues(dstCode, 0).addSignedIntList(idBundle);
            // The fixed 49152 is used as both triplet fields and element id; the same constant
            // appears in every location-wide send in this class.
            this.commandBuilder.addIntTriplet(49152, 2, new int[]{49152});
            this.sendGroupCommand(49152, this.commandBuilder.build());
            return true;
        }
    }

    public void controlDevice(String mac, int controlType, boolean policy,
                               AckStatusCallback callback, int... states) {
        ILogR.D(logTag,"controlDevice1");
        int[] addrMap = AppDao.getStateInfo(mac);
        // Unknown devices are dropped silently and the callback is never called;
        // controlDeviceIndexed and controlDeviceBySet instead pass a null array on to
        // controlDeviceInternal's fallback.
        if (addrMap == null) {
            return;
        }
            // The single element sent is addrMap[4].
            this.controlDeviceInternal(addrMap, mac, new int[]{addrMap[4]}, controlType, policy, callback,states);
    }

    public void controlDeviceIndexed(String mac, int elementIid,
                                     int controlCode, boolean sendHighPriority,
                                     AckStatusCallback callback, int... states) {
        ILogR.D(logTag,"controlDevice2");
        this.controlDeviceInternal(AppDao.getStateInfo(mac), mac, new int[] { elementIid }, controlCode, sendHighPriority, callback, states);

    }

    public void controlDeviceBySet(String mac, int[] elements,
                                   int controlCode, boolean policy,
                                   AckStatusCallback callback, int... states) {
        ILogR.D(logTag,"controlDevice3");
        this.controlDeviceInternal(AppDao.getStateInfo(mac), mac, elements, controlCode, policy, callback, states);
    }

    private void controlDeviceInternal(int addrMap[], String mac, int[] elements, int controlCode,
                                       boolean useCloud,AckStatusCallback callback, int... states) {
        synchronized (commandLock) {
            ILogR.D(logTag,"controlDeviceInternal",mac, Arrays.toString(elements),controlCode);
            // With no cached state, the DeviceRecord is looked up by uuid and state info is
            // created from it; if no record exists, nothing is sent and the cache is not updated.
            if (null == addrMap) {
                final DeviceRecord recordDevice = AppDao.getDao().getItem(DeviceRecord.class, "uuid", mac);
                if (recordDevice == null) {
                   return;
                }
                addrMap = AppDao.getOrCreateStateInfo(recordDevice);
            }
            // Three routes follow. If an EID device matches addrMap[1], the command is passed to
            // getDevIoT(). Otherwise, a WiLE direct BLE match sends the block over that session.
            // In every other case, the block goes through sendDeviceCommandLocalFirst. Only the
            // last route registers callback.
            if(this.hasEidDevice(addrMap[1])) {
                this.getDevIoT().controlDevice(addrMap[1], addrMap[0], elements,states);
            }else {
                String physic = AppDao.getRootOrSelfUuid(mac);
                if (this.isWileDirectMatch(physic, addrMap[1])) {
                    // withHeader adds no sequence index, so a reply on this BLE path cannot be
                    // matched to callback.
                    this.commandBuilder.withHeader((byte) 0x09, (byte) 0x01, (byte) 0x0)
                            .setIntValues(0, controlCode).addSignedIntList(states);
                    this.commandBuilder.addIntTriplet(addrMap[0], addrMap[3], elements);
                    this.sendMsgToWileDirectBle(this.commandBuilder.build());
                } else {
                    int seqNo = this.nextSequence();
                    // The callback is registered before the send, so a fast reply still finds it;
                    // a null callback is skipped by registerAck.
                    this.registerAck(seqNo, callback);
                    // The opcode follows whether a callback exists: 0x0a with one, 0x09 without.
                    // The same rule is used in the other control methods.
                    byte opcode = callback != null ? (byte) 0x0a : (byte) 0x09;
                    this.commandBuilder.withHeaderIndex(opcode, (byte) 0x01, (byte) 0x0, seqNo)
                            .setIntValues(0, controlCode).addSignedIntList(states);
                    this.commandBuilder.addIntTriplet(addrMap[0], addrMap[3], elements);
                    // useCloud is passed on as the last argument of sendDeviceCommandLocalFirst.
                    this.sendDeviceCommandLocalFirst(physic, addrMap[1], this.commandBuilder.build(), useCloud);
                }
            }
            // Runs on all three routes, so the cache reflects the requested states even if the
            // device later rejects them.
            AppDao.updateStatesFromControl(mac, elements, states);
        }
    }



    public void controlLocation(IoTLocation iotLocation, int state, int controlCode, boolean useCloud,
                                 AckStatusCallback callback, int... states) {
        ILogR.D(logTag,"controlLocation",controlCode,state);
        if (null == iotLocation) return;
        // When a local IoT device service exists it gets the states as well; the MQTT location
        // send below still runs either way.
        if(this.hasDevIoT()) {
            this.getDevIoT().controlLocation(states, controlCode);
        }
        synchronized (commandLock) {
            byte opCode =  callback != null?(byte)0x0a:(byte)0x09;
            int seqNo = this.nextSequence();
            this.registerAck(seqNo, callback);
            this.commandBuilder.withHeaderIndex(opCode, (byte) 0x01, (byte) 0x0, seqNo)
                    .setIntValues(controlCode, state).addSignedIntList(states);
            this.commandBuilder.addIntTriplet(49152, 2, new int[] { 49152 });
            this.sendGroupCommand(49152, this.commandBuilder.build());
        }
    }


    public void controlGroupByLocation(String mac, boolean isLocation, int state, int controlCode, boolean useCloud,
                                       AckStatusCallback callback, int... states) {
        ILogR.D(logTag,"controlGroup with is location",isLocation,mac,controlCode,state);
        synchronized (commandLock) {
            byte opcode = callback != null ? (byte) 0x0a : (byte) 0x09;
            int seqNo = this.nextSequence();
            // The callback is registered before the target is known, so it is already in the
            // registry when the group lookup below returns early.
            this.registerAck(seqNo, callback);
            this.commandBuilder.withHeaderIndex(opcode, (byte) 0x01, (byte) 0x0, seqNo)
                    .setIntValues(controlCode, state).addSignedIntList(states);
            // With isLocation true, mac is not used for routing, and the block goes to the fixed
            // location address 49152.
            if (isLocation) {
                if(this.hasDevIoT()) {
                    this.getDevIoT().controlLocation(states,controlCode);
                }
                this.commandBuilder.addIntTriplet(49152, 2, new int[]{49152});
                this.sendGroupCommand(49152, commandBuilder.build());
            } else {
                int[] addrMap = AppDao.getStateInfo(mac);
                if (addrMap == null) {
                    return;
                }
                if(this.hasDevIoT()) {
                    // The group branch also informs the local IoT device service, using the group
                    // address addrMap[0].
                    this.getDevIoT().controlGroup(addrMap[0],states,controlCode);
                }
                this.commandBuilder.addIntTriplet(addrMap[0], addrMap[3], new int[]{addrMap[4]});
                this.sendGroupCommand(addrMap[1], commandBuilder.build());
            }
        }
    }


    public void controlGroup(IoTGroup ioTGroup, int state, int controlCode, boolean useCloud,
                              AckStatusCallback callback, int... states) {
        ILogR.D(logTag,"controlGroup","ioTGroup == null",ioTGroup == null);
        if (null == ioTGroup) return;
        synchronized (commandLock) {
            byte opcode = callback != null ? (byte) 0x0a : (byte) 0x09;
            int seqNo = this.nextSequence();
            this.registerAck(seqNo, callback);
            this.commandBuilder.withHeaderIndex(opcode, (byte) 0x01, (byte) 0x0, seqNo)
                    .setIntValues(controlCode, state).addSignedIntList(states);
            // The group's uuid is looked up in the same state table as devices; addrMap[4] becomes
            // the single element and addrMap[1] selects the topic.
            int[] addrMap = AppDao.getStateInfo(ioTGroup.getUuid());
            if (addrMap == null) {
                return;
            }
            if (this.hasDevIoT()) {
                this.getDevIoT().controlGroup(addrMap[0],states,controlCode);
            }
            this.commandBuilder.addIntTriplet(addrMap[0], addrMap[3], new int[]{addrMap[4]});
            this.sendGroupCommand(addrMap[1], commandBuilder.build());
        }
    }


    public void pingDeviceState(String mac, AckStatusCallback callback) {
        int[] addr = AppDao.getStateInfo(mac);
        // A sequence number is taken even when the device is unknown and nothing is sent.
        int tid = this.nextSequence();
        if (addr != null) {
            ILogR.D(logTag,"pingDeviceState with tid", tid);
            if (callback != null) {
                // Registered before the send so a fast reply finds its callback.
                this.registerAck(tid, callback);
            }
            synchronized (commandLock) {
                this.commandBuilder.withHeaderIndex((byte) 0x0c, (byte) 0x01, (byte) 0x04, tid);
                this.commandBuilder.setIntValues(0, 0);
                this.commandBuilder.addCodedShort(addr[0]);
                // Unlike most senders, the mac itself is used as the local target, not
                // AppDao.getRootOrSelfUuid(mac).
                this.sendDeviceCommandLocalFirst(mac,addr[1], this.commandBuilder.build(),false);
            }
        }
    }

    public void pingDeviceStateWithSubDevice(String uuid, AckStatusCallback callback) {
        int[] addrMap = AppDao.getStateInfo(uuid);
        int tid = this.nextSequence();
        if (addrMap != null) {
            ILogR.D(logTag,"pingDeviceStateWithSubDeviceOption with tid", tid);
            if (callback != null) {
                this.registerAck(tid, callback);
            }
            // 1 when addrMap[0] equals addrMap[1]; for example 12 and 12 give values (0, 1), while
            // 12 and 7 give (0, 0).
            int suborRoot = addrMap[0] == addrMap[1]?1:0;
            synchronized (commandLock) {
                this.commandBuilder.withHeaderIndex((byte) 0x0c, (byte) 0x01, (byte) 0x04, tid);
                // The conditional always gives the same value as suborRoot.
                this.commandBuilder.setIntValues(0, suborRoot!=0?1:0);
                this.commandBuilder.addCodedShort(addrMap[0]);
                this.sendDeviceCommandLocalFirst(uuid,addrMap[1], this.commandBuilder.build(),false);
            }
        }
    }

    public void pingLogSensorDevice(String uuid, int onTime,int offTime,int tempretureLow,int tempretureHigh) {
        ILogR.D(logTag,"pingLogSensorDevice");
        // A null uuid returns before the lock is taken and before any lookup.
        if(uuid == null) return;
        synchronized (commandLock) {
            int[] addrMap = AppDao.getStateInfo(uuid);
            if(addrMap != null) {
                this.commandBuilder.withHeaderIndex((byte) 0x0c, (byte) 0x01, (byte) 0x05, this.nextSequence());
                // The device address and four settings travel as one quintet; no ack is
                // registered, so there is no reply handling.
                this.commandBuilder.addIntQuintet(addrMap[0], onTime, offTime, tempretureLow, tempretureHigh);
                this.sendDeviceCommandLocalFirst(AppDao.getRootOrSelfUuid(uuid),addrMap[1], this.commandBuilder.build(),false);
            }
        }
    }
    public void requestWifiScan(String uuid, int limit, int retryCount,
                                RequestCallback<Collection<IoTWifiInfo>> callback) {
        int[] addrMap = AppDao.getStateInfo(uuid);
        if(addrMap != null) {
            // Scanning works only while a WiLE direct BLE session matches this device's
            // root-or-self uuid and address; otherwise code -1 is returned.
            if(this.isWileDirectMatch(AppDao.getRootOrSelfUuid(uuid), addrMap[1])){
                ILogR.D(logTag,"requesting scan wifi");
                this.getWileDirectSession().scanWifi(limit, retryCount, callback);
            } else {
                callback.onFailure(-1,"require connect ble for config wifi");
            }
        }else {
            callback.onFailure(-1,"not found this device");
        }
    }

    public void configDeviceWifi(String uuid, int securityId, String ssid,String passwd, SuccessRequestCallback callback) {
        int[] addrMap = AppDao.getStateInfo(uuid);
        if(addrMap != null) {
            // Like requestWifiScan, credentials are sent only over a matching WiLE direct session,
            // and each failure is reported as -1.
            if(this.isWileDirectMatch(AppDao.getRootOrSelfUuid(uuid), addrMap[1])){
                this.getWileDirectSession().configWifi(securityId,ssid,passwd,callback);
            }else {
                callback.onFailure(-1,"require connect ble for config wifi");
            }
        }else {
            callback.onFailure(-1,"not found this device");
        }
    }

    public void controlDeviceByEid(DeviceRecord iotDevice,
                                    int eid, int[] values,AckStatusCallback callback) {
        // getOrCreateStateInfo builds the state entry from the record when none is cached.
        final int[] addrMap = AppDao.getOrCreateStateInfo(iotDevice);
        int tid = this.nextSequence();
        if (callback != null) {
            this.registerAck(tid, callback);
        }
        // Same opcode rule as the control methods: 0x0a when a callback is registered, 0x09
        // otherwise.
        byte opCode = callback != null?(byte)0x0a:(byte)0x09;
        synchronized (commandLock) {
            this.commandBuilder.withHeaderIndex(opCode, (byte) 0x0f, (byte) 0x40, tid);
            // The pair holds the record's own EID followed by the target eid.
            this.commandBuilder.addIntPair(iotDevice.getEid(), eid);
            this.commandBuilder.addSignedIntList(values);
            this.sendDeviceCommandLocalFirst(AppDao.getRootOrSelfUuid(iotDevice.getUuid()),addrMap[1], this.commandBuilder.build(),false);
        }
    }


    /**
     * Hook with an empty body for subclasses.
     */
    public void onDeviceControlResult(String mac, int[] addrMap, AckStatusCallback callback) { }

    public AckStatusCallback requestLocateDevice(String deviceAddress, int eid, int level, final SuccessStatus status) {

        final int[] addr = AppDao.getStateInfo(deviceAddress);

        if (null == addr)
        {
            // An unknown address reports false at once, and null is returned instead of a
            // callback.
            status.onStatus(false);
            return null;
        }
        int requestId = this.nextSequence();
        // level is in seconds: 10 gives 10000 ms, and 0 or a negative value falls back to 30000
        // ms.
        final int timeoutLevel = level > 0 ? level * 1000:30000;

        synchronized (commandLock) {
            this.commandBuilder.withHeaderIndex((byte) 0x0a, (byte) 0x04, (byte) 0x70, requestId)
                    .setIntValues(1, 0).addIntPair(addr[0], eid);
            this.sendDeviceCommandLocalFirst(AppDao.getRootOrSelfUuid(deviceAddress),addr[1], this.commandBuilder.build(),false);
        }
        // The callback is registered after the send and returned so the caller can cancel it with
        // unregisterAck.
        AckStatusCallback callback = new AckStatusCallback(timeoutLevel,0,true) {
            @Override
            public void onStatus(int ackId, IoTAckStatus retType, int retCode) {
                ILogR.D(logTag,"requestLocatePositionDevice:onStatus", retType);
                switch (retType) {
                    // Delivered is not final here; only a reply or a timeout settles the status.
                    case Delivered:
                        break;
                    case Timeout:
                    case RepliedStatusFailure:
                        status.onStatus(false);
                        break;
                    case RepliedStatusSuccess:
                        status.onStatus(true);
                        break;
                        default:break;
                }
            }
        };
        this.registerAck(requestId, callback);
        return callback;
    }


    public AckStatusCallback requestSelfTest(String uuid, int eid,
                                             int timeout, final SelfTestDeviceAckCallback callback) {
        ILogR.D(logTag,"requestSelfTestDevice", uuid, eid);
        final int[] addrMap = AppDao.getStateInfo(uuid);
        if (null == addrMap)
        {
            // Code 10 means no cached state info existed, so no command was sent.
            callback.onFailure(10, "Caching not found");
            return null;
        }
        int requestId = this.nextSequence();
        // timeout is in seconds, with 30000 ms used when it is 0 or negative.
        final int timeLevel = timeout > 0 ? timeout * 1000 : 30000;

        synchronized (commandLock) {
            this.commandBuilder.withHeaderIndex((byte) 0x0a, (byte) 0x04, (byte) 0x71, requestId)
                    .setIntValues(1, 0).addIntPair(addrMap[0], eid);
            this.sendDeviceCommandLocalFirst(AppDao.getRootOrSelfUuid(uuid),addrMap[1], this.commandBuilder.build(),false);
        }

        AckStatusCallback cb = new AckStatusCallback(timeLevel) {
            @Override
            public void onStatus(int ackId, IoTAckStatus retType, int retCode) {
                ILogR.D(logTag,"requestSelfTestDevice:status", retType);
                switch (retType) {
                    case Delivered:
                        break;
                    // A timeout reports fixed code 20, while a device failure passes its own
                    // retCode through.
                    case Timeout:
                        callback.onFailure(20, retType.name());
                        break;
                    case RepliedStatusFailure:
                        callback.onFailure(retCode, retType.name());
                        break;
                    case RepliedStatusSuccess:
                        callback.onReplyAckSuccess();
                        break;
                        default:break;
                }
            }

        };
        cb.setClear(true);
        this.registerAck(requestId, cb);
        return cb;
    }

    public TypedAckStatusCallback requestSelfTestNetwork(String uuid, int eid,
                                                         int timeout, final RequestCallback<HashMap<String, IoTSelfTestResult>> callback) {
        ILogR.D(logTag,"requestSelfTestDeviceNetwork", uuid, eid);
        final int[] addrMap = AppDao.getStateInfo(uuid);
        if (null == addrMap)
        {
            callback.onFailure(10, "Caching not found");
            return null;
        }
        int requestId = this.nextSequence();
        // Same seconds-to-milliseconds rule as requestSelfTest, with a 30000 ms fallback.
        final int timeLevel = timeout > 0 ? timeout * 1000 : 30000;

        synchronized (commandLock) {
            this.commandBuilder.withHeaderIndex((byte) 0x0a, (byte) 0x04, (byte) 0x72, requestId)
                    .setIntValues(1, 0).addIntPair(addrMap[0], eid);
            this.sendDeviceCommandLocalFirst(AppDao.getRootOrSelfUuid(uuid),addrMap[1], this.commandBuilder.build(),false);
        }

        TypedAckStatusCallback<SelfTestResultMap> cb = new TypedAckStatusCallback<SelfTestResultMap>(timeLevel) {
            @Override
            public void onStatus(int ackId, IoTAckStatus retType, int retCode) {
                ILogR.D(logTag,"requestSelfTestDeviceNetwork:onStatus", retType);
                switch (retType) {
                    case Delivered:
                        break;
                    case Timeout:
                        callback.onFailure(20, retType.name());
                        break;
                    case RepliedStatusFailure:
                        callback.onFailure(retCode, retType.name());
                        break;
                    // A success status with no decoded data yields an empty map; decoded results
                    // come through onResult instead.
                    case RepliedStatusSuccess:
                        callback.onSuccess(new HashMap<String, IoTSelfTestResult>());
                        break;
                        default:break;
                }
            }

            @Override
            public void onResult(SelfTestResultMap returnData) {
                // Forwards the map decoded from the device's reply.
                callback.onSuccess(returnData.getResults());
            }
        };
        this.registerAck(requestId, cb);
        return cb;
    }

    public void requestDeviceCommand(final String deviceId, final SuccessStatus status){
        // Unknown devices report false at once, and no command is sent.
        final int[] mapID = AppDao.getStateInfo(deviceId);
        if (null == mapID)
        {
            status.onStatus(false);
            return;
        }

        int requestId = nextSequence();
        synchronized (commandLock) {
            commandBuilder.withHeaderIndex((byte) 0x0a, (byte) 0x04, (byte) 0x7a, requestId)
                    .setIntValues(1, 0).addCodedShort(mapID[0]);
            final byte[] tmpCmd = commandBuilder.build();
            sendDeviceCommandLocalFirst(AppDao.getRootOrSelfUuid(deviceId),mapID[1], tmpCmd,false);
        }
        // Fixed 5000 ms window for the reply.
        registerAck(requestId, new AckStatusCallback(5000,0,true) {
            @Override
            public void onStatus(int ackId, IoTAckStatus retType, int retCode) {
                switch (retType) {
                    case Timeout:
                    case RepliedStatusFailure:
                        status.onStatus(false);
                        break;
                    case RepliedStatusSuccess:
                    // Unlike the locate and self-test requests, Delivered already counts as
                    // success here.
                    case Delivered:
                        status.onStatus(true);
                        break;
                        default:break;
                }
            }
        });
    }
    protected static void exitApp() {
        // Ends the JVM with status 0; shutdown hooks run, but the caller's code after this does
        // not.
        Runtime.getRuntime().exit(0);
    }

    public void unregisterAck(AckStatusCallback callback) {
        // Removes the entry stored under the callback's own ack id.
        this.ackRegistry.removeCallback(callback.getAckId());
    }

    public void unregisterAckById(int ackId) { this.ackRegistry.removeCallback(ackId); }

    protected void registerAck(int ackId, AckStatusCallback callback) {
        // Null callbacks are ignored, which lets callers pass an optional callback without
        // checking it themselves.
        if (callback != null) {
            this.ackRegistry.putCallback(ackId, callback);
        }
    }

    public void registerAckByUuid(String mac, AckStatusCallback callback){
        if(callback != null) {
            // Entries stored by key are the ones onKeyChanged takes and completes.
            this.ackRegistry.putCallbackByKey(mac, callback);
        }
    }

    public AckMsgHandler getAckRegistry() {
        return ackRegistry;
    }

    protected static String getDeviceCmdTopic() {
        // Three string segments: account key, product id and location id.
        return "%s/%s/dev/%s/cmd";
    }

    protected static String getDeviceTimedCmdTopic() {
        // Three string segments and a numeric address, e.g. "abc/p1/dev/L9/5/cmd".
        return "%s/%s/dev/%s/%d/cmd";
    }

    protected  static String getLocationCmdTopic() {
        // Same layout with "loc", e.g. "abc/p1/loc/L9/49152/cmd" for a location-wide command.
        return "%s/%s/loc/%s/%d/cmd";
    }

}
