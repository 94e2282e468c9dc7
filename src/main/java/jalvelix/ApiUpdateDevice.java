/*
 * Passes the caller's JSON to addPostBody with the device/update path; no reply parsing is done
 * here.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class ApiUpdateDevice extends IoTApiRequest {
    public ApiUpdateDevice(String json) {
        addPostBody(json);
        addPath("device/update?key=default");
    }
}
