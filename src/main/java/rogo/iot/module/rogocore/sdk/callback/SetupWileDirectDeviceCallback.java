/*
 * Listener for direct Wile device setup that receives the identified device's model type, firmware
 * version and supported network connectivity, progress with a message, or a failure at a numeric
 * step.
 */
package rogo.iot.module.rogocore.sdk.callback;

import java.util.Collection;

import rogo.iot.module.platform.entity.IoTNetworkConnectivity;

public interface SetupWileDirectDeviceCallback {
    void onDeviceIdentifiedAndReadySetup(String modelType, String fwVersion, Collection<IoTNetworkConnectivity> connectSupport);
    void onProgress(int progress, String message);
    void onSetupFailure(int step, String message);
}
