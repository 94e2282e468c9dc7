// Stands in for the device side of control, state, sensor-log, feature, setting, firmware and tracking-log frames on a hub.
package standin;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import jalvelix.JsonParamWriter;
import jalvelix.MsgBlockBuilder;
import jalvelix.MsgBlockBuilderBase;
import standin.DeviceHub.Frame;
import standin.DeviceHub.SubDevice;

/**
 * Installed on a {@link DeviceHub} ({@link #on}), it answers for the hub and the devices it holds (by eid):
 * <pre>
 * 9|10/1/0     control: tag 80 state [attr, values..], tag 44 [eid, protocol, element] → state kept and logged, 14 when
 *              10, then 13/1/6 report [eid, element] + state; on .../loc/../cmd tag 44 [group, ..] sets the elements (those
 *              with attributes) of the devices in the group's room, those bound to it ({@link HomeFrames}), 49152 every device's
 * 12/1/4       ping: tag 40 eid, byte 4 = 1 with the sub-devices → 13/1/4: tag 01 user id, per device with states tag 01
 *              uuid, per element tag 41 [eid, element] + tag 80 each state
 * 12/1/5       sensor log: tag 45 [eid, element, attr, year, day] → 13/1/5, count in bytes 3-4: tag 8D [eid, element,
 *              attr, year, day, newest, newest - 1], per state logged that day tag 8E [time u32][n u16][n - 1 u16], tag 8F values
 * 12/F0/F1     features → 13/F0/F1: tag 40 eid, per feature tag 26 id + its state (tag 28 name, value)
 * 12/F0/F2     feature state: tag 26 id → 13/F0/F2 tag 40 eid, tag 26 id, state; 15 when not installed
 * 10|12/F0/F0  feature method: tag 26 id, tag BB [method], params → "set" merges the params into the state; 13/F0/F0
 *              tag 40 eid, tag 26 id, tag 27 the state as JSON, the params sent with their values now; 15 when not installed
 * 10/F0/FA     add-on: tag 41 [action (1 install, 2 uninstall, 3 (de)activate), active], tag 26 id → 11, and
 *              after an install 13/F0/FA byte 4 = 5, tag 40 eid, tag 26 id
 * 9|10/0F/40   setting: tag 41 [eid, index], tag 80 values → kept ({@link #getSetting}), 14 when 10
 * 12/0F/FD     firmware version: tag 40 eid → 13/0F/FD tag 01 uuid, tag 02 version ({@link #setFirmware}, "1.0.0.1")
 * 10/0F/FC     OTA: tag 04 "cloudconfig/ota?from=device&path=..", tag 40 eid → 14; asks the cloud (getVerLatestName) for the latest
 *              version of path, then 13/0F/FE per step: byte 3 status (1 progress, 0 done, 3 same version, 2 failed),
 *              tag 01 uuid, tag 05 progress 25..100 or error code; the version becomes the latest
 * 12/C0/C0     tracking log: tag 01 uuid → 13/C0/C0 byte 3 = 1 when it logged frames
 * 10/C0/C1     upload: tag 01 uuid, tag C8 url (u16 length) → PUTs tracking.log (the frames it handled) zipped to url, 14
 *              (15 when refused)
 * </pre>
 */
public final class ControlFrames {
    private static final Map<DeviceHub, ControlFrames> INSTALLED = new ConcurrentHashMap<>();
    private final DeviceHub hub;
    private final HomeFrames home;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Map<String, List<int[]>> history = new ConcurrentHashMap<>();
    private final Map<Integer, Map<Integer, JSONObject>> features = new ConcurrentHashMap<>();
    private final Map<Integer, Map<Integer, int[]>> settings = new ConcurrentHashMap<>();
    private final Map<Integer, String> firmware = new ConcurrentHashMap<>();

    /** The frames of the hub (installed once per hub). */
    public static ControlFrames on(DeviceHub hub) {
        return INSTALLED.computeIfAbsent(hub, ControlFrames::new);
    }

