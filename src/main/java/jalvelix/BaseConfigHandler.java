package jalvelix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rogo.iot.module.platform.IoTContext;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.utils.ByteUtil;

/**
 * A session with one wile device, over BLE GATT ({@link DirectBleConnection} for WILEDIRECTBLE_ACTIVE: the SDK
 * connects; {@link BleDirectConnection} otherwise: the device connects to the SDK's BLE server) or the LAN
 * ({@link LanDirectConnection} for WILEDIRECTLAN).
 * <p>
 * Frames are {@link MsgBlockBuilder}'s: header [type][section][cmd][d1][d2], then blocks [tag][length u8][bytes]
 * ([tag][length u16][bytes] for tag 0xE0), u16 big-endian. Over BLE the header is these 5 bytes ({@link #getGid()} is
 * -1); on the LAN it is [type][section][cmd][d1][d2][reply port u16][index u16][13][key length][key] (index 0, the
 * reply port put in by LanDirectConnection) and the device answers with the same header to that port.
 * <pre>
 * SDK → device, type 10, section 4, cmd:
 *   01 identify: no blocks → message 01; sent when the link is ready
 *   04 key pair, 05 device join: WileConfigHandler's → status 04 / 05
 *   20 cloud info: tag 02 string ×4, syncCloudInfo's in order → status 20
 *   21 http cert: tag E0 bytes → status 21
 *   22 mqtt info: tag 41 [port u16][alive u16], tag 02 host, tag 02 uuid → status 22
 *   23 mqtt cert: tag E0 bytes → status 23
 *   24 mesh key: tag 01 network uuid, tag 25 each network key, tag 20 each app key → status 24
 *   30 wifi scan: tag 41 [u16][u16] the caller's two numbers → message 30, or status 30 failed
 *   31 wifi config: tag 40 [interface u16], tag 02 ssid, tag 02 password (absent when empty) → status 31
 *   32 connectivity: no blocks → message 32, or status 32 failed
 * device → SDK, section 4:
 *   status, type 12 (done) or 14 (failed): [type][4][cmd answered][d1][d2]
 *   message, type 13: [13][4][cmd][d1][d2] + blocks, cmd:
 *     01 identify: d1d2 the handle (u16: the device's eid, or its setup state), tag 20 mac, tag 40 [protocol u16]
 *     02 time: tag 7C [ms u64]          03 data part: d1d2 part number, tag E0 bytes
 *     06 version: d1d2 status, tag E0 bytes      07 interface status: tag 42 [interface][order][identifier]
 *     30 wifi list: for each network tag 02 ssid, tag 64 [auth][-rssi][freq]
 *     32 connectivity: for each interface tag 45 [number][type][status][auth][strength],
 *        then tag 09 data (a Wi-Fi's ssid) and tag 62 ipv4, each when known
 *   other messages go to onMessageBlock, statuses nobody waits for to onProtocolStatus.
 * </pre>
 */
public abstract class BaseConfigHandler {
    private static final byte COMMAND = 10;
    private static final byte SECTION = 4;
    private static final int IDENTIFY = 0x01, TIME = 0x02, PART = 0x03, VERSION = 0x06, INTERFACE_STATUS = 0x07;
    private static final int CLOUD_INFO = 0x20, HTTP_CERT = 0x21, MQTT_INFO = 0x22, MQTT_CERT = 0x23, MESH_KEY = 0x24;
    private static final int WIFI_SCAN = 0x30, WIFI_CONFIG = 0x31, CONNECTIVITY = 0x32;

    /** The link carries small frames (BLE): device join is sent in parts. */
    protected boolean multiPartSync;
    private DirectConnection connection;
    private int gid = -1;
    private String mac;
    private final MsgBlockBuilder builder = new MsgBlockBuilder();
    private final MsgBlockReader reader = new MsgBlockReader();
    private final Map<Integer, Object> pending = new ConcurrentHashMap<>();

