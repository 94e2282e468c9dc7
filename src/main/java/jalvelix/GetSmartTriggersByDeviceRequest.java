/*
 * Fetches the smart triggers tied to one device, whose id goes into the smarttrigger/device path
 * unchanged. The reply is parsed into an ArrayList of SmartTriggerEntity and handed to
 * handleResult.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class GetSmartTriggersByDeviceRequest extends ApiRequest<ArrayList<SmartTriggerEntity>> {
    public GetSmartTriggersByDeviceRequest(String deviceId) {
        addPath(String.format("smarttrigger/device/%s?key=default", deviceId));
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, new TypeToken<ArrayList<SmartTriggerEntity>>() {}.getType()));
    }
}
