/*
 * Requests the smart list at smart/get with no id in the path; the JSON array is parsed through a
 * TypeToken so the ArrayList elements become SmartEntity objects.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class SmartListRequest extends ApiRequest<ArrayList<SmartEntity>> {
    public SmartListRequest() {
        addPath("smart/get?key=default");
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, new TypeToken<ArrayList<SmartEntity>>() {}.getType()));
    }
}
