package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.DiscoveryIpCameraCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTIpCameraFound;
import rogo.iot.module.rogocore.sdk.entity.IoTIpCameraInfo;

public interface ConfigIpCameraHandler {
    /**
     * @param interfaceName interface_wifi wi-fi, interface_wired for ethernet connection
     * @param timeout       in milisecond
     * @param username      username for check in case authentication required
     * @param password      password for check in case authentication required
     * @param ipScanMethod  ip scan method
     * @param callback      return discovered ip camera
     */
    void discoveryIpCamera(String interfaceName, int timeout, String username, String password, int ipScanMethod, DiscoveryIpCameraCallback callback);

    void addIpCamera(IoTIpCameraFound camera, String group, IoTGroup iotGroup, RequestCallback<IoTDevice> callback);

    String getUrlRtspStreaming(String deviceId);

    String getUrlRtspStreaming(String url, String username, String password, int streamingType);

    IoTIpCameraInfo getIoTCameraInfo(String deviceId);

    void updatePassword(String deviceId, String username, String password, RequestCallback<IoTDevice> callback);

    void updateUrlRtsp(String deviceId, String url, int streamingType, RequestCallback<IoTDevice> callback);
}
