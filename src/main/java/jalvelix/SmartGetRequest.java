/*
 * Requests the smart with the given uuid at smart/get/{uuid} and passes the Gson-parsed
 * SmartEntity to handleResult.
 */
package jalvelix;

public abstract class SmartGetRequest extends ApiRequest<SmartEntity> {
    public SmartGetRequest(String uuid) {
        addPath(String.format("smart/get/%s?key=default", uuid));
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, SmartEntity.class));
    }
}
