/*
 * POSTs the given JSON to smart/add and passes the answer, parsed by Gson into a SmartEntity, to
 * handleResult.
 */
package jalvelix;

public abstract class SmartAddRequest extends ApiRequest<SmartEntity> {
    public SmartAddRequest(String json) {
        addPostBody(json);
        addPath("smart/add?key=default");
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, SmartEntity.class));
    }
}
