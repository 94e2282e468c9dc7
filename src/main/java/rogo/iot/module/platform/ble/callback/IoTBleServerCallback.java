package rogo.iot.module.platform.ble.callback;

import java.util.UUID;

public interface IoTBleServerCallback {
    void onConnecting(String address);

    void onConnected(String address);

    void onDisconnecting(String address);

    void onDisconnected(String address);

    void onNotificationSent();

    void onNotificationEnableStatus(String address, UUID characteristic, boolean enabled);

    byte[] getResponseReadRequest(UUID characteristic, int offset, byte[] data);

    /**
     * A central wrote data to the characteristic; returns whether the write is accepted.
     */
    boolean onWriteRequestStatus(UUID characteristic, int offset, byte[] data);
}
