// Stands in for the device side of the smart frames (section 0x0B: scene commands, triggers, schedules) on a hub.
package standin;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jalvelix.MsgBlockBuilderBase;
import standin.DeviceHub.SubDevice;

/**
 * Installed on a {@link DeviceHub} ({@link #on}), it keeps what the app gave it per smart id (smid) and runs scenes on
 * the devices it holds; every 10/0B/xx frame is acked (14, bytes 3-4 = code):
 * <pre>
 * 10/0B/0E  commands of a device: tag 51 [smid, eid, root eid, protocol, filter, count], count x tag 86
 *           [state.., reversing, delay, element] → kept (replacing that device's), 14 with the device's cfm (+1 per change);
 *           15 (code 1) when the hub does not hold the device or one of those elements
 * 10/0B/0F  drop a device's commands: tag 51 [smid, eid] → 14
 * 10/0B/06  trigger: tag 5F pair, tag 52 [type, smid, smart type, sub type, eid, element, condition, cfm], tag 80 value,
 *           (tag 53 [element, condition], tag 80 value), (tag 54 [eid, root eid, element]), tag 7D time cfg, tag 7E
 *           time job → kept per (smid, type), 14 with its cfm; 15 (code 1) when the hub does not hold that device element
 * 10/0B/07  drop the triggers of a smart on a device: tag 51 [smid, eid] → 14
 * 10/0B/0C  schedule: tag 50 smid, tag 03 schedule uuid, tag 7D time slots (minute + weekday * 1440) → kept; 0D drops it
 * 10/0B/01  activate: tag 50 smid → each kept command state set on its device, 13/1/6 report [eid, element] + state
 * 10/0B/FF  check sync: tag 50 smid → 13/0B/FF, bytes 3-4 smid, tag 47 [eid, cfm] per device with commands,
 *           tag 48 [eid, type, element, cfm] per trigger
 * 9/0B/04   delete a smart: tag 50 smid → everything of it dropped
 * </pre>
 */
public final class SmartFrames {
    private static final Map<DeviceHub, SmartFrames> INSTALLED = new ConcurrentHashMap<>();
    /** smid → eid → element → command state. */
    private final Map<Integer, Map<Integer, Map<Integer, int[]>>> cmds = new ConcurrentHashMap<>();
    private final Map<Integer, Map<Integer, Integer>> cmdCfm = new ConcurrentHashMap<>();
    /** smid → trigger type → [type, smid, smart type, sub type, eid, element, condition, cfm]. */
    private final Map<Integer, Map<Integer, int[]>> triggers = new ConcurrentHashMap<>();
    /** schedule uuid → [smid, time slots..]. */
    private final Map<String, int[]> schedules = new ConcurrentHashMap<>();

    /** The frames of the hub (installed once per hub). */
    public static SmartFrames on(DeviceHub hub) {
        return INSTALLED.computeIfAbsent(hub, SmartFrames::new);
    }

