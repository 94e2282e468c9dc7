package rogo.iot.module.cloudapi.auth.callback;

/**
 * Receives the access token claimed with a login token.
 */
public interface GetTokenFromLoginTokenCallback extends GetTokenCallback {
}
