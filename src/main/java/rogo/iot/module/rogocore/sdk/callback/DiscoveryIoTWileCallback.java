/*
 * Single-method listener that receives each scanned Wile device as an entity.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTWileScanned;

public interface DiscoveryIoTWileCallback {
    void onWileDeviceFound(IoTWileScanned device);
}
