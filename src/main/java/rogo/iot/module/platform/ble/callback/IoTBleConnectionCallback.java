/*
 * Receives the events of a GATT client connection: state changes, the negotiated MTU, data
 * received and sent, characteristic changes, descriptor writes and remote RSSI, each with a status
 * where one is given.
 */
package rogo.iot.module.platform.ble.callback;

import java.util.UUID;

public interface IoTBleConnectionCallback {
    void onConnectionStateChange(int state);

    void onMtuSize(int mtu);

    void onDataReceived(UUID characteristic, int status, byte[] data);

    void onDataSent(UUID characteristic, int status, byte[] data);

    void onCharacteristicChanged(UUID characteristic, int status);

    void onDescriptorWritten(UUID descriptor, byte[] value);

    void onRemoteRssi(int rssi, int status);
}
