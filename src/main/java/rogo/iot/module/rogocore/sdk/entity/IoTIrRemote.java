/*
 * A mutable IR remote record. Besides rid, mfr and type, it holds int arrays for keys, a
 * temperature range, modes, fans and two allowed sets. Every field has a getter and a setter.
 */
package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.entity.IoTBaseEntity;

/**
 * An IR remote model: its id in the library (rid), manufacturer, device type and keys.
 */
public class IoTIrRemote extends IoTBaseEntity {
    private int rid;
    private int mfr;
    private int type;
    /**
     * Each array setter stores the reference it is given, so later changes the caller makes to the
     * array show through the getter.
     */
    private int[] keys;
    /**
     * Nothing here checks the length or order of tempRange.
     */
    private int[] tempRange;
    private int[] modes;
    private int[] fans;
    /**
     * tempAllowIn and fanAllowIn are separate from tempRange and fans, and nothing here keeps the
     * pairs consistent.
     */
    private int[] tempAllowIn;
    private int[] fanAllowIn;

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public int getMfr() {
        return mfr;
    }

    public void setMfr(int mfr) {
        this.mfr = mfr;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int[] getKeys() {
        return keys;
    }

    public void setKeys(int[] keys) {
        this.keys = keys;
    }

    public int[] getTempRange() {
        return tempRange;
    }

    public void setTempRange(int[] tempRange) {
        this.tempRange = tempRange;
    }

    public int[] getModes() {
        return modes;
    }

    public void setModes(int[] modes) {
        this.modes = modes;
    }

    public int[] getFans() {
        return fans;
    }

    public void setFans(int[] fans) {
        this.fans = fans;
    }

    public int[] getTempAllowIn() {
        return tempAllowIn;
    }

    public void setTempAllowIn(int[] tempAllowIn) {
        this.tempAllowIn = tempAllowIn;
    }

    public int[] getFanAllowIn() {
        return fanAllowIn;
    }

    public void setFanAllowIn(int[] fanAllowIn) {
        this.fanAllowIn = fanAllowIn;
    }
}
