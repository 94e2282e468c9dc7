package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

/**
 * Adds a device of another vendor's cloud (e.g. an Ezviz camera); the answer is the new device.
 */
public abstract class DeviceAddRequest extends IoTApiRequest {
    public DeviceAddRequest(String json, String vendor) {
        addPostBody(json);
        // key is always default; vendor is put into the query as given.
        addPath(String.format("device/add3rd?key=default&vendor=%s", vendor));
    }

    @Override
    public void onResult(String result) {
        // The whole answer is read as one DeviceRecord.
        onDeviceAdded(new GsonJsonUtil().fromJson(result, DeviceRecord.class));
    }

    protected abstract void onDeviceAdded(DeviceRecord device);
}
