/*
 * Listener for loading the mesh network, reporting success or a failure code with message.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface LoadMeshNwkCallback {
    void onLoadMeshNwkSuccess();

    void onLoadMeshNwkFailure(int code, String message);
}
