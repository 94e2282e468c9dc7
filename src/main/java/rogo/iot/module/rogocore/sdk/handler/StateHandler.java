/*
 * Declares state and sensor-log access for devices. Ping methods return nothing or report through
 * a SuccessRequestCallback, while the get methods return IoTObjState and IoTLogSensor values
 * directly, so reads and refresh requests are separate calls. Device and mobile status checks
 * deliver an IoTThingStatus through a callback.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLogSensor;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.entity.IoTThingStatus;

public interface StateHandler {
    /**
     * Returns the state of one object, while getSubObjStates returns the Collection for its
     * sub-devices.
     */
    IoTObjState getObjState(String deviceId);
    Collection<IoTObjState> getSubObjStates(String deviceId);
    /**
     * @param deviceId : object id.
     * */
    void pingDeviceState(String deviceId);
    /**
     * This overload adds a callback for the success of the ping request.
     */
    void pingDeviceState(String deviceId, SuccessRequestCallback callback);
    /**
     * @param deviceId : object id.
     * */
    void pingDeviceStateWithSubDevice(String deviceId);
    void pingDeviceStateWithSubDevice(String deviceId, SuccessRequestCallback callback);

    /**
     * @param deviceId : object id.
     * @param sensorType : sensor id.
     * @param sensorSubType : sensor sub Id.(the same sensorId)
     * */
    void pingLogSensorDevice(String deviceId, int sensorType, int sensorSubType);
    /**
     * This overload adds an int from and to range to the log ping.
     */
    void pingLogSensorDevice(String deviceId, int sensorType, int sensorSubType, int from, int to);
    IoTLogSensor getSensorLogNewest(String deviceId, int sensorId, int sensorSubId);
    IoTLogSensor getSensorLog(String deviceId, int timestamp, int sensorId, int sensorSubId);
    /**
     * Parameter order differs from the ping methods here: timestamps come before the sensor id and
     * sub id.
     */
    Collection<IoTLogSensor> getSensorLogs(String deviceId, int from, int to, int sensorId, int sensorSubId);

    //region Check device status
    void checkDeviceStatus(String deviceId, RequestCallback<IoTThingStatus> requestCallback);
    /**
     * The mobile status check takes no device id.
     */
    void checkMobileStatus(RequestCallback<IoTThingStatus> requestCallback);
    //endregion
}
