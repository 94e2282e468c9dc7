/*
 * Listener for SDK connection state, given a keep-alive flag when connected.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface SmartSdkConnectCallback {
    void onConnected(boolean keepAlive);
    void onDisconnected();
}
