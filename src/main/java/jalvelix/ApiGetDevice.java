/*
 * Sets the path device/get/<uuid>?key=default&type=0 with the type fixed at 0 and no body, then
 * parses the reply as one DeviceRecord.
 */
package jalvelix;

public abstract class ApiGetDevice extends ApiRequest<DeviceRecord> {

    public ApiGetDevice(String uuid) {
        addPath(String.format("device/get/%s?key=default&type=%d", uuid, 0));
    }

    @Override
    public void onResult(String result) {
        DeviceRecord device = new GsonJsonUtil().fromJson(result, DeviceRecord.class);
        handleResult(device);
    }
}
