/*
 * A location keyed by uuid, with a label and a description. uuid has no setter, while label and
 * desc can change.
 */
package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTBaseEntity;

public class IoTLocation extends IoTBaseEntity {
    @DaoPrimary
    private String uuid;
    private String label;
    private String desc;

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
}
