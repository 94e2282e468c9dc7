/*
 * Receives location data in flat form. Start and finish calls take a local eid, and per-item calls
 * add or remove devices, smart commands, triggers and schedules. Commands and triggers are named
 * by uuid, smarts by smart id, and removed devices by root eid, eid and mac. Arrays and maps carry
 * values as plain ints rather than typed objects.
 */
package rogo.iot.module.platform.deprecated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Receives the location's data the host device must keep (devices, smarts, their commands, triggers and schedules).
 */
public interface IDevIoTSyncDataHandler {
    void syncDataStart(int eidLocal);

    void syncDataFinish(int eidLocal);

    /**
     * The raw HashMap and HashSet parameters carry untyped element attributes and group members,
     * so an implementation must cast their contents.
     */
    @SuppressWarnings("rawtypes")
    void syncDeviceData(String uuid, String mac, int[] devInfo, int[] elementIds, HashMap<Integer, Integer> elementClasses,
                        HashMap elementAttrs, HashMap<Integer, HashSet> groupElements, byte[] devKey, boolean isLoad);

    void syncDeviceDataRemoved(int eidRoot, int eid, String mac);

    void syncSmartDataRemoved(int smartId);

    void syncSmartCmdData(String uuid, int eidLocal, int eid, int smartId, ArrayList<int[]> cmds, int cfm, int zone);

    void syncSmartCmdDataRemoved(String uuid);

    void syncSmartTriggerData(String uuid, int eidLocal, int evtEid, int smartId, int reserved, int type, int subType,
                              int[] condition, int[] value, int[] conditionExt, int[] valueExt, int[] mixValue,
                              int[] destElement, int[] timeCfg, int[] timeJob, int zone);

    void syncSmartTriggerDataRemoved(String uuid);

    void syncSmartScheduleDataUpdated(String uuid, int smartId, int[] times);
}
