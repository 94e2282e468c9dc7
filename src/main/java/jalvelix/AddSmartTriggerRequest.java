/*
 * Posts caller-built JSON to smarttrigger/add and passes the reply, parsed as a
 * SmartTriggerEntity, to handleResult.
 */
package jalvelix;

public abstract class AddSmartTriggerRequest extends ApiRequest<SmartTriggerEntity> {
    public AddSmartTriggerRequest(String json) {
        addPostBody(json);
        addPath("smarttrigger/add?key=default");
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, SmartTriggerEntity.class));
    }
}