    private ControlFrames(DeviceHub hub) {
        this.hub = hub;
        home = HomeFrames.on(hub); // the rooms and group controllers the hub is given
        handle(1, 0, this::control);
        handle(1, 4, this::ping);
        handle(1, 5, this::sensorLog);
        handle(0xF0, 0xF1, (h, f) -> {
            int eid = eid(f);
            MsgBlockBuilderBase b = h.answer(f, 13, 0xF0, 0xF1).addCodedShort(eid);
            features(eid).forEach((id, state) -> params(b.addShortValue(id), state));
            h.send(f, b);
        });
        handle(0xF0, 0xF2, (h, f) -> {
            int eid = eid(f), id = f.body.readFeatureId();
            JSONObject state = features(eid).get(id);
            if (state == null)
                h.ack(f, false, 1);
            else
                h.send(f, params(h.answer(f, 13, 0xF0, 0xF2).addCodedShort(eid).addShortValue(id), state));
        });
        handle(0xF0, 0xF0, (h, f) -> {
            int eid = eid(f), id = f.body.readFeatureId();
            JSONObject state = features(eid).get(id);
            f.body.skipTagAndLength();
            f.body.readUByteLen();
            String method = f.body.readTag31Str();
            JsonParamWriter sent = new JsonParamWriter();
            sent.reset();
            f.body.readFeatureJson(sent);
            if (state == null) {
                h.ack(f, false, 1);
                return;
            }
            if (method.equals("set"))
                sent.getJson().toMap().forEach(state::put);
            JSONObject asked = new JSONObject();
            for (String name : sent.getJson().keySet())
                asked.put(name, state.opt(name));
            h.send(f, params(h.answer(f, 13, 0xF0, 0xF0).addCodedShort(eid).addShortValue(id).addTextValue(state.toString()), asked));
        });
        handle(0xF0, 0xFA, (h, f) -> {
            int[] action = f.body.readTag65Ints();
            int eid = eid(f), id = f.body.readFeatureId();
            h.send(f, h.answer(f, 11, 0xF0, 0xFA));
            if (action[0] == 2) {
                features(eid).remove(id);
                return;
            }
            JSONObject state = action[0] == 1 ? new JSONObject() : features(eid).get(id);
            if (state == null)
                return;
            state.put("active", action[1] == 1);
            features(eid).put(id, state);
            if (action[0] == 1)
                h.report(h.frame(13, 0xF0, 0xFA, f.msgId).setIntValues(0, 5).addCodedShort(eid).addShortValue(id));
        });
        handle(0x0F, 0x40, (h, f) -> {
            int[] eidIndex = f.body.readTag65Ints();
            settings.computeIfAbsent(eidIndex[0], e -> new ConcurrentHashMap<>()).put(eidIndex[1], f.body.readTag128Ints());
            if (f.opcode == 10)
                h.ack(f, true, 0);
        });
        handle(0x0F, 0xFD, (h, f) -> {
            f.body.readTag65Ints();
            int eid = f.body.readEid();
            h.send(f, h.answer(f, 13, 0x0F, 0xFD).addHexString(h.getSubDevice(eid).uuid).addString(getFirmware(eid)));
        });
        handle(0x0F, 0xFC, this::ota);
        handle(0xC0, 0xC0, (h, f) -> h.send(f, h.answer(f, 13, 0xC0, 0xC0).setIntValues(log.size() > 1 ? 1 : 0, 0)));
        handle(0xC0, 0xC1, this::upload);
    }

    /** Registers a handler that also logs each frame it handles (the tracking log). */
    private void handle(int section, int cmd, DeviceHub.FrameHandler handler) {
        hub.on(section, cmd, (h, f) -> {
            log.add(System.currentTimeMillis() + " " + f.opcode + "/" + f.section + "/" + f.cmd + " #" + f.msgId);
            handler.handle(h, f);
        });
    }

    private void control(DeviceHub h, Frame f) throws Exception {
        int[] state = f.body.readTag128Ints();
        int[] target = f.body.readTag68Ints();
        boolean group = f.topic.contains("/loc/");
        List<SubDevice> devices = new ArrayList<>();
        if (!group)
            devices.add(h.getSubDevice(target[0]));
        else
            for (SubDevice d : h.getSubDevices().values())
                if (target[0] == 49152 || home.rooms.getOrDefault(d.eid, 0) == target[0]
                        || home.controls.getOrDefault(d.eid, Map.of()).containsKey(target[0]))
                    devices.add(d);
        if (devices.contains(null)) {
            if (f.opcode == 10)
                h.ack(f, false, 1);
            return;
        }
        if (f.opcode == 10)
            h.ack(f, true, 0);
        for (SubDevice d : devices)
            for (Map.Entry<Integer, int[]> elm : d.elementAttrs.entrySet()) {
                int e = elm.getKey();
                int[] bound = home.controls.getOrDefault(d.eid, Map.of()).get(target[0]);
                if (group ? elm.getValue().length == 0 || bound != null && Arrays.stream(bound).noneMatch(b -> b == e) : e != target[2])
                    continue;
                d.setState(e, state);
                int[] entry = new int[state.length];
                entry[0] = (int) (System.currentTimeMillis() / 1000);
                System.arraycopy(state, 1, entry, 1, state.length - 1);
                history.computeIfAbsent(d.eid + "/" + e + "/" + state[0], k -> new CopyOnWriteArrayList<>()).add(entry);
                h.report(h.frame(13, 1, 6, f.msgId).addIntPair(d.eid, e).addSignedIntList(state));
            }
    }

