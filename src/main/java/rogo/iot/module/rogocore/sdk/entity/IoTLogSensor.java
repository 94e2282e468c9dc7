/*
 * A sensor log record whose two-part key is fixed at construction. Element, attribute, year, day
 * and data values are filled in by setters.
 */
package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * A sensor log record of a device, keyed by the device and the sort id the device gives it.
 */
public class IoTLogSensor {
    @DaoPrimary
    private String devId;
    /**
     * devId and sortId form the key and have no setters. The no-argument constructor leaves them
     * as null and 0.
     */
    @DaoPrimary
    private long sortId;
    private int elm;
    private int attr;
    /**
     * cp and pp are plain ints that are set and read as given.
     */
    private int cp;
    private int pp;
    /**
     * year and day are plain ints, and nothing here checks their range.
     */
    private int year;
    private int day;
    /**
     * setData stores the caller's array itself, not a copy.
     */
    private int[] data;

    public IoTLogSensor() {
    }

    public IoTLogSensor(String devId, long sortId) {
        this.devId = devId;
        this.sortId = sortId;
    }

    public String getDevId() {
        return devId;
    }

    public long getSortId() {
        return sortId;
    }

    public int getElm() {
        return elm;
    }

    public void setElm(int elm) {
        this.elm = elm;
    }

    public int getAttr() {
        return attr;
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

    public int getPp() {
        return pp;
    }

    public void setPp(int pp) {
        this.pp = pp;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getDay() {
        return day;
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
