/*
 * Builds the body {"uuid":"<uuid>"} for the irremote/delete path; no reply parsing is done in this
 * class.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class ApiDeleteIrRemote extends IoTApiRequest {
    public ApiDeleteIrRemote(String uuid) {
        addPostBody(String.format("{\"uuid\":\"%s\"}", uuid));
        addPath("irremote/delete?key=default");
    }
}
