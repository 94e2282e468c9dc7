package rogo.iot.module.rogocore.basesdk.utils;

import rogo.iot.module.platform.entity.IoTBleDevice;

/**
 * Interface is used by SDK to get BleType by product id in advertise packet
 */
public interface IProductIdUtil {

    /**
     * Get Ble Type in advertise packet.
     *
     * @param txData advertise packet.
     * @return IoTBleType
     */
    IoTBleDevice.IoTBleType getBleType(byte[] txData);
}
