/*
 * Requests the smart command with the given uuid at smartcmd/get/{uuid} and passes the Gson-parsed
 * SmartCmdEntity to handleResult.
 */
package jalvelix;

public abstract class SmartCmdGetRequest extends ApiRequest<SmartCmdEntity> {
    public SmartCmdGetRequest(String uuid) {
        addPath(String.format("smartcmd/get/%s?key=default", uuid));
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, SmartCmdEntity.class));
    }
}
