/*
 * Passes the caller's JSON to addPostBody with the device/addir path, then parses the reply as one
 * DeviceRecord and hands it to handleResult.
 */
package jalvelix;

public abstract class ApiAddDeviceIr extends ApiRequest<DeviceRecord> {
    public ApiAddDeviceIr(String json) {
        addPostBody(json);
        addPath("device/addir?key=default");
    }

    @Override
    public void onResult(String result) {
        DeviceRecord device = new GsonJsonUtil().fromJson(result, DeviceRecord.class);
        handleResult(device);
    }
}
