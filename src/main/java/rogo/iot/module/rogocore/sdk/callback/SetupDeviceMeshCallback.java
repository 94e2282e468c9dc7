/*
 * Mesh setup listener with string progress steps, a completion notice, and failure at an int step.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface SetupDeviceMeshCallback {
    void onSetupMeshProgressStatus(String step, int progress, String message);
    void onSetupMeshConfigurationCompleted();
    void onSetupFailure(int step, String message);
}
