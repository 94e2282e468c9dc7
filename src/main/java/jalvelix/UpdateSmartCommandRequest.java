/*
 * POSTs the given JSON to smartcmd/update and passes the answer, parsed by Gson into a
 * SmartCmdEntity, to handleResult.
 */
package jalvelix;

public abstract class UpdateSmartCommandRequest extends ApiRequest<SmartCmdEntity> {
    public UpdateSmartCommandRequest(String json) {
        addPostBody(json);
        addPath("smartcmd/update?key=default");
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, SmartCmdEntity.class));
    }
}
