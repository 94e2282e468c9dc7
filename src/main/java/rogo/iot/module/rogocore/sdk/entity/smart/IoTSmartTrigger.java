/*
 * A mutable record of one trigger of a smart. It holds the device and location, a first element,
 * condition and value, a second ext set of the same, time configuration and job arrays, a
 * confirmation counter, and a zone.
 */
package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTBaseEntity;

/**
 * A device event that starts a smart. A smart has at most two: type 0 (owner) and type 1 (ext).
 */
public class IoTSmartTrigger extends IoTBaseEntity {
    /**
     * uuid has no setter.
     */
    @DaoPrimary
    private String uuid;
    private String smartId;
    private String devId;
    private String locId;
    /**
     * type marks which of the smart's two triggers this is. getOtherType gives the other one's
     * type.
     */
    private int type;
    private int channelId;
    private int elm;
    private int condition;
    /**
     * value, valueExt, timeCfg and timeJob setters all store the caller's array itself, not a
     * copy.
     */
    private int[] value;
    /**
     * elmExt, conditionExt and valueExt form a second condition beside elm, condition and value.
     * Nothing here requires either one to be set.
     */
    private int elmExt;
    private int conditionExt;
    private int[] valueExt;
    /**
     * timeCfg and timeJob are raw int arrays, and their layout is not checked here.
     */
    private int[] timeCfg;
    private int[] timeJob;
    /**
     * cfm changes only through setCfm, which can reset it, and increaseCfm, which adds one with no
     * cap.
     */
    private int cfm;
    /**
     * zone has a getter but no setter, as in IoTSmartCmd.
     */
    private int zone;

    public String getUuid() {
        return uuid;
    }

    public String getSmartId() {
        return smartId;
    }

    public void setSmartId(String smartId) {
        this.smartId = smartId;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getLocId() {
        return locId;
    }

    public void setLocId(String locId) {
        this.locId = locId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The type of the smart's other trigger. */
    public int getOtherType() {
        // Only 0 maps to 1. Every other value maps to 0, so type 1 gives 0, and an unexpected type
        // such as 2 also gives 0.
        return type == 0 ? 1 : 0;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getElm() {
        return elm;
    }

    public void setElm(int elm) {
        this.elm = elm;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public int[] getValue() {
        return value;
    }

    public void setValue(int[] value) {
        this.value = value;
    }

    public int getElmExt() {
        return elmExt;
    }

    public void setElmExt(int elmExt) {
        this.elmExt = elmExt;
    }

    public int getConditionExt() {
        return conditionExt;
    }

    public void setConditionExt(int conditionExt) {
        this.conditionExt = conditionExt;
    }

    public int[] getValueExt() {
        return valueExt;
    }

    public void setValueExt(int[] valueExt) {
        this.valueExt = valueExt;
    }

    public int[] getTimeCfg() {
        return timeCfg;
    }

    public void setTimeCfg(int[] timeCfg) {
        this.timeCfg = timeCfg;
    }

    public int[] getTimeJob() {
        return timeJob;
    }

    public void setTimeJob(int[] timeJob) {
        this.timeJob = timeJob;
    }

    public int getCfm() {
        return cfm;
    }

    public void setCfm(int cfm) {
        this.cfm = cfm;
    }

    /** Counts one more change the device has to confirm. */
    public void increaseCfm() {
        cfm++;
    }

    public int getZone() {
        return zone;
    }
}
