/*
 * Passes the caller's JSON to addPostBody and a device/add path with hub as the option value (hub
 * 2 gives option=2), then parses the reply into an ArrayList of DeviceRecord for handleResult.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class ApiAddDevice extends ApiRequest<ArrayList<DeviceRecord>> {
    private final String apiName = "ApiAddDevice";

    public ApiAddDevice(String json, int hub) {
        addPostBody(json);
        addPath(String.format("device/add?key=default&option=%d", hub));
    }

    @Override
    public void onResult(String result) {
        ArrayList<DeviceRecord> listDevice = new GsonJsonUtil().fromJson(result, new TypeToken<ArrayList<DeviceRecord>>() {}.getType());
        handleResult(listDevice);
    }
}
