/*
 * IoTApiRequest that asks for a storage file URL. The constructor builds a JSON POST body and a
 * path whose option is upload or download. onResult parses the reply and passes the url and an
 * optional token to the subclass's onUrlReady.
 */
package jalvelix;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTApiRequest;
import rogo.iot.module.platform.ILogR;

public abstract class StorageFileUrlRequest extends IoTApiRequest {
    private final String apiName = "ApiCreateStorageFileUrl";
    public StorageFileUrlRequest(String root, String pathFile, int expireIn, boolean isUpload) {
        // JSONObject.quote adds the surrounding quotes and escaping, so root and pathFile become
        // valid JSON strings; expireIn is written as a bare number.
        String body = String.format("{\"root\":%s,\"pathFile\":%s,\"expireIn\":%d}", JSONObject.quote(root), JSONObject.quote(pathFile), expireIn);
        this.addPostBody(body);
        String path = String.format("storage/create/url?key=default&option=%s", isUpload ? "upload" : "download");
        this.addPath(path);
        ILogR.D(this.apiName, "ApiCreateStorageFileUrl", this.getBody());
    }

    public void onResult(String responseBody) {
        ILogR.D(this.apiName, "onResult", responseBody);
        JSONObject obj = new JSONObject(responseBody);
        // A reply without a token gives onUrlReady a null token. A reply without a url makes
        // getString throw before onUrlReady is called.
        if (obj.has("token")) {
            this.onUrlReady(obj.getString("url"), obj.getString("token"));
        } else {
            this.onUrlReady(obj.getString("url"), null);
        }
    }

    protected abstract void onUrlReady(String url, String token);
}
