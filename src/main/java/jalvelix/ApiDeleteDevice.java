/*
 * Builds the body {"uuid":"<uuid>"} for the device/delete path; no reply parsing is done here.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class ApiDeleteDevice extends IoTApiRequest {
    public ApiDeleteDevice(String uuid) {
        addPostBody(String.format("{\"uuid\":\"%s\"}", uuid));
        addPath("device/delete?key=default");
    }
}
