package jalvelix;

public abstract class ApiDeleteElement extends ApiRequest<DeviceRecord2> {
    private final String apiName = "ApiDeleteElement";

    public ApiDeleteElement(String uuid, int element) {
        addPostBody(String.format("{\"uuid\":\"%s\", \"element\":%d}", uuid, element));
        addPath("device/removeelement?key=default");
    }

    @Override
    public void onResult(String result) {
        DeviceRecord2 device = new GsonJsonUtil().fromJson(result, DeviceRecord2.class);
        handleResult(device);
    }
}
