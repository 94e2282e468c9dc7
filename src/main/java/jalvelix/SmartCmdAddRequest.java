/*
 * POSTs the given JSON to smartcmd/add and passes the answer, parsed by Gson into a
 * SmartCmdEntity, to handleResult.
 */
package jalvelix;

public abstract class SmartCmdAddRequest extends ApiRequest<SmartCmdEntity> {
    public SmartCmdAddRequest(String json) {
        addPostBody(json);
        addPath("smartcmd/add?key=default");
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, SmartCmdEntity.class));
    }
}
