// Stands in for a hub firmware's room, group-controller and reboot commands (frames 10/4/10-12, 10/0xC0/4).
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handlers a {@link DeviceHub} answers these frames with, for the devices it holds (itself and its sub-devices); a
 * device it does not hold is answered with a failure (15, code 1):
 * <pre>
 * 10/4/10   move a device to a room: tag 67 [eid, group address] (mdKey, tag 67 [old group]) → kept, 14
 * 10/4/12   bind elements of a device to a group controller: tag 67 [eid, group], tag 130 [elements] → kept, 14
 * 10/4/11   unbind: tag 65 [1 controller | 0 room, 0], tag 67 [eid, group] → dropped, 14
 * 10/0xC0/4 reboot: tag 33 uuid of the device → counted, 14
 * </pre>
 */
public final class HomeFrames {
    /** Room group address per device eid. */
    public final Map<Integer, Integer> rooms = new ConcurrentHashMap<>();
    /** Per device eid, the bound elements per group-controller address. */
    public final Map<Integer, Map<Integer, int[]>> controls = new ConcurrentHashMap<>();
    /** Reboots per device uuid. */
    public final Map<String, Integer> reboots = new ConcurrentHashMap<>();

    private HomeFrames() {
    }

    /** Registers the handlers on the hub; returns what they keep. */
    public static HomeFrames install(DeviceHub hub) {
        HomeFrames s = new HomeFrames();
        hub.on(4, 10, (h, f) -> {
            int[] devGroup = f.body.readTag67Ints();
            if (answer(h, f, h.getSubDevice(devGroup[0]) != null))
                s.rooms.put(devGroup[0], devGroup[1]);
        });
        hub.on(4, 12, (h, f) -> {
            int[] devGroup = f.body.readTag67Ints();
            int[] elms = f.body.readTag130Ints();
            if (answer(h, f, h.getSubDevice(devGroup[0]) != null))
                s.controls.computeIfAbsent(devGroup[0], e -> new ConcurrentHashMap<>()).put(devGroup[1], elms);
        });
        hub.on(4, 11, (h, f) -> {
            boolean control = f.body.readTag65Ints()[0] == 1;
            int[] devGroup = f.body.readTag67Ints();
            if (!answer(h, f, h.getSubDevice(devGroup[0]) != null))
                return;
            if (control)
                s.controls.getOrDefault(devGroup[0], new ConcurrentHashMap<>()).remove(devGroup[1]);
            else
                s.rooms.remove(devGroup[0], devGroup[1]);
        });
        hub.on(0xC0, 4, (h, f) -> {
            String uuid = f.body.readTagAnyStr().replace("-", "");
            if (answer(h, f, h.getSubDevices().values().stream().anyMatch(d -> d.uuid.equals(uuid))))
                s.reboots.merge(uuid, 1, Integer::sum);
        });
        return s;
    }

    /** Acks f: success for a device the hub holds, else failure code 1; returns whether it is held. */
    private static boolean answer(DeviceHub hub, DeviceHub.Frame f, boolean held) throws Exception {
        hub.ack(f, held, held ? 0 : 1);
        return held;
    }
}
