/*
 * Base listener for a device's OTA progress, success, or failure with code and message. Each
 * instance carries an id set at construction.
 */
package rogo.iot.module.rogocore.sdk.callback;

import java.util.Date;

public abstract class SmartSdkOTADeviceStateCallback {
    private final String id;

    public SmartSdkOTADeviceStateCallback(){
        // Hex of the creation time in milliseconds; instances made in the same millisecond share
        // an id.
        id = Long.toHexString(new Date().getTime());
    }

    public String getId() {
        return id;
    }

    public abstract void onOTAProgress(String deviceId, int progress);
    public abstract void onSuccess(String deviceId);
    public abstract void onFailure(String deviceId, int code, String message);

}
