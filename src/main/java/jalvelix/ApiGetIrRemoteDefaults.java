/*
 * Builds the path from three integers, so mfr 5, type 2 and rid 7 give
 * irremote/getdefault/5/2/7?key=default, then parses the reply into a map from Integer keys to
 * IrDataRecord.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public abstract class ApiGetIrRemoteDefaults extends ApiRequest<HashMap<Integer, IrDataRecord>> {
    public ApiGetIrRemoteDefaults(int mfr, int type, int rid) {
        addPath(String.format("irremote/getdefault/%d/%d/%d?key=default", mfr, type, rid));
    }

    @Override
    public void onResult(String result) {
        HashMap<Integer, IrDataRecord> listIr = new GsonJsonUtil().<HashMap<Integer, IrDataRecord>>fromJson(result, new TypeToken<HashMap<Integer, IrDataRecord>>() {}.getType());
        handleResult(listIr);
    }
}
