/*
 * Decodes the bodies of device notification messages from a tagged byte stream into IR codes,
 * attribute maps, Wi-Fi device info, self-test results, smart-rule checks, element states and
 * sensor logs. Each public method reads tags in a fixed order through the inherited readers, so
 * the stream position after one field decides what the next read sees. Most loops read a tag and
 * stop once that read returns null, which ends a repeated group. Parsed values are matched against
 * stored objects through AppDao, written back with updateElementStates or insertOrReplace, and
 * reported through AppCallback, AckStatusCallback or SmartItemListener.
 */
package jalvelix;

import java.util.Arrays;
import java.util.HashMap;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmart;
import rogo.iot.module.utils.ByteUtil;

public class MsgBlockNotifyReader extends MsgBlockReader {
    private final String LOG_TAG = "MsgBlockNotifyReader";

    public IrCodeData readIrCodeData() {
        // The IR protocol value comes first, then the raw IR bytes follow in a tag 9 field; fewer
        // than two bytes yields null.
        int irp = getUShort34();
        ILogR.D(LOG_TAG, "readNotifyIrDataLearned", String.format("%02x", peekTag()));
        byte[] ird = readTag9Bytes();
        if (ird == null || ird.length < 2) return null;
        ILogR.D(LOG_TAG, "readNotifyIrDataLearned : irp", irp, "ird", Arrays.toString(ird));

        // Bytes are packed two per value, rounding up, so a 5-byte payload gives 3 values.
        int[] irds = new int[ird.length % 2 == 0 ? ird.length / 2 : ((ird.length / 2) + 1)];
        int start = 0;
        int j = 0;
        // With an odd length the first byte becomes a value on its own with a zero high byte, and
        // the rest pair up; for bytes {a,b,c} the result is [getUShort(0,a), getUShort(b,c)].
        if (ird.length % 2 != 0) {
            irds[j++] = ByteUtil.getUShort((byte) 0, ird[0]);
            start = 1;
        }
        for (int i = start; i < ird.length; i += 2) {
            ILogR.D(LOG_TAG, "readNotifyIrDataLearned : i= ", i);
            if (i + 1 >= ird.length) {
                irds[j] = ByteUtil.getUShort((byte) 0, ird[i]);
                ILogR.D(LOG_TAG, "readNotifyIrDataLearned 1: i= ", ird[i]);
            } else {
                irds[j] = ByteUtil.getUShort(ird[i], ird[i + 1]);
                ILogR.D(LOG_TAG, "readNotifyIrDataLearned : i= ", ird[i], " i+1= ", ird[i + 1]);
            }
            ILogR.D(LOG_TAG, "readNotifyIrDataLearned : ird", irds[j]);
            j++;
        }
        ILogR.D(LOG_TAG, "readNotifyIrDataLearned : ReplyLearnIrAck: ", Arrays.toString(irds));
        return new IrCodeData(irp, irds);
    }

    /**
     * Collects repeated tag 136 groups into a map from attribute id to its values, but only when
     * the element id names a stored object state; otherwise it returns null.
     */
    public ElementAttrsValue readElementAttrs() {
        int eid = readEid();
        ILogR.D(LOG_TAG, "");
        IoTObjState state = AppDao.getObjState(eid);
        if (state != null) {
            HashMap<Integer, int[]> values = new HashMap<>();

            byte peek = peekTag();
            while (peek == (byte) 136) {
                skipTag();
                int utin = readUByteLen();
                // The length counts bytes including the 2-byte attribute id, so a length of 6
                // gives one id and (6-2)/2 = 2 values; lengths below 2 give no values. A repeated
                // attribute id replaces the earlier entry.
                int valuesLen = Math.max(0, (utin - 2) / 2);
                int elementAttr = readUShortLen();
                int[] value = new int[valuesLen];
                for (int i = 0; i < valuesLen; i++) {
                    value[i] = readUShortLen();
                }
                values.put(elementAttr, value);
                peek = peekTag();
            }
            return new ElementAttrsValue(values);
        } else {
            ILogR.D(LOG_TAG, "not foud objstate of ", eid);
            return null;
        }
    }

