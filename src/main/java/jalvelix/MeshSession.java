package jalvelix;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTBleDevice;
import rogo.iot.module.sigmesh.MeshKeyInfo;
import rogo.iot.module.sigmesh.MeshNwkStatusCallback;
import rogo.iot.module.sigmesh.MeshProxyConnectionHandler;
import rogo.iot.module.utils.ByteUtil;

/**
 * Adds one BLE mesh node to a gateway's mesh network through the proxy handler's link to the node.
 * <p>
 * Frames (one per write/notification, u16 big-endian). Every frame the SDK writes is answered by the node with
 * {@code [ack][first byte of the frame answered]} (+ data): ack 0xC0 (MeshConstants.OP_ACK_BASE) done, 0xC4
 * (OP_ACK_FAIL) refused, 0xC5 (OP_ACK_RETRY) send it again (3 times at most), 0xC3 (OP_ACK_END) to the invite:
 * already provisioned. Node reset is not answered.
 * <pre>
 * provisioning service (state 31):
 *   invite       [E0][device uuid 16]  (the first 16 bytes of the 0x1827 service data the node advertises) → [C0 E0]
 *   provision    [E1][network key 16][network key index u16][unicast address u16][device key 16] → [C0 E1];
 *                the SDK then opens the link again on the proxy service
 * proxy service (state 30):
 *   confirm      [E2][unicast address u16][network uuid 16] → [C0 E2]
 *   device info  [E3] → [C0 E3][firmware u32][element count u8]
 *   node reset   [E4]
 *   config       [ConfigCommandType ordinal][address u16][app key index u16][ttl u8] + by type:
 *                CfgAppKeyToNode [app key 16]; CfgAppKeyToModel nothing (binds every model of the element at address);
 *                CfgNwkTTl [default ttl u8]; CfgNwkTransmittion [count u8][interval steps u8]; CfgSubcribe [group u16];
 *                CfgSetHubAddr, CfgCfmSercure [config address u16][sub address u16][payload length u8][payload]
 *                → [C0 ordinal]
 * </pre>
 * Order: connect → 31 → startProvisioning: invite → IdentifiedNode. setupDevice → Provisioning: provision →
 * FirstProvisioningCompleted → 30 → startSettingNode → ConfirmingProvisionning: confirm → GettingDeviceInfo: device info
 * → ConfigBaseMeshSetting: AppKeyToNode, AppKeyToModel for each element, NwkTtl 7, NwkTransmission 2×1 →
 * ConfigHubAddress: SetHubAddress (config address the hub's address, sub address 1 when set up with an address) →
 * ConfirmSercure: SecureConfig (config address the device type, sub address 1 for the special products, payload the device
 * key) → onProvisionCompleted. setGroupElement: one Subscribe. Config commands go to address = the node's unicast
 * address (+ element index), app key index 0, ttl 0.
 */
public class MeshSession {
    /**
     * After setting an Error_ status this class sends nothing further on its own.
     */
    public enum ProvisionStatus {
        None, Provisioning, FirstProvisioningCompleted, ConfirmingProvisionning, GettingDeviceInfo, ConfigBaseMeshSetting,
        ConfigHubAddress, ConfirmSercure, IdentifiedNode, Error_Provisionning, Error_ConfirmSecureFailure, Error_Identify,
        Error_Reconnect_Too_Long, Error_Disconnected_Too_Much, Error_NodeAlreadyProvisioned, Error_Node_Config_Failure,
        Error_Try_BaseConfig_Failure, Error_Node_Not_Confirm
    }

    public interface MeshSessionCallback {
        void onStatusChanged(ProvisionStatus status);

        void onFirmwareInfo(int firmInfo);

        void onProvisionCompleted(String mac, int[] addresses, byte[] devKey, int cpsLength, int edLength);
    }

    /**
     * The first byte of each protocol frame; the node echoes it as the answer's second byte, which
     * onAnswer switches on. Config frames start with their ConfigCommandType ordinal instead, so
     * these four values must differ from every ordinal in use.
     */
    private static final byte INVITE = MeshConstants.KEY_PREFIX_BYTE;
    private static final byte PROVISION = MeshConstants.KEY_SUFFIX_BYTE;
    private static final byte CONFIRM = (byte) MeshConstants.KEY_INDEX_ONE;
    private static final byte DEVICE_INFO = (byte) MeshConstants.KEY_INDEX_TWO;
    private static final byte NODE_RESET = (byte) MeshConstants.KEY_INDEX_THREE;
    /**
     * Resends allowed per frame; every send resets the budget.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Reconnects allowed after drops, counted from the last connect call.
     */
    private static final int MAX_RECONNECTS = 5;
    private final String tag = "MeshSession";

