/*
 * A mutable smart record: a uuid key, a label, int type and subType codes, an owner id and a
 * location id, each with a getter and a setter.
 */
package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTBaseEntity;

public class IoTSmart extends IoTBaseEntity {
    @DaoPrimary
    private String uuid;
    private String label;
    /**
     * type and subType are independent ints, and nothing here checks their values or how they
     * combine.
     */
    private int type;
    private int subType;
    private String ownerId;
    /**
     * locId is a plain string; nothing here links it to an IoTLocation.
     */
    private String locId;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getLocId() {
        return locId;
    }

    public void setLocId(String locId) {
        this.locId = locId;
    }
}
