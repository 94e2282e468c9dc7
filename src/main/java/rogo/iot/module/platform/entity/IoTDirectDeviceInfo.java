/*
 * Describes a device found for direct setup. The mac and connection type are fixed at
 * construction, and three chained constructors add the product id, then the RSSI and advertising
 * data. The label, RSSI, IP and port can change later, and updateLabel returns the object so that
 * a call can follow a constructor.
 */
package rogo.iot.module.platform.entity;

/**
 * A device found for direct setup, over BLE or the LAN.
 */
public class IoTDirectDeviceInfo {
    public enum TypeConnect {
        MESH, WILEDIRECTBLE_ACTIVE, WILEDIRECTLAN
    }

    private final String mac;
    private String productId;
    private String label;
    private int rssi;
    /**
     * Set only by the widest constructor and never copied, so it stays null when the other
     * constructors are used.
     */
    private byte[] advData;
    private String ip;
    /**
     * The IP stays null and the port 0 until they are set, as on devices found over BLE.
     */
    private int port;
    private final TypeConnect typeConnect;

    public IoTDirectDeviceInfo(String mac, TypeConnect typeConnect) {
        this.mac = mac;
        this.typeConnect = typeConnect;
    }

    public IoTDirectDeviceInfo(String mac, String productId, TypeConnect typeConnect) {
        this(mac, typeConnect);
        this.productId = productId;
    }

    public IoTDirectDeviceInfo(String mac, String productId, int rssi, byte[] advData, TypeConnect typeConnect) {
        this(mac, productId, typeConnect);
        this.rssi = rssi;
        this.advData = advData;
    }

    /**
     * Returns this so the call can be chained, for example after a constructor.
     */
    public IoTDirectDeviceInfo updateLabel(String label) {
        this.label = label;
        return this;
    }

    public String getMac() {
        return mac;
    }

    public String getProductId() {
        return productId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public byte[] getAdvData() {
        return advData;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public TypeConnect getTypeConnect() {
        return typeConnect;
    }
}
