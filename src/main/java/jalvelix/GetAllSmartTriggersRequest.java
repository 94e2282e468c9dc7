/*
 * Fetches the smart-trigger list from smarttrigger/get and hands handleResult the JSON array,
 * parsed into an ArrayList of SmartTriggerEntity through a TypeToken.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class GetAllSmartTriggersRequest extends ApiRequest<ArrayList<SmartTriggerEntity>> {
    public GetAllSmartTriggersRequest() {
        addPath("smarttrigger/get?key=default");
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, new TypeToken<ArrayList<SmartTriggerEntity>>() {}.getType()));
    }
}
