/*
 * Fetches smart commands from smartcmd/get into an ArrayList of SmartCmdEntity. The TypeToken
 * keeps the element type, which a plain class literal would lose to erasure.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class GetSmartCommandsRequest extends ApiRequest<ArrayList<SmartCmdEntity>> {
    public GetSmartCommandsRequest() {
        addPath("smartcmd/get?key=default");
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, new TypeToken<ArrayList<SmartCmdEntity>>() {}.getType()));
    }
}