    /**
     * The four fields must be read in this order: tag 1 name, a string of any tag for the uuid,
     * tag 2 location, then the type.
     */
    public WifiDeviceInfo readWifiDevice() {
        WifiDeviceInfo dr = new WifiDeviceInfo();
        String name = readTag1Str();
        String uuid = readTagAnyStr();
        String location = readTag2Str();
        int type = getUShort34();
        // The name is stored lower-cased.
        dr.setName(name.toLowerCase());
        dr.setUuid(uuid);
        dr.setLocation(location);
        dr.setType(type);
        return dr;
    }

    /**
     * Groups self-test attribute values by object-state uuid, so several elements of one object
     * share one result, and the flag is set before any data is read.
     */
    public SelfTestResultMap readSelfTestResults() {
        SelfTestResultMap map = new SelfTestResultMap();
        map.setFlag(true);
        HashMap<String, IoTSelfTestResult> results = new HashMap<>();
        int[] eidElm = readTag65Ints();
        while (eidElm != null) {
            String objstateUuid = AppDao.getObjStateUuid(eidElm[0]);
            IoTSelfTestResult selfTestResult = results.get(objstateUuid);
            // When the element id has no known uuid, the following tag 128 values are still read
            // so the stream stays aligned, but they are dropped.
            if (selfTestResult == null && objstateUuid != null) {
                selfTestResult = new IoTSelfTestResult();
                results.put(objstateUuid, selfTestResult);
            }
            int elementId = eidElm[1];

            int[] attrValue = readTag128Ints();
            while (attrValue != null) {
                if (selfTestResult != null)
                    selfTestResult.addAttrValue(elementId, attrValue);
                attrValue = readTag128Ints();
            }

            eidElm = readTag65Ints();
        }
        map.setResults(results);
        return map;
    }

    /**
     * Serializes the loop in readParams; the other synchronized methods lock the reader instance
     * instead.
     */
    private Object lock = new Object();

    /**
     * Compares the smart's command (tag 71) and trigger (tag 72) items with the stored ones
     * and reports missing (0) or differing (1) items to the listener.
     */
    public void readParams(SmartItemListener listener) {
        // Returns without reading further when no stored smart matches the smart id.
        int smid = getUShort34();
        IoTSmart smartEntity = AppDao.getDao().getItem(SmartEntity.class, IoTSmart.class, "smid", smid);
        if (smartEntity == null)
            return;
        String memId = smartEntity.getUuid();
        synchronized (lock) {

            while (true) {

                // The loop ends at the first tag other than 71 or 72, and that tag byte has
                // already been consumed by this read.
                byte tag = readUnsignedByte();
                if (tag != (byte) 71 && tag != (byte) 72) return;

                boolean effective = tag == (byte) 71;

                // The length byte is halved to give the number of ints to read.
                int utfLen = readUByteLen() / 2;

                int[] eidElms = readInts(utfLen);
                if (eidElms == null) return;
                // Entries too short for their kind (2 ints for a command, 4 for a trigger) are
                // skipped after being read, so the next tag is still found.
                if (eidElms.length < (effective ? 2 : 4)) continue;

                String objStateUuid = AppDao.getObjStateUuid(eidElms[0]);
                if (memId == null && objStateUuid == null) continue;

                if (effective) {
                    int memeId = eidElms[1];
                    SmartCmdEntity entity = AppDao.getDao().getItem(SmartCmdEntity.class, DbKeyNames.SMART_TARGET_PK, memId, objStateUuid);
                    // A null entity is passed on together with result 0; result 1 means the stored
                    // cfm differs from the received id, and a matching entry causes no callback.
                    if (entity == null) {
                        listener.onCfItemResult(entity, smid, eidElms, 0);
                        continue;
                    }
                    if (entity.getCfm() != memeId) {
                        listener.onCfItemResult(entity, smid, eidElms, 1);
                    }
                } else {
                    int preCondId = eidElms[1];
                    int preCondAttr2 = eidElms[2];
                    int uuidCodeTrigger = eidElms[3];

                    SmartTriggerEntity entity = AppDao.getDao().getItem(SmartTriggerEntity.class, DbKeyNames.SMART_DEV_PK, memId, objStateUuid);
                    if (entity == null) {
                        listener.onChItemResult(entity, smid, eidElms, 0);
                        continue;
                    }
                    // For triggers the fourth int, not the second, is compared with the stored
                    // cfm.
                    if (entity.getCfm() != uuidCodeTrigger) {
                        listener.onChItemResult(entity, smid, eidElms, 1);
                    }
                }
            }
        }
    }

