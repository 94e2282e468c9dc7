/*
 * Passes the caller's JSON to addPostBody with the group/add path, then parses the reply as one
 * GroupRecord for handleResult.
 */
package jalvelix;

public abstract class ApiAddGroup extends ApiRequest<GroupRecord> {
    public ApiAddGroup(String json) {
        addPostBody(json);
        addPath("group/add?key=default");
    }

    @Override
    public void onResult(String result) {
        GroupRecord group = new GsonJsonUtil().fromJson(result, GroupRecord.class);
        handleResult(group);
    }
}
