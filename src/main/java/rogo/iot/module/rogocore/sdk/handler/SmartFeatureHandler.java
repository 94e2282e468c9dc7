/*
 * Declares the API for smart items built on BaseItemHandler of IoTSmart. It covers activation,
 * creating scenes, automations and schedules, and binding device commands, schedules, triggers and
 * feature types to a smart. Writes are asynchronous, with the created or bound entity delivered
 * through a typed RequestCallback. Reads return entities or Collections directly, looked up by
 * smart id, device id or item id.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.platform.callback.RequestCallback;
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

public interface SmartFeatureHandler extends BaseItemHandler<IoTSmart>{
    //region Active
    void activeSmart(String smartId);
    /**
     * Activation and sync checks take only a smart id and return nothing, so no outcome reaches
     * the caller through these calls.
     */
    void requestCheckSync(String smartId);
    //endregion

    //region Set Smart
    void setSmartLabel(String smartId, String label, RequestCallback<IoTSmart> callback);
    /**
     * The general creator takes both smartType and shareType, while the scene, automation and
     * schedule creators fix the kind by their method. The automation creator also takes an int
     * array of device types.
     */
    void createSmart(String labelId, int smartType, int shareType, String createUserId, RequestCallback<IoTSmart> callback);
    void createSmartScene(String labelId, int shareType, String createdBy, RequestCallback<IoTSmart> callback);
    void createSmartAutomation(String labelId, int shareType, int[] deviceTypes, String createdBy, RequestCallback<IoTSmart> callback);
    void createSmartSchedule(String labelId, String createdBy, RequestCallback<IoTSmart> callback);
    /**
     * The device-schedule creator takes start and end times as ints, an int array of days and a
     * map from Integer to int arrays, and it returns an IoTSmartSchedule instead of an IoTSmart.
     */
    void createSmartDeviceSchedule(String labelId, String createdBy, int startTime, int endTime, int[] days, HashMap<Integer, int[]> themeMap, RequestCallback<IoTSmartSchedule> callback);
    //endregion

    //region Binding
    void bindDeviceSmartCmd(String deviceId, String smartId, HashMap<Integer, IoTTargetCmd> targetCmdMap, RequestCallback<IoTSmartCmd> callback);
    /**
     * The two-argument overload omits the persistent flag taken by the three-argument form.
     */
    void unboundSmartCmd(String cmdId, RequestCallback<IoTSmartCmd> callback);
    void unboundSmartCmd(String cmdId, boolean persistent, RequestCallback<IoTSmartCmd> callback);
    /**
     * A schedule is bound with minutes as an int and days as an int array; rebinding takes the
     * existing scheduleId as well.
     */
    void bindSmartSchedule(String smartId, int minutes, int[] days, RequestCallback<IoTSmartSchedule> callback);
    void reboundSmartSchedule(String smartId, String scheduleId,  int minutes, int[] days, RequestCallback<IoTSmartSchedule> callback);
    void unboundSmartSchedule(String scheduleId, RequestCallback<IoTSmartSchedule> callback);
    /**
     * Removing a device schedule takes a smartId, whereas unboundSmartSchedule takes a scheduleId.
     */
    void unboundSmartDeviceSchedule(String smartId, RequestCallback<IoTSmartSchedule> callback);
    /**
     * A trigger is bound by passing the whole IoTSmartTrigger entity and is removed by its trigger
     * id.
     */
    void bindSmartTrigger(IoTSmartTrigger smartTrigger, RequestCallback<IoTSmartTrigger> callback);
    void unboundSmartTrigger(String triggerId, RequestCallback<IoTSmartTrigger> callback);
    //endregion

    //region Feature Binding
    void bindSmartFeatureStairSwitch(IoTSmartStairSwitch ioTSmartStairSwitch, RequestCallback<IoTSmartStairSwitch> callback);
    /**
     * Each feature binder takes its own entity type and returns that same type through its
     * callback.
     */
    void bindSmartFeatureAirConditioner(IoTSmartAirConditioner ioTSmartAc, RequestCallback<IoTSmartAirConditioner> callback);
    void bindSmartFeatureNotification(IoTSmartNotification ioTSmartNotification, RequestCallback<IoTSmartNotification> callback);
    void bindSmartFeatureMotionNotDetected(IoTSmartMotionNotDetected ioTSmartMotionNotDetected, RequestCallback<IoTSmartMotionNotDetected> callback);
    <E> Collection<E> getAllAutomationFeature(Class<E> eClass);
    //endregion

    //region Get Items
    Collection<IoTSmart> getSmartByType(int shareType);
    /**
     * getSmartByType filters on an int named shareType, and getSmartByOwner filters on a user id.
     */
    Collection<IoTSmart> getSmartByOwner(String userId);
    /**
     * Both time lookups take an hour, a minute and a repeat int array, and each returns a single
     * item.
     */
    IoTSmart findSmartByTime(int hour, int minute, int[] repeat);
    IoTSmartSchedule findSmartScheduleByTime(int hour, int minute, int[] repeat);

    //endregion

    //region Get Items binding
    Collection<IoTSmartCmd> getSmartCmds(String smartId);
    /**
     * A device's command or trigger within a smart is found by the pair of smart id and device id.
     */
    IoTSmartCmd getDeviceSmartCmd(String smartId, String deviceId);
    IoTSmartTrigger getSmartTrigger(String smartId, String deviceId);
    Collection<IoTSmartTrigger> getSmartTriggers(String smartId);
    //endregion



    //region Get feature binding
    IoTSmartStairSwitch getSmartFeatureStairSwitch(String smartId);
    IoTSmartAirConditioner getSmartFeatureAc(String smartId);
    IoTSmartMotionNotDetected getSmartFeatureMotionNotDetected(String smartId);
    IoTSmartNotification getSmartFeatureNotification(String smartId);
    /**
     * These lookups go from a device id to the triggers and notification features that reference
     * it.
     */
    Collection<IoTSmartTrigger> getSmartTriggerByDeviceId(String deviceId);
    Collection<IoTSmartNotification> getSmartFeaturesNotifications(String deviceId);
    //endregion

    //region Get Schedule
    Collection<IoTSmartSchedule> getSmartSchedules();
    /**
     * A schedule can be fetched by its own item id, as every schedule of a smart, or as that
     * smart's newest one.
     */
    IoTSmartSchedule getSmartScheduleItem(String itemId);
    Collection<IoTSmartSchedule> getSmartSchedule(String smartId);
    IoTSmartSchedule getNewestSmartSchedule(String smartId);
    //endregion

    IoTReverseOnOff getSmartReverseOnOff(String smartId);
    /**
     * Reverse on/off has a getter keyed by smart id and a binder that returns the bound entity
     * through a RequestCallback.
     */
    void bindSmartFeatureReverseOnOff(IoTReverseOnOff ioTReverseOnOff, RequestCallback<IoTReverseOnOff> requestCallback);


    /**
     * Returns every trigger without any filter, unlike getSmartTriggers, which takes a smart id.
     */
    Collection<IoTSmartTrigger> getAllTriggers();
}