    GsonJsonUtil json = new GsonJsonUtil();

    public void readNotifyStateEvent(AppCallback callback) {
        // When the message does not start with a tag 65 group, three header strings are read first
        // and the group is looked for again.
        int[] eidElm = readTag65Ints();
        if (eidElm == null) {
            // skip the leading header strings
            readTag1Str();
            readTagAnyStr();
            readTag1Str();
            eidElm = readTag65Ints();
        }
        ILogR.D(LOG_TAG, "readNotifyStateEventValue2:eidElm", Arrays.toString(eidElm));
        while (eidElm != null) {
            IoTObjState state = AppDao.getObjState(eidElm[0]);
            // For an unknown object its tag 128 attribute values are read and discarded before
            // moving to the next group.
            if (state == null) {
                while (readTag128Ints() != null) ;
                eidElm = readTag65Ints();
                continue;
            }
            int[] attrState = readTag128Ints();
            ILogR.D(LOG_TAG, "readNotifyStateEventValue2:blockType: ", new GsonJsonUtil().toJson(state));
            while (attrState != null) {
                ILogR.D(LOG_TAG, "readNotifyStateEventValue2: attrState", Arrays.toString(attrState));
                {
                    IoTElmStateBlock stateBlock = state.getElementState(eidElm[1]);
                    // Each attribute array is stored under its first int, the attribute id.
                    stateBlock.getStatesNotNull().put(attrState[0], attrState);
                    // Receiving attribute 30 drops any stored attributes 28 and 29 from the block.
                    if (attrState[0] == 30) // as StateCodec.putStatesWithFlag
                        stateBlock.getStates().keySet().removeAll(Arrays.asList(28, 29));
                }
                callback.onStateArray(state.getId(), eidElm[1], attrState);
                ILogR.D(LOG_TAG, Arrays.toString(eidElm), "stateEvt", Arrays.toString(attrState));
                attrState = readTag128Ints();
            }
            ILogR.D(LOG_TAG, "readNotifyStateEventValue2updated", new GsonJsonUtil().toJson(state));
            // After all attributes of the group are applied, the whole state is persisted and the
            // callback is given the object's id.
            AppDao.updateElementStates(eidElm[0], state);
            callback.onDeviceRemoved(state.getId());
            eidElm = readTag65Ints();
        }

    }

    /**
     * Reads nothing from the stream and only logs.
     */
    public synchronized void readStateReportDeprecated() {
        ILogR.D(LOG_TAG, "readStateReportDeprecated");
    }

