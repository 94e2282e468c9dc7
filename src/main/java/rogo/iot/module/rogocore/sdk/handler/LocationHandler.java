package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;

/**
 * Collection location
 */
public interface LocationHandler extends BaseItemHandler<IoTLocation> {
    /**
     * Returns synchronously, with no callback, unlike create and update.
     */
    IoTLocation getCurrentLocation();

    /**
     * Create a location
     *
     * @param name     the location name
     * @param iconName the icon to distribute to other devices
     * @param callback the callback have result of created location
     */
    void createLocation(String name, String iconName, RequestCallback<IoTLocation> callback);

    /**
     * Update a location name and iconname
     *
     * @param locationId the location id want update
     * @param newName    the new name
     * @param newIcon    the new icon
     * @param callback   the callback have result updated location
     */
    void updateLocation(String locationId, String newName, String newIcon, RequestCallback<IoTLocation> callback);
}
