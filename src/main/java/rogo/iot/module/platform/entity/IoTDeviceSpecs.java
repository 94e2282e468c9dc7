/*
 * Holds a device's specification with getters only and no constructor arguments. Code here can
 * only read the fields, which keep their defaults of null and 0 unless something sets them by
 * reflection.
 */
package rogo.iot.module.platform.entity;

/**
 * The specification of an external device attached to the host device.
 */
public class IoTDeviceSpecs {
    /**
     * Returned as stored, not copied, so a caller's change to the array shows in this object.
     */
    private int[] features;
    private String defaultLabel;
    private String mac;
    private int protocol;
    private int fwCode;
    private String productId;
    private int manufacturer;
    private int deviceType;
    private int subDeviceType;

    public int[] getFeatures() {
        return features;
    }

    public String getDefaultLabel() {
        return defaultLabel;
    }

    public String getMac() {
        return mac;
    }

    public int getProtocol() {
        return protocol;
    }

    public int getFwCode() {
        return fwCode;
    }

    public String getProductId() {
        return productId;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getSubDeviceType() {
        return subDeviceType;
    }
}
