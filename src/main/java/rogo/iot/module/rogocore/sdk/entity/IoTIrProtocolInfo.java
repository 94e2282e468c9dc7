/*
 * Mutable holder for one infrared protocol entry: its irp number, device type, manufacturer, an
 * attribute list and a list of per-attribute integer arrays. The arrays and the list are kept and
 * returned by reference.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.ArrayList;

public class IoTIrProtocolInfo {
    private int irp;
    private int deviceType;
    private int manufacturer;
    private int[] attrs;
    /**
     * Each entry is an int array; nothing here ties its order or length to attrs.
     */
    private ArrayList<int[]> attrInfos;

    public int getIrp() {
        return irp;
    }

    public void setIrp(int irp) {
        this.irp = irp;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(int manufacturer) {
        this.manufacturer = manufacturer;
    }

    public int[] getAttrs() {
        return attrs;
    }

    public void setAttrs(int[] attrs) {
        this.attrs = attrs;
    }

    public ArrayList<int[]> getAttrInfos() {
        return attrInfos;
    }

    public void setAttrInfos(ArrayList<int[]> attrInfos) {
        this.attrInfos = attrInfos;
    }
}
