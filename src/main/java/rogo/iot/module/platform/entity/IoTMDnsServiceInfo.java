package rogo.iot.module.platform.entity;

/**
 * An mDNS service instance found on the local network.
 */
public class IoTMDnsServiceInfo {
    private String serviceName;
    private String inet4Address;
    private int port;

    public IoTMDnsServiceInfo(String serviceName, String inet4Address, int port) {
        this.serviceName = serviceName;
        this.inet4Address = inet4Address;
        this.port = port;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * The IPv4 address in dotted form, or null when it is not resolved.
     */
    public String getInet4Address() {
        return inet4Address;
    }

    public int getPort() {
        return port;
    }
}
