/*
 * Deletes a smart command by POSTing a one-field JSON body with its uuid; subclasses handle the
 * raw answer.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class SmartCmdDeleteRequest extends IoTApiRequest {
    public SmartCmdDeleteRequest(String uuid) {
        addPostBody(String.format("{\"uuid\":\"%s\"}", uuid));
        addPath("smartcmd/delete?key=default");
    }
}
