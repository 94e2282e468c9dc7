/*
 * POSTs the given JSON to linking/spotify/sync; subclasses receive the raw answer in onResult or
 * onError.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class SpotifySyncRequest extends IoTApiRequest {
    public SpotifySyncRequest(String json) {
        addPostBody(json);
        addPath("linking/spotify/sync?key=default");
    }
}
