/*
 * Stored record of one device, keyed by its MAC, holding identity, naming, grouping, firmware and
 * ownership fields plus element network addresses and per-element info. Product facts are packed
 * by position into productInfos: manufacturer at 0, device type at 1 and sub type at 2. Equality
 * and hashing use only mac, while ordering uses creation times inherited from IoTBaseEntity.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.HashMap;
import java.util.Objects;

import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.dao.converters.MapIoTElementInfoConverter;
import rogo.iot.module.platform.entity.IoTBaseEntity;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.basesdk.define.IoTProductId;

public class IoTDevice extends IoTBaseEntity implements Comparable<IoTDevice> {
    @DaoPrimary
    private String mac;
    private String uuid;
    private String rootUuid;
    private int eid;
    private String nwkAddr;
    private boolean fav;
    private int cdev;
    private String label;
    private String desc;
    private String productId;
    private String groupId;
    private String groupVid;
    private int firmCode;
    private String firmVer;
    private int cfm;
    private String userId;
    private String locationId;
    private int[] elementIds;
    /**
     * The element map is stored through MapIoTElementInfoConverter rather than as a plain field.
     */
    @DaoFieldConverter(MapIoTElementInfoConverter.class)
    private HashMap<Integer, IoTElementInfo> elementInfos;
    private int[] features;
    private int[] productInfos;

    /**
     * Returns the seconds that TimeUtil.getSecondsBetweenTime reports between the two creation
     * times, so which device sorts first follows that method's sign.
     */
    @Override
    public int compareTo(IoTDevice ioTDevice) {
        return TimeUtil.getSecondsBetweenTime(getCreatedAt(), ioTDevice.getCreatedAt());
    }

    public IoTDevice() {
    }

    /**
     * Sets only the mac, which is enough for equals and hashCode to match another device with the
     * same MAC.
     */
    public IoTDevice(String mac) {
        this.mac = mac;
    }

    public IoTDevice(String uuid, String label) {
        this.uuid = uuid;
        this.label = label;
    }

    public IoTDevice(String uuid, String label, String desc) {
        this.uuid = uuid;
        this.label = label;
        this.desc = desc;
    }

    public String getRootUuid() {
        return rootUuid;
    }

    public void setRootUuid(String rootUuid) {
        this.rootUuid = rootUuid;
    }

    public int getEid() {
        return eid;
    }

    public void setEid(int eid) {
        this.eid = eid;
    }

    public String getNwkAddr() {
        return nwkAddr;
    }

    public void setNwkAddr(String nwkAddr) {
        this.nwkAddr = nwkAddr;
    }

    public int getCfm() {
        return cfm;
    }

    public void setCfm(int cfm) {
        this.cfm = cfm;
    }

    /**
     * Reads productInfos[1]. This getter and the two below need productInfos to be set with at
     * least three entries, or the array access throws.
     */
    public int getDevType() {
        return productInfos[1];
    }

    public int getDevSubType() {
        return productInfos[2];
    }

    public int getManufacturer() {
        return productInfos[0];
    }

    public IoTProductId getProductCode() {
        return IoTProductId.valueOf(productId);
    }

    /**
     * Scans getElementIds() for ntwAddr and returns its position, or -1 when it is absent. For
     * example, ids {10, 20} give 1 for 20 and -1 for 30. elementIds must not be null.
     */
    public int indexElement(int ntwAddr) {
        for (int i = 0; i < getElementIds().length; i++) {
            if (getElementIds()[i] == ntwAddr) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Linear search of features; a null array counts as having no features, so the result is
     * false.
     */
    public boolean containtFeature(int feature) {
        if (features == null) {
            return false;
        }
        for (int i : features) {
            if (i == feature) {
                return true;
            }
        }
        return false;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public HashMap<Integer, IoTElementInfo> getElementInfos() {
        return elementInfos;
    }

    /**
     * Returns null both when no map exists yet and when addr has no entry.
     */
    public String getElementLabel(int addr) {
        if (elementInfos != null && elementInfos.containsKey(addr))
            return elementInfos.get(addr).getLabel();
        return null;
    }


    /**
     * Returns 0 when ntwAddr is missing, the same answer as a match at position 0. With ids {10,
     * 20}, both 30 and 10 give 0, so use indexElement where absence must be detected.
     */
    public int getIndexElement(int ntwAddr) {
        for (int i = 0; i < elementIds.length; i++) {
            if (elementIds[i] ==ntwAddr) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Creates the map on first use, so setElementInfos need not be called first; a second call
     * with the same addr replaces the earlier info.
     */
    public void addElementInfo(int addr, IoTElementInfo info) {
        if (elementInfos == null) {
            elementInfos = new HashMap<Integer, IoTElementInfo>();
        }
        elementInfos.put(addr, info);
    }

    public void setElementInfos(HashMap<Integer, IoTElementInfo> elementInfos) {
        this.elementInfos = elementInfos;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupVid() {
        return groupVid;
    }

    public void setGroupVid(String groupVid) {
        this.groupVid = groupVid;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int[] getFeatures() {
        return features;
    }

    public void setFeatures(int[] features) {
        this.features = features;
    }

    public boolean isFav() {
        return fav;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }

    public int getCdev() {
        return cdev;
    }

    public void setCdev(int cdev) {
        this.cdev = cdev;
    }

    public int[] getElementIds() {
        return elementIds;
    }

    public void setElementIds(int[] elementIds) {
        this.elementIds = elementIds;
    }

    public int[] getProductInfos() {
        return productInfos;
    }

    public void setProductInfos(int[] productInfos) {
        this.productInfos = productInfos;
    }

    public int getFirmCode() {
        return firmCode;
    }

    public void setFirmCode(int firmCode) {
        this.firmCode = firmCode;
    }

    public String getFirmVer() {
        return firmVer;
    }

    public void setFirmVer(String firmVer) {
        this.firmVer = firmVer;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }


    /**
     * Reads the type slot directly, so productInfos must be non-null with at least two entries.
     * Type 7, for example, falls to default and gives false.
     */
    public boolean isControlable() {
        // device types (productInfos[1]) that accept control commands
        switch (productInfos[1]) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 16:
            case 19:
                return true;
            default:
                return false;
        }
    }

    /**
     * A null mac hashes to 0. Equal devices share a mac, so their hashes agree.
     */
    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(mac);
    }

    /**
     * A device equals itself; otherwise the other object must be an IoTDevice and both macs must
     * be non-null and equal, so two devices with null macs never match.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IoTDevice)) {
            return false;
        }
        IoTDevice otherDevice = (IoTDevice) o;
        return this == o || this.mac != null && this.mac.equals(otherDevice.getMac());
    }

    /**
     * Creation time converted to Unix time by TimeUtil, then narrowed to int by a cast.
     */
    public int getLnidFake() {
        return (int) TimeUtil.getUnixTime(this.getCreatedAt());
    }
}
