/*
 * Declares per-device maintenance requests: checking and starting OTA firmware updates, testing
 * network connectivity, and scanning for and joining Wi-Fi networks, each addressed by deviceId
 * with results delivered through callbacks.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.ProgressRequestCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.rogocore.sdk.callback.CheckOtaFirmwareStatusCallback;

public interface SettingDeviceHandler {
    void checkOtaFirmwareStatus(String deviceId, CheckOtaFirmwareStatusCallback requestCallback);

    void requestOtaDevice(String deviceId, ProgressRequestCallback requestCallback);

    void checkDeviceNetworkConnectivity(String deviceId, RequestCallback<Collection<IoTNetworkConnectivity>> requestCallback);

    /**
     * Scanning takes an int wifiType and an int limit; connecting reuses the same wifiType along
     * with the SSID and password.
     */
    void requestScanWifi(String deviceId, int wifiType, int limit, RequestCallback<Collection<IoTWifiInfo>> requestCallback);

    void requestConnectWifi(String deviceId, int wifiType, String ssid, String pass, SuccessRequestCallback successRequestCallback);

    /**
     * The test Zigbee channel is returned directly as an int.
     */
    int getTestZigbeeChannel();
}
