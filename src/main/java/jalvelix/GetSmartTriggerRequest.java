/*
 * Fetches one smart trigger by uuid, put into the path as given, and hands the parsed
 * SmartTriggerEntity to handleResult.
 */
package jalvelix;

public abstract class GetSmartTriggerRequest extends ApiRequest<SmartTriggerEntity> {
    public GetSmartTriggerRequest(String uuid) {
        addPath(String.format("smarttrigger/get/%s?key=default", uuid));
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, SmartTriggerEntity.class));
    }
}
