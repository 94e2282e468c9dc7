/*
 * Reports a request's progress, then its success or its failure code and message.
 */
package rogo.iot.module.platform.callback;

public interface ProgressRequestCallback {
    void onProgress(int progress);

    void onSuccess();

    void onFailure(int code, String message);
}
