// Stands in for a hub/gateway reached over MQTT (Zigbee, RF or IR radio) and the devices it holds.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import jalvelix.MsgBlockBuilder;
import jalvelix.MsgBlockBuilderBase;
import jalvelix.MsgBlockReader;

/**
 * A hub as its firmware behaves: given a share-login code it adds itself to that user's location in the cloud
 * ({@link #adopt}), then listens on {@code <userId>/RG/dev/<locationId>/<eid>/cmd} (its own eid and those of the devices it
 * holds: it acts for them) and {@code .../loc/<locationId>/+/cmd}
 * and answers on {@code <userId>/RG/app/<appKey>/<senderKey>/rsp} (senderKey = the key in the command frame; when that
 * key is the user id, on {@code <userId>/RG/usr/<appKey>/rsp}) with the same message id. Command frames go to the {@link FrameHandler} registered for their (section, cmd), bytes 1 and 2
 * of the header ({@link #on}); frames nobody handles are dropped. Built in:
 * <pre>
 * 12/s/0xC0      gateway check, for each section s given at construction → 13/s/0xC0 with the hub's uuid (hex); for 0xC2
 *                (mesh: a hub holding the home's mesh keys) bytes 3-4 = the next free mesh address, above the hub's
 *                srcAddr and the element addresses of the mesh devices (protocol 30-33) it holds
 * 10|9/0xC3/0xC3 Zigbee pairing: byte 3 = action (1|2 open, 0 close), tag 65 [timeout s, sub type] → 14 code 1 when
 *                opened; {@link #joinZigbee} while open → 13/0xC3/0xC3 (count in byte 4, hex id, model, nwk addr),
 *                {@link #joinUnknownZigbee} → 13/0xC3/0xC4
 * 10|9/0xC4/0xC3 RF pairing, the same without the ack; {@link #joinRf} while open → 13/0xC4/0xC3
 * 10/4/5         add a sub-device (cloud row: uuid, mac, tag 70 info, tag 132 per element) → kept, 14
 * 9|10/4/6       delete a device (tag 64 eid) → dropped
 * 10/4/7, 10/4/8 add (tag 64 eid, tag 132 element) / remove (tag 65 [eid, element]) an element of a device it holds
 *                (the hub itself included) → 14
 * </pre>
 */
public class DeviceHub {
    /** Answers one kind of command frame; runs on the hub's own thread. */
    public interface FrameHandler {
        void handle(DeviceHub hub, Frame frame) throws Exception;
    }

    /** A command frame as received: header values and a reader positioned at its body. */
    public static final class Frame {
        public final String topic;
        public final int opcode, section, cmd, msgId;
        public final byte b3, b4;
        public final String sender;
        public final MsgBlockReader body = new MsgBlockReader();

        Frame(String topic, byte[] raw) {
            this.topic = topic;
            body.parseFrame(raw);
            opcode = raw[0] & 0xFF;
            section = raw[1] & 0xFF;
            cmd = raw[2] & 0xFF;
            b3 = raw[3];
            b4 = raw[4];
            msgId = body.getMsgId();
            sender = body.getSenderKey();
        }
    }

    /** A device the hub holds, with per element its state arrays keyed by their first value (the attribute). */
    public static final class SubDevice {
        public final String uuid, mac;
        public final int eid, protocol, address, devType;
        public final Map<Integer, int[]> elementAttrs = new ConcurrentHashMap<>();
        public final Map<Integer, Map<Integer, int[]>> states = new ConcurrentHashMap<>();

        public SubDevice(String uuid, String mac, int eid, int protocol, int address, int devType) {
            this.uuid = uuid;
            this.mac = mac;
            this.eid = eid;
            this.protocol = protocol;
            this.address = address;
            this.devType = devType;
        }

        /** Sets one state array of an element (its first value names the attribute). A light has one level and one
         *  temperature: 30 carries both, so it replaces 28 (dim) and 29 (kelvin), and they set their part of it. */
        public void setState(int elm, int... state) {
            states.computeIfAbsent(elm, e -> new ConcurrentHashMap<>()).put(state[0], state.clone());
            Map<Integer, int[]> s = states.get(elm);
            if (state[0] == 30)
                s.keySet().removeAll(Arrays.asList(28, 29));
            else if ((state[0] == 28 || state[0] == 29) && s.containsKey(30))
                s.get(30)[state[0] - 27] = state[1];
        }

