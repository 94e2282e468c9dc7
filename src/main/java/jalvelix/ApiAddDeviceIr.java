package jalvelix;

public abstract class ApiAddDeviceIr extends ApiRequest<DeviceRecord2> {
    public ApiAddDeviceIr(String uuid) {
        addPostBody(uuid);
        addPath("device/addir?key=default");
    }

    @Override
    public void onResult(String result) {
        DeviceRecord2 device = new GsonJsonUtil().fromJson(result, DeviceRecord2.class);
        handleResult(device);
    }
}
