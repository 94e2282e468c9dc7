/*
 * An immutable record of a found camera. The constructor sets all nine fields once, and only
 * getters follow.
 */
package rogo.iot.module.rogocore.sdk.entity;

/**
 * An IP camera found on the LAN, with the address and credentials it was reached with.
 */
public class IoTIpCameraFound {
    private String mac;
    private String fwVersion;
    private String serialNumber;
    private String model;
    /**
     * manufacturer is an int code, while model is free text.
     */
    private int manufacturer;
    /**
     * url and port are kept apart, and port is not parsed out of url.
     */
    private String url;
    private int port;
    private String userName;
    /**
     * pwd is held as passed to the constructor and returned unchanged by getPwd.
     */
    private String pwd;

    /**
     * Arguments are stored without checks, so null strings and any port value pass straight
     * through.
     */
    public IoTIpCameraFound(String mac, String fwVersion, String serialNumber, String model, int manufacturer, String url,
                            int port, String userName, String pwd) {
        this.mac = mac;
        this.fwVersion = fwVersion;
        this.serialNumber = serialNumber;
        this.model = model;
        this.manufacturer = manufacturer;
        this.url = url;
        this.port = port;
        this.userName = userName;
        this.pwd = pwd;
    }

    public String getMac() {
        return mac;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public String getUrl() {
        return url;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPwd() {
        return pwd;
    }
}
