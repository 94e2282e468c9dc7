package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoPrimary;

/** A user the signed-in user shares with: uuid is that user's id. */
public class IoTShareAccess {
    @DaoPrimary
    private String uuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
