/*
 * Reports the server's start result and each received frame with its sender.
 */
package rogo.iot.module.platform.localnwk.callback;

public interface IoTTcpServerCallback {
    void onStartSuccess(int port);

    void onStartFailure();

    void onData(String fromIp, byte[] msg);
}