    private void ping(DeviceHub h, Frame f) throws Exception {
        int eid = f.body.readEid();
        MsgBlockBuilderBase b = h.answer(f, 13, 1, 4).addHexString(h.getUserId());
        for (SubDevice d : h.getSubDevices().values()) {
            if (d.states.isEmpty() || d.eid != eid && (f.b4 != 1 || eid != h.getEid()))
                continue;
            b.addHexString(d.uuid);
            d.states.forEach((e, attrs) -> {
                b.addIntPair(d.eid, e);
                attrs.values().forEach(b::addSignedIntList);
            });
        }
        h.send(f, b);
    }

    private void sensorLog(DeviceHub h, Frame f) throws Exception {
        int[] q = f.body.readTag69Ints(); // eid, element, attr, year, day
        List<int[]> all = history.getOrDefault(q[0] + "/" + q[1] + "/" + q[2], List.of());
        MsgBlockBuilder b = h.answer(f, 13, 1, 5);
        List<int[]> day = new ArrayList<>();
        for (int[] entry : all) {
            LocalDate date = LocalDate.ofInstant(Instant.ofEpochSecond(entry[0]), ZoneId.systemDefault());
            if (date.getYear() == q[3] && date.getDayOfYear() == q[4])
                day.add(entry);
        }
        b.addTag141Ints(q[0], q[1], q[2], q[3], q[4], all.size(), all.size() - 1);
        for (int[] entry : day) {
            int n = all.indexOf(entry) + 1;
            b.addByteArray((byte) 0x8E, true, ByteBuffer.allocate(8).putInt(entry[0]).putShort((short) n).putShort((short) (n - 1)).array());
            b.addShortArray((byte) 0x8F, true, Arrays.copyOfRange(entry, 1, entry.length));
        }
        b.setShortValue(day.size());
        h.send(f, b);
    }

    private void ota(DeviceHub h, Frame f) throws Exception {
        f.body.readTag65Ints();
        String path = f.body.readTag4Str();
        SubDevice d = h.getSubDevice(f.body.readEid());
        h.ack(f, true, 0);
        path = path.substring(path.indexOf("path=") + 5);
        HttpResponse<String> latest = HTTP.send(HttpRequest.newBuilder(URI.create(h.cloud.getUrl() + "/api/cloudconfig/getVerLatestName?from=device"))
                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("path", path).put("from", "device").toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        if (latest.statusCode() != 200) {
            otaStep(h, f, d, 2, latest.statusCode());
            return;
        }
        String version = latest.body().split("/")[3];
        if (version.equals(getFirmware(d.eid))) {
            otaStep(h, f, d, 3, 0);
            return;
        }
        for (int progress = 25; progress <= 100; progress += 25)
            otaStep(h, f, d, 1, progress);
        firmware.put(d.eid, version);
        otaStep(h, f, d, 0, 0);
    }

    private static void otaStep(DeviceHub h, Frame f, SubDevice d, int status, int code) throws Exception {
        h.report(h.frame(13, 0x0F, 0xFE, f.msgId).setIntValues(status, 0).addHexString(d.uuid).addShortField(code));
    }

    private void upload(DeviceHub h, Frame f) throws Exception {
        f.body.readTag1Str();
        f.body.skipTag();
        byte[] url = new byte[f.body.readUShortLen()];
        for (int i = 0; i < url.length; i++)
            url[i] = f.body.readUnsignedByte();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("tracking.log"));
            z.write(String.join("\n", log).getBytes(StandardCharsets.UTF_8));
        }
        int status = HTTP.send(HttpRequest.newBuilder(URI.create(new String(url, StandardCharsets.US_ASCII)))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(zip.toByteArray())).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
        h.ack(f, status == 200, status);
    }

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** The device a frame without an eid in its body is for: the eid of its topic {@code <user>/RG/dev/<location>/<eid>/cmd}. */
    private static int eid(Frame f) {
        return Integer.parseInt(f.topic.split("/")[4]);
    }

    private Map<Integer, JSONObject> features(int eid) {
        return features.computeIfAbsent(eid, e -> new ConcurrentHashMap<>());
    }

    /** Appends a feature state as named params (tag 28 name; tag 06 int, 08 bool, E1 text). */
    private static MsgBlockBuilderBase params(MsgBlockBuilderBase b, JSONObject state) {
        for (String name : state.keySet()) {
            b.addByteArray((byte) 0x28, true, name.getBytes(StandardCharsets.UTF_8));
            Object v = state.get(name);
            if (v instanceof Boolean)
                b.addBoolField((Boolean) v);
            else if (v instanceof Number)
                b.addIntField(((Number) v).intValue());
            else
                b.addRawPlainText(v.toString());
        }
        return b;
    }

    /** The firmware version a device of the hub reports. */
    public String getFirmware(int eid) {
        return firmware.getOrDefault(eid, "1.0.0.1");
    }

    public void setFirmware(int eid, String version) {
        firmware.put(eid, version);
    }

    /** The values of a setting a device was given, null if none. */
    public int[] getSetting(int eid, int index) {
        Map<Integer, int[]> s = settings.get(eid);
        return s != null ? s.get(index) : null;
    }
}
