/*
 * Formats the uuid and element number into a JSON body for device/removeelement, so uuid u1 and
 * element 3 give {"uuid":"u1", "element":3}, and parses the reply as one DeviceRecord.
 */
package jalvelix;

public abstract class ApiDeleteElement extends ApiRequest<DeviceRecord> {
    private final String apiName = "ApiDeleteElement";

    public ApiDeleteElement(String uuid, int element) {
        addPostBody(String.format("{\"uuid\":\"%s\", \"element\":%d}", uuid, element));
        addPath("device/removeelement?key=default");
    }

    @Override
    public void onResult(String result) {
        DeviceRecord device = new GsonJsonUtil().fromJson(result, DeviceRecord.class);
        handleResult(device);
    }
}
