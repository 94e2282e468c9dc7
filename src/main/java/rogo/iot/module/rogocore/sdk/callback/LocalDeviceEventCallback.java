/*
 * Base listener for mesh, Zigbee and Matter readiness, new external Zigbee devices by EUI-64 and
 * local device authentication; each instance carries an id fixed at construction.
 */
package rogo.iot.module.rogocore.sdk.callback;

import java.util.Date;

public abstract class LocalDeviceEventCallback {
    private final String id;

    public LocalDeviceEventCallback(){
        // The id is the creation time in milliseconds written as hex, so two instances created in
        // the same millisecond share an id.
        id = Long.toHexString(new Date().getTime());
    }

    public String getId() {
        return id;
    }

    public abstract void onMeshReady(boolean success);

    public abstract void onZigbeeReady(boolean success);

    public abstract void onMatterReady(boolean success);

    public abstract void onNewZbExternalDevice(String deviceEui64);

    public abstract void onLocalDeviceAuthenticated();

}
