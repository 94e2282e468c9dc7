/*
 * Receives one complete frame and the IP it came from.
 */
package rogo.iot.module.platform.localnwk.tcp;

public interface SocketReceiverCallback {
    void onSocketDataReceived(String fromIp, byte[] data);
}
