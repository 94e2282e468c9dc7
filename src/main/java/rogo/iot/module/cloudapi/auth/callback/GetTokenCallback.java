package rogo.iot.module.cloudapi.auth.callback;

import rogo.iot.module.platform.callback.RequestCallback;

/**
 * Receives the user's access token ({@code onSuccess(accessToken)}).
 */
public interface GetTokenCallback extends RequestCallback<String> {
}
