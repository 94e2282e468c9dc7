/*
 * Fetches the IR remote list from irremote/get and hands the parsed ArrayList of IrRemoteRecord to
 * handleResult.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class IrRemoteListRequest extends ApiRequest<ArrayList<IrRemoteRecord>> {
    public IrRemoteListRequest() {
        addPath("irremote/get?key=default");
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, new TypeToken<ArrayList<IrRemoteRecord>>() {}.getType()));
    }
}