    private final ConnectionCallback linkCallback = new ConnectionCallback() {
        @Override
        public void onDataReceived(byte type, byte section, byte cmd, byte status, String from, byte[] data, int offset, int length) {
            if (connection == null) return;
            reader.setFrame(from, offset, length, data);
            onFrame(type, section, cmd, data[3], data[4]);
        }

        @Override
        public void onReady() {
            if (connection == null) return;
            multiPartSync = connection.getPayloadSize() > 0;
            send(request(IDENTIFY, null).build());
        }

        @Override
        public void onConnectFailed() {
            if (connection != null) onWileConnectionFailure();
        }

        @Override
        public void onDisconnected() {
            if (connection == null) return;
            for (Integer cmd : pending.keySet()) answer(pending.remove(cmd), false, "disconnected");
            BaseConfigHandler.this.onDisconnected();
        }
    };

    public void connect(IoTDirectDeviceInfo deviceInfo) {
        onDeviceInfo(deviceInfo);
    }

    /** Opens the link to the device, as its connection type says. */
    public void onDeviceInfo(IoTDirectDeviceInfo deviceInfo) {
        switch (deviceInfo.getTypeConnect()) {
            case WILEDIRECTLAN:
                connection = new LanDirectConnection();
                gid = 0;
                break;
            case WILEDIRECTBLE_ACTIVE:
                connection = new DirectBleConnection(new IoTContext());
                break;
            default:
                connection = new BleDirectConnection(new IoTContext());
        }
        connection.connect(deviceInfo, linkCallback);
    }

    /** Closes the link; its later events are not reported. */
    public void close() {
        DirectConnection link = connection;
        connection = null;
        pending.clear();
        if (link != null) link.close();
    }

    public void send(byte[] data) {
        if (connection != null) connection.write(data);
    }

    /** The device's mac as it reported it (hex). */
    public String getMac() {
        return mac;
    }

    public byte[] getMacBytes() {
        return ByteUtil.hexToBytes(mac);
    }

    /** The frame index of the link's frames; -1 over BLE, whose frames carry the short header. */
    public int getGid() {
        return gid;
    }

    public void scanWifi(int first, int second, RequestCallback<Collection<IoTWifiInfo>> callback) {
        send(request(WIFI_SCAN, callback).addIntPair(first, second).build());
    }

    public void configWifi(int infNo, String ssid, String password, SuccessRequestCallback callback) {
        send(request(WIFI_CONFIG, callback).addCodedShort(infNo).addString(ssid).addString(password).build());
    }

    public void requestConnectivityInfo(RequestCallback<Collection<IoTNetworkConnectivity>> callback) {
        send(request(CONNECTIVITY, callback).build());
    }

    public void syncCloudInfo(String first, String second, String third, String fourth, SuccessStatus status) {
        send(request(CLOUD_INFO, status).addString(first).addString(second).addString(third).addString(fourth).build());
    }

    public void syncHttpCert(byte[] cert, SuccessStatus status) {
        send(request(HTTP_CERT, status).addRawBytes(cert).build());
    }

    public void syncMqttInfo(int port, String host, String uuid, int alive, SuccessStatus status) {
        send(request(MQTT_INFO, status).addIntPair(port, alive).addString(host).addString(uuid).build());
    }

    public void syncMqttCert(byte[] cert, SuccessStatus status) {
        send(request(MQTT_CERT, status).addRawBytes(cert).build());
    }

    public void syncMeshKey(String uuid, String[] networkKeys, String[] appKeys, SuccessStatus status) {
        MsgBlockBuilderBase frame = request(MESH_KEY, status).addHexString(uuid);
        for (String key : networkKeys) frame.addHexValue(key);
        for (String key : appKeys) frame.addHexBytes(key);
        send(frame.build());
    }

    private MsgBlockBuilder request(int cmd, Object callback) {
        if (callback != null) pending.put(cmd, callback);
        return builder.withHeaderIndex(COMMAND, SECTION, (byte) cmd, gid);
    }

    private static void answer(Object callback, boolean success, String failure) {
        if (callback instanceof SuccessStatus) {
            ((SuccessStatus) callback).onStatus(success);
        } else if (callback instanceof SuccessRequestCallback) {
            if (success) ((SuccessRequestCallback) callback).onSuccess();
            else ((SuccessRequestCallback) callback).onFailure(-1, failure);
        } else if (callback instanceof RequestCallback) {
            ((RequestCallback<?>) callback).onFailure(-1, failure);
        }
    }

