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

/**
 * Wile direct setup is either connectAndIdentifyDevice followed by setupAndSyncDeviceToCloud, or
 * one of the quick calls. The two scanWifi overloads differ by a leading int. scanWifi(10, cb)
 * treats 10 as the timeout, while scanWifi(1, 10, cb) scans on interface 1 for 10.
 */
public interface ConfigWileDirectDeviceHandler {



    /**
     * Connect and identify a smart device by device ble form device scan
     *
     * @param deviceInfo the connected  found data form read ble
     * @param callback   the callback to event handler
     */
    void connectAndIdentifyDevice(IoTDirectDeviceInfo deviceInfo, SetupWileDirectDeviceCallback callback);

    /**
     * This takes no device argument, so it works on the device from the last
     * connectAndIdentifyDevice.
     */
    void setupAndSyncDeviceToCloud(String label, String groupId, int deviceSubType, RequestCallback<IoTDevice> callback);

    /**
     * Get network connectivity info
     *
     * @param callback the callback have result network connectivity list
     */
    void getNetworkConnectivityInfo(RequestCallback<Collection<IoTNetworkConnectivity>> callback);

    /**
     * Connect the phone to specified ssid and password
     *
     * @param interfaceNo the network interface of the device to connect
     * @param ssid     the wifi ssid
     * @param password the wifi password
     * @param callback the callback have result connect
     */
    void requestConnectWifiNetwork(int interfaceNo, String ssid, String password, boolean awaitReply, SuccessRequestCallback callback);

    /**
     * Scan wifi network that the android can scan
     *
     * @param timeout the timeout to scan completed
     */
    void scanWifi(int timeout, RequestCallback<Collection<IoTWifiInfo>> callback);

    /**
     * Scan wifi network that android can listen
     *
     * @param interfaceNo the network interface of the device to scan with
     * @param timeout    the timeout to scan completed
     */
    void scanWifi(int interfaceNo, int timeout, RequestCallback<Collection<IoTWifiInfo>> callback);

    /**
     * Setup device and sync device info to cloud: May be failed, in case device manual mode
     *
     * @param ssid
     * @param password
     * @param label
     * @param groupId
     * @param deviceSubType
     * @param callback
     */
    void quickSetupAndSyncDeviceToCloud(String ssid, String password, String label, String groupId, int deviceSubType, RequestCallback<IoTDevice> callback);

    /**
     * This takes the device info itself, so it needs no earlier connectAndIdentifyDevice. Progress
     * comes through QuickSetupDeviceCallback rather than a single result.
     */
    void quickConnectAndSetupAndSyncDeviceToCloud(IoTDirectDeviceInfo deviceInfo, String ssid, String password, String label, String groupId, int deviceSubType, QuickSetupDeviceCallback callback);

    /**
     * Takes no argument, so it stops whichever setup is in progress.
     */
    void cancel();
}