    /**
     * Has two phases: first the state groups are applied to stored states, then tag 135 report
     * options ask for current stored values to be sent back through the callback.
     */
    public synchronized void readStateReport(AppCallback callback) {
        ILogR.D(LOG_TAG, "readStateReport");
        String userId = readTag1Str();
        // A missing tag 1 user id ends the method before anything else is read.
        if (userId == null) return;
        String memUuid = readTagAnyStr();
        String uuidTo = readTag1Str();

        int[] eidElm = readTag65Ints();
        while (eidElm != null) {
            IoTObjState state = AppDao.getObjState(eidElm[0]);
            IoTElmStateBlock stateBlock = null;
            // For an unknown object the block stays null, and its values are still read so the
            // next group lines up.
            if (state != null) stateBlock = state.getElementState(eidElm[1]);
            int[] attrState = readTag128Ints();
            while (attrState != null) {
                ILogR.D(LOG_TAG, Arrays.toString(eidElm), "readStateReport:attrValue", Arrays.toString(attrState));
                StateCodec.putStatesWithFlag(stateBlock, attrState, false);
                attrState = readTag128Ints();
            }

            if (state != null)
                AppDao.updateElementStates(eidElm[0], state);

            // Every state group is followed by a member uuid and a target string, which must be
            // read before the next tag 65.
            memUuid = readTagAnyStr();
            uuidTo = readTag1Str();
            eidElm = readTag65Ints();
        }

        byte[] attrReportOption = readTag135Bytes();
        while (attrReportOption != null) {
            ILogR.D(LOG_TAG, "readStateReport:attrReportOption", Arrays.toString(attrReportOption));
            // Option bytes from index 3 on are checked; each 0x20 byte means a tag 64 int and a
            // tag 2 string follow and must be read.
            for (int i = 3; i < attrReportOption.length; i++) {
                byte kind = attrReportOption[i];
                switch (kind) {
                    case (byte) 0x20:
                        ILogR.D(LOG_TAG, "readStateReport:hasReportGoogle");
                        readTag64Int();
                        readTag2Str();
                        break;
                    default:
                        break;
                }
            }

            int eid = readEid();
            // An element id of 0 ends the list of objects for this option block.
            while (eid != 0) {
                IoTObjState state = AppDao.getObjState(eid);
                int[] idelmReport = readTag132Ints();
                while (idelmReport != null) {
                    int elementId = idelmReport[0];
                    if (state != null) {
                        IoTElmStateBlock stateList = state.getElementState(elementId);
                        if (stateList != null) {
                            // Index 0 holds the element id and index 1 is not used, so status ids
                            // start at index 2; ids with no stored value are skipped.
                            for (int i = 2; i < idelmReport.length; i++) {
                                int statusId = idelmReport[i];
                                int[] stateValue = stateList.getStatesNotNull().get(statusId);
                                if (stateValue != null) {
                                    ILogR.D(LOG_TAG, "readStateReport:IdelmReport", state.getId(), elementId, Arrays.toString(stateValue));
                                    callback.onStateArray(state.getId(), idelmReport[0], stateValue);
                                }
                            }
                        }
                    }
                    idelmReport = readTag132Ints();
                }
                eid = readEid();
            }
            attrReportOption = readTag135Bytes();
        }
    }

    /**
     * Applies state groups for known objects, reads and discards those of unknown ones, and
     * reports success to the ack callback at the end if one is given.
     */
    public synchronized void setStateReport(AppCallback callback, AckStatusCallback ack) {
        String userId = readTag1Str();
        String devId = readTag1Str();

        boolean isClearInfoAccessoryUsbDevice = true;
        int[] eidElm = readTag65Ints();
        while (eidElm != null) {
            IoTObjState state = AppDao.getObjState(eidElm[0]);
            if (state != null) {
                // The flag is reset for each known object, so the old accessory info is cleared at
                // most once per object group, on the first of the five accessory attributes.
                isClearInfoAccessoryUsbDevice = true;
                IoTElmStateBlock stateBlock = state.getElementState(eidElm[1]);
                int[] attrState = readTag128Ints();
                while (attrState != null) {
                    // accessory USB device attributes: clear the old accessory info once per device
                    switch (attrState[0]) {
                        case 46080:
                        case 46081:
                        case 46082:
                        case 46083:
                        case 46095:
                            if (isClearInfoAccessoryUsbDevice) {
                                ILogR.D(LOG_TAG, "clearInfoAccessoryUsbDevice");
                                isClearInfoAccessoryUsbDevice = false;
                                stateBlock.clearInfoAccessoryUsbDevice();
                            }
                            break;
                        default:
                            break;
                    }
                    StateCodec.putStatesWithFlag(stateBlock, attrState, false);
                    attrState = readTag128Ints();
                }
                ILogR.D(LOG_TAG, "syncNotifyStateDeviceEid:broadcast",
                        new GsonJsonUtil().toJson(state));

                AppDao.updateElementStates(eidElm[0], state);
                callback.onDeviceRemoved(state.getId());
            } else {
                ILogR.D(LOG_TAG, "devId", devId, Arrays.toString(eidElm));
                int[] attrState = readTag128Ints();
                while (attrState != null) {
                    ILogR.D(LOG_TAG, "attrState", Arrays.toString(attrState));
                    attrState = readTag128Ints();
                }
            }

            // A device id string follows each group and comes before the next tag 65.
            devId = readTag1Str();
            eidElm = readTag65Ints();
        }

        if (ack != null) {
            int ackid = ack.getAckId();
            ack.onStatus(ackid, IoTAckStatus.RepliedStatusSuccess, 0);
        }
    }

