/*
 * Listener for connecting a mesh device: connecting, connected, ready for setup, or failure.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface ConnectMeshDeviceCallback {
    void onConnecting();
    void onConnected();
    void onDeviceIdentifiedAndReadyForSetup();
    void onConnectionFailure(int code, String message);
}
