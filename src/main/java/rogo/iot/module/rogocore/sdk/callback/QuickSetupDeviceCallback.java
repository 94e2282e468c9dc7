/*
 * Listener for quick device setup that reports progress with a step name, the resulting IoTDevice,
 * or a failure code and message.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

public interface QuickSetupDeviceCallback {
    void onSetupProgress(int progress, String step);
    void onSuccess(IoTDevice device);
    void onFailure(int code, String message);
}
