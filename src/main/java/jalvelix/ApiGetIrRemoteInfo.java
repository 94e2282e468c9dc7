/*
 * Builds an irremote/getinfo path from mfr, type and an optional rid, then parses the reply into a
 * map from Integer keys to IrRemoteRecord.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public abstract class ApiGetIrRemoteInfo extends ApiRequest<HashMap<Integer, IrRemoteRecord>> {
    public ApiGetIrRemoteInfo(int mfr, int type, int rid) {
        // Only a positive rid adds a third segment: mfr 5, type 2, rid 7 give
        // irremote/getinfo/5/2/7?key=default, while rid 0 or below gives
        // irremote/getinfo/5/2?key=default.
        if (rid > 0) {
            addPath(String.format("irremote/getinfo/%d/%d%s?key=default", mfr, type, "/" + rid));
        }
        else
            addPath(String.format("irremote/getinfo/%d/%d%s?key=default", mfr, type, ""));
    }

    @Override
    public void onResult(String result) {
        HashMap<Integer, IrRemoteRecord> listIr = new GsonJsonUtil().<HashMap<Integer, IrRemoteRecord>>fromJson(result, new TypeToken<HashMap<Integer, IrRemoteRecord>>() {}.getType());
        handleResult(listIr);
    }
}
