/*
 * A plain bean with a getter and setter for each field. The proxy array and the USB info are
 * stored and returned as given, not copied, so the caller and this object share them.
 */
package rogo.iot.module.platform.entity;

/**
 * A USB accessory of a host device: type 1 exposes serial ports, type 2 proxies radio networks.
 */
public class IoTAccessoryUsbDevice {
    private String mac;
    private String productId;
    /**
     * 0 until set, which is neither of the two types the class comment lists.
     */
    private int type;
    private IoTUsbInfo usbInfo;
    private IoTRadioNwkProxyUsb[] radioNwkProxyUsbs;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public IoTUsbInfo getUsbInfo() {
        return usbInfo;
    }

    public void setUsbInfo(IoTUsbInfo usbInfo) {
        this.usbInfo = usbInfo;
    }

    public IoTRadioNwkProxyUsb[] getRadioNwkProxyUsbs() {
        return radioNwkProxyUsbs;
    }

    public void setRadioNwkProxyUsbs(IoTRadioNwkProxyUsb[] radioNwkProxyUsbs) {
        this.radioNwkProxyUsbs = radioNwkProxyUsbs;
    }
}
