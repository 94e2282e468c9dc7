package rogo.iot.module.platform.ble.gatt;

import java.util.UUID;

/**
 * A characteristic of a connected device's GATT service, as the radio hands it out.
 */
public class IoTBleGattCharacteristic {
    private final UUID service;
    private final UUID uuid;

    public IoTBleGattCharacteristic(UUID service, UUID uuid) {
        this.service = service;
        this.uuid = uuid;
    }

    public UUID getService() {
        return service;
    }

    public UUID getUuid() {
        return uuid;
    }
}
