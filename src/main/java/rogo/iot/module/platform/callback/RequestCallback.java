/*
 * Delivers a request's typed result, or a failure code and message.
 */
package rogo.iot.module.platform.callback;

public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailure(int code, String message);
}
