/*
 * Plain holder tying a device's mac string and integer network address to an IoTProductModel; the
 * constructor sets all three at once, the setters replace each one, and nothing is validated.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTPairedZigbeeDevice {
    private String mac;

    private IoTProductModel ioTProductModel;
    private int nwkAddr;

    public IoTPairedZigbeeDevice(String mac, IoTProductModel ioTProductModel, int nwkAddr) {

        this.mac = mac;
        this.ioTProductModel = ioTProductModel;
        this.nwkAddr = nwkAddr;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public IoTProductModel getIoTProductModel() {
        return ioTProductModel;
    }

    public void setIoTProductModel(IoTProductModel ioTProductModel) {
        this.ioTProductModel = ioTProductModel;
    }


    public int getNwkAddr() {
        return nwkAddr;
    }

    public void setNwkAddr(int nwkAddr) {
        this.nwkAddr = nwkAddr;
    }

}
