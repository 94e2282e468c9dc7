/*
 * Device row for table RogoDevice, also serialized by Gson. On top of IoTDevice it adds link,
 * linkId, source address, protocol, endpoint, partner id and a DeviceDetail extra-info object.
 * extraInfo is stored through DeviceInfoConverter, while the plain fields map under their
 * annotated names. setSrcAddr keeps the inherited hex network address in step with the numeric
 * source address, and getNwkAddrValue reads that hex back as a number.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.utils.ByteUtil;

@DaoEntity(tableName = "RogoDevice")
public class DeviceRecord extends IoTDevice {
    /**
     * Each plain field below uses the same name for its JSON key and its DAO column.
     */
    @SerializedName("link")
    @DaoField("link")
    private int link;
    @SerializedName("linkId")
    @DaoField("linkId")
    private String linkId;

    @SerializedName("srcAddr")
    @DaoField("srcAddr")
    private int srcAddr;
    @SerializedName("protocolCtl")
    @DaoField("protocolCtl")
    private int protocolCtl;
    @SerializedName("endpoint")
    @DaoField("endpoint")
    private String endpoint;
    @SerializedName("partnerId")
    @DaoField("partnerId")
    private String partnerId;

    // Device Extra Info
    @SerializedName("extraInfo")
    @DaoField("extraInfo")
    @DaoFieldConverter(DeviceInfoConverter.class)
    private DeviceDetail extraInfo;

    /**
     * Left empty so that callers can fill the record through setters, as DeviceFactory and
     * DeviceUtils do.
     */
    public DeviceRecord() {

    }

    public DeviceRecord(String mac) {
        super(mac);
    }

    public DeviceRecord(String uuid, String label) {
        super(uuid, label);
    }

    public DeviceRecord(String uuid, String label, String desc) {
        super(uuid, label, desc);
    }
    /**
     * groupId is applied through the inherited setter after the three-argument super call.
     */
    public DeviceRecord(String uuid, String label, String desc, String groupId) {
        super(uuid, label, desc);
		this.setGroupId(groupId);
    }

    public DeviceRecord(String uuid, String label, String desc, DeviceDetail extraInfo) {
        super(uuid, label, desc);
        this.setExtraInfo(extraInfo);
    }

    /**
     * Bypasses the label and description constructors, so only uuid and extraInfo are set.
     */
    public DeviceRecord(String uuid, DeviceDetail extraInfo) {
        this.setUuid(uuid);
        this.setExtraInfo(extraInfo);
    }

    /**
     * Returns the root uuid when one is set, and otherwise the record's own uuid, so callers get a
     * single key either way.
     */
    public String getRootOrSelfUuid() {
        return (getRootUuid() != null) ? getRootUuid() : getUuid();
    }

    public int getLink() {
        return link;
    }

    public void setLink(int link) {
        this.link = link;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    /**
     * Converts the hex string nwkAddr to bytes and reads them as an unsigned short through
     * ByteUtil. The result depends on nwkAddr having been set, for example by setSrcAddr.
     */
    public int getNwkAddrValue() {
        return ByteUtil.getUShort(ByteUtil.hexToBytes(this.getNwkAddr()));
    }

    public int getSrcAddr() {
        return srcAddr;
    }

    /**
     * Also rewrites the inherited nwkAddr as the short hex form of srcAddr. Setting nwkAddr
     * directly leaves srcAddr unchanged, so changes should go through this setter to keep the two
     * consistent.
     */
    public void setSrcAddr(int srcAddr) {
        this.srcAddr = srcAddr;
        this.setNwkAddr(ByteUtil.getShortHex(srcAddr));
    }

    public int getProtocolCtl() {
        return protocolCtl;
    }

    public void setProtocolCtl(int protocolCtl) {
        this.protocolCtl = protocolCtl;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public DeviceDetail getExtraInfo() {
        return extraInfo;
    }

    /**
     * Replaces the whole detail object; DeviceFactory sets it before calling getExtraInfo().
     */
    public void setExtraInfo(DeviceDetail extraInfo) {
        this.extraInfo = extraInfo;
    }
}
