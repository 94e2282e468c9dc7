/*
 * Listener that receives a found device's full info, but only the id string on removal.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;

public interface DiscoverySmartDeviceCallback {
    void onSmartDeviceFound(IoTDirectDeviceInfo device);
    void onSmartDeviceRemove(String deviceId);
}
