/*
 * Records one Bluetooth LE scan result: the device's MAC, the raw scanned bytes, the signal
 * strength and the product model matched to it. Callers can set a product id and a mesh flag
 * afterwards.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTBleScanned {

    private String mac;
    private byte[] datas;
    private int rssi;
    private String ioTProductId;
    /**
     * Defaults to false; only setMeshDevice changes it.
     */
    private boolean isMeshDevice = false;

    private IoTProductModel productModel;

    /**
     * Takes the scan fields and the model but not ioTProductId, which stays null until
     * setIoTProductId is called; datas is kept by reference.
     */
    public IoTBleScanned(String mac, byte[] datas, int rssi,IoTProductModel productModel){
        this.mac = mac;
        this.datas = datas;
        this.rssi = rssi;
        this.productModel = productModel;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public byte[] getDatas() {
        return datas;
    }

    public void setDatas(byte[] datas) {
        this.datas = datas;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public IoTProductModel getIoTProductModel() {
        return productModel;
    }

    public void setProductModel(IoTProductModel productModel) {
        this.productModel = productModel;
    }

    public String getIoTProductId() {
        return ioTProductId;
    }

    public void setIoTProductId(String ioTProductId) {
        this.ioTProductId = ioTProductId;
    }

    public boolean isMeshDevice() {
        return isMeshDevice;
    }

    public void setMeshDevice(boolean meshDevice) {
        isMeshDevice = meshDevice;
    }
}
