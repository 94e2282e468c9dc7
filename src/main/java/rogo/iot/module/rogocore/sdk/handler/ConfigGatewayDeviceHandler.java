package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.rogocore.sdk.callback.RequestAddGatewayCallback;

/**
 * The setup URL carries the username, password and hostname as query values. A value holding '&'
 * or '=' would break the key=value format unless it is URL-encoded.
 */
public interface ConfigGatewayDeviceHandler {
    /**
     * This function is perform add gateway device to hubX
     *
     * @param url      url format: ../gateway?username=[username]&password=[password]&hostname=[hostname]
     * @param callback event callback
     */
    void setupGatewayDevice(String url, RequestAddGatewayCallback callback);

    /**
     * This method perform stop request config gateway device, will call callback with KEY_STATUS_GATEWAY_ADD reason is User cancelled
     */
    void cancel();
}
