package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoPrimary;

public class IoTShareAccess {
    @DaoPrimary
    private String uuid;
}
