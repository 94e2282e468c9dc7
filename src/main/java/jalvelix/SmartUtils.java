/*
 * Checks whether a smart rule may be saved without clashing with rules already stored, and
 * rebuilds SDK smart objects from stored trigger rows. Every check reads the trigger rows of a
 * device through AppDao and skips rows that belong to the smart being checked, so a rule never
 * clashes with itself. Trigger rows are looked up by smart id plus an index through
 * DbKeyNames.SMART_TYPE_PK: index 0 holds the single or owner trigger, and index 1 holds a stair
 * switch's second trigger. The build methods copy a row's fields into a new SDK object, and
 * canAddReverseOnOff reuses one of them to rebuild each sibling it compares against.
 */
package jalvelix;

import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTReverseOnOff;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartMotionNotDetected;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartNotification;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartStairSwitch;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartTrigger;

public class SmartUtils {
    private final static String TAG = "SmartUtils";

    // Returns 1 if the owner element already belongs to another stair switch, 2 if the ext element does, else 0
    public static int findStairSwitchConflict(IoTSmartStairSwitch smart){
        // The owner side is scanned first, so when both elements are taken the result is 1; each
        // row of the owner device is matched on the owner element only.
        Collection<SmartTriggerEntity> triggerEntityList = AppDao.getDao().getItems(SmartTriggerEntity.class, "devId", smart.getDevIdOwner());
        for(SmartTriggerEntity triggerEntity : triggerEntityList){
            if(triggerEntity.getElm() == smart.getElmOwner()){
                int[] cfg = triggerEntity.getValue();
                // A row counts as a stair switch trigger only when its value has exactly two
                // entries and the first is 313; rows with the same smart id are skipped, so a
                // stored switch never conflicts with itself.
                if(cfg != null && cfg.length == 2 && cfg[0] == 313) {
                    if(!smart.getSmartId().equals(triggerEntity.getSmartId())){
                        return 1;
                    }
                }
            }
        }
        // The same scan is repeated for the ext device and element; finishing both scans without a
        // match returns 0.
        triggerEntityList = AppDao.getDao().getItems(SmartTriggerEntity.class, "devId", smart.getDevIdExt());
        for(SmartTriggerEntity triggerEntity : triggerEntityList){
            if(triggerEntity.getElm() == smart.getElmExt()){
                int[] cfg = triggerEntity.getValue();
                if(cfg != null && cfg.length == 2 && cfg[0] == 313) {
                    if(!smart.getSmartId().equals(triggerEntity.getSmartId())){
                        return 2;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Returns false as soon as any schedule of this smart has exactly the same app time, and true
     * otherwise, including when no schedules are stored; only equal times clash, so 600 and 601 do
     * not.
     */
    public static boolean isTimeSlotFree(String smartId, int newTime){
        Collection<SmartScheduleEntity> schedules = AppDao.getDao().getItems(SmartScheduleEntity.class, "ownerId", smartId);
        for (SmartScheduleEntity schedule : schedules) {
            if(schedule.getAppTime() == newTime){
                return false;
            }
        }
        return true;
    }

    /**
     * Allows at most one notification rule per device element. For each trigger row on the device
     * it loads the owning smart, and a row whose smart has type 2, subtype 65 and the same
     * element, but a different smart id, blocks the add. One smart lookup is made per row, so the
     * cost grows with the device's trigger count.
     */
    public static boolean canAddNotification(IoTSmartNotification smart){
        Collection<SmartTriggerEntity> triggerEntityList = AppDao.getDao().getItems(SmartTriggerEntity.class, "devId", smart.getDevId());
        for(SmartTriggerEntity triggerEntity: triggerEntityList){
            SmartEntity smartEntity = AppDao.getDao().getItem(SmartEntity.class, "uuid", triggerEntity.getSmartId());
            if(smartEntity != null && smartEntity.getType() == 2 && smartEntity.getSubType() == 65 &&
                    triggerEntity.getElm() == smart.getElm()){
                if(!smart.getSmartId().equals(triggerEntity.getSmartId())){
                    ILogR.D(TAG, "found smart notification on this device");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same rule as canAddNotification with subtype 67 in place of 65; the debug message is shared
     * with it.
     */
    public static boolean canAddMotionNotDetected(IoTSmartMotionNotDetected smart){
        Collection<SmartTriggerEntity> triggerEntityList = AppDao.getDao().getItems(SmartTriggerEntity.class, "devId", smart.getDevId());
        for(SmartTriggerEntity triggerEntity: triggerEntityList){
            SmartEntity smartEntity = AppDao.getDao().getItem(SmartEntity.class, "uuid", triggerEntity.getSmartId());
            if(smartEntity != null && smartEntity.getType() == 2 && smartEntity.getSubType() == 67 &&
                    triggerEntity.getElm() == smart.getElm()){
                if(!smart.getSmartId().equals(triggerEntity.getSmartId())){
                    ILogR.D(TAG, "found smart notification on this device");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Looks for other rules of type 2 and subtype 70 on the same device element and rebuilds each
     * as a sibling; unlike the other checks, a sibling blocks the add only on one of three
     * clashes, tested in order.
     */
    public static boolean canAddReverseOnOff(IoTReverseOnOff smart){
        Collection<SmartTriggerEntity> triggerEntityList = AppDao.getDao().getItems(SmartTriggerEntity.class, "devId", smart.getDevId());
        for(SmartTriggerEntity triggerEntity: triggerEntityList){
            SmartEntity smartEntity = AppDao.getDao().getItem(SmartEntity.class, "uuid", triggerEntity.getSmartId());
            if(smartEntity != null && smartEntity.getType() == 2 && smartEntity.getSubType() == 70 &&
                    triggerEntity.getElm() == smart.getElm()){
                if(!smart.getSmartId().equals(triggerEntity.getSmartId())){
                    IoTReverseOnOff sibling = buildSmartReverseOnOff(triggerEntity.getSmartId(), triggerEntity);
                    // First clash: both rules react to the same event, held in the second value
                    // entry, so each value needs at least two entries.
                    if(sibling != null && sibling.getValue()[1] == smart.getValue()[1]){
                        ILogR.D(TAG, "Detect other IoTSmartSelfReverse has same event");
                        return false;
                    }else if(sibling != null && (sibling.getTimeJob() == null || sibling.getTimeJob().length == 0 || smart.getTimeJob() == null || smart.getTimeJob().length == 0)){
                        ILogR.D(TAG, "Detect other IoTSmartSelfReverse or this one has no time job");
                        return false;
                    }else if(sibling != null && (isBetween(smart.getTimeJob()[0], sibling.getTimeJob()[0], sibling.getTimeJob()[1]) || isBetween(smart.getTimeJob()[1], sibling.getTimeJob()[0], sibling.getTimeJob()[1])
                            || isBetween(sibling.getTimeJob()[0], smart.getTimeJob()[0], smart.getTimeJob()[1]))){
                        ILogR.D(TAG, "Detect other IoTSmartSelfReverse has time job conflict with current");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Inclusive and independent of order, so a window may be given as [end, start]: isBetween(5,
     * 9, 3) is true, and so is isBetween(3, 3, 9).
     */
    private static boolean isBetween(int value, int lower, int upper){
        return (value >= lower && value <= upper) || (value >= upper && value <= lower);
    }

    /**
     * A null trigger leaves the caller's flag unchanged; otherwise the trigger is rejected when
     * its value is empty or its condition is 0, and accepted in every other case.
     */
    public static boolean isTriggerEffective(IoTSmartTrigger trigger, boolean effective) {
        if (trigger == null)
            return effective;
        if (trigger.getValue() == null || trigger.getValue().length == 0)
            return false;
        if (trigger.getCondition() == 0)
            return false;
        int[] extValue = trigger.getValueExt();
        if (extValue != null) {
            // The ext check applies only when both elements are nonzero. A trigger whose ext
            // element equals its own element, and whose ext value starts with the same number as
            // its value, compares an element with itself and is rejected: elm 3, elmExt 3, value
            // [1, ...] and valueExt [1, ...] give false.
            if (trigger.getElm() != 0 && trigger.getElmExt() != 0) {
                if (extValue[0] == trigger.getValue()[0] &&
                        trigger.getElmExt() == trigger.getElm())
                    return false;
            }
        }
        return true;
    }

    /**
     * Reads the index 0 trigger row of the smart and hands it to buildSmartNotification; returns
     * null when no such row is stored.
     */
    public static IoTSmartNotification getSmartNotification(String smartId){
        ILogR.D(TAG, "getSmartFeatureNotification", smartId);
        SmartTriggerEntity triggerEntity =
                AppDao.getDao().getItem(SmartTriggerEntity.class, DbKeyNames.SMART_TYPE_PK,
                        smartId, 0);
        if (triggerEntity != null) {
            return buildSmartNotification(smartId, triggerEntity);
        }
        ILogR.D(TAG, "getSmartFeatureNotification not found");
        return null;
    }

    /**
     * Copies condition, value, element, device and time job from the row. The minimum time is set
     * only from a time config with exactly two entries, taken from the second one, and is
     * otherwise left at the object's default; a null row gives null.
     */
    public static IoTSmartNotification buildSmartNotification(String smartId, SmartTriggerEntity triggerEntity) {
        ILogR.D(TAG, "getSmartFeatureNotification", smartId);
        if (triggerEntity != null) {
            IoTSmartNotification smart = new IoTSmartNotification();
            smart.setCondition(triggerEntity.getCondition());
            smart.setValue(triggerEntity.getValue());
            smart.setSmartId(smartId);
            smart.setElm(triggerEntity.getElm());
            smart.setDevId(triggerEntity.getDevId());
            int[] timeCfg = triggerEntity.getTimeCfg();
            if (timeCfg != null && timeCfg.length == 2) {
                smart.setMinTime(timeCfg[1]);
            }
            smart.setTimeJob(triggerEntity.getTimeJob());
            return smart;
        }
        ILogR.D(TAG, "getSmartFeatureNotification not found");
        return null;
    }

    /**
     * Always returns a new object carrying the smart id, even when neither row exists. The owner
     * side comes from the index 0 row and the ext side from the index 1 row, and a missing row
     * leaves its side unset.
     */
    public static IoTSmartStairSwitch getSmartStairSwitch(String smartId){
        SmartTriggerEntity ownerTrigger =
                AppDao.getDao().getItem(SmartTriggerEntity.class, DbKeyNames.SMART_TYPE_PK,
                        smartId, 0);
        SmartTriggerEntity extTrigger =
                AppDao.getDao().getItem(SmartTriggerEntity.class, DbKeyNames.SMART_TYPE_PK,
                        smartId, 1);
        IoTSmartStairSwitch smart = new IoTSmartStairSwitch();
        if(ownerTrigger != null) {
            smart.setDevIdOwner(ownerTrigger.getDevId());
            smart.setElmOwner(ownerTrigger.getElm());
        }
        if(extTrigger != null){
            smart.setDevIdExt(extTrigger.getDevId());
            smart.setElmExt(extTrigger.getElm());
        }
        smart.setSmartId(smartId);
        return smart;
    }

    /**
     * Motion counterpart of getSmartNotification, reading the index 0 row and returning null when
     * it is absent.
     */
    public static IoTSmartMotionNotDetected getSmartMotionNotDetected(String smartId){
        ILogR.D(TAG, "getSmartFeatureNotification", smartId);
        SmartTriggerEntity triggerEntity =
                AppDao.getDao().getItem(SmartTriggerEntity.class, DbKeyNames.SMART_TYPE_PK,
                        smartId, 0);
        if (triggerEntity != null) {
            return buildSmartMotionNotDetected(smartId, triggerEntity);
        }
        ILogR.D(TAG, "getSmartFeatureNotification not found");
        return null;
    }

    /**
     * Same field copy as buildSmartNotification, but into a motion-not-detected object; the second
     * entry of a two-entry time config becomes the minimum time.
     */
    public static IoTSmartMotionNotDetected buildSmartMotionNotDetected(String smartId, SmartTriggerEntity triggerEntity) {
        ILogR.D(TAG, "getSmartFeatureNotification", smartId);
        if (triggerEntity != null) {
            IoTSmartMotionNotDetected smart = new IoTSmartMotionNotDetected();
            smart.setCondition(triggerEntity.getCondition());
            smart.setValue(triggerEntity.getValue());
            smart.setSmartId(smartId);
            smart.setElm(triggerEntity.getElm());
            smart.setDevId(triggerEntity.getDevId());
            int[] timeCfg = triggerEntity.getTimeCfg();
            if (timeCfg != null && timeCfg.length == 2) {
                smart.setMinTime(timeCfg[1]);
            }
            smart.setTimeJob(triggerEntity.getTimeJob());
            return smart;
        }
        ILogR.D(TAG, "getSmartFeatureNotification not found");
        return null;
    }

    /**
     * Reads the index 0 row of the smart and rebuilds it through buildSmartReverseOnOff; returns
     * null when no row is stored.
     */
    public static IoTReverseOnOff getSmartReverseOnOff(String smartId){
        ILogR.D(TAG, "getSmartFeatureSelfReverse", smartId);
        SmartTriggerEntity triggerEntity =
                AppDao.getDao().getItem(SmartTriggerEntity.class, DbKeyNames.SMART_TYPE_PK,
                        smartId, 0);
        if (triggerEntity != null) {
            return buildSmartReverseOnOff(smartId, triggerEntity);
        }
        ILogR.D(TAG, "getSmartFeatureSelfReverse not found");
        return null;
    }

    /**
     * Copies the row like the other builders, except that the second entry of a two-entry time
     * config becomes the waiting time instead of a minimum time; canAddReverseOnOff also calls
     * this to rebuild each sibling it compares against.
     */
    public static IoTReverseOnOff buildSmartReverseOnOff(String smartId, SmartTriggerEntity triggerEntity) {
        ILogR.D(TAG, "getSmartFeatureSelfReverse", smartId);
        if (triggerEntity != null) {
            IoTReverseOnOff smart = new IoTReverseOnOff();
            smart.setCondition(triggerEntity.getCondition());
            smart.setValue(triggerEntity.getValue());
            smart.setSmartId(smartId);
            smart.setElm(triggerEntity.getElm());
            smart.setDevId(triggerEntity.getDevId());
            int[] timeCfg = triggerEntity.getTimeCfg();
            if (timeCfg != null && timeCfg.length == 2) {
                smart.setWaitingTime(timeCfg[1]);
            }
            smart.setTimeJob(triggerEntity.getTimeJob());
            return smart;
        }
        ILogR.D(TAG, "getSmartFeatureSelfReverse not found");
        return null;
    }
}