    @SuppressWarnings("unchecked")
    private void onFrame(byte type, byte section, byte cmd, byte d1, byte d2) {
        if (type == 12 || type == 14) {
            Object callback = section == SECTION ? pending.remove((int) cmd) : null;
            if (callback != null) answer(callback, type == 12, "device refused");
            else onProtocolStatus(section, cmd, type == 12, d1, d2);
            return;
        }
        if (type != 13) return;
        if (section != SECTION) {
            onMessageBlock(section, cmd, reader);
            return;
        }
        switch (cmd) {
            case IDENTIFY:
                mac = reader.readTagAnyStr();
                onWileConnectionReady(mac, reader.getUShort34(), reader.readTag64Int());
                break;
            case TIME:
                onTimestamp(reader.readTag124Long());
                break;
            case PART:
                onPartReceived(reader.getUShort34(), reader.readTag32Bytes());
                break;
            case VERSION:
                onDeviceVersionStatus(reader.getUShort34(), reader.readTag32Bytes());
                break;
            case INTERFACE_STATUS:
                int[] status = reader.readTag66Ints();
                onWileStatus(status[0], status[1], status[2]);
                break;
            case WIFI_SCAN:
                ArrayList<IoTWifiInfo> networks = new ArrayList<>();
                for (String ssid; (ssid = reader.readTag2Str()) != null; ) {
                    int[] info = reader.readTag100Ints();
                    networks.add(new IoTWifiInfo(ssid, info[0], -info[1], info[2]));
                }
                RequestCallback<Collection<IoTWifiInfo>> scan = (RequestCallback<Collection<IoTWifiInfo>>) pending.remove(WIFI_SCAN);
                if (scan != null) scan.onSuccess(networks);
                break;
            case CONNECTIVITY:
                ArrayList<IoTNetworkConnectivity> interfaces = new ArrayList<>();
                for (int[] info; (info = reader.readTag69Ints()) != null; ) {
                    IoTNetworkConnectivity connectivity = new IoTNetworkConnectivity();
                    connectivity.setInfNo(info[0]);
                    connectivity.setInfType(info[1]);
                    connectivity.setStatus(info[2]);
                    connectivity.setAuth(info[3]);
                    connectivity.setStrength(info[4]);
                    connectivity.setData(reader.readTag9Bytes());
                    connectivity.setIpV4(reader.readTag98Bytes());
                    interfaces.add(connectivity);
                }
                RequestCallback<Collection<IoTNetworkConnectivity>> request =
                        (RequestCallback<Collection<IoTNetworkConnectivity>>) pending.remove(CONNECTIVITY);
                if (request != null) request.onSuccess(interfaces);
                break;
            default:
                onMessageBlock(section, cmd, reader);
        }
    }

    // The link's events; by default each goes on to its setup-level counterpart below.

    protected void onWileConnectionReady(String address, int handle, int protocol) {
    }

    public void onWileConnectionFailure() {
        onConnectionFailure();
    }

    public void onDisconnected() {
        onConnectionLost();
    }

    protected void onProtocolStatus(byte app, byte type, boolean status, byte pos, byte error) {
        onStatusNotify(app, type, status, pos, error);
    }

    protected void onMessageBlock(byte app, byte type, MsgBlockReader reader) {
        onStatusNotifyMessage(app, type, reader);
    }

    protected void onWileStatus(int master, int type, int share) {
        onNetworkInterfaceStatus(master, type, share);
    }

    protected void onTimestamp(long timestamp) {
        onTimeSync(timestamp);
    }

    protected void onDeviceVersionStatus(int status, byte[] data) {
    }

    protected void onPartReceived(int part, byte[] data) {
    }

    protected void onStatusNotify(byte section, byte sectionExtra, boolean success, byte msgData1, byte msgData2) {
    }

    protected void onStatusNotifyMessage(byte section, byte sectionExtra, MsgBlockReader message) {
    }

    protected void onNetworkInterfaceStatus(int infNo, int order, int identifier) {
    }

    protected void onTimeSync(long timeInMilli) {
    }

    public void onConnectionFailure() {
    }

    public void onConnectionLost() {
    }
}
