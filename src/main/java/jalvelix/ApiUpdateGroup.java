/*
 * Passes the caller's JSON to addPostBody with the group/update path; no reply parsing happens
 * here.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class ApiUpdateGroup extends IoTApiRequest {
    public ApiUpdateGroup(String json) {
        addPostBody(json);
        addPath("group/update?key=default");
    }
}