    private SmartFrames(DeviceHub hub) {
        hub.on(0x0B, 0x0E, (h, f) -> {
            int[] head = f.body.readTag81Ints();
            Map<Integer, int[]> elms = new ConcurrentHashMap<>();
            for (int[] c = f.body.readTag134Ints(); c != null; c = f.body.readTag134Ints())
                elms.put(c[c.length - 1], Arrays.copyOf(c, c.length - 3));
            SubDevice d = h.getSubDevice(head[1]);
            if (d == null || !d.elementAttrs.keySet().containsAll(elms.keySet())) {
                h.ack(f, false, 1);
                return;
            }
            cmds.computeIfAbsent(head[0], s -> new ConcurrentHashMap<>()).put(head[1], elms);
            h.ack(f, true, cmdCfm.computeIfAbsent(head[0], s -> new ConcurrentHashMap<>()).merge(head[1], 1, Integer::sum));
        });
        hub.on(0x0B, 0x0F, (h, f) -> {
            int[] smidEid = f.body.readTag81Ints();
            cmds.computeIfAbsent(smidEid[0], s -> new ConcurrentHashMap<>()).remove(smidEid[1]);
            cmdCfm.computeIfAbsent(smidEid[0], s -> new ConcurrentHashMap<>()).remove(smidEid[1]);
            h.ack(f, true, 0);
        });
        hub.on(0x0B, 0x06, (h, f) -> {
            f.body.readTag95Ints();
            int[] body = f.body.readTag82Ints();
            SubDevice d = h.getSubDevice(body[4]);
            if (d == null || !d.elementAttrs.containsKey(body[5])) {
                h.ack(f, false, 1);
                return;
            }
            triggers.computeIfAbsent(body[1], s -> new ConcurrentHashMap<>()).put(body[0], body);
            h.ack(f, true, body[7]);
        });
        hub.on(0x0B, 0x07, (h, f) -> {
            int[] smidEid = f.body.readTag81Ints();
            triggers.computeIfAbsent(smidEid[0], s -> new ConcurrentHashMap<>()).values().removeIf(t -> t[4] == smidEid[1]);
            h.ack(f, true, 0);
        });
        hub.on(0x0B, 0x0C, (h, f) -> {
            int smid = f.body.readTag80Int();
            String uuid = f.body.readTag3HexStr();
            int[] slots = f.body.readTag125Ints();
            int[] kept = new int[slots.length + 1];
            kept[0] = smid;
            System.arraycopy(slots, 0, kept, 1, slots.length);
            schedules.put(uuid, kept);
            h.ack(f, true, 0);
        });
        hub.on(0x0B, 0x0D, (h, f) -> {
            f.body.readTag80Int();
            schedules.remove(f.body.readTag3HexStr());
            h.ack(f, true, 0);
        });
        hub.on(0x0B, 0x01, (h, f) -> {
            int smid = f.body.readTag80Int();
            if (f.opcode == 10)
                h.ack(f, true, 0);
            for (Map.Entry<Integer, Map<Integer, int[]>> dev : cmds.getOrDefault(smid, Map.of()).entrySet()) {
                SubDevice d = h.getSubDevice(dev.getKey());
                if (d == null)
                    continue;
                for (Map.Entry<Integer, int[]> elm : dev.getValue().entrySet()) {
                    d.setState(elm.getKey(), elm.getValue());
                    h.report(h.frame(13, 1, 6, f.msgId).addIntPair(d.eid, elm.getKey()).addSignedIntList(elm.getValue()));
                }
            }
        });
        hub.on(0x0B, 0xFF, (h, f) -> {
            int smid = f.body.readTag80Int();
            MsgBlockBuilderBase b = h.answer(f, 13, 0x0B, 0xFF).setShortValue(smid);
            cmdCfm.getOrDefault(smid, Map.of()).forEach((eid, cfm) -> b.addTag71Ints(eid, cfm));
            triggers.getOrDefault(smid, Map.of()).values().forEach(t -> b.addTag72Ints(t[4], t[0], t[5], t[7]));
            h.send(f, b);
        });
        hub.on(0x0B, 0x04, (h, f) -> {
            int smid = f.body.readTag80Int();
            cmds.remove(smid);
            cmdCfm.remove(smid);
            triggers.remove(smid);
            schedules.values().removeIf(s -> s[0] == smid);
        });
    }

    /** The command state a device keeps for an element in a smart, null if none. */
    public int[] getCmd(int smid, int eid, int elm) {
        return cmds.getOrDefault(smid, Map.of()).getOrDefault(eid, Map.of()).get(elm);
    }

    /** The trigger of a smart by type: [type, smid, smart type, sub type, eid, element, condition, cfm], null if none. */
    public int[] getTrigger(int smid, int type) {
        return triggers.getOrDefault(smid, Map.of()).get(type);
    }

    /** A schedule by uuid (hex, no dashes): [smid, time slots..], null if none. */
    public int[] getSchedule(String uuid) {
        return schedules.get(uuid.replace("-", ""));
    }
}
