package rogo.iot.module.platform.entity;

/**
 * The OS of a device: its type and version.
 */
public class IoTOsInfo {
    private final int osType;
    private final int osVersion;

    public IoTOsInfo(int osType, int osVersion) {
        this.osType = osType;
        this.osVersion = osVersion;
    }

    public int getOsType() {
        return osType;
    }

    public int getOsVersion() {
        return osVersion;
    }
}
