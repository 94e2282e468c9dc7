/*
 * Base listener for device updates: plain state changes, attribute change and control events given
 * as a first attribute plus an array of more, and Zigbee sensor log values. Each instance carries
 * an id set at construction.
 */
package rogo.iot.module.rogocore.sdk.callback;

import java.util.Date;

public abstract class SmartSdkDeviceStateCallback {
    private final String id;

    public SmartSdkDeviceStateCallback(){
        // Hex of the creation time in milliseconds; instances made in the same millisecond get
        // equal ids.
        id = Long.toHexString(new Date().getTime());
    }

    public String getId() {
        return id;
    }

    public abstract void onDeviceStateUpdated(String deviceId);
    public abstract void onEventAttrStateChange(String deviceId, final int firstAttr, final int[] moreAttr);
    public abstract void onEventAttrStateControl(String deviceId,final int firstAttr,final int[] moreAttr);
    public abstract void onDeviceLogSensorUpdated(final String zigbeeDeviceId,final int sensorId,final int sensorValue);
}
