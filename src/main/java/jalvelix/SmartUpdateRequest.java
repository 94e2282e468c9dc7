/*
 * POSTs the given JSON to smart/update and passes the answer, parsed by Gson into a SmartEntity,
 * to handleResult.
 */
package jalvelix;

public abstract class SmartUpdateRequest extends ApiRequest<SmartEntity> {
    public SmartUpdateRequest(String json) {
        addPostBody(json);
        addPath("smart/update?key=default");
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, SmartEntity.class));
    }
}
