package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoPrimary;

/** A device shared with a user (shareId, the user's id and so the id of the {@link IoTShareAccess}) with rights. */
public class IoTShareEntity {
    @DaoPrimary
    private String uuid;
    private String shareId;
    private String deviceId;
    private int[] rights;

    public String getUuid() {
        return uuid;
    }

    public String getShareId() {
        return shareId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int[] getRights() {
        return rights;
    }
}