    /**
     * Stores one header sensor record and then a counted list of timestamped sensor records for a
     * known device, and finally notifies the callback.
     */
    public synchronized void readSensorData(AppCallback callback) {
        int[] order = readTag141Ints();
        // The tag 141 header must hold exactly 7 ints: element id, element, attribute, year, day,
        // cp and pp.
        if (order == null || order.length != 7) return;

        int elmId = order[0];
        DeviceRecord dr = AppDao.getDao()
                .getItem(DeviceRecord.class, "eid", elmId);
        if (dr == null) return;

        // The header record is keyed by the element and attribute combined, stored with attribute
        // 0, and only its cp and pp are updated when it already exists.
        long sidps = ByteUtil.combineShortToInt(order[1], order[2]);
        LogSensorRecord sr = AppDao.getDao().getItem(LogSensorRecord.class,
                DbKeyNames.DEV_SORT_PK, dr.getUuid(), sidps);
        if (sr == null) {
            sr = new LogSensorRecord(dr.getUuid(), sidps);
            sr.setElm(order[1]);
        }
        sr.setAttr(0);
        sr.setCp(order[5]);
        sr.setPp(order[6]);
        AppDao.getDao().insertOrReplace(sr);

        int count = getUShort34();
        for (int i = 0; i < count; i++) {
            byte[] srecord = readTag142Bytes();
            int[] data = readTag143Ints();
            // Both fields are read before the check, so a record with missing data or fewer than 8
            // bytes is skipped without losing stream position.
            if (data == null || srecord == null || srecord.length < 8) continue;
            long ts_sidps = ByteUtil.bytesToULong(srecord);
            // Bytes 4-5 and 6-7 of the record hold its cp and pp.
            int cp = ByteUtil.getUShort(srecord[4], srecord[5]);
            int pp = ByteUtil.getUShort(srecord[6], srecord[7]);
            sr = new LogSensorRecord(dr.getUuid(), ts_sidps);
            sr.setElm(order[1]);
            sr.setAttr(order[2]);
            sr.setCp(cp);
            sr.setPp(pp);
            sr.setYear(order[3]);
            sr.setDay(order[4]);
            sr.setData(data);
            ILogR.D(LOG_TAG, "rogoSensorData", Arrays.toString(sr.getData()));
            AppDao.getDao().insertOrReplace(sr);
        }
        callback.onLogSensorUpdated(dr.getUuid(), order[1], order[2]);
    }

    /**
     * Receives the outcome of readParams: result 0 means no stored item matched and the entity is
     * null, and 1 means the stored item's cfm differs from the received value.
     */
    public static interface SmartItemListener {
        void onCfItemResult(SmartCmdEntity smartCmdEntity, int smartId, int[] eidElm, int result);

        void onChItemResult(SmartTriggerEntity smartTrigger, int smartId, int[] eidElm, int result);
    }
}
