/*
 * Sets the path groupmember/get/<uuid>?key=default with no body, then parses the reply as one
 * GroupMemberRecord and hands it to handleResult.
 */
package jalvelix;

public abstract class ApiGetGroupMember extends ApiRequest<GroupMemberRecord> {
    public ApiGetGroupMember(String uuid) {
        addPath(String.format("groupmember/get/%s?key=default", uuid));
    }

    @Override
    public void onResult(String result) {
        GroupMemberRecord groupMember = new GsonJsonUtil().fromJson(result, GroupMemberRecord.class);
        handleResult(groupMember);
    }
}
