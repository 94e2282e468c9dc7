/*
 * Mutable holder for the details used when setting up a device: mac, label, group id, product id,
 * a numeric sub-type and a network address. The constructors form a ladder, each taking the
 * previous one's arguments plus one more field. Fields a chosen constructor leaves out stay null
 * for strings or 0 for ints until a setter fills them.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class SetupDeviceInfo {
    private String mac;
    private String label;
    private String groupId;
    private String productId;
    private int deviceSubType;
    private int nwkAddr;

    /**
     * Leaves every field at its default, so callers must fill it through setters.
     * SetupWileAcDeviceInfo's array-only constructor ends up here through its implicit super call.
     */
    public SetupDeviceInfo() {
    }

    public SetupDeviceInfo(String mac, String label, String groupId) {
        this.mac = mac;
        this.label = label;
        this.groupId = groupId;
    }

    public SetupDeviceInfo(String mac, String label, String groupId, String productId) {
        this.mac = mac;
        this.label = label;
        this.groupId = groupId;
        this.productId = productId;
    }

    public SetupDeviceInfo(String mac, String label, String groupId, String productId, int deviceSubType) {
        this.mac = mac;
        this.label = label;
        this.groupId = groupId;
        this.productId = productId;
        this.deviceSubType = deviceSubType;
    }

    /**
     * Only overload that sets nwkAddr; objects built through any shorter one read it as 0.
     */
    public SetupDeviceInfo(String mac, String label, String groupId, String productId, int deviceSubType, int nwkAddr) {
        this.mac = mac;
        this.label = label;
        this.groupId = groupId;
        this.productId = productId;
        this.deviceSubType = deviceSubType;
        this.nwkAddr = nwkAddr;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getDeviceSubType() {
        return deviceSubType;
    }

    public void setDeviceSubType(int deviceSubType) {
        this.deviceSubType = deviceSubType;
    }

    public int getNwkAddr() {
        return nwkAddr;
    }

    public void setNwkAddr(int nwkAddr) {
        this.nwkAddr = nwkAddr;
    }
}
