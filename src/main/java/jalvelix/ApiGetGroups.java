/*
 * Sets the fixed group/get path with no body, then parses the reply into an ArrayList of
 * GroupRecord, using a TypeToken so Gson builds list elements of that type.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class ApiGetGroups extends ApiRequest<ArrayList<GroupRecord>> {
    public ApiGetGroups() {
        addPath("group/get?key=default");
    }

    @Override
    public void onResult(String result) {
        ArrayList<GroupRecord> listGroup = new GsonJsonUtil().fromJson(result, new TypeToken<ArrayList<GroupRecord>>() {}.getType());
        handleResult(listGroup);
    }
}
