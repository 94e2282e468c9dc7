package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupWileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

public interface ConfigWileDirectDeviceHandler {



    /**
     * Connect and identify a smart device by device ble form device scan
     *
     * @param deviceInfo the connected  found data form read ble
     * @param callback   the callback to event handler
     */
    void connectAndIdentifyDevice(IoTDirectDeviceInfo deviceInfo, SetupWileDirectDeviceCallback callback);

    void setupAndSyncDeviceToCloud(String productName, String controllerId, int type, RequestCallback<IoTDevice> callback);

    /**
     * Get network connectivity info
     *
     * @param callback the callback have result network connectivity list
     */
    void getNetworkConnectivityInfo(RequestCallback<Collection<IoTNetworkConnectivity>> callback);

    /**
     * Connect the phone to specified ssid and password
     *
     * @param timeout  the timeout in ms to attemp connect, if timeout, the callback will called with return false
     * @param ssid     the wifi ssid
     * @param password the wifi password
     * @param callback the callback have result connect
     */
    void requestConnectWifiNetwork(int timeout, String ssid, String password, boolean isFound, SuccessRequestCallback callback);

    /**
     * Scan wifi network that the android can scan
     *
     * @param timeout the timeout to scan completed
     */
    void scanWifi(int timeout, RequestCallback<Collection<IoTWifiInfo>> callback);

    /**
     * Scan wifi network that android can listen
     *
     * @param timeout    the timeout to scan completed
     * @param maxResults the max result should scan list return
     */
    void scanWifi(int timeout, int maxResults, RequestCallback<Collection<IoTWifiInfo>> callback);

    /**
     * Setup device and sync device info to cloud: May be failed, in case device manual mode
     *
     * @param macAddress
     * @param productName
     * @param controllerId
     * @param ssid
     * @param illuminanceDeviceType
     * @param callback
     */
    void quickSetupAndSyncDeviceToCloud(String macAddress, String productName, String controllerId, String ssid, int illuminanceDeviceType, RequestCallback<IoTDevice> callback);

    void quickConnectAndSetupAndSyncDeviceToCloud(IoTDirectDeviceInfo iotBleScanned, String productName, String controllerId, String ssid, String password, int illuminanceDeviceType, QuickSetupDeviceCallback callback);

    void cancel();
}
