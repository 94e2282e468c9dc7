/*
 * Calls linking/refreshtoken for the given linking id, without a post body, and hands the reply,
 * parsed as IoTLinkingInfo, to handleResult.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTLinkingInfo;

public abstract class LinkingRefreshTokenRequest extends ApiRequest<IoTLinkingInfo> {
    public LinkingRefreshTokenRequest(String linkingId) {
        addPath(String.format("linking/refreshtoken/%s?key=default", linkingId));
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, IoTLinkingInfo.class));
    }
}
