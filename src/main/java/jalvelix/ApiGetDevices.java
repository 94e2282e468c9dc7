/*
 * Sets the fixed device/get path with no body, then parses the reply into an ArrayList of
 * DeviceRecord, using a TypeToken so Gson knows the element type.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class ApiGetDevices extends ApiRequest<ArrayList<DeviceRecord>> {
    public ApiGetDevices() {
        addPath("device/get?key=default");
    }

    @Override
    public void onResult(String result) {
        ArrayList<DeviceRecord> listDevice = new GsonJsonUtil().fromJson(result, new TypeToken<ArrayList<DeviceRecord>>() {}.getType());
        handleResult(listDevice);
    }
}
