package rogo.iot.module.platform.ble.callback;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IoTBleScanCallback {
    /**
     * An advertisement with its raw advertising data.
     */
    void onBleDeviceFound(String address, byte addressType, String name, int rssi, byte[] advData);

    /**
     * An advertisement as parsed by the radio.
     */
    void onBleDeviceFound(String address, byte addressType, String name, int rssi, List<UUID> serviceUuids,
                          Map<String, byte[]> serviceData, Map<Integer, byte[]> manufacturerData);

    void onError(int code, String msg);

    void onScanStop();
}
