/*
 * Base listener for a device's feature entities, either one updated entity or the full list, plus
 * addon install progress and addon active state. Each instance carries a string id set at
 * construction.
 */
package rogo.iot.module.rogocore.sdk.callback;

import java.util.ArrayList;
import java.util.Date;

import rogo.iot.module.rogocore.sdk.entity.IoTFeatureEntity;

public abstract class SmartSdkFeatureCallback {
    private final String id;

    public SmartSdkFeatureCallback(){
        // Hex of the creation time in milliseconds; instances made in the same millisecond get
        // equal ids.
        id = Long.toHexString(new Date().getTime());
    }

    public String getId() {
        return id;
    }

    public abstract void onDeviceFeatureEntityUpdate(String deviceId, IoTFeatureEntity feature);
    public abstract void onDeviceFeatureEntityList(String deviceId, ArrayList<IoTFeatureEntity>features);
    /**
     * The int id parameter here is unrelated to this listener's own string id returned by getId.
     */
    public abstract void onDeviceFeatureAddonInstallingUpdate(String deviceId, int id, boolean isSuccess, int progress, String status);
    public abstract void onDeviceFeatureAddonActiveStatus(String deviceId, int id, boolean active);

}
