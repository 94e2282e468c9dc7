/*
 * Holds a smart's commands for one target, as a map from element number to IoTTargetCmd. It also
 * carries the target kind, type, filter, zone and a confirmation counter. smartId and targetId are
 * string ids, and target, type and filter are int codes.
 */
package rogo.iot.module.rogocore.sdk.entity.smart;

import java.util.HashMap;

import jalvelix.TargetCmdIntMapConverter;

import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTBaseEntity;

/**
 * The commands a smart sends to one target (device, group or location), keyed by element.
 */
public class IoTSmartCmd extends IoTBaseEntity {
    @DaoPrimary
    private String uuid;
    /**
     * smartId and targetId are plain strings, and nothing here checks that they refer to existing
     * records.
     */
    private String smartId;
    private String targetId;
    private int target;
    private int type;
    private int filter;
    /**
     * setCfm can reset the counter that increaseCfm raises, and nothing here caps it.
     */
    private int cfm;
    /**
     * zone has a getter but no setter.
     */
    private int zone;
    /**
     * The DAO layer stores cmds through TargetCmdIntMapConverter. setCmds keeps the given map
     * itself, so the caller and getCmds share it.
     */
    @DaoFieldConverter(TargetCmdIntMapConverter.class)
    private HashMap<Integer, IoTTargetCmd> cmds;

    public String getUuid() {
        return uuid;
    }

    public String getSmartId() {
        return smartId;
    }

    public void setSmartId(String smartId) {
        this.smartId = smartId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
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

    public HashMap<Integer, IoTTargetCmd> getCmds() {
        return cmds;
    }

    public void setCmds(HashMap<Integer, IoTTargetCmd> cmds) {
        this.cmds = cmds;
    }
}
