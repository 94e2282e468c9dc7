/*
 * Extends SetupDeviceCallback with scanned Wi-Fi networks (ssid, rssi, mode), end of scan, Wi-Fi
 * set, and an SSID status code with message.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface SetupDeviceWileCallback extends SetupDeviceCallback {
    void onWifiScanned(String ssid, int rssi, int mode);
    void onWifiStopScanned();
    void onWifiSetted();
    void onWifiSsidInfo(int statusCode, String message);
}
