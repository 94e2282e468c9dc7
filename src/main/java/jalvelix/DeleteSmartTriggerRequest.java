/*
 * Posts {"uuid":...} to smarttrigger/delete and leaves handling the reply to the subclass.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class DeleteSmartTriggerRequest extends IoTApiRequest {
    public DeleteSmartTriggerRequest(String uuid) {
        addPostBody(String.format("{\"uuid\":\"%s\"}", uuid));
        addPath("smarttrigger/delete?key=default");
    }
}
