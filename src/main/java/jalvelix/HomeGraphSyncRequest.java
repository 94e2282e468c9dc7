/*
 * Requests a token from homegraph/token and hands the reply, parsed as AccessToken, to
 * handleResult.
 */
package jalvelix;

public abstract class HomeGraphSyncRequest extends ApiRequest<AccessToken> {
    public HomeGraphSyncRequest() {
        addPath("homegraph/token?key=default");
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, AccessToken.class));
    }
}