        /** The state array of an element for an attribute, null if none. */
        public int[] getState(int elm, int attr) {
            Map<Integer, int[]> s = states.get(elm);
            return s != null ? s.get(attr) : null;
        }
    }

    protected final StandInCloud cloud;
    protected final String mac;
    private final JsonObject announce = new JsonObject();
    private final Map<Integer, FrameHandler> handlers = new ConcurrentHashMap<>();
    private final Map<Integer, SubDevice> subDevices = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "device-hub");
        t.setDaemon(true);
        return t;
    });
    private volatile MqttClient mqtt;
    private volatile JsonObject row;
    private final Map<Integer, Frame> pairing = new ConcurrentHashMap<>();
    private final Map<Integer, Long> pairingEnds = new ConcurrentHashMap<>();

    /**
     * A hub of a product (model id, device type) that answers the gateway check of the given sections
     * (0xC2 mesh, 0xC3 Zigbee, 0xC4 RF).
     */
    public DeviceHub(StandInCloud cloud, String productId, int devType, int... checkSections) {
        this.cloud = cloud;
        this.mac = StandInCloud.hex(6);
        announce.addProperty("mac", mac);
        announce.addProperty("label", productId);
        announce.addProperty("productId", productId);
        JsonArray infos = new JsonArray();
        infos.add(0);
        infos.add(devType);
        infos.add(0);
        announce.add("productInfos", infos);
        JsonArray elements = new JsonArray();
        elements.add(1);
        announce.add("elementIds", elements);
        JsonObject element = new JsonObject();
        element.addProperty("label", productId);
        element.addProperty("devType", devType);
        JsonObject elementInfos = new JsonObject();
        elementInfos.add("1", element);
        announce.add("elementInfos", elementInfos);
        announce.addProperty("nwkAddr", "0000");
        for (int section : checkSections)
            on(section, 0xC0, (hub, f) -> {
                MsgBlockBuilder b = answer(f, 13, f.section, f.cmd);
                if (section == 0xC2)
                    b.setShortValue(nextMeshAddress());
                send(f, b.addHexString(getUuid()));
            });
        FrameHandler pairingMode = (hub, f) -> {
            if (f.b3 != 0) {
                pairingEnds.put(f.section, System.currentTimeMillis() + f.body.readTag65Ints()[0] * 1000L);
                pairing.put(f.section, f);
                // the app shows the Zigbee pairing status (code 1: open); an RF pairing ends at its first answer
                if (f.section == 0xC3)
                    ack(f, true, 1);
            } else {
                pairing.remove(f.section);
            }
        };
        on(0xC3, 0xC3, pairingMode);
        on(0xC4, 0xC3, pairingMode);
        on(4, 5, (hub, f) -> {
            f.body.readTag65Ints();
            String uuid = f.body.readTagAnyStr().replace("-", "");
            String devMac = f.body.readTagAnyStr();
            int[] info = f.body.readTag70Ints();
            SubDevice d = new SubDevice(uuid, devMac, info[0], info[2], info[3], info[5]);
            for (int[] elm = f.body.readTag132Ints(); elm != null; elm = f.body.readTag132Ints())
                d.elementAttrs.put(elm[0], Arrays.copyOfRange(elm, 2, elm.length));
            subDevices.put(d.eid, d);
            ack(f, true, 0);
        });
        on(4, 6, (hub, f) -> subDevices.remove(f.body.readEid()));
        on(4, 7, (hub, f) -> {
            SubDevice d = subDevices.get(f.body.readEid());
            int[] elm = f.body.readTag132Ints();
            d.elementAttrs.put(elm[0], Arrays.copyOfRange(elm, 2, elm.length));
            ack(f, true, 0);
        });
        on(4, 8, (hub, f) -> {
            int[] eidElm = f.body.readTag65Ints();
            SubDevice d = subDevices.get(eidElm[0]);
            d.elementAttrs.remove(eidElm[1]);
            d.states.remove(eidElm[1]);
            ack(f, true, 0);
        });
    }

    /** Registers (or replaces) the handler of the command frames with this section and command. */
    public DeviceHub on(int section, int cmd, FrameHandler handler) {
        handlers.put((section & 0xFF) << 8 | cmd & 0xFF, handler);
        return this;
    }

    /**
     * What the user's typing the share-login code on the hub leads to: the hub adds itself to the cloud with the code
     * (the cloud sends the SDK the device event) and connects to the broker. Returns the hub's cloud row.
     */
    public synchronized JsonObject adopt(String shareCode) throws Exception {
        row = cloud.addDeviceWithShareLogin(shareCode, announce.toString());
        SubDevice self = new SubDevice(getUuid(), mac, getEid(), 0, 0, row.getAsJsonArray("productInfos").get(1).getAsInt());
        self.elementAttrs.put(1, new int[0]);
        subDevices.put(self.eid, self);
        connect();
        return row;
    }

    /** Adds a field to the row the hub announces itself with (before {@link #adopt}), e.g. a mesh hub's address and keys. */
    public DeviceHub announce(String field, JsonElement value) {
        announce.add(field, value);
        return this;
    }

    /** Connects to the broker and subscribes to its command topics (again after {@link #disconnect}). */
    public synchronized void connect() throws Exception {
        if (mqtt != null)
            return;
        MqttClient c = brokerClient(cloud, mac, "hub_" + mac);
        String root = getUserId() + "/" + StandInCloud.PARTNER_ID + "/";
        c.subscribe(new String[]{root + "dev/" + getLocationId() + "/+/cmd", root + "loc/" + getLocationId() + "/+/cmd"},
                new int[]{1, 1}, new IMqttMessageListener[]{this::arrived, this::arrived});
        mqtt = c;
    }

    /** A device's client connected to the cloud's broker: TLS trusting the broker's certificate, a device credential. */
    public static MqttClient brokerClient(StandInCloud cloud, String userName, String clientId) throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("broker", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cloud.getMqttCert().getBytes(StandardCharsets.US_ASCII))));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(userName);
        options.setPassword(cloud.issueDeviceCredential().toCharArray());
        options.setSocketFactory(ssl.getSocketFactory());
        MqttClient c = new MqttClient("ssl://" + StandInCloud.HOST + ":" + cloud.getMqttPort(), clientId, new MemoryPersistence());
        c.connect(options);
        return c;
    }

    /** Goes offline: the hub leaves the broker and hears nothing until {@link #connect}. */
    public synchronized void disconnect() throws Exception {
        MqttClient c = mqtt;
        mqtt = null;
        if (c != null) {
            c.disconnect();
            c.close();
        }
    }

    private void arrived(String topic, MqttMessage message) {
        byte[] raw = message.getPayload();
        String[] to = topic.split("/"); // <userId>/RG/dev|loc/<locationId>/<eid|address>/cmd
        if (raw.length < 11 || raw[0] < 9 || raw[0] > 15 || to[2].equals("dev") && !subDevices.containsKey(Integer.parseInt(to[4])))
            return;
        worker.execute(() -> {
            try {
                Frame f = new Frame(topic, raw);
                FrameHandler h = handlers.get(f.section << 8 | f.cmd);
                if (h != null)
                    h.handle(this, f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /** A frame answering f: the given header, f's message id, the hub's key. */
    public MsgBlockBuilder answer(Frame f, int opcode, int section, int cmd) {
        return frame(opcode, section, cmd, f.msgId);
    }

    /** A frame with the given header and message id, the hub's key. */
    public MsgBlockBuilder frame(int opcode, int section, int cmd, int msgId) {
        MsgBlockBuilder b = new MsgBlockBuilder();
        b.setKey(mac);
        return b.withHeaderIndex((byte) opcode, (byte) section, (byte) cmd, msgId);
    }

    /** Publishes a frame nobody asked for (a state report) to every app of the user: {@code .../usr/<appKey>/rpt/state}. */
    public void report(MsgBlockBuilderBase frame) throws Exception {
        MqttClient c = mqtt;
        if (c != null)
            c.publish(getUserId() + "/" + StandInCloud.PARTNER_ID + "/usr/" + cloud.appKey + "/rpt/state", frame.build(), 1, false);
    }

    /** Publishes a built answer to the app that sent f. */
    public void send(Frame f, MsgBlockBuilderBase frame) throws Exception {
        MqttClient c = mqtt;
        String to = f.sender.equalsIgnoreCase(getUserId()) ? "/usr/" + cloud.appKey : "/app/" + cloud.appKey + "/" + f.sender;
        if (c != null)
            c.publish(getUserId() + "/" + StandInCloud.PARTNER_ID + to + "/rsp",
                    frame.build(), 1, false);
    }

    /** Replies to f with success (14) or failure (15) and a code. */
    public void ack(Frame f, boolean success, int code) throws Exception {
        MsgBlockBuilder b = answer(f, success ? 14 : 15, f.section, f.cmd);
        b.setShortValue(code);
        send(f, b);
    }

    /**
     * A Zigbee device (IEEE address hex, product model id, network address) joins: while pairing is open, the hub
     * reports it to the app that opened it. False when pairing is not open.
     */
    public boolean joinZigbee(String ieee, String modelId, int nwkAddr) throws Exception {
        Frame f = openPairing(0xC3);
        if (f != null)
            send(f, answer(f, 13, 0xC3, 0xC3).setIntValues(0, 1).addHexString(ieee).addString(modelId).addShortField(nwkAddr));
        return f != null;
    }

    /**
     * A Zigbee device of no known product joins while pairing is open: the hub reports what it read from it
     * (13/0xC3/0xC4: IEEE address, name, manufacturer, [nwk addr, device id 0x0100, profile 0x0104, status 0, version 1,
     * manufacturer code 0, 0, 1 endpoint], endpoint 1 with its input clusters). False when pairing is not open.
     */
    public boolean joinUnknownZigbee(String ieee, String name, String manufacturer, int nwkAddr, int... inClusters) throws Exception {
        Frame f = openPairing(0xC3);
        if (f != null)
            send(f, answer(f, 13, 0xC3, 0xC4).setIntValues(0, 1).addHexString(ieee).addString(name).addPlainString(manufacturer)
                    .addTag150Ints(nwkAddr, 0x0100, 0x0104, 0, 1, 0, 0, 1).addIntsTwoArrays(1, 0, inClusters, null));
        return f != null;
    }

    /**
     * An RF device (id, product model id, RF address, device type, attributes) is paired: while RF pairing is open, the
     * hub reports it (13/0xC4/0xC3: id, model, [address, manufacturer 0, device type, version 1], attributes, "1.0").
     */
    public boolean joinRf(String id, String modelId, int address, int devType, int... attrs) throws Exception {
        Frame f = openPairing(0xC4);
        if (f != null)
            send(f, answer(f, 13, 0xC4, 0xC3).setIntValues(0, 1).addString(id).addPlainString(modelId)
                    .addTag147Ints(address, 0, devType, 1).addTag131Ints(attrs).addString("1.0"));
        return f != null;
    }

    /** The next free mesh address: above the hub's own (srcAddr) and every element address of the mesh devices it holds. */
    private int nextMeshAddress() {
        int next = (row.has("srcAddr") ? row.get("srcAddr").getAsInt() : 0) + 1;
        for (SubDevice d : subDevices.values())
            if (d.protocol >= 30 && d.protocol <= 33)
                for (int address : d.elementAttrs.keySet())
                    next = Math.max(next, address + 1);
        return next;
    }

    private Frame openPairing(int section) {
        Frame f = pairing.get(section);
        return f != null && System.currentTimeMillis() <= pairingEnds.get(section) ? f : null;
    }

    public String getUuid() {
        return StandInCloud.str(row, "uuid");
    }

    public int getEid() {
        return row.get("eid").getAsInt();
    }

    public String getUserId() {
        return StandInCloud.str(row, "userId");
    }

    public String getLocationId() {
        return StandInCloud.str(row, "locationId");
    }

    public String getMac() {
        return mac;
    }

    /** The sub-device of an eid, null if the hub holds none. */
    public SubDevice getSubDevice(int eid) {
        return subDevices.get(eid);
    }

    public Map<Integer, SubDevice> getSubDevices() {
        return subDevices;
    }
}
