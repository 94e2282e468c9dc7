/*
 * Drives per-device maintenance through the hub: firmware OTA with progress, firmware-version
 * checks, Wi-Fi scan and setup, connectivity queries and a stored Zigbee test channel. For OTA,
 * the hub request only starts the update, and progress, success and failure come back through a
 * callback registered with SmartSdk and kept in otaProgress under the device id. Each such
 * callback ignores frames for other devices and reports to its caller until the first success or
 * failure.
 */
package jalvelix;

import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.platform.callback.ProgressRequestCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.CheckOtaFirmwareStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkOTADeviceStateCallback;
import rogo.iot.module.rogocore.sdk.handler.SettingDeviceHandler;

public class SettingDeviceHandlerImpl implements SettingDeviceHandler {
    SmartHubService hub;
    /**
     * Maps a device id to the OTA callback last registered for it, so that a repeated request can
     * unregister the old one.
     */
    private final HashMap<String, SmartSdkOTADeviceStateCallback> otaProgress = new HashMap<>();

    public SettingDeviceHandlerImpl(SmartHubService hub) {
        this.hub = hub;
    }

    @Override
    public void requestOtaDevice(String objectId, ProgressRequestCallback progressRequestCallback) {
        // the device's OTA progress frames reach the OTA state callbacks: this one passes the device's on until it ends
        SmartSdkOTADeviceStateCallback progress = new SmartSdkOTADeviceStateCallback() {
            // Set by the first success or failure, so the caller's ProgressRequestCallback gets at
            // most one final call and no progress after it.
            boolean ended;

            @Override
            public void onOTAProgress(String deviceId, int value) {
                if (!ended && objectId.equals(deviceId))
                    progressRequestCallback.onProgress(value);
            }

            @Override
            public void onSuccess(String deviceId) {
                if (!ended && objectId.equals(deviceId)) {
                    ended = true;
                    progressRequestCallback.onSuccess();
                }
            }

            @Override
            public void onFailure(String deviceId, int code, String message) {
                if (!ended && objectId.equals(deviceId)) {
                    ended = true;
                    progressRequestCallback.onFailure(code, message);
                }
            }
        };
        SmartSdk.unregisterOTADeviceStateCallback(otaProgress.put(objectId, progress)); // the device's previous one
        // The old callback is unregistered before the new one is registered, so an earlier request
        // for the same device stops receiving this device's frames.
        SmartSdk.registerOTADeviceStateCallback(progress);
        hub.checkFirmwareUpdate(objectId, new RequestCallback<Boolean>() {
            // A successful request reports nothing here, because the end of the update arrives
            // through the registered progress callback.
            @Override
            public void onSuccess(Boolean requested) {
            }

            @Override
            public void onFailure(int code, String message) {
                // Routed through progress so that ended is set and any later frames for this
                // request are dropped.
                progress.onFailure(objectId, code, message);
            }
        });
    }

    @Override
    public void checkOtaFirmwareStatus(String deviceId, CheckOtaFirmwareStatusCallback checkOtaFirmwareStatusCallback) {
        hub.getFirmwareVersion(deviceId, 0, new RequestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean newVersion) {
                // The caller receives the Boolean as text ("true", "false" or "null"), and on
                // failure the error message comes through this same method.
                checkOtaFirmwareStatusCallback.onCurrentStatus(deviceId, String.valueOf(newVersion));
            }

            @Override
            public void onFailure(int code, String message) {
                checkOtaFirmwareStatusCallback.onCurrentStatus(deviceId, message);
            }
        });
    }

    @Override
    public void checkDeviceNetworkConnectivity(String deviceId, RequestCallback<Collection<IoTNetworkConnectivity>> callback) {
        int[] addrMap = AppDao.getStateInfo(deviceId);
        // Requires stored state info and a direct session that matches the device's root (or the
        // device itself) with the second entry of that info. Otherwise the query fails at once
        // with -1.
        if (addrMap != null && hub.isWileDirectMatch(AppDao.getRootOrSelfUuid(deviceId), addrMap[1]))
            hub.getWileDirectSession().requestConnectivityInfo(callback);
        else
            callback.onFailure(-1, "require connect ble for config wifi");
    }

    @Override
    public void requestScanWifi(String deviceId, int timeout, int num, RequestCallback<Collection<IoTWifiInfo>> callback) {
        hub.requestWifiScan(deviceId, timeout, num, callback);
    }

    @Override
    public void requestConnectWifi(String deviceId, int num, String ssid, String password, SuccessRequestCallback callback) {
        hub.configDeviceWifi(deviceId, num, ssid, password, callback);
    }

    @Override
    public int getTestZigbeeChannel() {
        IoTServiceDevice device = hub.getDevIoT();
        if (device != null) {
            // The channel is the int preference keyed by this MAC string. No hub device or no MAC
            // gives -1.
            String macId = device.getDeviceMacExt(3);
            if (macId != null)
                return AppPref.getIntProperty(macId);
            else
                return -1;
        }

        return -1;
    }
}
