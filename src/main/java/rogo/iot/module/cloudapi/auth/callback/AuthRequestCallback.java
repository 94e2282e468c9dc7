/*
 * Result of an account call with no data: success, or a failure code and message.
 */
package rogo.iot.module.cloudapi.auth.callback;

public interface AuthRequestCallback {
    void onSuccess();

    void onFailure(int code, String message);
}
