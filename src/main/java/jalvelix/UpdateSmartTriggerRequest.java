/*
 * POSTs the given JSON to smarttrigger/update; subclasses receive the raw answer in onResult or
 * onError.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class UpdateSmartTriggerRequest extends IoTApiRequest {
    public UpdateSmartTriggerRequest(String json) {
        addPostBody(json);
        addPath("smarttrigger/update?key=default");
    }
}
