/*
 * Posts {"uuid":...} to linking/delete and leaves handling the reply to the subclass.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class LinkingDeleteRequest extends IoTApiRequest {
    public LinkingDeleteRequest(String uuid) {
        addPostBody(String.format("{\"uuid\":\"%s\"}", uuid));
        addPath("linking/delete?key=default");
    }
}
