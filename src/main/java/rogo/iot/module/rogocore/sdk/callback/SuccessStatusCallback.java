/*
 * Generic listener reporting an operation's success or a failure code with message.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface SuccessStatusCallback {
    void onSuccess();
    void onFailure(int code, String message);
}
