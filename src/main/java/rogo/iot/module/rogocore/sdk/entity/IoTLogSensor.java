package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * A sensor log record of a device, keyed by the device and the sort id the device gives it.
 */
public class IoTLogSensor {
    @DaoPrimary
    private String devId;
    @DaoPrimary
    private long sortId;
    private int elm;
    private int attr;
    private int cp;
    private int pp;
    private int year;
    private int day;
    private int[] data;

    public IoTLogSensor() {
    }

    public IoTLogSensor(String devId, long sortId) {
        this.devId = devId;
        this.sortId = sortId;
    }

    public void setElm(int elm) {
        this.elm = elm;
    }

    public void setAttr(int attr) {
        this.attr = attr;
    }

    public int getCp() {
        return cp;
    }

    public void setCp(int cp) {
        this.cp = cp;
    }

    public void setPp(int pp) {
        this.pp = pp;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int[] getData() {
        return data;
    }

    public void setData(int[] data) {
        this.data = data;
    }
}
