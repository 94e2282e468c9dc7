/*
 * Single-method listener that receives a hub id string for an available device.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface CheckDeviceAvailableCallback {
    void onDeviceAvailable(String hubId);
}
