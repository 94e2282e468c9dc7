/*
 * Listener for IP camera discovery that receives each found camera or a failure message.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTIpCameraFound;

public interface DiscoveryIpCameraCallback {
    void onDiscoveredIpCamera(IoTIpCameraFound camera);
    void onDiscoveryFailure(String message);
}
