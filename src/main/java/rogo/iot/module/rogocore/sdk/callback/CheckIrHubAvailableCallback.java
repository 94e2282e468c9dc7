/*
 * Listener that receives an IR hub's firmware version together with two code counts.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface CheckIrHubAvailableCallback {
    void onIrDeviceInfo(String fwVersion, int numCode, int maxCode);
}
