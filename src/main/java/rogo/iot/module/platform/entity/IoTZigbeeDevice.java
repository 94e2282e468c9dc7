/*
 * Describes a Zigbee device reported by its hub. The network address, IEEE address and device id
 * are fixed at construction; name, manufacturer, profile, status, version, manufacturer code and
 * endpoints are filled afterwards through setters.
 */
package rogo.iot.module.platform.entity;

/**
 * A paired Zigbee device no product model matches, as its hub describes it.
 */
public class IoTZigbeeDevice {
    private final int nwkAddr;
    /**
     * Stored and returned as the same array reference, so changes a caller makes to its bytes show
     * up here.
     */
    private final byte[] ieeeAddr;
    private final int deviceId;
    private String name;
    private String manufacturer;
    private int profileId;
    private int status;
    private int deviceVersion;
    private int manufacturerCode;
    /**
     * The endpoints array is stored by reference as given and stays null until setEndpoints is
     * called.
     */
    private IoTZigbeeEndpoint[] endpoints;

    public IoTZigbeeDevice(int nwkAddr, byte[] ieeeAddr, int deviceId) {
        this.nwkAddr = nwkAddr;
        this.ieeeAddr = ieeeAddr;
        this.deviceId = deviceId;
    }

    public byte[] getIeeeAddr() {
        return ieeeAddr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDeviceVersion(int deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public void setManufacturerCode(int manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public void setEndpoints(IoTZigbeeEndpoint[] endpoints) {
        this.endpoints = endpoints;
    }
}
