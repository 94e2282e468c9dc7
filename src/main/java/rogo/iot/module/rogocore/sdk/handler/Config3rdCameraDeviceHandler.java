package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;

/**
 * Adds third-party cameras by stream URL and credentials, and fetches fresh streaming links for
 * them. startConfig reports the new IoTDevice through its callback, and getStreamingInfo reports
 * an IoT3rdCameraInfo the same way.
 */
public interface Config3rdCameraDeviceHandler {

    /**
     * Start add 3rd device
     *
     * @param type     thirdCamType
     * @param url      rtspurl
     * @param username user name
     * @param password password
     * @param deviceId device id
     * @param group    group of camera
     * @param callback callback ket qua
     */
    public void startConfig(String type, String url, String username, String password, String deviceId, IoTGroup group,
            RequestCallback<IoTDevice> callback);


    /**
     * lay new link streaming
     *
     * @param streamingKey streamingkey
     * @param streamType   stream type
     * @param callback     callback
     */
    public void getStreamingInfo(String streamingKey, String streamType, RequestCallback<IoT3rdCameraInfo> callback);


    /**
     * The result comes back as a list of candidate gateways through
     * CheckListDeviceAvailableCallback, not as a single device.
     */
    public void checkAvailableGatewaySupport3rd(int ruleAuthenId, CheckListDeviceAvailableCallback callback);


    /**
     * This returns void and takes no callback, so nothing found by this call is handed back
     * through it.
     */
    public void discovery3rdIpDeviceViaGateway(String gatewayId);

}
