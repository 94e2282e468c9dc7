/*
 * Builds the body {"uuid":"<uuid>"} for the group/delete path; no reply parsing is done here.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class ApiDeleteGroup extends IoTApiRequest {
    public ApiDeleteGroup(String uuid) {
        addPostBody(String.format("{\"uuid\":\"%s\"}", uuid));
        addPath("group/delete?key=default");
    }
}
