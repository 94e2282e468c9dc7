/*
 * Listener that receives a whole collection of IoTDevice entities in one call.
 */
package rogo.iot.module.rogocore.sdk.callback;

import java.util.Collection;

import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

public interface CheckListDeviceAvailableCallback {
    void onDeviceAvailable(Collection<IoTDevice> list);
}
