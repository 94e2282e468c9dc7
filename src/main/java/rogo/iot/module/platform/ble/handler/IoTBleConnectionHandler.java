package rogo.iot.module.platform.ble.handler;

import java.util.UUID;

import rogo.iot.module.platform.ble.callback.IoTBleConnectionCallback;
import rogo.iot.module.platform.ble.gatt.IoTBleGattCharacteristic;
import rogo.iot.module.platform.entity.IoTBleDevice;

/**
 * The radio's GATT client for one device. Each call answers through the {@link IoTBleConnectionCallback}
 * given to connect: states 2 (connected), 4 (disconnected), 11 (services discovered), 20/21 (failure).
 */
public interface IoTBleConnectionHandler {
    void connect(IoTBleDevice device, IoTBleConnectionCallback callback);

    void close();

    void requestMtu(int mtu);

    void discoveryService();

    IoTBleGattCharacteristic getBleCharacteristics(UUID service, UUID characteristic);

    void enableDescriptor(UUID service, UUID characteristic, UUID descriptor, boolean enable);

    void enableCharacteristicNotify(UUID service, UUID characteristic, boolean enable);

    void write(IoTBleGattCharacteristic characteristic, byte[] data);
}
