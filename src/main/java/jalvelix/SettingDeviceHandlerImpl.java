package jalvelix;

import java.util.Collection;

import rogo.iot.module.platform.callback.ProgressRequestCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.rogocore.sdk.callback.CheckOtaFirmwareStatusCallback;
import rogo.iot.module.rogocore.sdk.handler.SettingDeviceHandler;

public class SettingDeviceHandlerImpl implements SettingDeviceHandler {
    SmartHubService hub;

    public SettingDeviceHandlerImpl(SmartHubService hub) {
        this.hub = hub;
    }

    @Override
    public void requestOtaDevice(String objectId, ProgressRequestCallback progressRequestCallback) {

    }

    @Override
    public void checkOtaFirmwareStatus(String deviceId, CheckOtaFirmwareStatusCallback checkOtaFirmwareStatusCallback) {

    }

    @Override
    public void checkDeviceNetworkConnectivity(String deviceId, RequestCallback<Collection<IoTNetworkConnectivity>> callback) {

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
            String macId = device.getDeviceMacExt(3);
            if (macId != null)
                return AppPref.getIntProperty(macId);
            else
                return -1;
        }

        return -1;
    }
}
