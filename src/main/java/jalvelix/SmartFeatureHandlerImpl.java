/*
 * Reads and changes home-automation smarts for the service's current location. Lookups go straight
 * to the local store through AppDao and return the IoT view types. Changes are checked here and
 * then handed to the injected service or its cloud session; on success most of them re-read the
 * stored record by uuid, so the caller gets the stored view rather than the raw result. Composite
 * operations chain callbacks: creating a schedule smart and then binding its schedule, deleting
 * the new smart if binding fails, or binding two stair-switch triggers one after the other. Failed
 * checks go to the callback, mostly with code -1, and nothing is sent.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTReverseOnOff;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmart;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartAirConditioner;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartCmd;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartMotionNotDetected;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartNotification;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartSchedule;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartStairSwitch;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartTrigger;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;
import rogo.iot.module.rogocore.sdk.handler.SmartFeatureHandler;

public class SmartFeatureHandlerImpl implements SmartFeatureHandler {
    /**
     * Tag passed to every ILogR.D call in this class.
     */
    private final String logTag = "SmartFeatureHandler";
    /**
     * Supplies the current location id, the cloud session and the bind, unbind and delete
     * operations; location scoping and writes all go through it.
     */
    private RogoSmartService manager;
    public SmartFeatureHandlerImpl(RogoSmartService manager) {
        this.manager = manager;
    }

    /**
     * Looks up one smart by uuid in the local store, without a location filter; get, the create
     * and rename callbacks and findSmartByTime all use it.
     */
    public IoTSmart getSmartByUuid(String uuid) {
        return AppDao.getDao().getItem(SmartEntity.class, IoTSmart.class, "uuid", uuid);
    }

    @Override
    public Collection<IoTSmart> getAll() {
        ILogR.D(logTag, "getAll");
        // Only smarts whose locId equals the service's current location are returned, so what this
        // method and getAllAutomationFeature see follows the service's location.
        return AppDao.getDao().getItems(SmartEntity.class, IoTSmart.class, "locId", manager.getLocationId());
    }

    @Override
    public Collection<IoTSmart> getSmartByType(int type) {
        // Uses the composite type-and-location key, so both the type and the current location must
        // match.
        Collection<IoTSmart> smarts = AppDao.getDao().getItems(SmartEntity.class, IoTSmart.class, DbKeyNames.TYPE_LOC_PK, type, manager.getLocationId());
        ILogR.D(logTag, "getSmartByType", type, smarts.size());
        GsonJsonUtil gsonJsonUtil = new GsonJsonUtil();
        // Serialises every match to JSON only for the debug log; the collection is returned as
        // read.
        for (IoTSmart smart : smarts) {
            ILogR.D(logTag, "getSmart", gsonJsonUtil.toJson(smart));
        }
        return smarts;
    }

    @Override
    public Collection<IoTSmart> getSmartByOwner(String ownerId) {
        // Unlike getAll, this lookup is not limited to the current location.
        return AppDao.getDao().getItems(SmartEntity.class, IoTSmart.class, "ownerId", ownerId);
    }


    /**
     * Finds a smart that has exactly one schedule at the given local time and weekdays. Matching
     * schedules are counted per owner smart, and the first owner in the map whose count is 1 is
     * loaded; null comes back when nothing matches or every matching owner has two or more
     * matches.
     */
    @Override
    public IoTSmart findSmartByTime(int hour, int minute, int[] weekdays) {
        IoTSmart smartFound = null;
        // Minutes since midnight, the unit schedules store as app time; for example 7:30 gives
        // 7*60+30 = 450.
        int timeApp = hour * 60 + minute;
        // Key joining the minutes and the weekday array text; 450 with {1, 3} gives "450[1, 3]". A
        // schedule matches only with the same weekdays in the same order, since {3, 1} prints
        // differently.
        final String appTimeToString = timeApp + Arrays.toString(weekdays);
        Map<String, Integer> uuidCountMap = new HashMap<>();
        // Only schedules of the current location are considered.
        Collection<IoTSmartSchedule> scheduleList = AppDao.getDao().getItems(SmartScheduleEntity.class, IoTSmartSchedule.class, "locationId", manager.getLocationId());
        for (IoTSmartSchedule schedule : scheduleList) {
            // The int comparison short-circuits the && and rules out most schedules before a key
            // string is built for them.
            if (schedule.getAppTime() == timeApp && appTimeToString.equals(schedule.getAppTime() + Arrays.toString(schedule.getAppWeekdays()))) {
                // Counts matches per owner smart; an owner with two schedules at 450 and {1, 3}
                // ends with a count of 2.
                int currentCount = 1;
                if (uuidCountMap.containsKey(schedule.getOwnerId())) {
                    currentCount = uuidCountMap.get(schedule.getOwnerId()) + 1;
                }
                uuidCountMap.put(schedule.getOwnerId(), currentCount);
            }
        }

        if (uuidCountMap.size() > 0) {
            for (Map.Entry<String, Integer> entry : uuidCountMap.entrySet()) {
                // HashMap iteration order is unspecified, so when several owners have a count of 1
                // which one is returned is not fixed.
                if (entry.getValue() == 1) {
                    smartFound = getSmartByUuid(entry.getKey());
                    break;
                }
            }
        }

        return smartFound;
    }


    /**
     * Returns the one schedule of the current location at the given time and weekdays, using the
     * same minutes-plus-weekdays key as findSmartByTime.
     */
    @Override
    public IoTSmartSchedule findSmartScheduleByTime(int hour, int minute, int[] weekdays) {
        IoTSmartSchedule smartScheduleFound = null;
        int timeApp = hour * 60 + minute;
        final String appTimeToString = timeApp + Arrays.toString(weekdays);
        List<IoTSmartSchedule> appList = new ArrayList<>();
        Collection<IoTSmartSchedule> scheduleList = AppDao.getDao().getItems(SmartScheduleEntity.class, IoTSmartSchedule.class, "locationId", manager.getLocationId());
        for (IoTSmartSchedule schedule : scheduleList) {
            if (schedule.getAppTime() == timeApp && appTimeToString.equals(schedule.getAppTime() + Arrays.toString(schedule.getAppWeekdays()))) {
                appList.add(schedule);
            }
        }
        // Exactly one match is required; two schedules both at 450 with {1, 3}, or none at all,
        // give null.
        if(appList.size() == 1){
            smartScheduleFound = appList.get(0);
        }
        return smartScheduleFound;
    }

    @Override
    public void activeSmart(String uuid) {
        // An unknown uuid is ignored with no callback or log; the null second argument is passed
        // to the service as is.
        SmartEntity smart = AppDao.getDao().getItem(SmartEntity.class, "uuid", uuid);
        if (smart != null) {
            manager.activateSmartInternal(smart, null);
        }
    }

    @Override
    public void requestCheckSync(String uuid) {
        // Loads the smart entity and passes it to the service's deactivateSmart; an unknown uuid
        // does nothing.
        SmartEntity smart = AppDao.getDao().getItem(SmartEntity.class, "uuid", uuid);
        if (smart != null) {
            manager.deactivateSmart(smart);
        }
    }

    @Override
    public void setSmartLabel(String uuid, String label, final RequestCallback<IoTSmart> callback) {
        // The entity in the result is not used; the smart is re-read by the captured uuid, so the
        // caller gets the locally stored view.
        manager.getCloudSession().renameSmart(uuid, label, new ResultCallback<SmartEntity>() {
            @Override
            public void onResult(SmartEntity result) {
                IoTSmart smart = getSmartByUuid(uuid);
                callback.onSuccess(smart);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onFailure(errorCode, errorMessage);
            }
        });
    }

    /**
     * Builds a new smart in the current location and sends it to the cloud session. No uuid is set
     * here, so the stored record can only be found after the cloud result arrives, using the uuid
     * that result carries.
     */
    @Override
    public void createSmart(String label, int type, int subType, String ownerId, final RequestCallback<IoTSmart> callback) {
        final SmartEntity smartEntity = new SmartEntity();
        smartEntity.setLabel(label);
        smartEntity.setType(type);
        smartEntity.setSubType(subType);
        smartEntity.setOwnerId(ownerId);
        // The location comes from the service at call time; callers cannot pick another one.
        smartEntity.setLocId(manager.getLocationId());

        manager.getCloudSession().addSmart(smartEntity, new ResultCallback<SmartEntity>() {
            @Override
            public void onResult(SmartEntity result) {
                IoTSmart smart = getSmartByUuid(result.getUuid());
                callback.onSuccess(smart);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onFailure(errorCode, errorMessage);
            }
        });
    }

    /**
     * Scenes are smarts of type 0 with the caller's subtype.
     */
    @Override
    public void createSmartScene(String label, int subType, String ownerId, RequestCallback<IoTSmart> callback) {
        createSmart(label, 0, subType, ownerId, callback);
    }

    /**
     * Automations are smarts of type 2 with the caller's subtype.
     */
    @Override
    public void createSmartAutomation(String label, int subType, int[] weekdays, String ownerId, final RequestCallback<IoTSmart> callback) {
        createSmart(label, 2, subType, ownerId, callback);
    }

    /**
     * Schedules are smarts of type 1 and subtype 0; bindSmartSchedule and reboundSmartSchedule
     * accept only this type.
     */
    @Override
    public void createSmartSchedule(String label, String ownerId, final RequestCallback<IoTSmart> callback) {
        createSmart(label, 1, 0, ownerId, callback);
    }

    /**
     * Three steps: create a type-1 smart, bind a schedule carrying the commands to it, and if
     * binding fails delete that smart again so it is not left without a schedule. Every failure
     * reaches the caller as code -1 with a fixed message; the codes and messages of the inner
     * calls are not passed on.
     */
    @Override
    public void createSmartDeviceSchedule(final String label, final String ownerId, final int hour, final int minute, final int[] weekdays, final HashMap<Integer, int[]> commands, final RequestCallback<IoTSmartSchedule> callback) {
        ILogR.D(logTag, "create Smart", hour, minute, label, ownerId);
        createSmartSchedule(label, ownerId, new RequestCallback<IoTSmart>() {
            @Override
            public void onSuccess(IoTSmart result) {
                ILogR.D(logTag, "create Smart success");
                // Same minutes-of-day encoding as findSmartByTime; 18:05 gives 1085. No 0 to 1439
                // range check is made on this path.
                final int time = hour * 60 + minute;
                // The create callback delivers only the IoT view, so the entity the service needs
                // is read back by uuid.
                final SmartEntity entity =AppDao.getDao().getItem(SmartEntity.class, "uuid", result.getUuid());
                manager.bindSmartSchedule(entity, time, weekdays, ownerId, commands, new ResultCallback<SmartScheduleEntity>() {
                    @Override
                    public void onResult(SmartScheduleEntity result) {
                        ILogR.D(logTag, "bindSmartDeviceSchedule success");
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        ILogR.D(logTag, "bindSmartDeviceSchedule failure");
                        // Undoes the smart created above; the caller gets the same failure whether
                        // this delete succeeds or fails.
                        manager.getCloudSession().deleteSmart(entity, new ResultCallback<SmartEntity>() {
                            @Override
                            public void onResult(SmartEntity result) {
                                callback.onFailure(-1, "create smart schedule failure");
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onFailure(-1, "create smart schedule failure");
                            }
                        });
                    }
                });


            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                ILogR.D(logTag, "create Smart failure");
                callback.onFailure(-1, "create smart failure");
            }
        });
    }


    /**
     * Adds a schedule to an existing type-1 smart. Checks run in order: time range and weekdays,
     * smart exists, smart type, free time slot; the first failure is reported and nothing is sent.
     */
    @Override
    public void bindSmartSchedule(final String smartUuid, final int minutes, final int[] weekdays, final RequestCallback<IoTSmartSchedule> callback) {
        // minutes must lie between 0 and 1439, that is 00:00 through 23:59 (23*60+59 = 1439); a
        // null or empty weekday array is refused.
        if(weekdays == null || weekdays.length == 0 || minutes < 0 || minutes> 1439){
            callback.onFailure(-1, "time or weekday is not valid");
            return;
        }
        SmartEntity smartEntity = AppDao.getDao().getItem(SmartEntity.class, "uuid", smartUuid);
        if (smartEntity != null) {
            switch (smartEntity.getType()) {
                case 1:
                    // SmartUtils decides whether this time is already taken for this smart; a
                    // taken slot is refused before any request is made.
                    if(SmartUtils.isTimeSlotFree(smartUuid, minutes)){
                        manager.createSmartSchedule(smartEntity, minutes, weekdays, new ResultCallback<SmartScheduleEntity>() {
                            @Override
                            public void onResult(SmartScheduleEntity result) {
                                // Hands back the stored schedule, read by the uuid the service
                                // reported.
                                IoTSmartSchedule ioRetrieve = AppDao.getDao().getItem(SmartScheduleEntity.class, IoTSmartSchedule.class, "uuid", result.getUuid());
                                callback.onSuccess(ioRetrieve);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onFailure(errorCode, errorMessage);
                            }
                        });
                    }else{
                        callback.onFailure(-1, "time already on another schedule");
                    }
                    break;
                default:
                    callback.onFailure(-1, "this smart does not allow bind schedule");
                    break;

            }
        } else {
            callback.onFailure(-1, "not found smart");
        }
    }

    /**
     * Moves an existing schedule of a type-1 smart to new minutes and weekdays, with the same
     * input checks as bindSmartSchedule plus a lookup of the schedule itself.
     */
    @Override
    public void reboundSmartSchedule(String smartUuid, String scheduleUuid, int minutes, int[] weekdays, RequestCallback<IoTSmartSchedule> callback) {
        if(weekdays == null || weekdays.length == 0 || minutes < 0 || minutes> 1439){
            callback.onFailure(-1, "time or weekday is not valid");
            return;
        }
        SmartEntity smartEntity = AppDao.getDao().getItem(SmartEntity.class, "uuid", smartUuid);
        if (smartEntity != null) {
            switch (smartEntity.getType()) {
                case 1:
                    SmartScheduleEntity scheduleEntity = AppDao.getDao().getItem(SmartScheduleEntity.class, "uuid", scheduleUuid);
                    if(scheduleEntity != null){
                        // The slot check runs only when the time changes, so a change of weekdays
                        // alone is not refused as clashing with this same schedule.
                        if(scheduleEntity.getAppTime() != minutes){
                            if(!SmartUtils.isTimeSlotFree(smartUuid, minutes)){
                                callback.onFailure(-1, "time already on another schedule");
                                // This break leaves the switch after the failure, so no update is
                                // sent.
                                break;
                            }
                        }
                        // The time and weekdays are both written through the UTC conversion
                        // setters; the weekday setter is also given the minutes as an input.
                        scheduleEntity.setTimeToUtc0(minutes);
                        scheduleEntity.setWeekdaysToUtc0(minutes, weekdays);
                        manager.updateSmartSchedule(smartEntity, scheduleEntity, new ResultCallback<SmartScheduleEntity>() {
                            @Override
                            public void onResult(SmartScheduleEntity result) {
                                // The caller gets the stored schedule read back by uuid, not the
                                // entity changed above.
                                IoTSmartSchedule ioRetrieve = AppDao.getDao().getItem(SmartScheduleEntity.class, IoTSmartSchedule.class, "uuid", result.getUuid());
                                callback.onSuccess(ioRetrieve);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onFailure(errorCode, errorMessage);
                            }
                        });
                    }else{
                        callback.onFailure(-1, "not found smart schedule");
                    }
                    break;
                default:
                    callback.onFailure(-1, "this smart does not allow bind schedule");
                    break;

            }
        } else {
            callback.onFailure(-1, "not found smart");
        }
    }

    @Override
    public void unboundSmartSchedule(String scheduleUuid, final RequestCallback<IoTSmartSchedule> callback) {
        // Forwards the service's result or failure to the caller unchanged.
        manager.deleteSmartSchedule(scheduleUuid, new ResultCallback<SmartScheduleEntity>() {
            @Override
            public void onResult(SmartScheduleEntity result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onFailure(errorCode, errorMessage);
            }
        });
    }

    /**
     * Deletes a schedule and then the smart that owns it. The schedule entity is read before
     * deletion because its owner id, and the entity itself for the callback, are needed after the
     * service has removed it.
     */
    @Override
    public void unboundSmartDeviceSchedule(String smartUuid, final RequestCallback<IoTSmartSchedule> callback) {
        final SmartScheduleEntity entity = AppDao.getDao().getItem(SmartScheduleEntity.class, "uuid", smartUuid);
        manager.deleteSmartSchedule(smartUuid, new ResultCallback<SmartScheduleEntity>() {
            @Override
            public void onResult(SmartScheduleEntity result) {
                ILogR.D(logTag, "unboundSmartDeviceSchedule success");
                // Removes the owning smart; the caller gets success with the deleted schedule
                // whether or not this second delete works, and the difference shows only in the
                // log.
                delete(entity.getOwnerId(), new RequestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        ILogR.D(logTag, "unboundSmartDeviceSchedule complete");
                        callback.onSuccess(entity);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        ILogR.D(logTag, "unboundSmartDeviceSchedule not yet complete");
                        callback.onSuccess(entity);
                    }
                });

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                ILogR.D(logTag, "unboundSmartDeviceSchedule failure", errorMessage);
                callback.onFailure(errorCode, errorMessage);
            }
        });
    }


    /**
     * Creates or updates the command set one smart holds for one target, then binds it through the
     * service. A record found by the smart-and-target key is reused, so binding again for the same
     * target replaces its commands instead of adding a second record.
     */
    private void bindSmartCmd(SmartEntity smartEntity, String targetId, int target, int filter, HashMap<Integer, IoTTargetCmd> cmds, final RequestCallback<IoTSmartCmd> callback) {
        ILogR.D(logTag, "bindSmartCmd");
        // An empty map is refused before any lookup or request.
        if (cmds.size() == 0) {
            callback.onFailure(-1, "cmd does not have elements");
            return;
        }
        SmartCmdEntity rogoSmartCmd = AppDao.getDao().getItem(SmartCmdEntity.class, DbKeyNames.SMART_TARGET_PK, smartEntity.getUuid(), targetId);
        if (rogoSmartCmd == null) {
            ILogR.D(logTag, "rogoSmartCmd null");
            rogoSmartCmd = new SmartCmdEntity();
            // Only a new record needs the smart id; a reused one found by that id already has it.
            rogoSmartCmd.setSmartId(smartEntity.getUuid());
        }
        rogoSmartCmd.setTargetId(targetId);
        rogoSmartCmd.setTarget(target);
        // The command type is always written as 0; the filter is whatever the caller passes, which
        // bindDeviceSmartCmd sets to the device type.
        rogoSmartCmd.setType(0);
        rogoSmartCmd.setCmds(cmds);
        rogoSmartCmd.setFilter(filter);
        GsonJsonUtil gsonJsonUtil = new GsonJsonUtil();
        ILogR.D(logTag, "bindSmartCmd", gsonJsonUtil.toJson(rogoSmartCmd));
        manager.bindSmartCmd(smartEntity, rogoSmartCmd, new RequestCallback<SmartCmdEntity>() {
            @Override
            public void onSuccess(SmartCmdEntity result) {
                // Hands back the stored command view, read by the uuid the service returned.
                IoTSmartCmd smartCmd = AppDao.getDao().getItem(SmartCmdEntity.class, IoTSmartCmd.class, "uuid", result.getUuid());
                callback.onSuccess(smartCmd);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                callback.onFailure(errorCode, errorMessage);
            }
        });
    }

    /**
     * Binds device commands to a smart; both the smart and the device must exist locally. Allowed
     * are type-0 and type-1 smarts, and type-2 smarts whose subtype is 96, 67, 70 or at most 1;
     * each allowed case calls bindSmartCmd with target 1 and the device type as filter. Refused
     * types fail with code 1, missing records with -1.
     */
    @Override
    public void bindDeviceSmartCmd(String smartUuid, final String devUuid, HashMap<Integer, IoTTargetCmd> cmds, final RequestCallback<IoTSmartCmd> callback) {
        ILogR.D(logTag, "bindDeviceSmartCmd");
        SmartEntity smartEntity = AppDao.getDao().getItem(SmartEntity.class, "uuid", smartUuid);
        DeviceRecord device = AppDao.getDao().getItem(DeviceRecord.class, "uuid", devUuid);
        if (smartEntity != null && device != null) {
            if (smartEntity.getType() == 0) {
                bindSmartCmd(smartEntity, devUuid, 1, device.getDevType(), cmds, callback);
            } else if (smartEntity.getType() == 2) {
                if (smartEntity.getSubType() == 96) {
                    bindSmartCmd(smartEntity, devUuid, 1, device.getDevType(), cmds, callback);
                } else if (smartEntity.getSubType() <= 1 || smartEntity.getSubType() == 67 || smartEntity.getSubType() == 70) {
                    bindSmartCmd(smartEntity, devUuid, 1, device.getDevType(), cmds, callback);
                } else {
                    callback.onFailure(1, "this smart type does not allow bind device cmd");
                }
            } else if (smartEntity.getType() == 1) {
                bindSmartCmd(smartEntity, devUuid, 1, device.getDevType(), cmds, callback);
            } else {
                callback.onFailure(1, "this smart type does not allow bind device cmd abc");
            }
        } else {
            callback.onFailure(-1, "not found in database");
        }
    }


    @Override
    public void unboundSmartCmd(String smartCmdUuid, RequestCallback<IoTSmartCmd> callback) {
        // Defaults to removing the command through the cloud session if the service's unbind
        // fails.
        unboundSmartCmd(smartCmdUuid, true, callback);

    }

    /**
     * Unbinds one command through the service. When that fails and deleteOnFailure is set, the
     * command is removed through the cloud session and the caller sees that call's outcome, so a
     * success may come from the fallback; with the flag unset the first failure is passed through.
     */
    @Override
    public void unboundSmartCmd(String smartCmdUuid, final boolean deleteOnFailure, final RequestCallback<IoTSmartCmd> callback) {
        final SmartCmdEntity rogoSmartCmd = AppDao.getDao().getItem(SmartCmdEntity.class, "uuid", smartCmdUuid);
        if (rogoSmartCmd != null) {
            SmartEntity smartEntity = AppDao.getDao().getItem(SmartEntity.class, "uuid", rogoSmartCmd.getSmartId());
            manager.unbindSmartCmd(smartEntity, rogoSmartCmd, new RequestCallback<SmartCmdEntity>() {
                @Override
                public void onSuccess(SmartCmdEntity result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    if (deleteOnFailure) {
                        manager.getCloudSession().removeSmartCmd(rogoSmartCmd, new ResultCallback<SmartCmdEntity>() {
                            @Override
                            public void onResult(SmartCmdEntity result) {
                                callback.onSuccess(result);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.onFailure(errorCode, errorMessage);
                            }
                        });
                    } else {
                        callback.onFailure(errorCode, errorMessage);
                    }
                }
            });
        } else {
            // An unknown command uuid fails with -1 and sends nothing.
            callback.onFailure(-1, "not found smart cmd in database");
        }
    }

    @Override
    public Collection<IoTSmartCmd> getSmartCmds(String smartId) {
        // All commands of one smart, with no location filter.
        return AppDao.getDao().getItems(SmartCmdEntity.class, IoTSmartCmd.class, "smartId", smartId);
    }

    @Override
    public IoTSmartCmd getDeviceSmartCmd(String smartId, String targetId) {
        // At most one command exists per smart and target, using the same key bindSmartCmd matches
        // on.
        return AppDao.getDao().getItem(SmartCmdEntity.class, IoTSmartCmd.class, DbKeyNames.SMART_TARGET_PK, smartId, targetId);
    }

    /**
     * Adds or replaces one trigger of a type-2 smart whose subtype is below 2 or exactly 96. The
     * trigger's type picks the slot: the stored record with the same smart and type is updated,
     * and the record at getOtherType is sent along as its pair. Checks in order: conditions not
     * negative, smart exists, type and subtype, SmartUtils accepts the input, pair on another
     * device, device exists.
     */
    @Override
    public void bindSmartTrigger(IoTSmartTrigger iotSmartTrigger, final RequestCallback<IoTSmartTrigger> callback) {
        // Either condition being negative refuses the input, for example condition 1 with
        // conditionExt -1.
        if(iotSmartTrigger.getCondition() < 0 || iotSmartTrigger.getConditionExt() < 0){
            callback.onFailure(-1, "condition -1 is not valid");
            return;
        }
        SmartEntity smartEntity = AppDao.getDao().getItem(SmartEntity.class, "uuid", iotSmartTrigger.getSmartId());
        if (smartEntity != null) {
            // False for subtypes 0, 1 and 96 and for negatives; true for every other subtype from
            // 2 up.
            boolean isMotionAutomation = smartEntity.getSubType() >= 2 && smartEntity.getSubType() != 96;
            if (!isMotionAutomation && smartEntity.getType() == 2) {
                // The second argument is true only when the trigger type is 1.
                if (SmartUtils.isTriggerEffective(iotSmartTrigger, (iotSmartTrigger.getType() == 1))) {
                    final SmartTriggerEntity rogoSmartTrigger = AppDao.getDao().getItem(SmartTriggerEntity.class, DbKeyNames.SMART_TYPE_PK, iotSmartTrigger.getSmartId(), iotSmartTrigger.getType());
                    final SmartTriggerEntity otherTrigger = AppDao.getDao().getItem(SmartTriggerEntity.class, DbKeyNames.SMART_TYPE_PK, iotSmartTrigger.getSmartId(), iotSmartTrigger.getOtherType());

                    if (otherTrigger != null) {
                        // The two triggers of one smart must name different devices.
                        if (otherTrigger.getDevId().equals(iotSmartTrigger.getDevId())) {
                            callback.onFailure(-1, "does not allow bind 2 triggers on same device");
                            return;
                        }
                    }

                    DeviceRecord rogoDevice = AppDao.getDao().getItem(DeviceRecord.class, "uuid", iotSmartTrigger.getDevId());
                    if (rogoDevice == null) {
                        callback.onFailure(-1,"not found this device");
                        return;
                    }

                    SmartTriggerEntity ret;
                    // Reuses the stored record for this slot when there is one, so the bind
                    // updates it instead of adding a trigger.
                    if (rogoSmartTrigger == null) {
                        ret = new SmartTriggerEntity();
                        ret.setSmartId(smartEntity.getUuid());
                    } else {
                        ret = rogoSmartTrigger;
                    }
                    ret.setType(iotSmartTrigger.getType());
                    ret.setDevId(iotSmartTrigger.getDevId());
                    ret.setElm(iotSmartTrigger.getElm());
                    ret.setCondition(iotSmartTrigger.getCondition());
                    ret.setValue(iotSmartTrigger.getValue());
                    ret.setElmExt(iotSmartTrigger.getElmExt());
                    // The first element of timeCfg is forced to 2 by writing into the caller's
                    // array, so {1, 30} becomes {2, 30}; a missing timeCfg becomes {2, 0}.
                    if (iotSmartTrigger.getTimeCfg() != null && iotSmartTrigger.getTimeCfg()[0] != 2) {
                        iotSmartTrigger.getTimeCfg()[0] = 2;
                    }
                    if (iotSmartTrigger.getTimeCfg() == null) {
                        iotSmartTrigger.setTimeCfg(new int[]{2, 0});
                    }
                    ret.setTimeCfg(iotSmartTrigger.getTimeCfg());
                    ret.setTimeJob(iotSmartTrigger.getTimeJob());

                    ret.setConditionExt(iotSmartTrigger.getConditionExt());
                    ret.setValueExt(iotSmartTrigger.getValueExt());
                    // The channel id comes from the local device record, not from the caller.
                    ret.setChannelId(rogoDevice.getEid());
                    ret.setLocId(manager.getLocationId());
                    final GsonJsonUtil gsonJsonUtil = new GsonJsonUtil();
                    ILogR.D(logTag,gsonJsonUtil.toJson(ret));


                    // The paired trigger, which may be null, goes to the service as the third
                    // argument.
                    manager.bindSmartTrigger(smartEntity, ret, otherTrigger, new ResultCallback<SmartTriggerEntity>() {
                        @Override
                        public void onResult(SmartTriggerEntity result) {
                            // Success hands back the service's entity directly, without a read
                            // from the store.
                            callback.onSuccess(result);
                            ILogR.D(logTag,"Success ", gsonJsonUtil.toJson(result));

                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            callback.onFailure(errorCode, errorMessage);

                        }
                    });
                } else {
                    callback.onFailure(-1,"trigger input is not correct");
                }
            } else {
                callback.onFailure(-1,"This smart does not allow bind trigger");
            }

        } else {
            callback.onFailure(-1,"do not found smart");
        }

    }

    @Override
    public void unboundSmartTrigger(String triggerId, final RequestCallback<IoTSmartTrigger> callback) {
        // Looks the trigger up locally, then unbinds it through the service together with its
        // smart; an unknown trigger id fails with -1 and sends nothing.
        SmartTriggerEntity rogoSmartTrigger = AppDao.getDao().getItem(SmartTriggerEntity.class, "uuid", triggerId);
        if (rogoSmartTrigger != null) {
            SmartEntity smartEntity = AppDao.getDao().getItem(SmartEntity.class, "uuid", rogoSmartTrigger.getSmartId());
            manager.unbindSmartTrigger(smartEntity, rogoSmartTrigger, new RequestCallback<SmartTriggerEntity>() {
                @Override
                public void onSuccess(SmartTriggerEntity result) {
                    callback.onSuccess(result);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    callback.onFailure(errorCode, errorMessage);
                }
            });
        } else {
            callback.onFailure(-1, "not found smart trigger in database");
        }
    }

    /**
     * Sets up a stair switch: two triggers on one type-2 smart of subtype 64, slot 0 for the owner
     * device and slot 1 for the extension device. Checks in order: both device ids present and
     * different, no conflict reported by SmartUtils, both devices exist, smart exists with the
     * right type and subtype; then bindStairSwitch binds both triggers.
     */
    @Override
    public void bindSmartFeatureStairSwitch(IoTSmartStairSwitch smartStairSwitch, final RequestCallback<IoTSmartStairSwitch> callback) {
        if (smartStairSwitch.getDevIdOwner() == null || smartStairSwitch.getDevIdExt() == null) {
            callback.onFailure(0, "Require device id of owner or ext not null");
            return;
        }
        if (smartStairSwitch.getDevIdOwner().equals(smartStairSwitch.getDevIdExt())) {
            callback.onFailure(0, "Require device id of owner or ext should not be same");
            return;
        }
        // Conflict 0 means free; 1 is reported as the owner device and element already being used,
        // any other value as the extension; both conflicts fail with code 0x0016.
        int conflict = SmartUtils.findStairSwitchConflict(smartStairSwitch);
        if (conflict == 0) {
            DeviceRecord rogoDeviceOwner = AppDao.getDao().getItem(DeviceRecord.class, "uuid", smartStairSwitch.getDevIdOwner());
            DeviceRecord rogoDeviceExt = AppDao.getDao().getItem(DeviceRecord.class, "uuid", smartStairSwitch.getDevIdExt());
            if (rogoDeviceOwner == null) {
                callback.onFailure(0, "device owner not found");
                return;
            }
            if (rogoDeviceExt == null) {
                callback.onFailure(0, "device ext not found");
                return;
            }

            SmartEntity smartEntity = AppDao.getDao().getItem(SmartEntity.class, "uuid", smartStairSwitch.getSmartId());
            if (smartEntity != null) {
                if (smartEntity.getType() != 2 || smartEntity.getSubType() != 64) {
                    callback.onFailure(0, "This smart does not allow bind stair switch");
                    return;
                }
                // Stored triggers are reused by smart and slot, so binding again replaces devices
                // and elements rather than adding triggers.
                SmartTriggerEntity smartTriggerOwner = AppDao.getDao().getItem(SmartTriggerEntity.class, DbKeyNames.SMART_TYPE_PK, smartStairSwitch.getSmartId(), 0);
                SmartTriggerEntity smartTriggerExt = AppDao.getDao().getItem(SmartTriggerEntity.class, DbKeyNames.SMART_TYPE_PK, smartStairSwitch.getSmartId(), 1);
                if (smartTriggerOwner == null) {
                    smartTriggerOwner = new SmartTriggerEntity();
                    smartTriggerOwner.setSmartId(smartEntity.getUuid());
                    smartTriggerOwner.setType(0);
                }
                smartTriggerOwner.setDevId(smartStairSwitch.getDevIdOwner());
                smartTriggerOwner.setElm(smartStairSwitch.getElmOwner());
                smartTriggerOwner.setChannelId(rogoDeviceOwner.getEid());
                smartTriggerOwner.setLocId(manager.getLocationId());
                if (smartTriggerExt == null) {
                    smartTriggerExt = new SmartTriggerEntity();
                    smartTriggerExt.setSmartId(smartEntity.getUuid());
                    smartTriggerExt.setType(1);
                }
                smartTriggerExt.setDevId(smartStairSwitch.getDevIdExt());
                smartTriggerExt.setElm(smartStairSwitch.getElmExt());
                smartTriggerExt.setChannelId(rogoDeviceExt.getEid());
                smartTriggerExt.setLocId(manager.getLocationId());

                bindStairSwitch(smartEntity, smartTriggerOwner, smartTriggerExt, callback);
            } else {
                callback.onFailure(0, "do not found smart");
            }
        } else if (conflict == 1) {
            callback.onFailure(0x0016, "device and element owner already in smart stairswitch");
        } else {
            callback.onFailure(0x0016, "device and element ext already in smart stairswitch");
        }

    }

    /**
     * Binds the owner and extension triggers one after the other with one listener. The first call
     * binds the owner with the extension as its pair; a result of type 0 makes the listener bind
     * the extension with the owner as pair, passing itself again, and the type-1 result that
     * follows ends the chain with success. A failure at either step reaches the caller and ends
     * the chain.
     */
    private void bindStairSwitch(final SmartEntity smartEntity, final SmartTriggerEntity triggerOwner, final SmartTriggerEntity triggerExt, final RequestCallback<IoTSmartStairSwitch> callback) {
        // Both triggers get condition 1 and value {1, 0}; callers of the stair-switch feature
        // cannot set these.
        triggerOwner.setCondition(1);
        triggerOwner.setValue(new int[]{1, 0});
        triggerExt.setCondition(1);
        triggerExt.setValue(new int[]{1, 0});
        manager.bindSmartTrigger(smartEntity, triggerOwner, triggerExt, new ResultCallback<SmartTriggerEntity>() {
            @Override
            public void onResult(SmartTriggerEntity result) {
                if (result.getType() == 1) {
                    // The caller gets the stair switch rebuilt from the store, not the trigger
                    // entity.
                    callback.onSuccess(getSmartFeatureStairSwitch(smartEntity.getUuid()));
                } else {
                    manager.bindSmartTrigger(smartEntity, triggerExt, triggerOwner, this);
                }

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onFailure(errorCode, errorMessage);

            }
        });

    }

    @Override
    public void bindSmartFeatureAirConditioner(IoTSmartAirConditioner smartAirConditioner, RequestCallback<IoTSmartAirConditioner> callback) {

    }

    /**
     * Binds a notification as the trigger in slot 0 of its smart, with no paired trigger. The
     * smart and device must exist and SmartUtils.canAddNotification must accept the input; a
     * stored slot-0 trigger is reused. On success the caller gets the notification rebuilt by
     * getSmartFeatureNotification.
     */
    @Override
    public void bindSmartFeatureNotification(IoTSmartNotification smartNotification, final RequestCallback<IoTSmartNotification> callback) {
        final SmartEntity smartEntity = AppDao.getDao().getItem(SmartEntity.class, "uuid", smartNotification.getSmartId());
        DeviceRecord rogoDevice = AppDao.getDao().getItem(DeviceRecord.class, "uuid", smartNotification.getDevId());
        if (smartEntity != null && rogoDevice != null) {
            if (SmartUtils.canAddNotification(smartNotification)) {
                SmartTriggerEntity smartTriggerNotification = AppDao.getDao().getItem(SmartTriggerEntity.class, DbKeyNames.SMART_TYPE_PK, smartNotification.getSmartId(), 0);
                if (smartTriggerNotification == null) {
                    smartTriggerNotification = new SmartTriggerEntity();
                    smartTriggerNotification.setType(0);
                    smartTriggerNotification.setSmartId(smartEntity.getUuid());
                }
                smartTriggerNotification.setDevId(smartNotification.getDevId());
                smartTriggerNotification.setElm(smartNotification.getElm());
                smartTriggerNotification.setCondition(smartNotification.getCondition());
                smartTriggerNotification.setValue(smartNotification.getValue());
                smartTriggerNotification.setTimeJob(smartNotification.getTimeJob());
                // timeCfg here is {1, minTime}; the motion and reverse features put 3 first
                // instead.
                smartTriggerNotification.setTimeCfg(new int[]{1, smartNotification.getMinTime()});
                smartTriggerNotification.setChannelId(rogoDevice.getEid());
                smartTriggerNotification.setLocId(manager.getLocationId());

                // A reused record may carry extension values from an earlier binding, so they are
                // reset here.
                smartTriggerNotification.setElmExt(0);
                smartTriggerNotification.setConditionExt(0);
                smartTriggerNotification.setValueExt(null);
                ILogR.D(logTag,"bindSmartFeatureNotification", new GsonJsonUtil().toJson(smartTriggerNotification));
                manager.bindSmartTrigger(smartEntity, smartTriggerNotification, null, new ResultCallback<SmartTriggerEntity>() {
                    @Override
                    public void onResult(SmartTriggerEntity result) {
                        callback.onSuccess(getSmartFeatureNotification(smartEntity.getUuid()));
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        callback.onFailure(errorCode, errorMessage);
                    }
                });
            } else {
                ILogR.D(logTag,"isValidSmartNotification false");
                callback.onFailure(-1, "input for smart notification not valid");
            }
        } else {
            callback.onFailure(-1, "smart or device not found");
        }

    }

    /**
     * Same flow as bindSmartFeatureNotification, checked by SmartUtils.canAddMotionNotDetected,
     * with timeCfg {3, minTime} and the result rebuilt by getSmartFeatureMotionNotDetected.
     */
    @Override
    public void bindSmartFeatureMotionNotDetected(IoTSmartMotionNotDetected smartMotionNotDetected, final RequestCallback<IoTSmartMotionNotDetected> callback) {
        final SmartEntity smartEntity = AppDao.getDao().getItem(SmartEntity.class, "uuid", smartMotionNotDetected.getSmartId());
        DeviceRecord rogoDevice = AppDao.getDao().getItem(DeviceRecord.class, "uuid", smartMotionNotDetected.getDevId());
        if (smartEntity != null && rogoDevice != null) {
            if (SmartUtils.canAddMotionNotDetected(smartMotionNotDetected)) {
                SmartTriggerEntity smartTriggerNotification = AppDao.getDao().getItem(SmartTriggerEntity.class, DbKeyNames.SMART_TYPE_PK, smartMotionNotDetected.getSmartId(), 0);
                if (smartTriggerNotification == null) {
                    smartTriggerNotification = new SmartTriggerEntity();
                    smartTriggerNotification.setType(0);
                    smartTriggerNotification.setSmartId(smartEntity.getUuid());
                }
                smartTriggerNotification.setDevId(smartMotionNotDetected.getDevId());
                smartTriggerNotification.setElm(smartMotionNotDetected.getElm());
                smartTriggerNotification.setCondition(smartMotionNotDetected.getCondition());
                smartTriggerNotification.setValue(smartMotionNotDetected.getValue());
                smartTriggerNotification.setTimeJob(smartMotionNotDetected.getTimeJob());
                // For example a minTime of 300 gives {3, 300}.
                smartTriggerNotification.setTimeCfg(new int[]{3, smartMotionNotDetected.getMinTime()});
                smartTriggerNotification.setChannelId(rogoDevice.getEid());
                smartTriggerNotification.setLocId(manager.getLocationId());

                smartTriggerNotification.setElmExt(0);
                smartTriggerNotification.setConditionExt(0);
                smartTriggerNotification.setValueExt(null);
                ILogR.D(logTag,"bindSmartFeatureMotionDetected ", new GsonJsonUtil().toJson(smartTriggerNotification));
                manager.bindSmartTrigger(smartEntity, smartTriggerNotification, null, new ResultCallback<SmartTriggerEntity>() {
                    @Override
                    public void onResult(SmartTriggerEntity result) {
                        callback.onSuccess(getSmartFeatureMotionNotDetected(smartEntity.getUuid()));
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        callback.onFailure(errorCode, errorMessage);
                    }
                });
            } else {
                ILogR.D(logTag,"bindSmartFeatureMotionDetected false");
                callback.onFailure(-1, "input for smart notification not valid");
            }
        } else {
            callback.onFailure(-1, "smart or device not found");
        }

    }


    /**
     * Collects every feature object of one kind in the current location. The class picks a
     * subtype, 65 for notifications, 64 for stair switches and 67 for motion-not-detected; type-2
     * smarts with that subtype are taken from getAll and each is turned into its feature object by
     * the matching getter, skipping nulls.
     */
    @Override
    public <E> Collection<E> getAllAutomationFeature(Class<E> clz) {
        List<IoTSmart> matchingSmarts = new ArrayList<>();
        // For any other class the subtype stays 0; type-2 smarts of subtype 0 may be selected, but
        // no branch below converts them, so the list returned is empty.
        int subType = 0;
        if (clz == IoTSmartNotification.class) {
            subType = 65;
        }
        if (clz == IoTSmartStairSwitch.class) {
            subType = 64;
        }

        if (clz == IoTSmartMotionNotDetected.class) {
            subType = 67;
        }
        Collection<IoTSmart> smartList = getAll();
        for (IoTSmart smart : smartList) {
            if (smart.getType() == 2) {
                if (subType == smart.getSubType()) {
                    matchingSmarts.add(smart);
                }
            }
        }

        List<E> smartFeatureList = new ArrayList<>();
        if (clz == IoTSmartNotification.class) {
            for (IoTSmart smart : matchingSmarts) {
                // The unchecked cast holds because this branch runs only when E is
                // IoTSmartNotification; the two branches below rely on the same check.
                E smartNoti = (E) getSmartFeatureNotification(smart.getUuid());
                if(smartNoti != null){
                    smartFeatureList.add(smartNoti);
                }
            }

        }
        if (clz == IoTSmartStairSwitch.class) {
            for (IoTSmart smart : matchingSmarts) {
                E smartNoti = (E) getSmartFeatureStairSwitch(smart.getUuid());
                if(smartNoti != null){
                    smartFeatureList.add(smartNoti);
                }
            }
        }
        if (clz == IoTSmartMotionNotDetected.class) {
            for (IoTSmart smart : matchingSmarts) {
                E smartNoti = (E) getSmartFeatureMotionNotDetected(smart.getUuid());
                if(smartNoti != null){
                    smartFeatureList.add(smartNoti);
                }
            }
        }

        return smartFeatureList;
    }

    @Override
    public IoTSmartTrigger getSmartTrigger(String smartId, String devId) {
        // Lookup by the smart-and-device key; the debug log records only whether a trigger was
        // found.
        IoTSmartTrigger feature = AppDao.getDao().getItem(SmartTriggerEntity.class, IoTSmartTrigger.class, DbKeyNames.SMART_DEV_PK, smartId, devId);
        ILogR.D(logTag, "getSmartTrigger", smartId, devId, feature != null);
        return feature;
    }

    @Override
    public Collection<IoTSmartTrigger> getSmartTriggers(String smartId) {
        // All triggers of one smart, with no location filter.
        return AppDao.getDao().getItems(SmartTriggerEntity.class, IoTSmartTrigger.class, "smartId", smartId);
    }

    @Override
    public Collection<IoTSmartTrigger> getSmartTriggerByDeviceId(String devId) {
        // Every trigger that uses the device, across all smarts and locations.
        return AppDao.getDao().getItems(SmartTriggerEntity.class, IoTSmartTrigger.class, "devId", devId);
    }

    @Override
    public Collection<IoTSmartSchedule> getSmartSchedules() {
        // Every stored schedule, not limited to the current location, unlike findSmartByTime.
        return AppDao.getDao().getAll(SmartScheduleEntity.class, IoTSmartSchedule.class);
    }

    /**
     * Picks the most recently updated schedule of an owner by comparing updatedAt values with
     * TimeUtil. A later candidate replaces the current pick only when the seconds value is
     * strictly positive, so on equal times the one seen first stays; an owner with no schedules
     * gives null.
     */
    @Override
    public IoTSmartSchedule getNewestSmartSchedule(String ownerId) {
        IoTSmartSchedule smartSchedule = null;
        for (IoTSmartSchedule schedule : getSmartSchedule(ownerId)) {
            if (smartSchedule == null) {
                smartSchedule = schedule;
                continue;
            }
            long secondsBetween = TimeUtil.getSecondsBetweenTime(schedule.getUpdatedAt(), smartSchedule.getUpdatedAt());
            if (secondsBetween > 0) {
                smartSchedule = schedule;
            }
        }
        return smartSchedule;
    }

    @Override
    public IoTSmartSchedule getSmartScheduleItem(String uuid) {
        return AppDao.getDao().getItem(SmartScheduleEntity.class, IoTSmartSchedule.class, "uuid", uuid);
    }

    @Override
    public Collection<IoTSmartSchedule> getSmartSchedule(String ownerId) {
        return AppDao.getDao().getItems(SmartScheduleEntity.class, IoTSmartSchedule.class, "ownerId", ownerId);
    }

    @Override
    public IoTSmartStairSwitch getSmartFeatureStairSwitch(String uuidSmart) {
        // Built by SmartUtils from the stored records of the smart; bindStairSwitch and
        // getAllAutomationFeature return what this gives.
        return SmartUtils.getSmartStairSwitch(uuidSmart);
    }

    @Override
    public IoTSmartMotionNotDetected getSmartFeatureMotionNotDetected(String uuidSmart) {
        return SmartUtils.getSmartMotionNotDetected(uuidSmart);
    }

    @Override
    public IoTSmartAirConditioner getSmartFeatureAc(String uuidSmart) {
        return null;
    }

    @Override
    public IoTSmartNotification getSmartFeatureNotification(String uuidSmart) {
        return SmartUtils.getSmartNotification(uuidSmart);
    }

    /**
     * Finds notifications that watch a device: for each trigger on it, the owning smart must exist
     * and be type 2 with subtype 65, and SmartUtils builds the notification from that smart's uuid
     * and the trigger. Triggers with no stored smart, or whose build gives null, are skipped.
     */
    @Override
    public Collection<IoTSmartNotification> getSmartFeaturesNotifications(String devId) {
        List<IoTSmartNotification> smartNotificationList = new ArrayList<>();
        Collection<SmartTriggerEntity> rogoSmartTriggers = AppDao.getDao().getItems(SmartTriggerEntity.class, "devId", devId);
        for (SmartTriggerEntity rogoSmartTrigger : rogoSmartTriggers) {
            SmartEntity rogoSmart = AppDao.getDao().getItem(SmartEntity.class, "uuid", rogoSmartTrigger.getSmartId());
            if (rogoSmart != null) {
                if (rogoSmart.getType() == 2 && rogoSmart.getSubType() == 65) {
                    IoTSmartNotification smartNotification = SmartUtils.buildSmartNotification(rogoSmart.getUuid(), rogoSmartTrigger);
                    if (smartNotification != null) {
                        smartNotificationList.add(smartNotification);
                    }
                }
            }
        }
        return smartNotificationList;
    }

    @Override
    public void delete(String uuid, RequestCallback<Boolean> callback) {
        // Deletion goes to the service's deleteSmartWhenReady with the caller's callback;
        // unboundSmartDeviceSchedule also deletes smarts through here.
        manager.deleteSmartWhenReady(uuid, callback);

    }

    @Override
    public IoTReverseOnOff getSmartReverseOnOff(String uuidSmart) {
        return SmartUtils.getSmartReverseOnOff(uuidSmart);
    }

    /**
     * Binds a reverse on/off feature the same way as bindSmartFeatureNotification: slot-0 trigger,
     * no pair, timeCfg {3, waitingTime}, checked by SmartUtils.canAddReverseOnOff, result rebuilt
     * by getSmartReverseOnOff.
     */
    @Override
    public void bindSmartFeatureReverseOnOff(IoTReverseOnOff iotSmartSelfReverse, final RequestCallback<IoTReverseOnOff> callback) {
        final SmartEntity smartEntity = AppDao.getDao().getItem(SmartEntity.class, "uuid", iotSmartSelfReverse.getSmartId());
        DeviceRecord rogoDevice = AppDao.getDao().getItem(DeviceRecord.class, "uuid", iotSmartSelfReverse.getDevId());
        if (smartEntity != null && rogoDevice != null) {
            if (SmartUtils.canAddReverseOnOff(iotSmartSelfReverse)) {
                SmartTriggerEntity smartTriggerReverse = AppDao.getDao().getItem(SmartTriggerEntity.class, DbKeyNames.SMART_TYPE_PK, iotSmartSelfReverse.getSmartId(), 0);
                if (smartTriggerReverse == null) {
                    smartTriggerReverse = new SmartTriggerEntity();
                    smartTriggerReverse.setType(0);
                    smartTriggerReverse.setSmartId(smartEntity.getUuid());
                }
                smartTriggerReverse.setDevId(iotSmartSelfReverse.getDevId());
                smartTriggerReverse.setElm(iotSmartSelfReverse.getElm());
                smartTriggerReverse.setCondition(iotSmartSelfReverse.getCondition());
                smartTriggerReverse.setValue(iotSmartSelfReverse.getValue());
                smartTriggerReverse.setTimeJob(iotSmartSelfReverse.getTimeJob());
                // The waiting time takes the second element; 60 gives {3, 60}.
                smartTriggerReverse.setTimeCfg(new int[]{3, iotSmartSelfReverse.getWaitingTime()});
                smartTriggerReverse.setChannelId(rogoDevice.getEid());
                smartTriggerReverse.setLocId(manager.getLocationId());

                smartTriggerReverse.setElmExt(0);
                smartTriggerReverse.setConditionExt(0);
                smartTriggerReverse.setValueExt(null);
                ILogR.D(logTag, "bindSmartFeatureSelfReverse", new GsonJsonUtil().toJson(smartTriggerReverse));
                manager.bindSmartTrigger(smartEntity, smartTriggerReverse, null, new ResultCallback<SmartTriggerEntity>() {
                    @Override
                    public void onResult(SmartTriggerEntity result) {
                        callback.onSuccess(getSmartReverseOnOff(smartEntity.getUuid()));
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        callback.onFailure(errorCode, errorMessage);
                    }
                });
            } else {
                ILogR.D(logTag, "isValidSmartNotification false");
                callback.onFailure(-1, "input for smart self reverse not valid: maybe cause other IoTSmartSelfReverse has the same time job or it has no time job");
            }
        } else {
            callback.onFailure(-1, "smart or device not found");
        }
    }

    /**
     * Builds a command set for one target without touching the store. Each id in targetCmdIds maps
     * to a new IoTTargetCmd built from the same type and feCmds, a repeated id keeps one entry,
     * and the command type 0 and cfm 1 are fixed. For example ids {5, 7} give two entries.
     */
    private IoTSmartCmd buildSmartCmd(String targetId, int target, int filter, int[] targetCmdIds, int[] feCmds, int type) {
        HashMap<Integer, IoTTargetCmd> ioTargetCmdMap = new HashMap<>();
        IoTSmartCmd smartCmd = new IoTSmartCmd();
        smartCmd.setTargetId(targetId);
        smartCmd.setTarget(target);
        for (int targetCmdId : targetCmdIds) {
            ioTargetCmdMap.put(targetCmdId, new IoTTargetCmd(type, feCmds));
        }

        smartCmd.setCmds(ioTargetCmdMap);
        smartCmd.setFilter(filter);
        smartCmd.setType(0);
        smartCmd.setCfm(1);
        return smartCmd;
    }


    @Override
    public Collection<IoTSmartTrigger> getAllTriggers() {
        // Every trigger whose locId is the current location; the bind methods set locId from the
        // service, so triggers bound here show up in this list.
        return AppDao.getDao().getItems(SmartTriggerEntity.class, IoTSmartTrigger.class, "locId", manager.getLocationId());
    }

    @Override
    public IoTSmart get(String uuid) {
        // Same lookup as getSmartByUuid, with no location filter.
        return getSmartByUuid(uuid);
    }
}
