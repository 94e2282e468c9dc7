/*
 * Declares two discovery modes, passive BLE and general, each with a start call taking a callback
 * and a matching stop call.
 */
package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;

public interface DiscoverySmartDeviceHandler {

    void discoveryBleWileDirectPassive(DiscoverySmartDeviceCallback callback);

    void stopDiscoveryBleWileDirectPassive();

    void discovery(DiscoverySmartDeviceCallback callback);

    void stopDiscovery();

    void invalidateBleHandler();

}
