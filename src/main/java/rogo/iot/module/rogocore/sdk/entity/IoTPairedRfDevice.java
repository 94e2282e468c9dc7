/*
 * An immutable record of a newly paired RF device. The constructor sets all eight fields, and only
 * getters follow.
 */
package rogo.iot.module.rogocore.sdk.entity;

/**
 * An RF device the hub reports as newly paired, with the profile values it sent (address, manufacturer, device
 * type, version).
 */
public class IoTPairedRfDevice {
    private int address;
    private int manufacturer;
    private int deviceType;
    private String mac;
    private String productId;
    /**
     * version is an int, separate from the swVersion string.
     */
    private int version;
    private int[] attrs;
    private String swVersion;

    /**
     * Arguments are stored without checks.
     */
    public IoTPairedRfDevice(int address, int manufacturer, int deviceType, String mac, String productId, int version,
                             int[] attrs, String swVersion) {
        this.address = address;
        this.manufacturer = manufacturer;
        this.deviceType = deviceType;
        this.mac = mac;
        this.productId = productId;
        this.version = version;
        // attrs keeps the passed array, so the caller and getAttrs share the same array.
        this.attrs = attrs;
        this.swVersion = swVersion;
    }

    public int getAddress() {
        return address;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getMac() {
        return mac;
    }

    public String getProductId() {
        return productId;
    }

    public int getVersion() {
        return version;
    }

    public int[] getAttrs() {
        return attrs;
    }

    public String getSwVersion() {
        return swVersion;
    }
}
