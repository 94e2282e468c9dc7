package jalvelix;

public abstract class ApiGetDevice extends ApiRequest<DeviceRecord2> {

    public ApiGetDevice(String uuid) {
        addPath(String.format("device/get/%s?key=default&type=%d", uuid, 0));
    }

    @Override
    public void onResult(String result) {
        DeviceRecord2 device = new GsonJsonUtil().fromJson(result, DeviceRecord2.class);
        handleResult(device);
    }
}
