// Stands in for a BLE mesh node (a 2-gang mesh switch, protocol 32) before and after it is provisioned.
package standin;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jalvelix.BleAdType;
import jalvelix.ConfigCommandType;
import rogo.iot.module.sigmesh.MeshProxyConnectionHandler;
import rogo.iot.module.utils.ByteUtil;

/**
 * Answers the frames of jalvelix/MeshSession.java (its header comment) with what it holds: unprovisioned it advertises
 * the provisioning service 0x1827 (service data: its device uuid and 2 bytes of OOB info) under its name and serves that
 * service; provisioned (after the provision frame) it advertises and serves the proxy service 0x1828 instead.
 * An invite with another uuid, a confirm of another address, a config command to an address outside its elements, a
 * model bind or subscription before it has the app key, or a secure config whose payload is not its device key is
 * refused (0xC4). Node reset makes it unprovisioned again. {@link #stopAnsweringAt} makes it power off when a frame
 * arrives (a node that stops answering mid-setup).
 */
public class MeshNode extends BleRadio.Device {
    public static final String MODEL_ID = "RGRDSWBM020001WH";
    /** Its product model, as the cloud's catalogue holds it. */
    public static final String MODEL = "{\"modelId\":\"" + MODEL_ID + "\",\"name\":\"Mesh switch 2 gang\",\"baseInfo\":[3,32,1],"
            + "\"categoryInfo\":[3,0,0],\"extraInfo\":{\"attrs\":[1],\"eventAttrs\":[],\"elmInfos\":{\"0\":{\"devType\":3,\"attrs\":[1]}}}}";
    private static final int OK = 0xC0, REFUSED = 0xC4;
    private static final int ELEMENTS = 2, FIRMWARE = 0x01020003;

    private final byte[] uuid = ByteUtil.randomBytes(16);
    private int silentAt = -1;
    private int unicast;
    private byte[] devKey, networkUuid, appKey;
    private int hubAddr;
    private UUID replyTo;
    private final Set<Integer> bound = new HashSet<>();
    private final Map<Integer, Set<Integer>> subscriptions = new HashMap<>();

    public MeshNode(String address) {
        super(address);
    }

    /** Powers off (leaves range, unanswered) when a frame whose first byte is {@code op} arrives. */
    public void stopAnsweringAt(int op) {
        silentAt = op;
    }

    /** Its device uuid (hex), which the setup gives the device in the cloud. */
    public String getUuid() {
        return ByteUtil.bytesToHex(uuid);
    }

    public boolean isProvisioned() {
        return unicast != 0;
    }

    public int getUnicast() {
        return unicast;
    }

    public String getDeviceKey() {
        return devKey != null ? ByteUtil.bytesToHex(devKey) : null;
    }

    public int getHubAddr() {
        return hubAddr;
    }

    public Set<Integer> getSubscriptions(int address) {
        return subscriptions.getOrDefault(address, Set.of());
    }

    @Override
    protected String name() {
        return MODEL_ID;
    }

    @Override
    protected byte[] advertisement() {
        ByteBuffer b = ByteBuffer.allocate(64).put(BleRadio.ad(BleAdType.TYPE_FLAGS, (byte) 0x06));
        if (isProvisioned()) {
            b.put(BleRadio.ad(BleAdType.TYPE_UUID16_LIST, (byte) 0x28, (byte) 0x18));
            b.put(BleRadio.ad(BleAdType.TYPE_SERVICE_DATA16, ByteBuffer.allocate(11).put((byte) 0x28).put((byte) 0x18).put((byte) 0)
                    .put(networkUuid, 0, 8).array()));
        } else {
            b.put(BleRadio.ad(BleAdType.TYPE_UUID16_LIST, (byte) 0x27, (byte) 0x18));
            b.put(BleRadio.ad(BleAdType.TYPE_SERVICE_DATA16, ByteBuffer.allocate(20).put((byte) 0x27).put((byte) 0x18).put(uuid).array()));
        }
        b.put(BleRadio.ad(BleAdType.TYPE_COMPLETE_NAME, MODEL_ID.getBytes()));
        return Arrays.copyOf(b.array(), b.position());
    }

    @Override
    protected Set<UUID> services() {
        return Set.of(isProvisioned() ? MeshProxyConnectionHandler.PROXY_SERVICE : MeshProxyConnectionHandler.PROVISIONING_SERVICE);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] frame) {
        int op = frame[0] & 0xFF;
        if (op == silentAt) {
            powerOff();
            return;
        }
        ByteBuffer f = ByteBuffer.wrap(frame, 1, frame.length - 1);
        replyTo = characteristic.equals(MeshProxyConnectionHandler.PROVISIONING_DATA_IN)
                ? MeshProxyConnectionHandler.PROVISIONING_DATA_OUT : MeshProxyConnectionHandler.PROXY_DATA_OUT;
        if (!isProvisioned()) {
            switch (op) {
                case 0xE0:
                    answer(Arrays.equals(bytes(f, 16), uuid) ? OK : REFUSED, op);
                    break;
                case 0xE1:
                    bytes(f, 18); // network key and its index
                    unicast = f.getShort() & 0xFFFF;
                    devKey = bytes(f, 16);
                    answer(OK, op);
                    break;
                default:
                    answer(REFUSED, op);
            }
            return;
        }
        switch (op) {
            case 0xE2:
                boolean mine = (f.getShort() & 0xFFFF) == unicast;
                if (mine) networkUuid = bytes(f, 16);
                answer(mine ? OK : REFUSED, op);
                break;
            case 0xE3:
                answer(OK, op, ByteBuffer.allocate(5).putInt(FIRMWARE).put((byte) ELEMENTS).array());
                break;
            case 0xE4:
                reset();
                break;
            default:
                answer(configure(op, f) ? OK : REFUSED, op);
        }
    }

    private boolean configure(int op, ByteBuffer f) {
        if (op >= ConfigCommandType.values().length) return false;
        int address = f.getShort() & 0xFFFF;
        f.getShort();
        f.get();
        if (address < unicast || address >= unicast + ELEMENTS) return false;
        switch (ConfigCommandType.values()[op]) {
            case CfgAppKeyToNode:
                appKey = bytes(f, 16);
                return true;
            case CfgAppKeyToModel:
                return appKey != null && bound.add(address);
            case CfgNwkTTl:
            case CfgNwkTransmittion:
                return true;
            case CfgSubcribe:
                return bound.contains(address) && subscriptions.computeIfAbsent(address, a -> new HashSet<>()).add(f.getShort() & 0xFFFF);
            case CfgSetHubAddr:
                hubAddr = f.getShort() & 0xFFFF;
                return true;
            case CfgCfmSercure:
                f.getInt(); // device type, sub address
                return Arrays.equals(bytes(f, f.get() & 0xFF), devKey);
            default:
                return false;
        }
    }

    private void reset() {
        unicast = 0;
        devKey = networkUuid = appKey = null;
        bound.clear();
        subscriptions.clear();
    }

    private void answer(int ack, int op, byte... data) {
        notify(replyTo, ByteBuffer.allocate(2 + data.length).put((byte) ack).put((byte) op).put(data).array());
    }

    private static byte[] bytes(ByteBuffer f, int n) {
        byte[] b = new byte[Math.min(n, f.remaining())];
        f.get(b);
        return b;
    }
}
