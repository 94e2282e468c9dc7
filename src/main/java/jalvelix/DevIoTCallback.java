/*
 * Reads device, group, smart command, trigger and schedule records from AppDao, flattens them into
 * int arrays and maps, and hands them to the platform's sync-data handler. onDevIoTStarted does a
 * full pass for one hub between syncDataStart and syncDataFinish. The load and unload methods push
 * single changes, several of them after a delay on the platform runnable handler. The class also
 * answers platform lookups by mac or id and uploads Zigbee pairing data through CloudCoreApi.
 * Every path that calls the sync handler first checks that one was set with
 * setDevIoTSyncDataHandler.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTRunnableHandler;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.deprecated.IDevIoTSyncDataHandler;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.platform.entity.ZbPaired;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.platform.service.IoTServiceDeviceApp;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;
import rogo.iot.module.utils.ByteUtil;

public abstract class DevIoTCallback implements IoTServiceDeviceApp {

    private final String logTag = "RogoDevIoTCallback";
    /**
     * Receives all synced data. It stays null until setDevIoTSyncDataHandler is called, and while
     * it is null the sync paths return without doing anything.
     */
    private IDevIoTSyncDataHandler syncDataHandler;
    /**
     * Used only by updateZbPairedToCloud to upload device extra info.
     */
    private CloudCoreApi cloudApi;
    private Object lock = new Object();
    private MsgBlockBuilder frameBuilder;

    /**
     * Fetched once in the constructor and never fetched again. Methods that need it return early
     * when it is null.
     */
    private IoTServiceDevice devIoT;
    /**
     * Runs the delayed load and unload work (2 or 5 seconds). Each runnable reads the DAO only
     * when it runs, not when it is posted.
     */
    private IoTRunnableHandler handler;

    /**
     * Captures the platform singletons at construction, so a callback created before the device
     * service exists keeps a null devIoT.
     */
    public DevIoTCallback(byte[] cloudKey, CloudCoreApi cloudApi) {
        this.cloudApi = cloudApi;
        frameBuilder = new MsgBlockBuilder();
        frameBuilder.setKey(cloudKey);
        frameBuilder.setBlockType((byte) 16);

        devIoT = IoTServiceDevice.getDevIoT();
        handler = IoTPlatform.facRunnableHandler();
    }

    /**
     * Must be called before onDevIoTStarted or any load method for data to reach the platform.
     */
    public void setDevIoTSyncDataHandler(IDevIoTSyncDataHandler handler) {
        syncDataHandler = handler;
    }

    /**
     * Full sync for the hub whose record has eid eidLocal. It walks every record whose rootUuid
     * equals the hub's uuid, sending each device, its commands and its triggers, then the
     * schedules of the smarts met along the way. If no hub record is found, only start and finish
     * are sent.
     */
    @Override
    public void onDevIoTStarted(String cfgUri, int eidLocal) {
        if (syncDataHandler == null) {
            ILogR.D(logTag, "onDevIoTStarted devSyncDataHandler is null");
            return;
        }

        syncDataHandler.syncDataStart(eidLocal);

        ILogR.D(logTag, "onDevIoTStarted", cfgUri, eidLocal);

        final DeviceRecord localDeviceHub = AppDao.getDao().getItem(DeviceRecord.class, "eid", eidLocal);

        if (localDeviceHub != null) {
            ILogR.D(logTag, "requestLoadLocalDevData: localDeviceHub!=null", localDeviceHub.getLabel(), eidLocal);

            // Caches each smart by uuid so it is read from the DAO once. It also collects exactly
            // the smarts that are reachable from this hub's commands and triggers, which decides
            // whose schedules are synced later.
            HashMap<String, SmartEntity> entityHashMap = new HashMap<String, SmartEntity>();

            Collection<DeviceRecord> devSet = AppDao.getDao().getItems(DeviceRecord.class, "rootUuid", localDeviceHub.getUuid());

            for (DeviceRecord dev : devSet) {

                // Passes isLoad false here, whereas the event-driven loadRogoDevice and
                // loadRogoGroupMember pass true.
                syncDeviceInternal(eidLocal, dev, false);

                Collection<SmartCmdEntity> entityCommFilterSet = AppDao.getDao().getItems(SmartCmdEntity.class, "targetId", dev.getUuid());
                for (SmartCmdEntity cmdEntity : entityCommFilterSet) {
                    SmartEntity rogoSmart = entityHashMap.get(cmdEntity.getSmartId());
                    if(rogoSmart == null) {
                        rogoSmart = AppDao.getDao().getItem(SmartEntity.class, "uuid", cmdEntity.getSmartId());
                        if(rogoSmart != null) {
                            entityHashMap.put(rogoSmart.getUuid(), rogoSmart);
                        }
                    }

                    if(rogoSmart != null) {
                        // eidLocal is the hub's eid and dev.getEid() is the device's eid. A
                        // command whose smart record no longer exists is logged and skipped.
                        syncSmartCmdInternal(eidLocal, dev.getEid(), rogoSmart, cmdEntity, true);
                    }else {
                        ILogR.D(logTag, "syncSmartCmdInternal failure by rogoSmart == null");
                    }
                }

                Collection<SmartTriggerEntity> filterSet = AppDao.getDao().getItems(SmartTriggerEntity.class, "devId", dev.getUuid());
                for (SmartTriggerEntity f : filterSet) {
                    SmartEntity rogoSmart = entityHashMap.get(f.getSmartId());
                    if(rogoSmart == null) {
                        rogoSmart = AppDao.getDao().getItem(SmartEntity.class, "uuid", f.getSmartId());
                        if(rogoSmart != null) {
                            entityHashMap.put(rogoSmart.getUuid(), rogoSmart);
                        }
                    }

                    if(rogoSmart != null) {
                        syncSmartTriggerInternal(eidLocal, dev.getEid(), rogoSmart, f, true);
                    }else {
                        ILogR.D(logTag, "syncSmartTriggerInternal failure by rogoSmart == null");
                    }
                }
            }

            // Only smarts of type 1 get their schedules pushed. A type-1 smart that no command or
            // trigger of this hub refers to is not included.
            for (SmartEntity smart : entityHashMap.values()) {
                if(smart.getType() == 1) {
                    Collection<SmartScheduleEntity> filterSet = AppDao.getDao().getItems(SmartScheduleEntity.class, "ownerId", smart.getUuid());
                    for (SmartScheduleEntity sc : filterSet) {
                        syncSmartSchedule(smart, sc);
                    }
                }
            }
        }

        // Reached whether or not the hub record exists, so every syncDataStart is paired with a
        // finish.
        syncDataHandler.syncDataFinish(eidLocal);
    }

    /**
     * syncDataHandler is checked at post time, and the removal is reported 2 seconds later with
     * the smart id read when the runnable runs.
     */
    public void removeSmart(final SmartEntity rogoSmart) {
        ILogR.D(logTag, "removeSmart", rogoSmart.getSmartId());
        if (syncDataHandler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncDataHandler.syncSmartDataRemoved(rogoSmart.getSmartId());
                }
            }, 2 * 1000);
        }
    }

    /**
     * After 5 seconds the owning smart is looked up again. If it is gone, nothing is sent. If the
     * target device is also missing, syncSmartCmd drops the command silently.
     */
    public void loadSmartCmd(final SmartCmdEntity entity) {
        ILogR.D(logTag, "loadSmartCmd", entity.getUuid(), "smartId", entity.getSmartId());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SmartEntity rogoSmart = AppDao.getDao().getItem(SmartEntity.class, "uuid", entity.getSmartId());

                if (rogoSmart == null) {
                    ILogR.D(logTag, "rogoSmart null");
                    return;
                }

                ILogR.D(logTag, "loadSmartCmd", entity.getUuid());
                syncSmartCmd(rogoSmart, entity, true);

            }
        }, 5 * 1000);
    }

    /**
     * Even a removal needs both the smart and the target device records to still exist when the
     * runnable runs; otherwise no removal is reported.
     */
    public void unloadSmartCmd(final SmartCmdEntity entity) {
        ILogR.D(logTag, "unloadSmartCmd", entity.getUuid(), "smartId", entity.getSmartId());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SmartEntity rogoSmart = AppDao.getDao().getItem(SmartEntity.class, "uuid", entity.getSmartId());

                if (rogoSmart == null) {
                    ILogR.D(logTag, "rogoSmart null");
                    return;
                }

                ILogR.D(logTag, "unloadSmartCmd", entity.getUuid());
                syncSmartCmd(rogoSmart, entity, false);
            }
        }, 5 * 1000);
    }

    /**
     * The target's root record supplies the hub eid. When there is no root, the target stands as
     * its own hub.
     */
    private void syncSmartCmd(SmartEntity rogoSmart, SmartCmdEntity entity, boolean isLoad) {
        DeviceRecord element = AppDao.getDao().getItem(DeviceRecord.class, "uuid", entity.getTargetId());
        if(element != null) {
            DeviceRecord parent = AppDao.getDao().getItem(DeviceRecord.class, "uuid", element.getRootUuid());
            if(parent == null) {
                parent = element;
            }

            syncSmartCmdInternal(parent.getEid(), element.getEid(), rogoSmart, entity, isLoad);
        }
    }

    /**
     * Sends one int[] per command entry, keyed by element, or reports removal by uuid alone. For
     * example, cmd [1,50] with reversing 0, delay 3 and key 2 becomes [1,50,0,3,x], where x is
     * ByteUtil.combineShortToInt(eid, 2).
     */
    private void syncSmartCmdInternal(int eidLocal, int eid, SmartEntity rogoSmart, SmartCmdEntity commFilter, boolean isLoad) {
        ILogR.D(logTag, "syncSmartCmdInternal", commFilter.getUuid(), "rootEid", eid, "isload", isLoad);

        if (syncDataHandler == null) return;

        if(isLoad) {
            ArrayList<int[]> cmdList = new ArrayList<>();

            Set<Map.Entry<Integer, IoTTargetCmd>> set = commFilter.getCmds().entrySet();
            for(Map.Entry<Integer, IoTTargetCmd> item : set) {
                IoTTargetCmd cmd = item.getValue();

                // command values followed by reversing, delay and the packed eid/element
                int[] temp = new int[cmd.getCmd().length+3];

                // The array is sized n+3 for an n-value command, so the three trailing slots at n,
                // n+1 and n+2 are always written after the copy.
                int offset = 0;
                int[] array = cmd.getCmd();
                for(int i=0; i<array.length;i++) {
                    temp[offset+i] = array[i];
                }

                offset +=array.length;
                temp[offset] = cmd.getReversing();
                offset++;
                temp[offset] = cmd.getDelay();
                offset++;
                temp[offset] = ByteUtil.combineShortToInt(eid, item.getKey());
                cmdList.add(temp);
            }

            // The same eid goes both into each packed entry and into the separate device argument.
            // cfm and zone come straight from the entity.
            syncDataHandler.syncSmartCmdData(commFilter.getUuid(),
                    eidLocal,
                    eid,
                    rogoSmart.getSmartId(),
                    cmdList,
                    commFilter.getCfm(),
                    commFilter.getZone());

        }else{
            syncDataHandler.syncSmartCmdDataRemoved(commFilter.getUuid());
        }
    }

    /**
     * Works like loadSmartCmd but with a 2-second delay. A missing smart or device record drops
     * the trigger without a log line.
     */
    public void loadSmartTrigger(final SmartTriggerEntity entity) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                ILogR.D(logTag, "loadSmartTrigger from event", entity.getUuid());

                SmartEntity rogoSmart = AppDao.getDao().getItem(SmartEntity.class, "uuid", entity.getSmartId());

                if (rogoSmart == null) {
                    return;
                }

                DeviceRecord dev = AppDao.getDao().getItem(DeviceRecord.class, "uuid", entity.getDevId());
                if (dev != null) {
                    DeviceRecord localHub = AppDao.getDao().getItem(DeviceRecord.class, "uuid", dev.getRootUuid());
                    if (localHub == null) {
                        localHub = dev;
                    }

                    syncSmartTriggerInternal(localHub.getEid(), dev.getEid(), rogoSmart, entity, true);
                }

            }
        }, 2 * 1000);
    }

    /**
     * The removal only needs the uuid, yet it is reported only if the smart and device records are
     * still present when this runs.
     */
    public void unloadSmartTrigger(final SmartTriggerEntity entity) {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                ILogR.D(logTag, "unloadSmartTrigger from event", entity.getUuid());

                SmartEntity rogoSmart = AppDao.getDao().getItem(SmartEntity.class, "uuid", entity.getSmartId());

                if (rogoSmart == null) {
                    return;
                }

                DeviceRecord dev = AppDao.getDao().getItem(DeviceRecord.class, "uuid", entity.getDevId());
                if (dev != null) {
                    DeviceRecord localHub = AppDao.getDao().getItem(DeviceRecord.class, "uuid", dev.getRootUuid());
                    if (localHub == null) {
                        localHub = dev;
                    }

                    syncSmartTriggerInternal(localHub.getEid(), dev.getEid(), rogoSmart, entity, false);
                }

            }
        }, 2 * 1000);
    }

    // Splits both values into shorts and concatenates them, sender first.
    private int[] packEids(int eidSender, int eidReceiver) {
        // Sized for two shorts per value. If intToShort returned more than two entries for either
        // input, the writes would pass index 3.
        int[] mixValue = new int[4];
        int idx = 0;
        int[] array = ByteUtil.intToShort(eidSender);
        for (int one : array) {
            mixValue[idx] = one;
            idx++;
        }

        array = ByteUtil.intToShort(eidReceiver);
        for (int one : array) {
            mixValue[idx] = one;
            idx++;
        }

        return mixValue;
    }

    /**
     * Looks up the partner trigger of the same smart with entity.getOtherType(). If the partner's
     * device is found, destElement becomes [partner device eid, its hub eid, partner elm] and
     * tarEid becomes the partner's mixValue. With no partner, mixValue and destElement stay null.
     * With a partner but no device, tarEid stays 0.
     */
    private void syncSmartTriggerInternal(int eidLocal, int evtEid, SmartEntity rogoSmart, SmartTriggerEntity entity, boolean isLoad) {
        if (syncDataHandler == null) return;

        if (isLoad) {
            int[] destElement = null;
            int[] mixValue = null;

            SmartTriggerEntity tar = AppDao.getDao().getItem(SmartTriggerEntity.class, DbKeyNames.SMART_TYPE_PK,
                    new Object[]{entity.getSmartId(), entity.getOtherType()});

            int tarEid = 0;
            if (tar != null) {
                DeviceRecord dev = AppDao.getDao().getItem(DeviceRecord.class, "uuid", tar.getDevId());
                if (dev != null) {
                    DeviceRecord localHub = AppDao.getDao().getItem(DeviceRecord.class, "uuid", dev.getRootUuid());
                    if (localHub == null) {
                        localHub = dev;
                    }

                    destElement = new int[3];
                    destElement[0] = dev.getEid();
                    destElement[1] = localHub.getEid();
                    destElement[2] = tar.getElm();
                    tarEid = tar.getMixValue();
                }

                // Type 0 puts this trigger's value first. For example, own 5 and partner 7 give
                // packEids(5,7), while any other type gives packEids(7,5).
                if(entity.getType() == 0) {
                    mixValue = packEids(entity.getMixValue(), tarEid);
                }else {
                    mixValue = packEids(tarEid, entity.getMixValue());
                }
            }

            // The condition travels as [type, elm, condition] plus the extension pair [elmExt,
            // conditionExt], each with its own value argument.
            syncDataHandler.syncSmartTriggerData(entity.getUuid(),
                    eidLocal,
                    evtEid,
                    rogoSmart.getSmartId(),
                    0,
                    rogoSmart.getType(),
                    rogoSmart.getSubType(),
                    new int[]{entity.getType(),
                            entity.getElm(),
                            entity.getCondition()},
                    entity.getValue(),
                    new int[]{entity.getElmExt(), entity.getConditionExt()},
                    entity.getValueExt(),
                    mixValue,
                    destElement,
                    entity.getTimeCfg(),
                    entity.getTimeJob(),
                    entity.getZone());
        } else {
            syncDataHandler.syncSmartTriggerDataRemoved(entity.getUuid());
        }
    }

    /**
     * A device is synced only if its root record exists and devIoT holds that root's eid. Unlike
     * the command path, there is no fallback to the device itself.
     */
    public void loadRogoDevice(DeviceRecord device) {
        if (devIoT == null) {
            return;
        }

        ILogR.D(logTag, "loadRogoDevice", device.getLabel(), device.getEid());

        DeviceRecord root = AppDao.getDao().getItem(DeviceRecord.class, "uuid", device.getRootUuid());
        if (root != null) {
            if (devIoT.hasEidDevice(root.getEid())) {
                ILogR.D(logTag, "loadRogoDevice");
                syncDeviceInternal(root.getEid(), device, true);
            }
        }
    }

    public void unloadRogoDevice(final DeviceRecord device) {
        if (devIoT == null) {
            return;
        }

        ILogR.D(logTag, "unloadRogoDevice", device.getEid());

        DeviceRecord root = AppDao.getDao().getItem(DeviceRecord.class, "uuid", device.getRootUuid());
        if (root != null) {

            String mac = null;
            // The mdKey is sent as a string here, whereas syncDeviceInternal hex-decodes it to
            // bytes.
            if (device.getExtraInfo() != null) {
                mac = device.getExtraInfo().getMdKey();
            }

            // mac is reassigned above, so it cannot be captured by the runnable; this final copy
            // can.
            final String addrMac = mac;
            if (syncDataHandler != null && devIoT.hasEidDevice(root.getEid())) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        syncDataHandler.syncDeviceDataRemoved(root.getEid(), device.getEid(), addrMac);
                    }
                }, 2 * 1000);
            }
        } else {
            ILogR.D(logTag, "not found root eid");
        }
    }

    /**
     * Re-sends the whole member device, so group sets are rebuilt from all of its member records,
     * under the same root and hasEidDevice conditions as loadRogoDevice.
     */
    public void loadRogoGroupMember(GroupMemberRecord grpM) {
        if (devIoT == null) {
            return;
        }

        ILogR.D(logTag, "loadRogoGroupMember");
        DeviceRecord dev= AppDao.getDao().getItem(DeviceRecord.class, "uuid", grpM.getDeviceId());
        if (dev != null) {

            DeviceRecord root = AppDao.getDao().getItem(DeviceRecord.class, "uuid", dev.getRootUuid());
            if (root != null) {
                if (devIoT.hasEidDevice(root.getEid())) {
                    syncDeviceInternal(root.getEid(), dev, true);
                }
            }
        }
    }

    public void loadSmartSchedule(SmartScheduleEntity schedule) {
        if (devIoT == null) {
            return;
        }

        ILogR.D(logTag, "loadSmartSchedule", schedule.getUuid(), schedule.getTime(), Arrays.toString(schedule.getWeekdays()));
        SmartEntity rogoSmart = AppDao.getDao().getItem(SmartEntity.class, "uuid", schedule.getOwnerId());
        if(rogoSmart == null) {
            return;
        }

        syncSmartSchedule(rogoSmart, schedule);
    }

    /**
     * Removal goes directly to devIoT rather than the sync handler, so it works even when no sync
     * handler is set.
     */
    public void unloadSmartSchedule(SmartScheduleEntity schedule) {
        if (devIoT == null) {
            return;
        }

        ILogR.D(logTag, "unloadSmartSchedule", schedule.getUuid(), schedule.getTime(), Arrays.toString(schedule.getWeekdays()));
        SmartEntity rogoSmart = AppDao.getDao().getItem(SmartEntity.class, "uuid", schedule.getOwnerId());
        if(rogoSmart == null) {
            return;
        }

        devIoT.unloadSmartSchedule(schedule.getUuid(), rogoSmart.getSmartId());
    }

    /**
     * Each weekday w turns the app time t into t + w*1440. For example, t=450 with weekdays [1,3]
     * gives [1890,4770]. schedule.getCmd() and the weekdays array are dereferenced without checks,
     * so both must be present.
     */
    private void syncSmartSchedule(SmartEntity rogoSmart, SmartScheduleEntity schedule) {
        if (syncDataHandler == null) return;
        if (devIoT == null) return;

        int smartTime = schedule.getAppTime();
        int[] weekdays = schedule.getAppWeekdays();
        int[] times = new int[weekdays.length];
        for (int i = 0; i < times.length; i++) {
            times[i] = smartTime+weekdays[i]*24*60;
        }

        // The uuid is sent without hyphens here, while the command data below is sent with a null
        // uuid.
        syncDataHandler.syncSmartScheduleDataUpdated(schedule.getUuid().replace("-", ""), rogoSmart.getSmartId(), times);

        // The schedule times above are already sent before this point, so a missing owner device
        // only skips the commands. The reversing and delay slots are fixed at 0, as are cfm and
        // zone.
        if (schedule.getCmd().getCommands() != null) {
            DeviceRecord targetDev = AppDao.getDao().getItem(DeviceRecord.class, "uuid", rogoSmart.getOwnerId());
            if (targetDev == null) {
                return;
            }

            DeviceRecord localHub = AppDao.getDao().getItem(DeviceRecord.class, "uuid", targetDev.getRootUuid());
            ArrayList<int[]> eidMixList = new ArrayList<>();
            Set<Map.Entry<Integer, int[]>> sets =  schedule.getCmd().getCommands().entrySet();
            for(Map.Entry<Integer, int[]> item : sets) {
                int[] array = item.getValue();

                int[] mixValue = new int[array.length+3];
                for(int i=0;i<array.length;i++) {
                    mixValue[i] = array[i];
                }
                int offset = array.length;
                mixValue[offset] = 0;
                offset++;
                mixValue[offset] = 0;
                offset++;
                // The element key is paired with the smart owner's eid, not the hub's.
                mixValue[offset] = ByteUtil.combineShortToInt(targetDev.getEid(), item.getKey());
                eidMixList.add(mixValue);
            }

            syncDataHandler.syncSmartCmdData(null,
                    localHub != null ? localHub.getEid() : targetDev.getEid(),
                    targetDev.getEid(),
                    rogoSmart.getSmartId(),
                    eidMixList,
                    0,
                    0);
        }
    }

    /**
     * Builds per-element type and attribute maps and group-to-elements sets for one device. eid is
     * the hub's eid and leads the seven-value header. getElementIds() is iterated without a null
     * check.
     */
    private void syncDeviceInternal(int eid, DeviceRecord device, boolean isLoad) {
        ILogR.D(logTag, "syncDeviceInternal", device.getEid(), device.getLabel(), "event", isLoad);

        if (syncDataHandler == null) return;

        GroupRecord grp = AppDao.getDao().getItem(GroupRecord.class, "uuid", device.getGroupId());

        int devClass = device.getDevType();
        // A group element id of 0 or below, or no group record at all, means the device's own
        // group is not listed.
        int elmGrp = grp != null ? grp.getElementId() : 0;

        HashMap<Integer, Integer> elementClassMap = new HashMap<>();
        HashMap elementAttrMap = new HashMap<>();
        HashMap<Integer, HashSet> grpElmList = new HashMap<>();

        if (elmGrp>0) {
            grpElmList.put(elmGrp, new HashSet());
        }

        if (device.getElementInfos() != null) {

            for (int elm : device.getElementIds()) {
                if (elmGrp > 0) {
                    grpElmList.get(elmGrp).add(elm);
                }

                IoTElementInfo detail = device.getElementInfos().get(elm);
                if (detail != null) {
                    elementClassMap.put(elm, detail.getDevType());
                    elementAttrMap.put(elm, detail.getAttrs());
                } else {
                    // An element without info falls back to the device's type. When the device has
                    // no element infos at all, the type map stays empty and only null attributes
                    // are recorded.
                    elementClassMap.put(elm, devClass);
                    elementAttrMap.put(elm, null);
                }
            }
        } else {
            for (int elm : device.getElementIds()) {
                if (elmGrp > 0) {
                    grpElmList.get(elmGrp).add(elm);
                }
                elementAttrMap.put(elm, null);
            }
        }

        Collection<GroupMemberRecord> grpMbrs = AppDao.getDao().getItems(GroupMemberRecord.class, "deviceId", device.getUuid());
        for(GroupMemberRecord member : grpMbrs) {
            int[] elms = member.getElms();
            if(elms!= null) {
                GroupRecord groupRecord = AppDao.getDao().getItem(GroupRecord.class, "uuid", member.getGroupId());
                if(groupRecord != null) {
                    int gid = groupRecord.getElementId();

                    // put replaces any set already built for this gid, so a member record
                    // overrides the device-group set when the ids match. For the same gid, the
                    // last member read wins.
                    grpElmList.put(gid, new HashSet());
                    for (int e : elms) {
                        grpElmList.get(gid).add(e);
                    }
                }
            }
        }

        byte[] mac = null;
        if (device.getExtraInfo() != null) {
            mac = ByteUtil.hexToBytes(device.getExtraInfo().getMdKey());
        }

        ILogR.D(logTag, "mLoaderDataCallback.onDeviceData",
                        device.getLabel(),device.getUuid(),
                        device.getMac(),
                      Arrays.toString(new int[]{eid,
                        device.getEid(),
                        device.getNwkAddrValue(),
                        devClass,
                        device.getDevSubType(),
                        device.getProtocolCtl(),
                        device.getManufacturer()}),
                        "\n",
                Arrays.toString(device.getElementIds()),
                elementClassMap,
                elementAttrMap,
                grpElmList,
                mac,
                Boolean.FALSE);

        // The int array order is hub eid, device eid, network address, type, subtype, protocol
        // control and manufacturer.
        syncDataHandler.syncDeviceData(device.getUuid(), device.getMac(), new int[]{eid,
                device.getEid(),
                device.getNwkAddrValue(),
                devClass,
                device.getDevSubType(),
                device.getProtocolCtl(),
                device.getManufacturer()}, device.getElementIds(),
                elementClassMap,
                elementAttrMap,
                grpElmList,
                mac,
                isLoad);
    }

    /**
     * Only logs; no sync data is cleared here.
     */
    @Override
    public void onLocalDeviceStopped(String cfgUri, int eid) {
        ILogR.D(logTag, "onLocalDeviceStopped", cfgUri, eid);
    }

    private final int[] pairBuffer = new int[2];
    private final int[] tripleBuffer = new int[3];
    private final int[] quadBuffer = new int[4];

    /**
     * Adds or replaces the paired entry under its mac, creating the extra info and map if absent,
     * then uploads it. The status callback reports the cloud result. A device record with eidDev
     * must exist, because dev is used without a null check. A null btlPaired reports false at
     * once.
     */
    @Override
    public void updateZbPairedToCloud(final int eidDev, final ZbPaired btlPaired, final SuccessStatus status) {
        if (btlPaired != null) {
            DeviceRecord dev = AppDao.getDao().getItem(DeviceRecord.class, "eid", eidDev);
            DeviceDetail extra = dev.getExtraInfo();
            if (extra == null) {
                extra = new DeviceDetail();
            }

            if (extra.getZbPaireds() == null) {
                extra.setZbPaireds(new HashMap<String, ZbPaired>());
            }

            extra.getZbPaireds().put(btlPaired.getMac(), btlPaired);

            cloudApi.updateDeviceExtra(dev.getUuid(), extra, new ResultCallback<DeviceRecord>() {

                @Override
                public void onResult(DeviceRecord t) {
                    status.onStatus(true);
                }

                @Override
                public void onError(int code, String message) {
                    ILogR.D(logTag, "updateDeviceExtra failure", code, message);
                    status.onStatus(false);
                }
            });
        }else {
            status.onStatus(false);
        }
    }

    /**
     * Returns null when the device or its pairing map is absent. A stored entry with no mac gets
     * its map key as mac, and that change is made to the stored entry itself.
     */
    @Override
    public Collection<ZbPaired> getZbPaired(int eidDev) {
        DeviceRecord dev = AppDao.getDao().getItem(DeviceRecord.class, "eid", eidDev);
        if (dev != null) {
            if (dev.getExtraInfo() == null || dev.getExtraInfo().getZbPaireds() == null) {
                ILogR.D(logTag, "getZbPaired:", new GsonJsonUtil().toJson(dev.getExtraInfo()));
                return null;
            }

            ArrayList<ZbPaired> list = new ArrayList<ZbPaired>();

            Set<Map.Entry<String, ZbPaired>> set = dev.getExtraInfo().getZbPaireds().entrySet();
            for (Map.Entry<String, ZbPaired> item : set) {
                ZbPaired f = item.getValue();
                if (f.getMac() == null) {
                    f.setMac(item.getKey());
                }

                list.add(f);
            }

            return list;
        }

        return null;
    }

    /**
     * Returns 0 when no device has this mac.
     */
    @Override
    public int getEidDevice(String mac) {
        DeviceRecord dev = AppDao.getDao().getItem(DeviceRecord.class, "mac", mac);
        if (dev != null) {
            return dev.getEid();
        }

        return 0;
    }

    /**
     * Returns null when no device has this mac.
     */
    @Override
    public String getDevId(String mac) {
        DeviceRecord dev = AppDao.getDao().getItem(DeviceRecord.class, "mac", mac);
        if (dev != null) {
            return dev.getUuid();
        }

        return null;
    }

    /**
     * id is matched against the uuid column, and null is returned when nothing matches.
     */
    @Override
    public String getDevLabel(String id) {
        DeviceRecord dev = AppDao.getDao().getItem(DeviceRecord.class, "uuid", id);
        if (dev != null) {
            return dev.getLabel();
        }

        return null;
    }
}
