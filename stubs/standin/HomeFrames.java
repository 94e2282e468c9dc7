// Stands in for a hub firmware's room, group-controller and reboot commands (frames 10/4/10-12, 10/0xC0/4).
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Installed on a {@link DeviceHub} ({@link #on}), it answers these frames for the devices the hub holds (itself and
 * its sub-devices, by eid or uuid) and keeps what they set; a device it does not hold is answered 15 with code 1:
 * <pre>
 * 10/4/10   move a device to a room: tag 67 [eid, group address] (mdKey, tag 67 [old group]) → {@link #rooms}, 14
 * 10/4/12   bind elements of a device to a group controller: tag 67 [eid, group], tag 130 [elements] → {@link #controls}, 14
 * 10/4/11   unbind: tag 65 [1 controller | 0 room, 0], tag 67 [eid, group] → dropped, 14
 * 10/0xC0/4 reboot: tag 33 uuid of the device → {@link #reboots}, 14
 * </pre>
 */
public final class HomeFrames {
    private static final Map<DeviceHub, HomeFrames> INSTALLED = new ConcurrentHashMap<>();
    /** Room group address per device eid. */
    public final Map<Integer, Integer> rooms = new ConcurrentHashMap<>();
    /** Per device eid, the bound elements per group-controller address. */
    public final Map<Integer, Map<Integer, int[]>> controls = new ConcurrentHashMap<>();
    /** Reboots per device uuid. */
    public final Map<String, Integer> reboots = new ConcurrentHashMap<>();

    /** The frames of the hub (installed once per hub). */
    public static HomeFrames on(DeviceHub hub) {
        return INSTALLED.computeIfAbsent(hub, HomeFrames::new);
    }

    private HomeFrames(DeviceHub hub) {
        hub.on(4, 10, (h, f) -> {
            int[] devGroup = f.body.readTag67Ints();
            if (held(h, devGroup[0]))
                rooms.put(devGroup[0], devGroup[1]);
            answer(h, f, held(h, devGroup[0]));
        });
        hub.on(4, 12, (h, f) -> {
            int[] devGroup = f.body.readTag67Ints();
            int[] elms = f.body.readTag130Ints();
            if (held(h, devGroup[0]))
                controls.computeIfAbsent(devGroup[0], e -> new ConcurrentHashMap<>()).put(devGroup[1], elms);
            answer(h, f, held(h, devGroup[0]));
        });
        hub.on(4, 11, (h, f) -> {
            boolean control = f.body.readTag65Ints()[0] == 1;
            int[] devGroup = f.body.readTag67Ints();
            if (control)
                controls.getOrDefault(devGroup[0], new ConcurrentHashMap<>()).remove(devGroup[1]);
            else
                rooms.remove(devGroup[0], devGroup[1]);
            answer(h, f, held(h, devGroup[0]));
        });
        hub.on(0xC0, 4, (h, f) -> {
            String uuid = f.body.readTagAnyStr().replace("-", "");
            boolean held = h.getSubDevices().values().stream().anyMatch(d -> d.uuid.equals(uuid));
            if (held)
                reboots.merge(uuid, 1, Integer::sum);
            answer(h, f, held);
        });
    }

    private static boolean held(DeviceHub hub, int eid) {
        return hub.getSubDevice(eid) != null;
    }

    /** Acks f: success for a device the hub holds, else failure code 1. */
    private static void answer(DeviceHub hub, DeviceHub.Frame f, boolean held) throws Exception {
        hub.ack(f, held, held ? 0 : 1);
    }
}
