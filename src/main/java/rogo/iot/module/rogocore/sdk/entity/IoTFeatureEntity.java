/*
 * A mutable record holding one feature's state as a JSON string.
 */
package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * A feature of a device with its state as JSON.
 */
public class IoTFeatureEntity {
    /**
     * devId and id together form the primary key, so one device can hold many features that differ
     * by id.
     */
    @DaoPrimary
    private String devId;
    @DaoPrimary
    private int id;
    private String state;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
