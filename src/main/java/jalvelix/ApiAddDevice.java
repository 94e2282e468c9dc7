package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class ApiAddDevice extends ApiRequest<ArrayList<DeviceRecord2>> {
    private final String apiName = "ApiAddDevice";

    public ApiAddDevice(String uuid, int hub) {
        addPostBody(uuid);
        addPath(String.format("device/add?key=default&option=%d", hub));
    }

    @Override
    public void onResult(String result) {
        ArrayList<DeviceRecord2> listDevice = new GsonJsonUtil().fromJson(result, new TypeToken<ArrayList<DeviceRecord2>>() {}.getType());
        handleResult(listDevice);
    }
}
