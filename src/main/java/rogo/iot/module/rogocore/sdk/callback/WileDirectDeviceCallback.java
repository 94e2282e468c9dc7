/*
 * Single-method listener that receives each status as an IoTWileDirectDeviceStatus value.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;

public interface WileDirectDeviceCallback {
    void onStatus(IoTWileDirectDeviceStatus status);
}
