package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoPrimary;

public class IoTShareEntity {
    @DaoPrimary
    private String uuid;
    private String shareId;
}
