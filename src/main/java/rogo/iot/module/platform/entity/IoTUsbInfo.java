/*
 * Holds an accessory's USB id, product id, vendor id and product name, fixed at construction, plus
 * its serial port names set afterwards.
 */
package rogo.iot.module.platform.entity;

import java.util.ArrayList;

/**
 * The USB descriptor of an accessory and its serial ports.
 */
public class IoTUsbInfo {
    private final int usbId;
    private final int usbProductId;
    private final int usbVendorId;
    private final String productName;
    /**
     * Null until setTtys is called; the getter returns the same list instance, so changes made
     * through it change this object.
     */
    private ArrayList<String> ttys;

    public IoTUsbInfo(int usbId, int usbProductId, int usbVendorId, String productName) {
        this.usbId = usbId;
        this.usbProductId = usbProductId;
        this.usbVendorId = usbVendorId;
        this.productName = productName;
    }

    public int getUsbId() {
        return usbId;
    }

    public int getUsbProductId() {
        return usbProductId;
    }

    public int getUsbVendorId() {
        return usbVendorId;
    }

    public String getProductName() {
        return productName;
    }

    public ArrayList<String> getTtys() {
        return ttys;
    }

    public void setTtys(ArrayList<String> ttys) {
        this.ttys = ttys;
    }
}
