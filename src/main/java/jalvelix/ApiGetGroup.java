/*
 * Sets the path group/get/<uuid>?key=default with no body, then parses the reply as one
 * GroupRecord and hands it to handleResult.
 */
package jalvelix;

public abstract class ApiGetGroup extends ApiRequest<GroupRecord> {
    public ApiGetGroup(String uuid) {
        addPath(String.format("group/get/%s?key=default", uuid));
    }

    @Override
    public void onResult(String result) {
        GroupRecord group = new GsonJsonUtil().fromJson(result, GroupRecord.class);
        handleResult(group);
    }
}
