/*
 * Fetches one IR remote's data from irremote/get/{uuid} and hands handleResult a HashMap of
 * IrDataRecord; Gson turns the JSON object's keys into Integer keys.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public abstract class IrRemoteGetRequest extends ApiRequest<HashMap<Integer, IrDataRecord>> {
    public IrRemoteGetRequest(String uuid) {
        addPath(String.format("irremote/get/%s?key=default", uuid));
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, new TypeToken<HashMap<Integer, IrDataRecord>>() {}.getType()));
    }
}
