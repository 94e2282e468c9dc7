/*
 * Manages a device network by pairing cloud-session calls with binary frames sent to devices,
 * covering groups, smart scenes, schedules, triggers, firmware checks, feature add-ons and reboot.
 * Each frame is assembled on the one shared packetBuilder: a chain starts with withHeader using a
 * number from nextSequence, appends fields, and ends with build. The same number is passed to
 * registerAck, so the device's reply reaches an AckStatusCallback whose onStatus switches on
 * Timeout, RepliedStatusFailure, RepliedStatusSuccess, Retry or Delivered. Adds and binds mostly
 * write to the cloud first and undo that write when the device rejects, while group binds and
 * unbinds wait for the device first.
 */
package jalvelix;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.platform.feature.IoTFeature;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.FeatureValueRequestCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.utils.ByteUtil;

public abstract class SmartManagerDeviceService extends SmartMqttService {

    private final String tag = "RogoSmartManagerDeviceNewService";

    /**
     * Single builder reused by every method here. A frame is only complete between its withHeader
     * call and its build call, and the blocks synchronized on packetLock keep other such blocks
     * from starting a frame on it in that window.
     */
    private final MsgBlockBuilder packetBuilder = new MsgBlockBuilder();

    /**
     * Only logs; the builder key from this class is not applied until run() executes.
     */
    public SmartManagerDeviceService() {
        ILogR.D(tag, "onCreate");
    }

    /**
     * Monitor held while a frame is built on packetBuilder and handed to a send call, in the
     * methods that wrap those steps in synchronized blocks.
     */
    private final Object packetLock = new Object();

    @Override
    public void run() {
        super.run();
        // The key is taken from getCloudKey only after the parent run() has executed, so frames
        // built before run() have had no setKey call from this class.
        packetBuilder.setKey(getCloudKey());
    }

