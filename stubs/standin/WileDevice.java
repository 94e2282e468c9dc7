// Stands in for a Wi-Fi-direct device (a hybrid Wi-Fi/BLE 1-gang switch): its setup over BLE or the LAN, then installed.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import jalvelix.BleAdType;
import jalvelix.BleUuids;
import jalvelix.MsgBlockBuilder;
import jalvelix.MsgBlockReader;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.platform.localnwk.tcp.SocketReceiverTask;
import rogo.iot.module.utils.ByteUtil;

/**
 * Answers the frames of jalvelix/BaseConfigHandler.java (its header comment) with what it holds and was sent. Waiting
 * for setup (state 0, 16, 26 or 27, reported by identify) it advertises service 0x7267 under its model name and, after
 * {@link #announceOnLan()}, the mDNS service {@code _wiledirectcfg._tcp} named {@code 72_<model>_<mac>} whose TCP port
 * takes the LAN frames (answers go to the sender's address at the frame's reply port).
 * It sees one Wi-Fi network: Wi-Fi config with another ssid or password fails. Setup ends
 * <ul>
 * <li>states 0/16: with device join (05), whose parts carry the uuid and eid the cloud gave it;</li>
 * <li>states 26/27: with key pair (04) [share-login code][address + code]: joined to its Wi-Fi (else refused), it adds
 * itself to the cloud with the code ({@link StandInCloud#addDeviceWithShareLogin}) under its own 12-byte uuid.</li>
 * </ul>
 * Installed with an account (26/27) it advertises service 0x7269 with manufacturer data [FF FF][salt][uuid bytes +
 * salt + checksum of the account key, 12][product u16] and identifies with its eid as handle; control frames (09/01/00:
 * states tag 80 [attr][value], tag 44 [eid][protocol][element]) set its element states.
 */
public class WileDevice extends BleRadio.Device {
    public static final String MODEL_ID = "RGWLSW0301010001";
    /** Its product model, as the cloud's catalogue holds it. */
    public static final String MODEL = "{\"modelId\":\"" + MODEL_ID + "\",\"name\":\"Hybrid switch 1 gang\",\"baseInfo\":[10,21,1],"
            + "\"categoryInfo\":[3,0,0],\"extraInfo\":{\"attrs\":[1],\"eventAttrs\":[],\"elmInfos\":{\"0\":{\"devType\":3,\"attrs\":[1]}}}}";
    private static final int PROTOCOL = 21, PRODUCT = 0x0301;

    private final StandInCloud cloud;
    private final String mac;
    private final int setupState;
    private final String ssid, password;
    private final Map<String, String> settings = new HashMap<>();
    private final Map<Integer, int[]> states = new HashMap<>();
    private String wifi;
    private String uuid, accountKey;
    private int eid;
    private boolean joined;
    private int silentAt = -1;
    private ServerSocket lan;
    private JmDNS mdns;

    public WileDevice(StandInCloud cloud, String address, int setupState, String ssid, String password) {
        super(address);
        this.cloud = cloud;
        this.mac = address.replace(":", "").toLowerCase();
        this.setupState = setupState;
        this.ssid = ssid;
        this.password = password;
    }

    /** What setup sent it: "cloud" (4 strings, ','-joined), "httpCert", "mqtt" (port,alive,host,uuid), "mqttCert", "meshUuid". */
    public synchronized String setting(String name) {
        return settings.get(name);
    }

    public synchronized String getUuid() {
        return uuid;
    }

    public synchronized int getEid() {
        return eid;
    }

    public synchronized int[] getState(int element) {
        return states.get(element);
    }

    /** Powers off (leaves range, unanswered) when a setup command with that cmd arrives. */
    public synchronized void stopAnsweringAt(int cmd) {
        silentAt = cmd;
    }

