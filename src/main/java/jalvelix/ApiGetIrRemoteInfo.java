package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public abstract class ApiGetIrRemoteInfo extends ApiRequest<HashMap<Integer, IrRemoteRecord>> {
    public ApiGetIrRemoteInfo(int type, int brand, int model) {
        if (model > 0) {
            addPath(String.format("irremote/getinfo/%d/%d%s?key=default", type, brand, "/" + model));
        }
        else
            addPath(String.format("irremote/getinfo/%d/%d%s?key=default", type, brand, ""));
    }

    @Override
    public void onResult(String result) {
        HashMap<Integer, IrRemoteRecord> listIr = new GsonJsonUtil().<HashMap<Integer, IrRemoteRecord>>fromJson(result, new TypeToken<HashMap<Integer, IrRemoteRecord>>() {}.getType());
        handleResult(listIr);
    }
}
