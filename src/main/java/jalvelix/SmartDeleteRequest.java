/*
 * Deletes a smart by POSTing a one-field JSON body with its uuid; subclasses handle the raw
 * answer.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class SmartDeleteRequest extends IoTApiRequest {
    public SmartDeleteRequest(String uuid) {
        addPostBody(String.format("{\"uuid\":\"%s\"}", uuid));
        addPath("smart/delete?key=default");
    }
}