    /** Announces it waits for setup on the LAN (mDNS) and takes LAN frames. */
    public void announceOnLan() throws Exception {
        lan = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = lan.accept();
                    String from = s.getInetAddress().getHostAddress();
                    new Thread(SocketReceiverTask.getSocketReceiverTask(s, (ip, frame) -> onFrame(frame, from))).start();
                }
            } catch (Exception e) {
                // closed
            }
        }, "wile-device-lan");
        t.setDaemon(true);
        t.start();
        mdns = JmDNS.create();
        mdns.registerService(ServiceInfo.create("_wiledirectcfg._tcp.local.", "72_" + MODEL_ID + "_" + mac, lan.getLocalPort(), ""));
    }

    /** Leaves the LAN. */
    public void leaveLan() throws Exception {
        if (mdns != null) mdns.close();
        if (lan != null) lan.close();
    }

    @Override
    protected String name() {
        return MODEL_ID;
    }

    @Override
    protected synchronized byte[] advertisement() {
        ByteBuffer b = ByteBuffer.allocate(64).put(BleRadio.ad(BleAdType.TYPE_FLAGS, (byte) 0x06));
        if (accountKey == null) {
            if (joined) return null;
            b.put(BleRadio.ad(BleAdType.TYPE_UUID16_LIST, (byte) 0x67, (byte) 0x72));
        } else {
            b.put(BleRadio.ad(BleAdType.TYPE_UUID16_LIST, (byte) 0x69, (byte) 0x72));
            byte salt = ByteUtil.randomBytes(1)[0];
            byte sum = (byte) (salt + ByteUtil.getCheckSum(ByteUtil.hexToBytes(accountKey)));
            ByteBuffer data = ByteBuffer.allocate(17).put((byte) 0xFF).put((byte) 0xFF).put(salt);
            for (byte u : ByteUtil.hexToBytes(uuid)) data.put((byte) (u + sum));
            b.put(BleRadio.ad(BleAdType.TYPE_MANUFACTURER_DATA, data.putShort((short) PRODUCT).array()));
        }
        b.put(BleRadio.ad(BleAdType.TYPE_COMPLETE_NAME, MODEL_ID.getBytes()));
        return Arrays.copyOf(b.array(), b.position());
    }

    @Override
    protected Set<UUID> services() {
        return Set.of(BleUuids.dataServiceUuid);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] data) {
        onFrame(data, null);
    }

    /** One frame of the SDK; {@code lanFrom} is the sender's address on the LAN, null over BLE. */
    private synchronized void onFrame(byte[] frame, String lanFrom) {
        MsgBlockReader r = new MsgBlockReader();
        if (lanFrom != null) r.parseFrame(frame);
        else r.parseUnindexedFrame(frame);
        Reply reply = new Reply(frame, lanFrom);
        if (frame[1] == 1) {
            int[] values = r.readTag128Ints();
            int[] target = r.readTag68Ints();
            if (target != null && target[0] == eid) states.put(target[2], values);
            return;
        }
        int cmd = frame[2] & 0xFF;
        if (cmd == silentAt) {
            powerOff();
            return;
        }
        switch (cmd) {
            case 0x01:
                reply.message(cmd, accountKey != null ? eid : setupState).addHexBytes(mac).addCodedShort(PROTOCOL);
                break;
            case 0x20:
                settings.put("cloud", String.join(",", r.readTag2Str(), r.readTag2Str(), r.readTag2Str(), r.readTag2Str()));
                reply.status(cmd, true, 0);
                break;
            case 0x21:
            case 0x23:
                settings.put(cmd == 0x21 ? "httpCert" : "mqttCert", new String(r.readTag32Bytes()));
                reply.status(cmd, true, 0);
                break;
            case 0x22:
                int[] portAlive = r.readTag65Ints();
                settings.put("mqtt", portAlive[0] + "," + portAlive[1] + "," + r.readTag2Str() + "," + r.readTag2Str());
                reply.status(cmd, true, 0);
                break;
            case 0x24:
                settings.put("meshUuid", r.readTag1Str());
                reply.status(cmd, true, 0);
                break;
            case 0x30:
                reply.message(cmd, 0).addString(ssid).addWifiInfo(new IoTWifiInfo(ssid, 3, -45, 2437));
                break;
            case 0x31:
                r.readTag64Int();
                String s = r.readTag2Str(), p = r.readTag2Str();
                boolean ok = ssid.equals(s) && password.equals(p != null ? p : "");
                if (ok) wifi = s;
                reply.status(cmd, ok, 0);
                break;
            case 0x32:
                reply.message(cmd, 0).addIntQuintet(0, 2, wifi != null ? 1 : 0, 3, wifi != null ? 80 : 0);
                if (wifi != null) reply.builder.addBlob(wifi.getBytes()).addTag98Bytes(new byte[]{(byte) 192, (byte) 168, 1, 20});
                break;
            case 0x04:
                String code = r.readTag1Str();
                reply.status(cmd, wifi != null, 0);
                reply.send();
                if (wifi != null && lanFrom != null) joinCloud(code);
                else if (wifi != null) later(() -> joinCloud(code));
                return;
            case 0x05:
                int part = r.readTag65Ints()[1];
                if (part == 2) {
                    uuid = r.readTag2Str();
                    r.readTagAnyStr();
                    eid = r.readTag70Ints()[0];
                }
                joined = part == 8 || part == 9 || part == 2 && r.readTag132Ints() != null;
                reply.status(cmd, true, part);
                break;
            default:
                reply.status(cmd, false, 0);
        }
        reply.send();
    }

    /** With the share-login code the cloud adds it to the account that asked for the code. */
    private synchronized void joinCloud(String code) {
        JsonObject d = new JsonObject();
        d.addProperty("uuid", ByteUtil.bytesToHex(ByteUtil.randomBytes(12)));
        d.addProperty("mac", mac);
        d.addProperty("label", MODEL_ID);
        d.addProperty("productId", MODEL_ID);
        d.addProperty("protocolCtl", PROTOCOL);
        d.addProperty("cdev", 4);
        d.add("productInfos", JsonParser.parseString("[1,3,0]"));
        d.add("features", JsonParser.parseString("[1]"));
        d.add("elementIds", JsonParser.parseString("[1]"));
        d.add("elementInfos", JsonParser.parseString("{\"1\":{\"devType\":3,\"attrs\":[1]}}"));
        JsonObject added = cloud.addDeviceWithShareLogin(code, d.toString());
        uuid = added.get("uuid").getAsString();
        eid = added.get("eid").getAsInt();
        accountKey = added.get("userId").getAsString();
        joined = true;
    }

    /** The answer to one frame, in the frame's layout. */
    private final class Reply {
        final MsgBlockBuilder builder = new MsgBlockBuilder();
        final byte[] frame;
        final String lanFrom;
        boolean any;

        Reply(byte[] frame, String lanFrom) {
            this.frame = frame;
            this.lanFrom = lanFrom;
        }

        MsgBlockBuilder message(int cmd, int d1d2) {
            header(13, cmd).setShortValue(d1d2);
            return builder;
        }

        void status(int cmd, boolean ok, int d2) {
            header(ok ? 12 : 14, cmd).setIntValues(0, d2);
        }

        private MsgBlockBuilder header(int type, int cmd) {
            any = true;
            if (lanFrom != null) return builder.withHeaderIndex((byte) type, (byte) 4, (byte) cmd, 0);
            return builder.withHeader((byte) type, (byte) 4, (byte) cmd);
        }

        void send() {
            if (!any) return;
            byte[] out = builder.build();
            if (lanFrom == null) {
                WileDevice.this.notify(BleUuids.commandWriteCharUuid, out);
                return;
            }
            try (Socket s = new Socket(lanFrom, ByteUtil.getUShort(frame[5], frame[6]))) {
                OutputStream os = s.getOutputStream();
                os.write(out);
                s.shutdownOutput();
                InputStream in = s.getInputStream();
                in.read();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
