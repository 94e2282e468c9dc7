package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public abstract class ApiGetIrRemoteDefaults extends ApiRequest<HashMap<Integer, IrCodeRecord>> {
    public ApiGetIrRemoteDefaults(int type, int brand, int model) {
        addPath(String.format("irremote/getdefault/%d/%d/%d?key=default", type, brand, model));
    }

    @Override
    public void onResult(String result) {
        HashMap<Integer, IrCodeRecord> listIr = new JsonHelper().<HashMap<Integer, IrCodeRecord>>fromJson(result, new TypeToken<HashMap<Integer, IrCodeRecord>>() {}.getType());
        handleResult(listIr);
    }
}
