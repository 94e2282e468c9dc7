/*
 * Fetches the linking list from linking/get and hands the parsed ArrayList of LinkingRecord to
 * handleResult.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class LinkingListRequest extends ApiRequest<ArrayList<LinkingRecord>> {
    public LinkingListRequest() {
        addPath("linking/get?key=default");
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, new TypeToken<ArrayList<LinkingRecord>>() {}.getType()));
    }
}
