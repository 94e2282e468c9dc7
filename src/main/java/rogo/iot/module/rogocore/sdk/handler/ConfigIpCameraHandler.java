package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.DiscoveryIpCameraCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTIpCameraFound;
import rogo.iot.module.rogocore.sdk.entity.IoTIpCameraInfo;

/**
 * discoveryIpCamera reports IoTIpCameraFound entries, and addIpCamera turns one of them into an
 * IoTDevice. Later calls address the camera by its deviceId.
 */
public interface ConfigIpCameraHandler {
    /**
     * @param host          host (address) of the camera
     * @param port          http port of the camera (0 for 80)
     * @param username      username for check in case authentication required
     * @param password      password for check in case authentication required
     * @param manufacturer  manufacturer of the camera
     * @param callback      return discovered ip camera
     */
    void discoveryIpCamera(String host, int port, String username, String password, int manufacturer, DiscoveryIpCameraCallback callback);

    /**
     * The camera argument is the IoTIpCameraFound type that discovery reports. The label and group
     * are applied to the IoTDevice returned through the callback.
     */
    void addIpCamera(IoTIpCameraFound camera, String label, IoTGroup group, RequestCallback<IoTDevice> callback);

    /**
     * Looks the stream URL up from a stored device id, and returns it directly rather than through
     * a callback.
     */
    String getUrlRtspStreaming(String deviceId);

    /**
     * Same result, built from explicit credentials, URL and port instead of a stored device.
     */
    String getUrlRtspStreaming(String username, String password, String url, int port);

    /**
     * Synchronous lookup by device id. No callback is involved.
     */
    IoTIpCameraInfo getIoTCameraInfo(String deviceId);

    /**
     * The callback receives the updated IoTDevice.
     */
    void updatePassword(String deviceId, String username, String password, RequestCallback<IoTDevice> callback);

    /**
     * Changes the stream URL and port of an existing camera. The updated IoTDevice comes back
     * through the callback.
     */
    void updateUrlRtsp(String deviceId, String url, int port, RequestCallback<IoTDevice> callback);
}
