/*
 * Formats uuid, element and elementInfo into a JSON body for device/updateelement, then parses the
 * reply as one DeviceRecord.
 */
package jalvelix;

public abstract class ApiUpdateElement extends ApiRequest<DeviceRecord> {
    private final String apiName = "ApiUpdateElement";

    public ApiUpdateElement(String uuid, int element, String elementInfo) {
        // elementInfo is inserted without quotes, so it must already be JSON text: uuid u1,
        // element 3, elementInfo {"a":1} give {"uuid":"u1", "element":3, "elementInfo":{"a":1} }.
        addPostBody(String.format("{\"uuid\":\"%s\", \"element\":%d, \"elementInfo\":%s }", uuid, element, elementInfo));
        addPath("device/updateelement?key=default");
    }

    @Override
    public void onResult(String result) {
        DeviceRecord device = new GsonJsonUtil().fromJson(result, DeviceRecord.class);
        handleResult(device);
    }
}
