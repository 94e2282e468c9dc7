package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

/**
 * get, getAll and delete come from BaseItemHandler. delete reports a Boolean, while forceDelete
 * reports an IoTDevice.
 */
public interface DeviceHandler extends BaseItemHandler<IoTDevice> {

    /**
     * Get iot devices, group by group id
     *
     * @param groupId     the group id
     */
    Collection<IoTDevice> getByGroup(String groupId);

    /**
     * All device supported controllable
     * return is the list device support controller
     */
   Collection<IoTDevice> getByControlable();

    /**
     * All device supported SupportAutomation
     *
     * return is the list device support controller
     */
    Collection<IoTDevice> getBySupportAutomation();

   /**
    * Returns synchronously, like the other getBy queries.
    */
   Collection<IoTDevice> getUserDevices();

    /**
     * get all sub device belong device
     *
     * @param deviceId
     */
    Collection<IoTDevice> getSubDevices(String deviceId);


    /**
     * Update device label
     *
     * @param deviceId the device id
     * @param label    the label
     * @param elements the param with element position and string value, if null param only
     * @param callback the callback have result update
     */
    void updateDeviceLabel(String deviceId, String label, HashMap<Integer, String> elements, RequestCallback<IoTDevice> callback);

    /**
     * Force delete a device
     *
     * @param deviceId
     * @param callback
     */
    void forceDelete(String deviceId, RequestCallback<IoTDevice> callback);

    /**
     * Delete element from device
     *
     * @param deviceId the device host of element
     * @param element  the element positive
     * @param callback the callback have result removed element
     */
    void deleteElementDevice(String deviceId, int element, RequestCallback<IoTDevice> callback);

    /**
     * Set a group associate device
     *
     * @param deviceId the device id
     * @param groupId  the group id
     * @param callback the callback have result setup
     */
    void setDeviceGroup(String deviceId, String groupId, RequestCallback<IoTDevice> callback);

    /**
     * Check new firmware version available or new for a device
     *
     * @param deviceId the device id
     * @param callback result check firmware
     */
    void checkNewFirmVersion(String deviceId, RequestCallback<Boolean> callback);

    /**
     * Request device update firmware version new available
     *
     * @param deviceId the device id
     * @param callback the result have request firmware update status
     */
    void requestOta(String deviceId, RequestCallback<Boolean> callback);

    /**
     * Request the device to upload its log to centre storage to help for analysis device log later
     *
     * @param deviceLogicIdInGw the device have upload log
     * @param callback          the result have upload request status
     */
    void requestUploadTrackingLog(String deviceLogicIdInGw, SuccessStatus callback);

    /**
     * Get device linked to this device id
     *
     * @param deviceId the device id
     * @return array of device linked currently to device id request
     */
    Collection<IoTDevice> getLinkedDevice(String deviceId);

    /**
     * Set the linked for a device
     *
     * @param deviceId  the device id
     * @param linkedArr the array link
     * @param callback  result setup linked devices
     */
    void setLinkedDevices(String deviceId, String[] linkedArr, SuccessStatus callback);

    /**
     * Start wile direct for a device. User must be call stopWileDirect to release wile direct and open more memories for caching
     *
     * @param deviceId the device id
     * @param callback the callback have a result process start wile direct
     */
    void startWileDirectDevice(String deviceId, WileDirectDeviceCallback callback);

    /**
     * Stop current wile direct
     */
    void stopWileDirectDevice();

    /**
     * Reboot a device
     *
     * @param deviceId the device id
     * @param callback the result request reboot device
     */
    void rebootDevice(String deviceId, SuccessStatusCallback callback);
}
