/*
 * Reports a request's success without a result, or its failure code and message.
 */
package rogo.iot.module.platform.callback;

public interface SuccessRequestCallback {
    void onSuccess();

    void onFailure(int code, String message);
}
