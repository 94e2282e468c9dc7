package jalvelix;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTSpotifyServiceInfo;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;

/**
 * The service as the location, state, setting, share and third-party handlers hold it: the chain, the frames sent
 * to one device, and the Spotify linking of a speaker (frames 0xF0/0xC3, action 1 link, 0 cancel, 2 unlink; the
 * speaker answers the link with the 13/0xF0/0xC3 notify of its Spotify account).
 */
public abstract class SmartHubService extends SmartManagerDeviceService {
    /**
     * One builder serves every frame. newFrame starts a frame in it and sendFrame sends whatever
     * it holds, so callers do both inside one synchronized method.
     */
    private final MsgBlockBuilder frameBuilder = new MsgBlockBuilder();

    @Override
    public void run() {
        super.run();
        frameBuilder.setKey(getCloudKey());
    }

    /**
     * Starts a frame under a new sequence id and registers the ack (if any) for the answers that carry that id.
     */
    protected MsgBlockBuilder newFrame(int opcode, int type, int cmd, AckStatusCallback ack) {
        int tid = nextSequence();
        // The ack is registered before the frame is built and sent, so even a fast answer finds
        // it.
        registerAck(tid, ack);
        return frameBuilder.withHeaderIndex((byte) opcode, (byte) type, (byte) cmd, tid);
    }

    /**
     * Sends the frame built last to a device: over the local network when it has an address there, else over MQTT.
     */
    protected void sendFrame(String uuid, int[] addrMap) {
        // Goes to the root device, or to the device itself, at address addrMap[1]. addrMap must
        // hold at least two entries.
        sendDeviceCommandLocalFirst(AppDao.getRootOrSelfUuid(uuid), addrMap[1], frameBuilder.build(), false);
    }

    public synchronized void requestSpotifyInfo(String uuid, String pairingCode, int countdown,
                                                RequestCallback<IoTSpotifyServiceInfo> callback) {
        int[] addrMap = AppDao.getStateInfo(uuid);
        if (addrMap == null) {
            callback.onFailure(10, "not found device");
            return;
        }
        // countdown is in seconds. It sets the ack timeout (30 gives 30000 ms) and also goes into
        // the frame as a short.
        newFrame(10, 0xF0, 0xC3, new TypedAckStatusCallback<NamedUnitValue>(countdown * 1000L) {
            @Override
            public void onResult(NamedUnitValue value) {
                // The ack is dropped on the first result or failure, so the callback is answered
                // once. Other statuses leave it waiting.
                unregisterAck(this);
                IoTSpotifyServiceInfo info = new IoTSpotifyServiceInfo();
                info.setSpotifyId(value.getSpotifyId());
                info.setSpotifyName(value.getSpotifyName());
                callback.onSuccess(info);
            }

            @Override
            public void onStatus(int ackId, IoTAckStatus status, int code) {
                if (status == IoTAckStatus.RepliedStatusFailure) {
                    unregisterAck(this);
                    callback.onFailure(code, status.name());
                }
            }
        }).setIntValues(1, 0).addHexString(pairingCode).addShortValue(countdown);
        sendFrame(uuid, addrMap);
    }

    public synchronized void clearSpotifyBinding(String uuid) {
        int[] addrMap = AppDao.getStateInfo(uuid);
        if (addrMap != null) {
            // Cancel is sent as opcode 9 with no ack and reports nothing. An unknown device is
            // silently skipped.
            newFrame(9, 0xF0, 0xC3, null).setIntValues(0, 0);
            sendFrame(uuid, addrMap);
        }
    }

    public synchronized void unbindSpotify(String uuid, SuccessStatus status) {
        int[] addrMap = AppDao.getStateInfo(uuid);
        if (addrMap == null) {
            status.onStatus(false);
            return;
        }
        // Waits 5000 ms with no retries. Both failure and timeout report false, and the other
        // statuses are ignored.
        newFrame(10, 0xF0, 0xC3, new AckStatusCallback(5000, 0, true) {
            @Override
            public void onStatus(int ackId, IoTAckStatus retType, int code) {
                switch (retType) {
                    case RepliedStatusSuccess:
                        status.onStatus(true);
                        break;
                    case RepliedStatusFailure:
                    case Timeout:
                        status.onStatus(false);
                        break;
                    default:
                        break;
                }
            }
        }).setIntValues(2, 0);
        sendFrame(uuid, addrMap);
    }
}