    private final String gatewayId;
    private final MeshNwkStatusCallback nwkCallback;
    private final MeshProxyConnectionHandler proxy;
    private MeshSessionCallback callback;
    private MeshKeyInfo network;
    private IoTBleDevice device;
    private int connectRetries;
    private int reconnects;
    private byte[] lastFrame;
    private int retries;
    /**
     * Chooses the service proxy.connect opens (false: provisioning, true: proxy) and whether
     * resetSession tells the node to reset.
     */
    private boolean provisioned;
    private int unicast;
    private int hubAddr;
    private boolean setupAdd;
    private boolean special;
    private int devType;
    private byte[] devKey;
    private int elements;
    private int infoLength;
    private CommandQueue queue;
    private SuccessStatus groupStatus;

    private final MeshProxyConnectionHandler.MeshProxyCallback link = new MeshProxyConnectionHandler.MeshProxyCallback() {
        @Override
        public void onMeshConnectionStateChange(int state) {
            // Only states 20 and 21 are retried. The post-decrement gives exactly connectRetries
            // extra attempts: with 2, the third such state reaches nwkCallback. A retry keeps the
            // current provisioned flag, so it opens the same service.
            if ((state == 20 || state == 21) && connectRetries-- > 0) {
                proxy.connect(device, provisioned, this);
            } else {
                nwkCallback.onMeshConnectionStateChange(state);
            }
        }

        @Override
        public void onPduReceived(byte[] pdu) {
            onAnswer(pdu);
        }
    };

