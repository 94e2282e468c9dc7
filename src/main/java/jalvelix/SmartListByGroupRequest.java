/*
 * Requests the smarts of one group at smart/group/{groupId} and parses the JSON array into an
 * ArrayList of SmartEntity before handleResult.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class SmartListByGroupRequest extends ApiRequest<ArrayList<SmartEntity>> {
    public SmartListByGroupRequest(String groupId) {
        addPath(String.format("smart/group/%s?key=default", groupId));
    }

    @Override
    public void onResult(String result) {
        // The anonymous TypeToken keeps the SmartEntity element type, which a plain class literal
        // loses to erasure.
        handleResult(new GsonJsonUtil().fromJson(result, new TypeToken<ArrayList<SmartEntity>>() {}.getType()));
    }
}
