/*
 * Passes the caller's JSON to addPostBody with the groupmember/update path, then parses the reply
 * as one GroupMemberRecord and hands it to handleResult.
 */
package jalvelix;

public abstract class ApiUpdateGroupMember extends ApiRequest<GroupMemberRecord> {
    public ApiUpdateGroupMember(String json) {
        addPostBody(json);
        addPath("groupmember/update?key=default");
    }

    @Override
    public void onResult(String result) {
        GroupMemberRecord groupMember = new GsonJsonUtil().fromJson(result, GroupMemberRecord.class);
        handleResult(groupMember);
    }
}