    /**
     * Follows the same device-first, cloud-second steps as bindGroup below; the comments there
     * apply line for line.
     */
    public void bindGroupWithId(DeviceRecord record, String groupId, GroupRecord group, SuccessStatus callback) {
        ILogR.D(tag, "bindGroup", getJsonHelper().toJson(record));
        // ids is the cached state-info array for this device, created if absent; ids[1] becomes
        // the address argument of sendDeviceCommand at the end of the method.
        int[] ids = AppDao.getOrCreateStateInfo(record);

        int tid = nextSequence();
        packetBuilder.withHeader((byte) 10, (byte) 4, (byte) 10, tid).addDeviceAndGroup(record.getEid(), group.getElementId()).addTag98Hex(record.getExtraInfo().getMdKey()).build();
        if (group.getUuid().equals(record.getGroupId())) {
            callback.onStatus(false);
            return;
        }

        GroupRecord gr = AppDao.getDao().getItem(GroupRecord.class, "uuid", record.getGroupId());
        if (gr != null)
            packetBuilder.addTag67Ints(gr.getElementId());
        record.setGroupId(group.getUuid());
        registerAck(tid, new AckStatusCallback(5000, 0, true) {
            @Override
            public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                switch (status) {
                    case Timeout:
                    case RepliedStatusFailure:
                        callback.onStatus(false);
                        break;
                    case RepliedStatusSuccess:
                        getCloudSession().updateDeviceGroup(record.getUuid(), record.getGroupId(), new ResultCallback<DeviceRecord>() {
                            @Override
                            public void onResult(DeviceRecord s) {
                                callback.onStatus(true);
                            }

                            @Override
                            public void onError(int code, String message) {
                                callback.onStatus(false);
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
        sendDeviceCommand(ids[1], packetBuilder.build(), true);
    }

    /**
     * Moves a device into a group: the device must confirm the move before the cloud record is
     * updated, and the caller hears true only when both the device and the cloud succeed. Moving a
     * device into the group it already belongs to reports false and sends nothing.
     */
    public void bindGroup(DeviceRecord record, GroupRecord group, SuccessStatus callback) {
        ILogR.D(tag, "bindGroup", getJsonHelper().toJson(record));
        int[] ids = AppDao.getOrCreateStateInfo(record);

        // The number is reserved before the same-group check, so an early return still consumes
        // one sequence value.
        int tid = nextSequence();
        // Header 10/4/10 with this tid, then the device eid paired with the target group's element
        // id, then the device's getMdKey value in hex form.
        packetBuilder.withHeader((byte) 10, (byte) 4, (byte) 10, tid).addDeviceAndGroup(record.getEid(), group.getElementId()).addTag98Hex(record.getExtraInfo().getMdKey()).build();
        // Equal uuids mean no move is needed; no ack is registered and no frame is sent, so false
        // is reported synchronously.
        if (group.getUuid().equals(record.getGroupId())) {
            callback.onStatus(false);
            return;
        }

        // The device's current group is looked up by its stored group uuid; when a row exists, its
        // element id is appended with addTag67Ints so the frame carries both the new and the old
        // group. A device with no current group row gets the frame without that field.
        GroupRecord gr = AppDao.getDao().getItem(GroupRecord.class, "uuid", record.getGroupId());
        if (gr != null)
            packetBuilder.addTag67Ints(gr.getElementId());
        // The record takes the new group uuid before the device answers, so the success branch
        // below sends that new uuid to updateDeviceGroup.
        record.setGroupId(group.getUuid());
        // Timeout and a failure reply both end in false; only a success reply goes on to the
        // cloud, and the caller's true comes from updateDeviceGroup succeeding, not from the
        // device reply alone.
        registerAck(tid, new AckStatusCallback(5000, 0, true) {
            @Override
            public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                switch (status) {
                    case Timeout:
                    case RepliedStatusFailure:
                        callback.onStatus(false);
                        break;
                    case RepliedStatusSuccess:
                        // The cloud update is keyed by the device uuid; its onError turns a cloud
                        // failure after a device success into false for the caller.
                        getCloudSession().updateDeviceGroup(record.getUuid(), record.getGroupId(), new ResultCallback<DeviceRecord>() {
                            @Override
                            public void onResult(DeviceRecord s) {
                                callback.onStatus(true);
                            }

                            @Override
                            public void onError(int code, String message) {
                                callback.onStatus(false);
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });

        sendDeviceCommand(ids[1], packetBuilder.build(), true);
    }

    /**
     * Tells the device which of its own elements (elms) act in the group, then stores the same
     * membership in the cloud through bindGroupMembers once the device confirms.
     */
    public void bindGroupCtlMember(DeviceRecord record, int[] elms, GroupRecord group, SuccessStatus callback) {
        ILogR.D(tag, "bindGroupCtlMember", "elms", Arrays.toString(elms));

        // A null or empty element list fails at once, before any state info is created or any
        // sequence number taken.
        if (elms == null || elms.length == 0) {
            callback.onStatus(false);
            return;
        }

        int[] ids = AppDao.getOrCreateStateInfo(record);
        ILogR.D(tag, "cachingInfo ", Arrays.toString(ids));
        int tid = nextSequence();

        // Header 10/4/12; the element list is written with addTag130Ints between the device/group
        // pair and the md key.
        byte[] data = packetBuilder.withHeader((byte) 10, (byte) 4, (byte) 12, tid)
                .addDeviceAndGroup(record.getEid(), group.getElementId())
                .addTag130Ints(elms)
                .addTag98Hex(record.getExtraInfo().getMdKey())
                .build();
        // Same ack wiring as bindGroup: Timeout and a failure reply give false without touching
        // the cloud.
        registerAck(tid, new AckStatusCallback(5000, 0, true) {
            @Override
            public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                switch (status) {
                    case Timeout:
                    case RepliedStatusFailure:
                        callback.onStatus(false);
                        break;
                    case RepliedStatusSuccess:
                        // The cloud membership is written only after the device's success reply;
                        // bindGroupMembers then decides the caller's final status.
                        bindGroupMembers(group, record, elms, callback);
                        break;
                    default:
                        break;
                }
            }
        });
        // Logs the frame as hex before sending, which is the only place this method exposes the
        // exact bytes.
        ILogR.D(tag, "bindGroupMember: ", ByteUtil.bytesToHex(data));
        sendDeviceCommand(ids[1], data, true);
    }

    /**
     * Upserts the member row for this group and device: an existing GroupMemberRecord found by the
     * composite key DbKeyNames.GROUP_DEVICE_PK (group uuid, device uuid) is reused, otherwise a
     * new one is made, and in both cases its element list is replaced by elms. Sends no device
     * frame; the caller's status comes from addGroupMember alone.
     */
    public void bindGroupMembers(GroupRecord group, DeviceRecord record, int[] elms, SuccessStatus callback) {
        GroupMemberRecord gm = AppDao.getDao().getItem(GroupMemberRecord.class, DbKeyNames.GROUP_DEVICE_PK, new Object[]{group.getUuid(), record.getUuid()});
        if (gm == null) {
            gm = new GroupMemberRecord(group.getUuid(), record.getUuid());
        }
        // setElms replaces rather than merges, so calling again with [1, 2] after [3] leaves [1,
        // 2].
        gm.setElms(elms);
        getCloudSession().addGroupMember(gm, new ResultCallback<GroupMemberRecord>() {
            @Override
            public void onResult(GroupMemberRecord s) {
                callback.onStatus(true);
            }

            @Override
            public void onError(int code, String message) {
                ILogR.D(tag, code, message);
                callback.onStatus(false);
            }
        });
    }

    /**
     * Removes a device from a group on the device first; the member row is deleted in the cloud
     * only after a success reply.
     */
    public void unbindGroupMember(DeviceRecord record, GroupRecord group, SuccessStatus callback) {
        ILogR.D(tag, "unboundGroupMember");
        int[] ids = AppDao.getOrCreateStateInfo(record);

        int tid = nextSequence();
        // The leading pair is (1, 0) for a group of type 100 and (0, 0) for every other type; for
        // example a type 100 group gives 1 and a type 5 group gives 0.
        byte[] payload = packetBuilder.withHeader((byte) 10, (byte) 4, (byte) 11, tid)
                .addIntPair(group.getType() == 100 ? 1 : 0, 0)
                .addDeviceAndGroup(record.getEid(), group.getElementId())
                .addTag98Hex(record.getExtraInfo().getMdKey())
                .build();
        registerAck(tid, new AckStatusCallback(5000, 0, true) {
            @Override
            public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                switch (status) {
                    // Timeout and a failure reply report false and leave the cloud member row as
                    // it is.
                    case Timeout:
                    case RepliedStatusFailure:
                        callback.onStatus(false);
                        break;
                    case RepliedStatusSuccess:
                        // The member row is looked up by the same composite key bindGroupMembers
                        // uses, only after the device confirms.
                        GroupMemberRecord gr = AppDao.getDao().getItem(GroupMemberRecord.class, DbKeyNames.GROUP_DEVICE_PK, new Object[]{group.getUuid(), record.getUuid()});
                        if (gr != null) {
                            getCloudSession().deleteGroupMember(gr, new ResultCallback<GroupMemberRecord>() {
                                @Override
                                public void onResult(GroupMemberRecord s) {
                                    callback.onStatus(true);
                                }

                                @Override
                                public void onError(int code, String message) {
                                    callback.onStatus(false);
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        sendDeviceCommand(ids[1], payload, true);
    }

    /**
     * Returns true when the smart exists in the local DB and an activation was started, false when
     * the uuid has no row. It passes a null callback, so this path registers no listener for the
     * device's reply.
     */
    @Override
    public boolean onActivateSmart(String uuid) {
        SmartEntity smart = AppDao.getDao().getItem(SmartEntity.class, "uuid", uuid);
        ILogR.D(tag, "onCliActiveSmart", uuid, "found smart", smart != null);
        if (smart != null) {
            activateSmartInternal(smart, null);
            return true;
        }
        return false;
    }

    /**
     * Sends activation frame 10/11/1 carrying the smart id to group address 49152, then repeats
     * the activation on the local device through IoTServiceDevice when one exists. Type 2 with
     * subtype above 1 is skipped entirely: type 2 subtype 3 sends nothing, while type 2 subtype 1
     * and any other type send.
     */
    public void activateSmartInternal(SmartEntity smart, AckStatusCallback callback) {
        synchronized (packetLock) {
            switch (smart.getType()) {
                case 2:
                    // This case is the only way to skip; the break leaves the switch before a
                    // sequence number is taken or an ack registered.
                    if (smart.getSubType() > 1)
                        break;
                    // falls through
                default:
                    int tid = nextSequence();
                    // The ack is registered before the frame is built, under the same tid that
                    // goes into the header.
                    registerAck(tid, callback);
                    packetBuilder.withHeader((byte) 10, (byte) 11, (byte) 1, tid).addShortBytes(smart.getSmartId());
                    byte[] data = packetBuilder.build();
                    // Group sends take no ack flag argument, unlike sendDeviceCommand.
                    sendGroupCommand(49152, data);
                    // The local activation runs right after the group frame is sent and does not
                    // wait for any reply.
                    if (IoTServiceDevice.getDevIoT() != null)
                        IoTServiceDevice.getDevIoT().activeSmart(smart.getSmartId(), null, null);
                    break;
            }
        }
    }

    /**
     * Sends the same frame as activation but with -1 as the third header byte. No ack is
     * registered, so the tid is consumed without a listener. A null smart returns without sending.
     */
    public void deactivateSmart(SmartEntity smart) {
        if (smart == null)
            return;
        synchronized (packetLock) {
            int tid = nextSequence();
            packetBuilder.withHeader((byte) 10, (byte) 11, (byte) -1, tid).addShortBytes(smart.getSmartId());
            byte[] data = packetBuilder.build();
            sendGroupCommand(49152, data);
        }
    }

    /**
     * While not connected, this method re-posts itself on the platform handler every 5000 ms, with
     * no retry limit, until isConnected is true. Once connected, the delete frame 9/11/4 with the
     * smart id goes to 49152 through the cloud without waiting for a reply, and the caller's
     * result is decided by the cloud deleteSmart call alone.
     */
    public void deleteSmartWhenReady(String uuid, RequestCallback<Boolean> callback) {
        if (isConnected()) {
            SmartEntity smart = AppDao.getDao().getItem(SmartEntity.class, "uuid", uuid);
            if (smart != null) {
                int tid = nextSequence();
                // Header byte 9 here, where most other frames in this class start with 10 or 12.
                packetBuilder.withHeader((byte) 9, (byte) 11, (byte) 4, tid).addShortBytes(smart.getSmartId());
                byte[] data = packetBuilder.build();
                sendGroupCommandViaCloud(49152, data);
                getCloudSession().deleteSmart(smart, new ResultCallback<SmartEntity>() {
                    @Override
                    public void onResult(SmartEntity s) {
                        // The success callback runs while holding packetLock, so it cannot overlap
                        // any synchronized frame build in this class.
                        synchronized (packetLock) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        callback.onFailure(code, message);
                    }
                });
            } else {
                // An unknown uuid fails with -1 and is not retried, unlike the not-connected case.
                callback.onFailure(-1, "Not found smart id");
            }
        } else {
            IoTPlatform.facRunnableHandler().postDelayed(() -> deleteSmartWhenReady(uuid, callback), 5000);
        }
    }

    /**
     * Saves one smart command in the cloud, then pushes the smart's commands to the target device
     * and reconciles the stored cfm counter with the device's reply value.
     */
    public void bindSmartCmd(SmartEntity smart, SmartCmdEntity smartCmd, RequestCallback<SmartCmdEntity> callback) {
        ILogR.D(tag, "bindSmartCmd");
        // Only device targets (target 1) can be bound; any other target fails with code 30 before
        // anything is saved or incremented.
        if (smartCmd.getTarget() != 1) {
            callback.onFailure(30, "does not support bind cmd to group or location");
        } else {
            ResultCallback<SmartCmdEntity> cb = new ResultCallback<SmartCmdEntity>() {
                @Override
                public void onResult(SmartCmdEntity s) {
                    // s is the entity the cloud returned; its target id decides which local device
                    // record, if any, needs syncing.
                    DeviceRecord dr = AppDao.getDao().getItem(DeviceRecord.class, "uuid", s.getTargetId());
                    if (dr != null) {
                        int f = dr.getProtocolCtl();
                        int[] ids = AppDao.getStateInfo(dr.getUuid());
                        // With no cached state info, or protocolCtl of 0 or below, no device sync
                        // is attempted and the cloud save alone counts as success.
                        if (ids == null || f <= 0) {
                            callback.onSuccess(s);
                        } else {
                            // Unlike the group methods, this ack uses 4000 and 1 as its first two
                            // constructor arguments, and its Retry case resends the stored
                            // payload.
                            syncTargetCmds(ids, s, smart.getSmartId(), new AckStatusCallback(4000, 1, true) {
                                @Override
                                public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                                    ILogR.D(tag, "bindSmartCmd", status, replyValue);
                                    switch (status) {
                                        // A device rejection undoes the cloud save: the command is
                                        // removed, and the caller gets the device's reply value as
                                        // the error code even when the removal itself succeeded.
                                        case RepliedStatusFailure:
                                            getCloudSession().removeSmartCmd(s, new ResultCallback<SmartCmdEntity>() {
                                                @Override
                                                public void onResult(SmartCmdEntity s) {
                                                    callback.onFailure(replyValue, "Reply failure");
                                                }

                                                @Override
                                                public void onError(int code, String message) {
                                                    callback.onFailure(code, message);
                                                }
                                            });
                                            break;
                                        // Timeout is reported as success and leaves the cloud copy
                                        // in place.
                                        case Timeout:
                                            callback.onSuccess(s);
                                            break;
                                        case RepliedStatusSuccess:
                                            // When the device replies with a different cfm, that
                                            // value is stored: stored 4 with reply 5 sets 5 and
                                            // saves it. The caller gets success whether or not
                                            // this update reaches the cloud.
                                            if (s.getCfm() != replyValue) {
                                                s.setCfm(replyValue);
                                                getCloudSession().updateSmartCmd(s, new ResultCallback<SmartCmdEntity>() {
                                                    @Override
                                                    public void onResult(SmartCmdEntity s) {
                                                        callback.onSuccess(s);
                                                    }

                                                    @Override
                                                    public void onError(int code, String message) {
                                                        callback.onSuccess(s);
                                                    }
                                                });
                                            } else
                                                callback.onSuccess(s);
                                            break;
                                        // Retry resends this callback's own getPayload bytes to
                                        // the same address ids[1], with false as the last
                                        // argument.
                                        case Retry:
                                            sendDeviceCommand(ids[1], getPayload(), false);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(int code, String message) {
                    callback.onFailure(code, message);
                }
            };

            // cfm is incremented before every save, so each bind carries a new value; a null uuid
            // means the command is new and is added, any other means it is updated.
            smartCmd.increaseCfm();
            if (smartCmd.getUuid() == null) {
                getCloudSession().addSmartCmd(smartCmd, cb);
            } else {
                getCloudSession().updateSmartCmd(smartCmd, cb);
            }
        }
    }

    /**
     * Unlike binding, asks the device first through syncSmartState and removes the command from
     * the cloud on either reply, success or failure. Only Timeout keeps the cloud copy and fails
     * with 20. A null smart fails with 1 and an unknown target device with 10, both before
     * anything is sent.
     */
    public void unbindSmartCmd(SmartEntity smart, SmartCmdEntity smartCmd, RequestCallback<SmartCmdEntity> callback) {
        if (smart == null) {
            callback.onFailure(1, "unboundSmartTrigger failure by smart is null");
            return;
        }
        DeviceRecord dr = AppDao.getDao().getItem(DeviceRecord.class, "uuid", smartCmd.getTargetId());
        if (dr == null) {
            callback.onFailure(10, "not found this device on this smart cmd");
            return;
        }
        // getStateInfo is used here rather than getOrCreateStateInfo, so no state info is created
        // during an unbind.
        int[] deviceState = AppDao.getStateInfo(dr.getUuid());
        syncSmartState(deviceState, smart.getSmartId(), new AckStatusCallback(4000, 1, true) {
            @Override
            public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                ILogR.D(tag, "unboundSmartCmd", status, replyValue);
                switch (status) {
                    case RepliedStatusFailure:
                    case RepliedStatusSuccess:
                        // Both reply kinds remove the command; the logged status tells which one
                        // triggered the removal.
                        getCloudSession().removeSmartCmd(smartCmd, new ResultCallback<SmartCmdEntity>() {
                            @Override
                            public void onResult(SmartCmdEntity s) {
                                ILogR.D(tag, "remove smartcmd by replied status", status);
                                callback.onSuccess(smartCmd);
                            }

                            @Override
                            public void onError(int code, String message) {
                                callback.onFailure(code, message);
                            }
                        });
                        break;
                    case Timeout:
                        callback.onFailure(20, status.name());
                        break;
                    case Retry:
                        // Retry resends the stored payload to deviceState[1], the same index the
                        // other sends use as the address.
                        sendDeviceCommand(deviceState[1], getPayload(), false);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Creates a schedule owned by the smart in the cloud, then sends the smart's command list to
     * one device. A failed or silent device removes the cloud schedule again. Only after the
     * device confirms is the schedule's time-slot frame sent and the caller answered with the
     * cloud schedule.
     */
    public void bindSmartSchedule(SmartEntity smart, int appTime, int[] appWeekdays, String deviceId, HashMap<Integer, int[]> cmds, ResultCallback<SmartScheduleEntity> callback) {
        SmartScheduleEntity schedule = new SmartScheduleEntity();
        schedule.setOwnerId(smart.getUuid());
        // Owner type 11 and mode 0 are written as they stand; time and weekdays go through the
        // ToUtc0 setters, the weekday setter taking appTime as well as the weekday list.
        schedule.setOwnerType(11);
        schedule.setTimeToUtc0(appTime);
        schedule.setWeekdaysToUtc0(appTime, appWeekdays);
        schedule.setMode(0);
        // The same cmds map travels inside the cloud schedule and, further down, inside the device
        // frame.
        SmartCmdData smartCmdData = new SmartCmdData(smart.getSmartId(), cmds);
        schedule.setCmd(smartCmdData);
        // Partner is the service's product id.
        schedule.setPartner(getProductId());
        schedule.setTimeToUtc0(appTime);

        getCloudSession().addSchedule(schedule, new ResultCallback<SmartScheduleEntity>() {
            @Override
            public void onResult(SmartScheduleEntity re) {
                // deviceId is resolved to cached state info only after the cloud save succeeds;
                // ids[0] to ids[3] all feed addTargetCmds below.
                int[] ids = AppDao.getStateInfo(deviceId);
                // The whole device step, from sequence number to send, runs under packetLock.
                synchronized (packetLock) {
                    int tid = nextSequence();
                    // Header 10/11/14; addTargetCmds receives ids[3] before ids[2], and
                    // cmds.size() tells the device how many tag-134 entries follow.
                    packetBuilder.withHeader((byte) 10, (byte) 11, (byte) 14, tid).addTargetCmds(smart.getSmartId(), ids[0], ids[1], ids[3], ids[2], cmds.size());
                    // Each map entry becomes its value array, two zero words, then the map key:
                    // key 3 with value [5, 7] gives [5, 7, 0, 0, 3], always three entries longer
                    // than the value.
                    for (Map.Entry<Integer, int[]> el : cmds.entrySet()) {
                        int index = 0;
                        int[] ga = el.getValue();
                        int[] cmd = new int[ga.length + 3];
                        for (int i : ga) cmd[index++] = i;
                        cmd[index++] = 0x0000;
                        cmd[index++] = 0x0000;
                        cmd[index++] = el.getKey();
                        packetBuilder.addTag134Ints(cmd);
                    }
                    byte[] data = packetBuilder.build();
                    // A single constructor argument, 15000, where most single-frame acks here pass
                    // 5000 plus two more arguments.
                    registerAck(tid, new AckStatusCallback(15000) {
                        @Override
                        public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                            switch (status) {
                                // Timeout and failure both delete the new cloud schedule and
                                // report -1 with the same message, whether or not the removal
                                // succeeds.
                                case Timeout:
                                case RepliedStatusFailure:
                                    ILogR.D(tag, "bindSmartDeviceSchedule: with reply", status);
                                    getCloudSession().removeSchedule(re.getUuid(), new ResultCallback<SmartScheduleEntity>() {
                                        @Override
                                        public void onResult(SmartScheduleEntity s) {
                                            callback.onError(-1, "device not response or response failure");
                                        }

                                        @Override
                                        public void onError(int code, String message) {
                                            callback.onError(-1, "device not response or response failure");
                                        }
                                    });
                                    break;
                                case RepliedStatusSuccess:
                                    // The ack is removed by reqId before the follow-up frame
                                    // reuses packetBuilder.
                                    unregisterAckById(reqId);
                                    ILogR.D(tag, "bindSmartDeviceSchedule: with reply success ");
                                    // Follow-up frame 10/11/12 takes a fresh sequence number and
                                    // carries smart id, schedule uuid, app time and weekdays from
                                    // the cloud copy re.
                                    packetBuilder.withHeader((byte) 10, (byte) 11, (byte) 12, nextSequence());
                                    packetBuilder.addShortBytes(smart.getSmartId());
                                    packetBuilder.addUuidString(re.getUuid());
                                    packetBuilder.addTimeSlots(re.getAppTime(), re.getAppWeekdays());
                                    // This time-slot frame goes through the cloud to ids[1], where
                                    // the other schedule methods send theirs to 49152.
                                    sendGroupCommandViaCloud(ids[1], packetBuilder.build());
                                    callback.onResult(re);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    ILogR.D(tag, "syncSmartCmdToDevice: ", ByteUtil.bytesToHex(data));
                    // The command frame is sent with false as the last argument.
                    sendDeviceCommand(ids[1], data, false);
                }
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    /**
     * Creates a schedule whose command holds only the smart id, then announces its time slots in
     * frame 10/11/12 to 49152 through the cloud. No ack is registered, so the caller hears success
     * as soon as the cloud save succeeds.
     */
    public void createSmartSchedule(SmartEntity smart, int appTime, int[] appWeekdays, ResultCallback<SmartScheduleEntity> callback) {
        SmartScheduleEntity schedule = new SmartScheduleEntity();
        schedule.setOwnerId(smart.getUuid());
        schedule.setOwnerType(11);
        schedule.setTimeToUtc0(appTime);
        schedule.setWeekdaysToUtc0(appTime, appWeekdays);
        schedule.setMode(0);
        SmartCmdData smartCmdData = new SmartCmdData(smart.getSmartId());
        schedule.setCmd(smartCmdData);
        schedule.setPartner(getProductId());
        getCloudSession().addSchedule(schedule, new ResultCallback<SmartScheduleEntity>() {
            @Override
            public void onResult(SmartScheduleEntity re) {
                // The frame is built from the returned schedule re, not the local one, so the
                // device gets the values the cloud stored.
                synchronized (packetLock) {
                    packetBuilder.withHeader((byte) 10, (byte) 11, (byte) 12, nextSequence());
                    packetBuilder.addShortBytes(smart.getSmartId());
                    packetBuilder.addUuidString(re.getUuid());
                    packetBuilder.addTimeSlots(re.getAppTime(), re.getAppWeekdays());
                    sendGroupCommandViaCloud(49152, packetBuilder.build());
                    callback.onResult(re);
                }
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    /**
     * Cloud update first; the frame sent afterwards is built from the returned schedule re, so the
     * device gets whatever time and weekdays the cloud accepted. No ack is registered.
     */
    public void updateSmartSchedule(SmartEntity smart, SmartScheduleEntity schedule, ResultCallback<SmartScheduleEntity> callback) {
        getCloudSession().updateSchedule(schedule, new ResultCallback<SmartScheduleEntity>() {
            @Override
            public void onResult(SmartScheduleEntity re) {
                // The caller's onResult runs inside packetLock, after the frame has been handed to
                // the cloud send.
                synchronized (packetLock) {
                    packetBuilder.withHeader((byte) 10, (byte) 11, (byte) 12, nextSequence());
                    packetBuilder.addShortBytes(smart.getSmartId());
                    packetBuilder.addUuidString(re.getUuid());
                    packetBuilder.addTimeSlots(re.getAppTime(), re.getAppWeekdays());
                    sendGroupCommandViaCloud(49152, packetBuilder.build());
                    callback.onResult(re);
                }
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    /**
     * Removes the schedule in the cloud, then finds the owning smart through re's owner id and
     * sends delete frame 10/11/13 with smart id, schedule uuid and time slots to 49152. When the
     * smart has no local row, no frame is sent but the caller still gets re.
     */
    public void deleteSmartSchedule(String scheduleId, ResultCallback<SmartScheduleEntity> callback) {
        getCloudSession().removeSchedule(scheduleId, new ResultCallback<SmartScheduleEntity>() {
            @Override
            public void onResult(SmartScheduleEntity re) {
                SmartEntity smart = AppDao.getDao().getItem(SmartEntity.class, "uuid", re.getOwnerId());
                if (smart != null) {
                    synchronized (packetLock) {
                        packetBuilder.withHeader((byte) 10, (byte) 11, (byte) 13, nextSequence());
                        packetBuilder.addShortBytes(smart.getSmartId());
                        packetBuilder.addUuidString(re.getUuid());
                        if (re != null)
                            packetBuilder.addTimeSlots(re.getAppTime(), re.getAppWeekdays());
                        sendGroupCommandViaCloud(49152, packetBuilder.build());
                    }
                }
                callback.onResult(re);
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    /**
     * Saves a trigger after incrementing its cfm (add when its uuid is null, otherwise update) and
     * then pushes it to its device with syncTriggerToDevice. Timeout counts as success; a failure
     * reply reports -1 with the status name and, unlike bindSmartCmd, leaves the cloud copy in
     * place.
     */
    public void bindSmartTrigger(SmartEntity smart, SmartTriggerEntity trigger, SmartTriggerEntity smartLinkerDeviceEventEntity, ResultCallback<SmartTriggerEntity> callback) {
        DeviceRecord record = AppDao.getDao().getItem(DeviceRecord.class, "uuid", trigger.getDevId());
        if (record != null) {
            // cfm rises only when the device record exists; the not-found branch leaves the
            // trigger untouched.
            trigger.increaseCfm();
            ResultCallback<SmartTriggerEntity> cb = new ResultCallback<SmartTriggerEntity>() {
                @Override
                public void onResult(SmartTriggerEntity s) {
                    ILogR.D(tag, "create smart trigger to cloud success");
                    // getOrCreateStateInfo here, so a device without cached state gets an entry
                    // created before the sync.
                    int[] ids = AppDao.getOrCreateStateInfo(record);
                    // smartLinkerDeviceEventEntity is not saved to the cloud; it is only handed to
                    // the device sync.
                    syncTriggerToDevice(ids, smart, s, smartLinkerDeviceEventEntity, new AckStatusCallback(4000, 1, true) {
                        @Override
                        public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                            ILogR.D(tag, "bindSmartTriggerInternal", status, replyValue);
                            switch (status) {
                                case RepliedStatusFailure:
                                    callback.onError(-1, status.name());
                                    break;
                                case Timeout:
                                    callback.onResult(s);
                                    break;
                                case RepliedStatusSuccess:
                                    // When the device replies with a different cfm, the trigger is
                                    // updated in the cloud and the caller's callback receives that
                                    // update's result directly, including its errors.
                                    if (s.getCfm() != replyValue) {
                                        s.setCfm(replyValue);
                                        getCloudSession().updateSmartTrigger(s, callback);
                                    } else {
                                        callback.onResult(s);
                                    }
                                    break;
                                case Retry:
                                    // Retry resends with true as the last argument, where the
                                    // command and unbind retries pass false.
                                    sendDeviceCommand(ids[1], getPayload(), true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }

                @Override
                public void onError(int code, String message) {
                    ILogR.D(tag, "bindSmartTrigger failure", code, message);
                    callback.onError(code, message);
                }
            };

            if (trigger.getUuid() == null) {
                getCloudSession().addSmartTrigger(trigger, cb);
            } else {
                getCloudSession().updateSmartTrigger(trigger, cb);
            }
        } else {
            // A trigger whose device id has no local row fails with -1; the cloud is not touched.
            callback.onError(-1, "trigger not found device in database");
        }
    }

    /**
     * Disables the smart on the trigger's device through syncSmartEnable first; only a success
     * reply removes the trigger from the cloud. A failure reply reports the device's reply value
     * as the code and Timeout reports 20. A null smart fails with 1 before any lookup.
     */
    public void unbindSmartTrigger(SmartEntity smart, SmartTriggerEntity trigger, RequestCallback<SmartTriggerEntity> callback) {
        if (smart == null) {
            callback.onFailure(1, "unboundSmartTrigger failure by smart is null");
            return;
        }
        DeviceRecord dr = AppDao.getDao().getItem(DeviceRecord.class, "uuid", trigger.getDevId());
        if (dr != null) {
            // getStateInfo here, so no state info is created for an unbind.
            int[] ids = AppDao.getStateInfo(dr.getUuid());
            syncSmartEnable(ids, smart.getSmartId(), new AckStatusCallback(4000, 1, true) {
                @Override
                public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                    switch (status) {
                        case Timeout:
                            callback.onFailure(20, status.name());
                            break;
                        case RepliedStatusSuccess:
                            getCloudSession().removeSmartTrigger(trigger.getUuid(), new ResultCallback<SmartTriggerEntity>() {
                                @Override
                                public void onResult(SmartTriggerEntity s) {
                                    callback.onSuccess(s);
                                }

                                @Override
                                public void onError(int code, String message) {
                                    callback.onFailure(code, message);
                                }
                            });
                            break;
                        case Retry:
                            sendDeviceCommand(ids[1], getPayload(), false);
                            break;
                        case RepliedStatusFailure:
                            callback.onFailure(replyValue, status.name());
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Asks the device for its firmware text with frame 12/15/-3 (pair appTime, 0, then the device
     * eid), then asks the cloud for the latest version on the matching product path and answers
     * true when the two differ. The device's text is stored on the local record before the caller
     * is answered.
     */
    public void getFirmwareVersion(String deviceId, int appTime, RequestCallback<Boolean> callback) {
        DeviceRecord record = AppDao.getDao().getItem(DeviceRecord.class, "uuid", deviceId);
        int[] ids = AppDao.getOrCreateStateInfo(record);

        int tid = nextSequence();
        packetBuilder.withHeader((byte) 12, (byte) 15, (byte) -3, tid);
        packetBuilder.addIntPair(appTime, 0);
        packetBuilder.addCodedShort(record.getEid());
        byte[] firmwareVersion = packetBuilder.build();

        // The reply is split in two: onStatus handles only failure and Timeout, while a successful
        // reply's text arrives in onResult.
        registerAck(tid, new TypedAckStatusCallback<TextValue>(5000) {
            @Override
            public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                switch (status) {
                    case RepliedStatusFailure:
                    case Timeout:
                        ILogR.D(tag, "getFirmwareVersion: Timeout");
                        callback.onFailure(replyValue, "Get firmware failure!");
                        break;
                    // A success status only logs; the caller is answered from onResult after the
                    // cloud check.
                    case RepliedStatusSuccess:
                        ILogR.D(tag, "getFirmwareVersion: RepliedStatusSuccess");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onResult(TextValue s) {
                ILogR.D(tag, "STATUS_NOTIFY:onAckReplied: versionCode", s.getText());
                // the last dot-separated part is the revision number
                String[] versionSplit = s.getText().split("\\.");
                // For "1.2.15" the split gives three parts and this yields 15; a text without dots
                // must parse as an int on its own, or parseInt throws NumberFormatException.
                int newVersionCode = Integer.parseInt(versionSplit[versionSplit.length - 1]);
                JSONObject body = new JSONObject();
                try {
                    // The path is productId/revN, so product "p1" with 15 gives "p1/rev15". A
                    // JSONException is only logged, leaving the body incomplete.
                    body.put("path", String.format("%s/rev%d", record.getProductId(), newVersionCode));
                    body.put("from", "device");
                } catch (JSONException e) {
                    ILogR.E("checkFirmwareVersion set body failure", e.toString());
                }
                ILogR.D(tag, "STATUS_NOTIFY:onAckReplied: versionCode", body.toString());
                getCloudSession().callApi(new ApiGetFirmwareVersion(body.toString()) {
                    public void onResult(String result) {
                        // The cloud result needs at least four '/'-separated parts; index 3 is
                        // compared with the device text, so "a/b/c/1.2.16" against "1.2.15" gives
                        // true and an equal string gives false.
                        String[] retSplit = result.split("/");
                        ILogR.D(tag, "checkFirmwareVersion: onResult", result, s.getText(), retSplit[3]);
                        record.setFirmVer(s.getText());
                        // The device's version text is persisted before the comparison result is
                        // reported.
                        AppDao.getDao().insertOrReplace(record);
                        callback.onSuccess(!s.getText().equals(retSplit[3]));
                    }

                    public void onError(int code, String message) {
                        ILogR.D(tag, "checkFirmwareVersion: onError", code, message);
                        callback.onFailure(code, message);
                    }
                });
            }
        });

        sendDeviceCommand(ids[1], firmwareVersion, true);
    }

    /**
     * Starts an OTA from the stored firmware version: it builds the same productId/revN path,
     * checks it with the cloud, then sends frame 10/15/-4 with pair (0, 1), the OTA path string
     * and the device eid. The stored firmVer must end in a numeric dot part, since it is parsed
     * before any request.
     */
    public void checkFirmwareUpdate(String deviceId, RequestCallback<Boolean> callback) {
        DeviceRecord record = AppDao.getDao().getItem(DeviceRecord.class, "uuid", deviceId);
        int[] ids = AppDao.getOrCreateStateInfo(record);
        String[] versionSplit = record.getFirmVer().split("\\.");
        int newVersionCode = Integer.parseInt(versionSplit[versionSplit.length - 1]);

        JSONObject body = new JSONObject();
        try {
            body.put("path", String.format("%s/rev%d", record.getProductId(), newVersionCode));
            body.put("from", "device");
        } catch (JSONException e) {
            ILogR.E("checkFirmwareVersion set body failure", e.toString());
        }

        getCloudSession().callApi(new ApiGetFirmwareVersion(body.toString()) {
            // Reaching onResult is what triggers the device request; the sequence number is
            // reserved only at this point.
            public void onResult(String s) {
                int tid = nextSequence();
                String path = String.format("cloudconfig/ota?from=device&path=%s", String.format("%s/rev%d", record.getProductId(), newVersionCode)).replace("https://", "");
                packetBuilder.withHeader((byte) 10, (byte) 15, (byte) -4, tid);
                packetBuilder.addIntPair(0, 1);
                packetBuilder.addPlainString(path);
                packetBuilder.addCodedShort(record.getEid());
                // Failure reports -1, Timeout 20, and a success reply true; the device's answer,
                // not the cloud's, decides the result.
                AckStatusCallback cb = new AckStatusCallback(5000, 1, true) {
                    @Override
                    public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                        switch (status) {
                            case RepliedStatusFailure:
                                callback.onFailure(-1, "Send request failure");
                                break;
                            case Timeout:
                                callback.onFailure(20, "Timeout");
                                break;
                            case RepliedStatusSuccess:
                                callback.onSuccess(true);
                                break;
                            default:
                                break;
                        }
                    }
                };
                registerAck(tid, cb);
                sendDeviceCommand(ids[1], packetBuilder.build(), true);
            }

            public void onError(int code, String message) {
                ILogR.D(tag, "checkFirmwareVersion: onError", code, message);
                callback.onFailure(code, message);
            }
        });
    }

    public void addDeviceWithCode(DeviceRecord deviceRecordAppNew, String addCode, RequestCallback<DeviceRecord> callback) {
    }

    /**
     * Adds recordRoot to the cloud with code 0, then sends add frame 10/4/5 built from the
     * returned record to deviceRecordAppNew's eid, with 0 as the parent eid in the device info. A
     * failure reply or Timeout deletes the cloud device again; Retry resends the same bytes. A
     * null recordRoot fails with 1.
     */
    public void addSubDevice(DeviceRecord deviceRecordAppNew, DeviceRecord recordRoot, RequestCallback<DeviceRecord> callback) {
        if (recordRoot != null) {
            // The number is reserved before the cloud call and captured by the callback, so the
            // frame and its ack use a value taken when the request started.
            int tid = nextSequence();
            ILogR.D(tag, "addSubDevice Type New");
            getCloudSession().addDeviceWithCode(recordRoot, 0, new ResultCallback<DeviceRecord>() {
                @Override
                public void onResult(DeviceRecord s) {
                    ILogR.D(tag, "addSubDevice Type New ", s.getLabel());
                    packetBuilder.withHeader((byte) 10, (byte) 4, (byte) 5, tid);
                    // Frame order: app UTC time paired with 0, device uuid bytes, MAC, device
                    // info, one entry per element, optional md key, then the current time.
                    packetBuilder.addIntPair(TimeUtil.getAppUtc(), 0);
                    packetBuilder.addUuidBytes(s.getUuid());
                    // A MAC containing '-' is written through addUuidBytes, any other through
                    // addHexBytes.
                    String mac = s.getMac();
                    if (mac.contains("-"))
                        packetBuilder.addUuidBytes(mac);
                    else
                        packetBuilder.addHexBytes(mac);

                    GroupRecord group = AppDao.getDao().getItem(GroupRecord.class, "uuid", s.getGroupId());
                    // A group element id of 0 is written when the device's group has no local row;
                    // the element count is the length of getElementIds, matching the loop below.
                    packetBuilder.addDeviceInfo(s.getEid(), 0, s.getProtocolCtl(), s.getSrcAddr(), s.getManufacturer(), s.getDevType(), s.getElementIds().length, group != null ? group.getElementId() : 0);
                    for (int ii : s.getElementIds()) {
                        IoTElementInfo el = s.getElementInfos().get(ii);
                        // An element devType of 0 falls back to the device's devType: element 0 on
                        // device 7 writes 7, element 4 writes 4.
                        packetBuilder.addIntsWithCount(ii, el.getDevType() == 0 ? s.getDevType() : el.getDevType(), el.getAttrs());
                    }
                    // The md key is written only when present, as raw bytes decoded from its hex
                    // text.
                    if (s.getExtraInfo().getMdKey() != null)
                        packetBuilder.addTag98Bytes(ByteUtil.hexToBytes(s.getExtraInfo().getMdKey()));
                    // The frame ends with the current wall-clock time in milliseconds from
                    // Date.getTime.
                    packetBuilder.addLongValue(new Date().getTime());

                    byte[] data = packetBuilder.build();
                    AckStatusCallback ackStatusCallback = new AckStatusCallback(8000, 0, true) {
                        @Override
                        public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                            ILogR.D(tag, "addAccessoryDevice", status, replyValue);
                            switch (status) {
                                case RepliedStatusFailure:
                                case Timeout:
                                    getCloudSession().deleteDevice(s.getUuid(), new ResultCallback<DeviceRecord>() {
                                        @Override
                                        public void onResult(DeviceRecord s) {
                                            callback.onFailure(replyValue, "Reply failure");
                                        }

                                        @Override
                                        public void onError(int code, String message) {
                                            callback.onFailure(code, message);
                                        }
                                    });
                                    break;
                                case RepliedStatusSuccess:
                                    callback.onSuccess(s);
                                    break;
                                case Retry:
                                    sendDeviceCommand(deviceRecordAppNew.getEid(), data, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    // The bytes are stored on the callback with setPayload before registration;
                    // the Retry branch here resends the captured data directly.
                    ackStatusCallback.setPayload(data);
                    ILogR.D("ackStatusCallback ,tid:", tid);
                    registerAck(tid, ackStatusCallback);
                    sendDeviceCommand(deviceRecordAppNew.getEid(), data, true);
                }

                @Override
                public void onError(int code, String message) {
                    ILogR.D("DeviceAddCallback request cloud failure", code, message);
                    callback.onFailure(code, message);
                }
            });
        } else
            callback.onFailure(1, "device iot is null or root id is not exist");
    }

    /**
     * Adds one element to a root device: cloud update first, then frame 10/4/7 with the root eid
     * and the element's id, devType and attrs. Only a success reply puts the element into the
     * local record and persists it; failure or Timeout removes the element from the cloud again. A
     * null root fails with 1.
     */
    public void addElementDevice(DeviceRecord deviceRoot, int eid, IoTElementInfo elementInfo, RequestCallback<DeviceRecord> callback) {
        if (deviceRoot != null) {
            int tid = nextSequence();
            ILogR.D(tag, "addElementDevice Type New");
            getCloudSession().updateDeviceElement(deviceRoot.getUuid(), eid, elementInfo, new ResultCallback<DeviceRecord>() {
                @Override
                public void onResult(DeviceRecord s) {
                    packetBuilder.withHeader((byte) 10, (byte) 4, (byte) 7, tid);
                    packetBuilder.addCodedShort(deviceRoot.getEid());
                    packetBuilder.addIntsWithCount(eid, elementInfo.getDevType() == 0 ? 0 : elementInfo.getDevType(), elementInfo.getAttrs());

                    byte[] data = packetBuilder.build();
                    AckStatusCallback ackStatusCallback = new AckStatusCallback(8000, 0, true) {
                        @Override
                        public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                            ILogR.D(tag, "Add sub account", status, replyValue);
                            switch (status) {
                                case RepliedStatusFailure:
                                case Timeout:
                                    // The rollback removes the element by the same root uuid and
                                    // eid used to add it.
                                    getCloudSession().removeDeviceElement(deviceRoot.getUuid(), eid, new ResultCallback<DeviceRecord>() {
                                        @Override
                                        public void onResult(DeviceRecord s) {
                                            callback.onFailure(replyValue, "Reply failure");
                                        }

                                        @Override
                                        public void onError(int code, String message) {
                                            callback.onFailure(code, message);
                                        }
                                    });
                                    break;
                                case RepliedStatusSuccess:
                                    // The local element map is changed only here, after the device
                                    // confirms, then written back with insertOrReplace.
                                    deviceRoot.getElementInfos().put(eid, elementInfo);
                                    AppDao.getDao().insertOrReplace(deviceRoot);
                                    callback.onSuccess(deviceRoot);
                                    break;
                                case Retry:
                                    sendDeviceCommand(deviceRoot.getEid(), data, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    ackStatusCallback.setPayload(data);
                    ILogR.D("ackStatusCallback ,tid:", tid);
                    registerAck(tid, ackStatusCallback);
                    sendDeviceCommand(deviceRoot.getEid(), data, true);
                }

                @Override
                public void onError(int code, String message) {
                    callback.onFailure(code, message);
                }
            });
        } else
            callback.onFailure(1, "device iot is null or root id is not exist");
    }

    /**
     * Mirror of addElementDevice: cloud removal first, then frame 10/4/8 with pair (root eid,
     * element id). On failure or Timeout the element is written back to the cloud from the local
     * map, which still holds it because the local removal happens only on success.
     */
    public void removeElementDevice(DeviceRecord deviceRoot, int eid, RequestCallback<DeviceRecord> callback) {
        if (deviceRoot != null) {
            int tid = nextSequence();
            getCloudSession().removeDeviceElement(deviceRoot.getUuid(), eid, new ResultCallback<DeviceRecord>() {
                @Override
                public void onResult(DeviceRecord s) {
                    packetBuilder.withHeader((byte) 10, (byte) 4, (byte) 8, tid);
                    packetBuilder.addIntPair(deviceRoot.getEid(), eid);
                    byte[] data = packetBuilder.build();
                    AckStatusCallback ackStatusCallback = new AckStatusCallback(8000, 0, true) {
                        @Override
                        public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                            ILogR.D(tag, "Add sub account", status, replyValue);
                            switch (status) {
                                case RepliedStatusFailure:
                                case Timeout:
                                    getCloudSession().updateDeviceElement(deviceRoot.getUuid(), eid, deviceRoot.getElementInfos().get(eid), new ResultCallback<DeviceRecord>() {
                                        @Override
                                        public void onResult(DeviceRecord s) {
                                            callback.onFailure(replyValue, "Reply failure");
                                        }

                                        @Override
                                        public void onError(int code, String message) {
                                            callback.onFailure(code, message);
                                        }
                                    });
                                    break;
                                case RepliedStatusSuccess:
                                    // The local element map loses the entry only after the device
                                    // confirms; the record is then persisted.
                                    deviceRoot.getElementInfos().remove(eid);
                                    AppDao.getDao().insertOrReplace(deviceRoot);
                                    callback.onSuccess(deviceRoot);
                                    break;
                                case Retry:
                                    sendDeviceCommand(deviceRoot.getEid(), data, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    ackStatusCallback.setPayload(data);
                    ILogR.D("ackStatusCallback ,tid:", tid);
                    registerAck(tid, ackStatusCallback);
                    sendDeviceCommand(deviceRoot.getEid(), data, true);
                }

                @Override
                public void onError(int code, String message) {
                    callback.onFailure(code, message);
                }
            });
        } else
            callback.onFailure(1, "device iot is null or root id is not exist");

    }

    /**
     * Delegates to addSubDeviceToLocation with add code 0.
     */
    public void addDevice(DeviceRecord record, RequestCallback<DeviceRecord> callback) {
        addSubDeviceToLocation(record, 0, callback);

    }

    /**
     * Requires a non-null record with a root uuid; otherwise fails with 1 before anything is sent.
     * The record takes the service's location id, is added to the cloud with addCode, and the add
     * frame goes to the parent device's eid.
     */
    public void addSubDeviceToLocation(DeviceRecord deviceRecordAppNew, int addCode, RequestCallback<DeviceRecord> callback) {
        if (deviceRecordAppNew != null && deviceRecordAppNew.getRootUuid() != null) {
            deviceRecordAppNew.setLocationId(getLocationId());
            int tid = nextSequence();
            ILogR.D(tag, "addSubDevice Type New");
            getCloudSession().addDeviceWithCode(deviceRecordAppNew, addCode, new ResultCallback<DeviceRecord>() {
                @Override
                public void onResult(DeviceRecord s) {
                    ILogR.D(tag, "addSubDevice Type New ", s.getLabel());
                    packetBuilder.withHeader((byte) 10, (byte) 4, (byte) 5, tid);
                    packetBuilder.addIntPair(TimeUtil.getAppUtc(), 0);
                    packetBuilder.addUuidBytes(s.getUuid());
                    String mac = s.getMac();
                    if (mac.contains("-"))
                        packetBuilder.addUuidBytes(mac);
                    else
                        packetBuilder.addHexBytes(mac);

                    // parent is found through the root uuid of the cloud-returned record; its eid
                    // is written into the device info and also used as the send address.
                    DeviceRecord parent = AppDao.getDao().getItem(DeviceRecord.class, "uuid", s.getRootUuid());
                    GroupRecord group = AppDao.getDao().getItem(GroupRecord.class, "uuid", s.getGroupId());
                    packetBuilder.addDeviceInfo(s.getEid(), parent.getEid(), s.getProtocolCtl(), s.getSrcAddr(), s.getManufacturer(), s.getDevType(), s.getElementIds().length, group != null ? group.getElementId() : 0);
                    for (int ii : s.getElementIds()) {
                        IoTElementInfo el = s.getElementInfos().get(ii);
                        packetBuilder.addIntsWithCount(ii, el.getDevType() == 0 ? s.getDevType() : el.getDevType(), el.getAttrs());
                    }
                    if (s.getExtraInfo().getMdKey() != null)
                        packetBuilder.addTag98Bytes(ByteUtil.hexToBytes(s.getExtraInfo().getMdKey()));
                    packetBuilder.addLongValue(new Date().getTime());

                    byte[] data = packetBuilder.build();
                    AckStatusCallback ackStatusCallback = new AckStatusCallback(8000, 0, true) {
                        @Override
                        public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                            ILogR.D(tag, "Add sub account", status, replyValue);
                            switch (status) {
                                // Failure or Timeout deletes the newly added device from the
                                // cloud, and the caller gets the reply value or the deletion
                                // error.
                                case RepliedStatusFailure:
                                case Timeout:
                                    getCloudSession().deleteDevice(s.getUuid(), new ResultCallback<DeviceRecord>() {
                                        @Override
                                        public void onResult(DeviceRecord s) {
                                            callback.onFailure(replyValue, "Reply failure");
                                        }

                                        @Override
                                        public void onError(int code, String message) {
                                            callback.onFailure(code, message);
                                        }
                                    });
                                    break;
                                case RepliedStatusSuccess:
                                    callback.onSuccess(s);
                                    break;
                                case Retry:
                                    // Retry resends the captured bytes to the parent eid, the same
                                    // address as the first send.
                                    sendDeviceCommand(parent.getEid(), data, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    ackStatusCallback.setPayload(data);
                    ILogR.D("ackStatusCallback ,tid:", tid);
                    registerAck(tid, ackStatusCallback);
                    sendDeviceCommand(parent.getEid(), data, true);
                }

                @Override
                public void onError(int code, String message) {
                    ILogR.D("DeviceAddCallback request cloud failure", code, message);
                    callback.onFailure(code, message);
                }
            });
        } else
            callback.onFailure(1, "device iot is null or root id is not exist");
    }

    /**
     * Needs a connected session; otherwise fails with 23. The cloud delete runs first, and only
     * its success builds frame 10/4/6 (eid plus md key when present) and publishes it over MQTT on
     * the timed-command topic formatted with account key, product id, location and eid.
     */
    @Override
    public void deleteDevice(String uuidDevice, boolean delAll, RequestCallback<DeviceRecord> callback) {
        ILogR.D("deleteDevice force", delAll);
        if (isConnected()) {
            synchronized (packetLock) {
                DeviceRecord record = AppDao.getDao().getItem(DeviceRecord.class, "uuid", uuidDevice);
                if (record != null) {
                    getCloudSession().deleteDevice(uuidDevice, new ResultCallback<DeviceRecord>() {
                        // The record here is the one the cloud returned, shadowing the local
                        // lookup, so its eid and root uuid drive the frame and the topic.
                        @Override
                        public void onResult(DeviceRecord record) {
                            synchronized (packetLock) {
                                ILogR.D("RequestDeleteDeviceCallback success");

                                int tid = nextSequence();
                                packetBuilder.withHeader((byte) 10, (byte) 4, (byte) 6, tid).addCodedShort(record.getEid());
                                // Both extra info and md key are checked for null here, where the
                                // add methods check only the md key.
                                if (record.getExtraInfo() != null && record.getExtraInfo().getMdKey() != null)
                                    packetBuilder.addTag98Hex(record.getExtraInfo().getMdKey());
                                // A child device's frame goes to its parent's topic, using the
                                // parent's location and eid; a device without a root uuid uses its
                                // own.
                                if (record.getRootUuid() != null) {
                                    DeviceRecord parent = AppDao.getDao().getItem(DeviceRecord.class, "uuid", record.getRootUuid());
                                    if (parent != null)
                                        publishMqtt(String.format(RogoServiceCore.getDeviceTimedCmdTopic(), getAccountKey(), getProductId(), parent.getLocationId(), parent.getEid()), packetBuilder.build());
                                } else
                                    publishMqtt(String.format(RogoServiceCore.getDeviceTimedCmdTopic(), getAccountKey(), getProductId(), record.getLocationId(), record.getEid()), packetBuilder.build());
                                callback.onSuccess(record);
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            ILogR.D("RequestDeleteDeviceCallback failure", code, message);
                            callback.onFailure(code, message);
                        }

                    });

                }
            }
        } else {
            callback.onFailure(23, "Cloud Message Not Ready");
        }
    }

    /**
     * Works like addSubDeviceToLocation, but the cloud call also carries the IR data records and
     * no location id is set here. Timeout counts as success, so only an explicit failure reply
     * deletes the cloud device, and each element's devType is written without falling back to the
     * device's devType. A null record or missing root uuid fails with 1.
     */
    public void addIrDevice(DeviceRecord deviceRecordAppNew, Collection<IrDataRecord> data, RequestCallback<DeviceRecord> callback) {
        if (deviceRecordAppNew != null && deviceRecordAppNew.getRootUuid() != null) {
            int tid = nextSequence();
            // data.size() is read for the log before the cloud call.
            ILogR.D(tag, "addIrDevice new", data.size(), deviceRecordAppNew.getLabel());
            getCloudSession().addDeviceWithElements(deviceRecordAppNew, data, new ResultCallback<DeviceRecord>() {
                @Override
                public void onResult(DeviceRecord s) {
                    ILogR.D(tag, "addIrDevice Type New ", s.getLabel());
                    packetBuilder.withHeader((byte) 10, (byte) 4, (byte) 5, tid);
                    packetBuilder.addIntPair(TimeUtil.getAppUtc(), 0);
                    packetBuilder.addUuidBytes(s.getUuid());
                    String mac = s.getMac();
                    if (mac.contains("-"))
                        packetBuilder.addUuidBytes(mac);
                    else
                        packetBuilder.addHexBytes(mac);

                    DeviceRecord parent = AppDao.getDao().getItem(DeviceRecord.class, "uuid", s.getRootUuid());
                    GroupRecord group = AppDao.getDao().getItem(GroupRecord.class, "uuid", s.getGroupId());
                    packetBuilder.addDeviceInfo(s.getEid(), parent.getEid(), s.getProtocolCtl(), s.getSrcAddr(), s.getManufacturer(), s.getDevType(), s.getElementIds().length, group != null ? group.getElementId() : 0);
                    for (int ii : s.getElementIds()) {
                        IoTElementInfo el = s.getElementInfos().get(ii);
                        packetBuilder.addIntsWithCount(ii, el.getDevType(), el.getAttrs());
                    }
                    if (s.getExtraInfo().getMdKey() != null)
                        packetBuilder.addTag98Bytes(ByteUtil.hexToBytes(s.getExtraInfo().getMdKey()));
                    packetBuilder.addLongValue(new Date().getTime());

                    byte[] bytes = packetBuilder.build();
                    AckStatusCallback ackStatusCallback = new AckStatusCallback(8000, 0, true) {
                        @Override
                        public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                            ILogR.D(tag, "Add sub account", status, replyValue);
                            switch (status) {
                                case RepliedStatusFailure:
                                    getCloudSession().deleteDevice(s.getUuid(), new ResultCallback<DeviceRecord>() {
                                        @Override
                                        public void onResult(DeviceRecord s) {
                                            callback.onFailure(replyValue, "Reply failure");
                                        }

                                        @Override
                                        public void onError(int code, String message) {
                                            callback.onFailure(code, message);
                                        }
                                    });
                                    break;
                                // Timeout shares the success branch here, unlike the other add
                                // methods, which delete the cloud device on Timeout.
                                case Timeout:
                                case RepliedStatusSuccess:
                                    callback.onSuccess(s);
                                    break;
                                case Retry:
                                    sendDeviceCommand(parent.getEid(), bytes, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    ackStatusCallback.setPayload(bytes);
                    ILogR.D("ackStatusCallback ,tid:", tid);
                    registerAck(tid, ackStatusCallback);
                    sendDeviceCommand(parent.getEid(), bytes, true);
                }

                @Override
                public void onError(int code, String message) {
                    callback.onFailure(code, message);
                }
            });
        } else
            callback.onFailure(1, "device iot is null or root id is not exist");
    }

    /**
     * Sends frame 12/-16/-15 to the device, local path first, and waits under the string key
     * deviceId + "pingFeatureList" rather than under the tid. An earlier callback under the same
     * key is taken from the registry first, so repeated refreshes for one device share that key.
     * Delivered counts as success as well as a success reply. An unknown device fails with 10.
     */
    public void refreshCurrentFeatures(String deviceId, SuccessStatusCallback callback) {
        ILogR.D(tag, "refreshCurrentFeatures");
        DeviceRecord record = AppDao.getDao().getItem(DeviceRecord.class, "uuid", deviceId);
        if (record == null) {
            callback.onFailure(10, "not found device");
            return;
        }
        synchronized (packetLock) {
            int tid = nextSequence();
            packetBuilder.withHeader((byte) 12, (byte) -16, (byte) -15, tid);
            byte[] data = packetBuilder.build();
            // The frame is sent before the callback is registered, the reverse of the order in the
            // group methods.
            sendDeviceCommandLocalFirst(deviceId, record.getEid(), data, false);
            getAckRegistry().takeCallbackByKey(deviceId + "pingFeatureList", AckStatusCallback.class, true);
            registerAckByUuid(deviceId + "pingFeatureList", new AckStatusCallback(5000, 0, true) {
                SuccessStatusCallback listener = callback;

                @Override
                public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                    switch (status) {
                        case RepliedStatusFailure:
                            listener.onFailure(replyValue, "reply failure");
                            break;
                        case Timeout:
                            listener.onFailure(20, "no response from device");
                            break;
                        case Delivered:
                        case RepliedStatusSuccess:
                            listener.onSuccess();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Returns the tid used for the request, or 0 when the device is unknown, after the callback
     * has already failed with 10. maxAge is sent as a short after header 12/-16/-14, and only a
     * success reply, not Delivered, counts as success.
     */
    public int getFeatureState(String deviceId, int maxAge, SuccessStatusCallback callback) {
        DeviceRecord record = AppDao.getDao().getItem(DeviceRecord.class, "uuid", deviceId);
        if (record == null) {
            callback.onFailure(10, "not found device");
            return 0;
        }
        synchronized (packetLock) {
            int tid = nextSequence();
            packetBuilder.withHeader((byte) 12, (byte) -16, (byte) -14, tid);
            packetBuilder.addShortValue(maxAge);
            byte[] data = packetBuilder.build();
            sendDeviceCommandLocalFirst(deviceId, record.getEid(), data, false);
            registerAck(tid, new AckStatusCallback(5000, 0, true) {
                SuccessStatusCallback listener = callback;

                @Override
                public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                    switch (status) {
                        case RepliedStatusFailure:
                            listener.onFailure(replyValue, "failure");
                            break;
                        case Timeout:
                            listener.onFailure(20, "timeout");
                            break;
                        case RepliedStatusSuccess:
                            listener.onSuccess();
                            break;
                        default:
                            break;
                    }
                }
            });
            return tid;
        }
    }

    /**
     * doAnyway picks the first header byte: true gives 10, false gives 12. A timeout of 0 or below
     * becomes 30000, so 0 or -1 give 30000 and 2000 stays 2000. Returns the tid, or 0 when the
     * device is not in the DB.
     */
    public int runFeatureMethod(boolean doAnyway, String deviceId, int eid, String authCode, IoTFeature.FeatureValues values, long timeout, FeatureValueRequestCallback callback) {
        ILogR.D(tag, "runFeatureMethod", doAnyway);
        DeviceRecord record = AppDao.getDao().getItem(DeviceRecord.class, "uuid", deviceId);
        if (record == null) {
            callback.onFailure(10, "not found device in db");
            return 0;
        }
        synchronized (packetLock) {
            int tid = nextSequence();
            packetBuilder.withHeader(doAnyway ? (byte) 10 : (byte) 12, (byte) -16, (byte) -16, tid);
            // Frame body: element id as a short, then the auth code, then the feature values when
            // given.
            packetBuilder.addShortValue(eid);
            packetBuilder.addPlainStrings(authCode);
            // values may be null; the frame then carries only the element id and auth code.
            if (values != null) {
                packetBuilder.addFeatureValues(values);
            }
            byte[] data = packetBuilder.build();
            sendDeviceCommandLocalFirst(deviceId, record.getEid(), data, false);
            registerAck(tid, new FeatureValueAckCallback(timeout > 0 ? timeout : 30000, eid, callback) {
                FeatureValueRequestCallback listener = callback;

                @Override
                public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                    // Success is not handled in this switch; eid and callback are also handed to
                    // the FeatureValueAckCallback constructor.
                    switch (status) {
                        case RepliedStatusFailure:
                            listener.onFailure(replyValue, "failure");
                            break;
                        case Timeout:
                            listener.onFailure(20, "timeout");
                            break;
                        default:
                            break;
                    }
                }
            });
            return tid;
        }
    }

    /**
     * Uses action pair (1, isCustom ? 1 : 0) in the add-on frame; uninstall uses (2, 0) and enable
     * or disable uses (3, enabled). Delivered is the success signal and Timeout the only failure.
     * An unknown device fails with 10.
     */
    public void installFeatureAddon(String deviceId, int featureId, boolean isCustom, SuccessStatusCallback callback) {
        DeviceRecord record = AppDao.getDao().getItem(DeviceRecord.class, "uuid", deviceId);
        if (record == null) {
            callback.onFailure(10, "not found device in db");
            return;
        }
        synchronized (packetLock) {
            int tid = nextSequence();
            packetBuilder.withHeader((byte) 10, (byte) -16, (byte) -6, tid);
            packetBuilder.addIntPair(1, isCustom ? 1 : 0);
            packetBuilder.addShortValue(featureId);

            // Sent local path first, with the ack registered right after the send.
            sendDeviceCommandLocalFirst(deviceId, record.getEid(), packetBuilder.build(), false);
            registerAck(tid, new AckStatusCallback(5000, 0, true) {
                SuccessStatusCallback listener = callback;

                @Override
                public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                    switch (status) {
                        case Timeout:
                            listener.onFailure(20, "no response from device");
                            break;
                        case Delivered:
                            listener.onSuccess();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    // enables or disables an installed feature add-on (action 3 of the 10/-16/-6 add-on frame)
    public void setFeatureAddonEnabled(String deviceId, int featureId, boolean enabled, SuccessStatusCallback callback) {
        DeviceRecord record = AppDao.getDao().getItem(DeviceRecord.class, "uuid", deviceId);
        if (record == null) {
            callback.onFailure(10, "not found device in db");
            return;
        }
        synchronized (packetLock) {
            int tid = nextSequence();
            packetBuilder.withHeader((byte) 10, (byte) -16, (byte) -6, tid);
            packetBuilder.addIntPair(3, enabled ? 1 : 0);
            packetBuilder.addShortValue(featureId);

            sendDeviceCommandLocalFirst(deviceId, record.getEid(), packetBuilder.build(), false);
            registerAck(tid, new AckStatusCallback(5000, 0, true) {
                @Override
                public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                    // Only Timeout and Delivered are handled; other statuses leave the caller
                    // waiting.
                    switch (status) {
                        case Timeout:
                            callback.onFailure(20, "no response from device");
                            break;
                        case Delivered:
                            // Delivered tells the app callback about the new add-on state before
                            // the caller's success, so app-level listeners are updated first.
                            getAppCallback().onFeatureAddonActive(deviceId, featureId, enabled);
                            callback.onSuccess();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Same frame and ack handling as install, with action pair (2, 0) and no custom flag.
     */
    public void uninstallFeatureAddon(String deviceId, int featureId, SuccessStatusCallback callback) {
        DeviceRecord record = AppDao.getDao().getItem(DeviceRecord.class, "uuid", deviceId);
        if (record == null) {
            callback.onFailure(10, "not found device in db");
            return;
        }
        synchronized (packetLock) {
            int tid = nextSequence();
            packetBuilder.withHeader((byte) 10, (byte) -16, (byte) -6, tid);
            packetBuilder.addIntPair(2, 0);
            packetBuilder.addShortValue(featureId);

            sendDeviceCommandLocalFirst(deviceId, record.getEid(), packetBuilder.build(), false);
            registerAck(tid, new AckStatusCallback(5000, 0, true) {
                SuccessStatusCallback listener = callback;

                @Override
                public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                    switch (status) {
                        case Timeout:
                            listener.onFailure(20, "no response from device");
                            break;
                        case Delivered:
                            listener.onSuccess();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Frame 10/-64/4 carries the device's uuid bytes and is sent local path first. Timeout fails
     * with 20, while Delivered or a success reply succeeds. An unknown device fails with 10.
     */
    public void rebootDevice(String deviceId, SuccessStatusCallback callback) {
        DeviceRecord record = AppDao.getDao().getItem(DeviceRecord.class, "uuid", deviceId);
        if (record == null) {
            callback.onFailure(10, "not found device in db");
            return;
        }
        synchronized (packetLock) {
            int tid = nextSequence();
            packetBuilder.withHeader((byte) 10, (byte) -64, (byte) 4, tid);
            packetBuilder.addUuidBytes(record.getUuid());

            sendDeviceCommandLocalFirst(deviceId, record.getEid(), packetBuilder.build(), false);
            registerAck(tid, new AckStatusCallback(5000, 0, true) {
                SuccessStatusCallback listener = callback;

                @Override
                public void onStatus(int reqId, IoTAckStatus status, int replyValue) {
                    // report only the first terminal status
                    if (listener == null)
                        return;
                    switch (status) {
                        case Timeout:
                            listener.onFailure(20, "no response from device");
                            // Clearing listener makes any later status for this tid return at the
                            // guard above; Delivered followed by RepliedStatusSuccess therefore
                            // calls onSuccess only once.
                            listener = null;
                            break;
                        case Delivered:
                        case RepliedStatusSuccess:
                            listener.onSuccess();
                            listener = null;
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

}
