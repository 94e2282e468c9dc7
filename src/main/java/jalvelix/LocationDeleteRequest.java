/*
 * Posts {"uuid":...} to location/delete and leaves handling the reply to the subclass.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class LocationDeleteRequest extends IoTApiRequest {
    public LocationDeleteRequest(String uuid) {
        addPostBody(String.format("{\"uuid\":\"%s\"}", uuid));
        addPath("location/delete?key=default");
    }
}
