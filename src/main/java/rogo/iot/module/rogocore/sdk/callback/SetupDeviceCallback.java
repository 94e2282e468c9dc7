/*
 * Base setup listener; progress names its step as a string, while failure gives the step as an
 * int.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface SetupDeviceCallback {
    void onProgress(String step, int progress, String message);
    void onSuccess();
    void onSetupFailure(int step, String message);
}
