package rogo.iot.module.platform.ble.handler;

import java.util.UUID;

import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;

/**
 * The radio's GATT server (peripheral role): writes of connected centrals reach the added callbacks.
 */
public interface IoTBleServerHandler {
    void addCallback(IoTBleServerCallback callback);

    void notifyToCharacteristic(String address, UUID characteristic, byte[] data);
}
