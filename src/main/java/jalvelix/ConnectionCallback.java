/*
 * Receives a direct link's events: incoming frames, readiness, connect failure and disconnection.
 */
package jalvelix;

public interface ConnectionCallback {
    void onDataReceived(byte type, byte sub, byte msgTag, byte status, String from, byte[] data, int offset, int length);

    void onReady();

    void onConnectFailed();

    void onDisconnected();

}
