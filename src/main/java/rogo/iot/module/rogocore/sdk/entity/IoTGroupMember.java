/*
 * Ties a device id to a group id, with an int array of elements. The uuid key has no setter.
 */
package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTBaseEntity;

public class IoTGroupMember extends IoTBaseEntity {
    @DaoPrimary
    private String uuid;
    private String groupId;
    private String deviceId;
    /**
     * setElms stores the caller's array itself, not a copy.
     */
    private int[] elms;

    public IoTGroupMember() {
    }

    /**
     * This constructor leaves uuid and elms null. elms can be set later, but uuid cannot, because
     * it has no setter.
     */
    public IoTGroupMember(String groupId, String deviceId) {
        this.groupId = groupId;
        this.deviceId = deviceId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int[] getElms() {
        return elms;
    }

    public void setElms(int[] elms) {
        this.elms = elms;
    }
}
