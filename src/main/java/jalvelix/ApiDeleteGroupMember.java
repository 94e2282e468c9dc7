/*
 * Builds the body {"uuid":"<uuid>"} for the groupmember/delete path; no reply parsing is done in
 * this class.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class ApiDeleteGroupMember extends IoTApiRequest {
    public ApiDeleteGroupMember(String uuid) {
        addPostBody(String.format("{\"uuid\":\"%s\"}", uuid));
        addPath("groupmember/delete?key=default");
    }
}
