/*
 * Mutable holder for one interface's number, type, status, auth, strength, raw data bytes and IPv4
 * bytes; each setter overwrites one field.
 */
package rogo.iot.module.platform.entity;

/**
 * The state of one network interface of a device.
 */
public class IoTNetworkConnectivity {
    private int infNo;
    private int infType;
    private int status;
    private int auth;
    private int strength;
    /**
     * The setters store the given byte arrays as they are and the getters return those same
     * arrays, so a caller that changes one changes this object's state.
     */
    private byte[] data;
    private byte[] ipV4;

    public int getInfNo() {
        return infNo;
    }

    public void setInfNo(int infNo) {
        this.infNo = infNo;
    }

    public int getInfType() {
        return infType;
    }

    public void setInfType(int infType) {
        this.infType = infType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getAuth() {
        return auth;
    }

    public void setAuth(int auth) {
        this.auth = auth;
    }

    public int getStrength() {
        return strength;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    /**
     * @return the interface's data, the SSID of a Wi-Fi interface.
     */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getIpV4() {
        return ipV4;
    }

    public void setIpV4(byte[] ipV4) {
        this.ipV4 = ipV4;
    }
}
