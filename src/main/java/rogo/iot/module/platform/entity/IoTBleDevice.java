package rogo.iot.module.platform.entity;

/**
 * A Bluetooth LE device to connect to.
 */
public class IoTBleDevice {
    private final String mac;
    private final int rssi;

    public IoTBleDevice(String mac, int rssi) {
        this.mac = mac;
        this.rssi = rssi;
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * What an advertisement says the device is: plain BLE, or a mesh node not yet or already provisioned.
     */
    public enum IoTBleType {
        Ble,
        UnprovisionNode,
        ProvisionnedNode
    }
}
