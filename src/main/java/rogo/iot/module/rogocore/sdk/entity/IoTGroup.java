/*
 * A group keyed by uuid, with a label, a description, an int type and the id of its location.
 * IoTGroupMember rows point at it by groupId.
 */
package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTBaseEntity;

public class IoTGroup extends IoTBaseEntity {
    /**
     * uuid has no setter. The three-argument constructor sets it, and the no-argument constructor
     * leaves it null.
     */
    @DaoPrimary
    private String uuid;
    private String label;
    private String desc;
    /**
     * After either constructor, type stays 0 and locationId stays null until their setters are
     * called.
     */
    private int type;
    private String locationId;

    public IoTGroup() {
    }

    public IoTGroup(String uuid, String label, String desc) {
        this.uuid = uuid;
        this.label = label;
        this.desc = desc;
    }

    public String getUuid() {
        return uuid;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }
}