    public MeshSession(String gatewayId, MeshNwkStatusCallback nwkCallback, MeshProxyConnectionHandler proxy) {
        this.gatewayId = gatewayId;
        this.nwkCallback = nwkCallback;
        this.proxy = proxy;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setCallback(MeshSessionCallback callback) {
        this.callback = callback;
    }

    /** Takes the gateway's network keys; the network is ready when it has a uuid, network keys and app keys. */
    public void loadNetwork(MeshKeyInfo keys) {
        network = keys;
        // Null keys, or keys missing any of the three parts, report not ready.
        nwkCallback.onNetworkReady(keys != null && keys.getUuid() != null && keys.getNetworkKeys() != null && keys.getAppKeys() != null);
    }

    /** Opens the provisioning link to an unprovisioned node, trying {@code retries} times more when it fails. */
    public void connect(IoTBleDevice device, int retries) {
        this.device = device;
        connectRetries = retries;
        // A new connect always starts on the provisioning service with a fresh reconnect budget.
        reconnects = 0;
        provisioned = false;
        proxy.connect(device, false, link);
    }

    /** Opens the link again after it dropped, on the service the node serves now. */
    public void reconnect() {
        // Pre-increment: calls one to five reconnect, the sixth reports
        // Error_Disconnected_Too_Much; only connect resets the count.
        if (++reconnects > MAX_RECONNECTS) {
            setStatus(ProvisionStatus.Error_Disconnected_Too_Much);
        } else {
            proxy.connect(device, provisioned, link);
        }
    }

    /** Invites the node of that device uuid (16 bytes). */
    public void startProvisioning(byte[] deviceUuid) {
        // 1 + 16 = 17 bytes; deviceUuid must hold at least 16 bytes, and any beyond are not sent.
        send(ByteBuffer.allocate(17).put(INVITE).put(deviceUuid, 0, 16).array());
    }

    /** Provisions the invited node into the network at that unicast address. */
    public void setupDevice(int unicast, int netKeyIndex, int hubAddr, boolean setupAdd, boolean special, MeshKeyInfo keys) {
        this.unicast = unicast;
        this.hubAddr = hubAddr;
        this.setupAdd = setupAdd;
        this.special = special;
        network = keys;
        // A new random device key per provisioning; it is sent again in SecureConfig and handed
        // out in onProvisionCompleted.
        devKey = ByteUtil.randomBytes(16);
        setStatus(ProvisionStatus.Provisioning);
        // 1 + 16 + 2 + 2 + 16 = 37 bytes. The network key must decode to exactly 16 bytes (32 hex
        // digits), or the fields no longer fill the buffer. netKeyIndex both selects the key and
        // is sent.
        send(ByteBuffer.allocate(37).put(PROVISION).put(key(keys.getNetworkKeys()[netKeyIndex])).putShort((short) netKeyIndex)
                .putShort((short) unicast).put(devKey).array());
    }

    /** Configures the provisioned node, once its proxy link is open. */
    public void startSettingNode(int devType) {
        this.devType = devType;
        setStatus(ProvisionStatus.ConfirmingProvisionning);
        // 1 + 2 + 16 = 19 bytes; the network uuid must likewise decode to 16 bytes.
        send(ByteBuffer.allocate(19).put(CONFIRM).putShort((short) unicast).put(key(network.getUuid())).array());
    }

    /** Subscribes the element at that address to the group address. */
    public void setGroupElement(int address, int groupAddr, SuccessStatus status) {
        // Replaces any queue in flight; a set groupStatus makes the end of the queue report to
        // status instead of onProvisionCompleted.
        groupStatus = status;
        LinkedList<MeshCommand> commands = new LinkedList<>();
        commands.add(new SubscribeCommand().withGroupAddress(groupAddr).withAddress(address));
        runQueue(commands);
    }

    /** Gives the node up: a node provisioned in this session is told to reset, then the link closes. */
    public void resetSession() {
        // Sent directly rather than through send, since the node does not answer a reset and there
        // is nothing to retry.
        if (provisioned) proxy.send(new byte[]{NODE_RESET});
        closeSession();
    }

    /** Closes the link; the node keeps its configuration. */
    public void closeSession() {
        proxy.disconnect();
        provisioned = false;
        // A pending group status is dropped here without being called.
        queue = null;
        groupStatus = null;
    }

    private void onAnswer(byte[] pdu) {
        // Answers shorter than the two header bytes are ignored.
        if (pdu.length < 2) return;
        int ack = ByteUtil.getUByte2Int(pdu[0]);
        // Resends the last tracked frame while the budget lasts; with 3, the fourth retry answer
        // falls through as a failure of that frame.
        if (ack == MeshConstants.OP_ACK_RETRY && retries-- > 0) {
            proxy.send(lastFrame);
            return;
        }
        boolean ok = ack == MeshConstants.OP_ACK_BASE;
        switch (pdu[1]) {
            case INVITE:
                setStatus(ok ? ProvisionStatus.IdentifiedNode
                        : ack == MeshConstants.OP_ACK_END ? ProvisionStatus.Error_NodeAlreadyProvisioned : ProvisionStatus.Error_Identify);
                break;
            case PROVISION:
                if (ok) {
                    provisioned = true;
                    setStatus(ProvisionStatus.FirstProvisioningCompleted);
                    // Reopens the link on the proxy service; startSettingNode is expected once it
                    // is up.
                    proxy.connect(device, true, link);
                } else {
                    setStatus(ProvisionStatus.Error_Provisionning);
                }
                break;
            case CONFIRM:
                if (ok) {
                    setStatus(ProvisionStatus.GettingDeviceInfo);
                    send(new byte[]{DEVICE_INFO});
                } else {
                    setStatus(ProvisionStatus.Error_Node_Not_Confirm);
                }
                break;
            case DEVICE_INFO:
                if (ok) {
                    // The data after the two header bytes is firmware u32 then element count u8,
                    // so at least 5 bytes are needed or ByteBuffer throws
                    // BufferUnderflowException. infoLength counts them: a 7-byte answer gives 5.
                    ByteBuffer info = ByteBuffer.wrap(pdu, 2, pdu.length - 2);
                    infoLength = pdu.length - 2;
                    int firmware = info.getInt();
                    elements = ByteUtil.getUByte2Int(info.get());
                    if (callback != null) callback.onFirmwareInfo(firmware);
                    setStatus(ProvisionStatus.ConfigBaseMeshSetting);
                    runQueue(nodeSetup());
                } else {
                    setStatus(ProvisionStatus.Error_Identify);
                }
                break;
            default:
                MeshCommand command = queue != null ? queue.current() : null;
                // Answers are matched only against the command currently queued; anything else, a
                // late duplicate included, is ignored.
                if (command != null && pdu[1] == command.getType().ordinal()) {
                    if (ok) {
                        nextCommand();
                    } else {
                        commandFailed(command.getType());
                    }
                }
        }
    }

    /**
     * Order matters: the app key reaches the node before the models are bound, and nextCommand
     * raises ConfigHubAddress and ConfirmSercure as the last two come up. With 0 elements no model
     * is bound.
     */
    private LinkedList<MeshCommand> nodeSetup() {
        LinkedList<MeshCommand> commands = new LinkedList<>();
        commands.add(new AppKeyToNodeCommand().withAddress(unicast));
        // Element i sits at unicast + i: unicast 0x0010 with 3 elements gives 0x0010, 0x0011 and
        // 0x0012.
        for (int i = 0; i < elements; i++) commands.add(new AppKeyToModelCommand().withAddress(unicast + i));
        commands.add(new NwkTtlCommand().withDefaultTtl(7).withAddress(unicast));
        commands.add(new NwkTransmissionConfig().withTransmitCount(2).withTransmitInterval(1).withAddress(unicast));
        commands.add(new SetHubAddressCommand().withConfigAddress(hubAddr).withSubAddress(setupAdd ? 1 : 0).withAddress(unicast));
        commands.add(new SecureConfigCommand().withConfigAddress(devType).withSubAddress(special ? 1 : 0).withPayload(devKey).withAddress(unicast));
        return commands;
    }

    private void runQueue(LinkedList<MeshCommand> commands) {
        queue = new CommandQueue(commands, null);
        send(encode(queue.current()));
    }

    private void nextCommand() {
        MeshCommand next = queue.advance();
        if (next != null) {
            // The status changes before the command is sent, so listeners see the step now
            // running.
            if (next.getType() == ConfigCommandType.CfgSetHubAddr) setStatus(ProvisionStatus.ConfigHubAddress);
            if (next.getType() == ConfigCommandType.CfgCfmSercure) setStatus(ProvisionStatus.ConfirmSercure);
            send(encode(next));
            return;
        }
        queue = null;
        if (groupStatus != null) {
            // Cleared before the call so the callback may start another setGroupElement.
            SuccessStatus status = groupStatus;
            groupStatus = null;
            status.onStatus(true);
        } else if (callback != null) {
            int[] addresses = new int[elements];
            for (int i = 0; i < elements; i++) addresses[i] = unicast + i;
            // The addresses are the same ones nodeSetup used; cpsLength receives the device info
            // length, edLength the element count.
            callback.onProvisionCompleted(device.getMac(), addresses, devKey, infoLength, elements);
        }
    }

    private void commandFailed(ConfigCommandType type) {
        // The remaining commands are dropped; nothing more is sent.
        queue = null;
        switch (type) {
            // Only setGroupElement queues a subscribe, and it sets groupStatus first.
            case CfgSubcribe:
                SuccessStatus status = groupStatus;
                groupStatus = null;
                status.onStatus(false);
                break;
            case CfgSetHubAddr:
                setStatus(ProvisionStatus.Error_Node_Config_Failure);
                break;
            case CfgCfmSercure:
                setStatus(ProvisionStatus.Error_ConfirmSecureFailure);
                break;
            default:
                setStatus(ProvisionStatus.Error_Try_BaseConfig_Failure);
        }
    }

    private byte[] encode(MeshCommand command) {
        // Common 6-byte header: type, address u16, app key index u16, ttl. A payload command adds
        // 5 more bytes, so the 64-byte buffer holds a payload of up to 53 bytes; the result is
        // trimmed to what was written.
        ByteBuffer b = ByteBuffer.allocate(64).put((byte) command.getType().ordinal()).putShort((short) command.getAddress())
                .putShort((short) command.getAppKeyIndex()).put((byte) command.getTtl());
        switch (command.getType()) {
            case CfgAppKeyToNode:
                // The app key at the command's app key index; it must decode to 16 bytes.
                b.put(key(network.getAppKeys()[command.getAppKeyIndex()]));
                break;
            case CfgNwkTTl:
                b.put((byte) ((NwkTtlCommand) command).getDefaultTtl());
                break;
            case CfgNwkTransmittion:
                NwkTransmissionConfig transmission = (NwkTransmissionConfig) command;
                b.put((byte) transmission.getTransmitCount()).put((byte) transmission.getTransmitInterval());
                break;
            case CfgSubcribe:
                b.putShort((short) ((SubscribeCommand) command).getGroupAddress());
                break;
            case CfgSetHubAddr:
            case CfgCfmSercure:
                PayloadConfigCommand payloadCommand = (PayloadConfigCommand) command;
                // A null payload goes out with length 0.
                byte[] payload = payloadCommand.getPayload() != null ? payloadCommand.getPayload() : new byte[0];
                b.putShort((short) payloadCommand.getConfigAddress()).putShort((short) payloadCommand.getSubAddress())
                        .put((byte) payload.length).put(payload);
                break;
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    private void send(byte[] frame) {
        // Tracks the frame for OP_ACK_RETRY with a fresh budget of MAX_RETRIES resends.
        lastFrame = frame;
        retries = MAX_RETRIES;
        proxy.send(frame);
    }

    private void setStatus(ProvisionStatus status) {
        ILogR.D(tag, "status", status);
        if (callback != null) callback.onStatusChanged(status);
    }

    private static byte[] key(String hex) {
        return ByteUtil.hexToBytes(hex);
    }
}
