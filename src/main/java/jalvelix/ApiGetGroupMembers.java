/*
 * Sets the fixed groupmember/get path with no body, then parses the reply into an ArrayList of
 * GroupMemberRecord, using a TypeToken so Gson builds list elements of that type.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class ApiGetGroupMembers extends ApiRequest<ArrayList<GroupMemberRecord>> {
    public ApiGetGroupMembers() {
        addPath("groupmember/get?key=default");
    }

    @Override
    public void onResult(String result) {
        ArrayList<GroupMemberRecord> listMember = new GsonJsonUtil().fromJson(result, new TypeToken<ArrayList<GroupMemberRecord>>() {}.getType());
        handleResult(listMember);
    }
}
