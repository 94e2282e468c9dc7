package jalvelix;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.IoTCloud;
import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;

/**
 * The service the platform runs (created by {@link PlatformStartCallback}). It starts the local network and, for a
 * signed-in user, the cloud sync and then the MQTT connection; a sign-in starts the latter two.
 * <p>
 * Frames it adds (opcode, source, command): gateway checks 12/0xC2|0xC3|0xC4/0xC0 (mesh, Zigbee, RF) and 12/0xC5/1
 * (IR hubs) to the whole location, answered by each gateway with 13/source/command and the same sequence id;
 * pairing 10/0xC3|0xC4/0xC3 (action 1, 2 for many answers, 0 stop, with timeout and sub type or slave address),
 * answered with the 13/source/0xC3 and 0xC4 notifies; IR learning 10/0xC5/2 (answers 13/0xC5/2, 4, 5) and IR
 * sending 9 or 10/0xC5/3 with the remote's header and key data (hex).
 */
public class RogoSmartService extends SmartHubService {
    private final String tag = "RogoSmartService";

    @Override
    protected void onStartServices() {
        // the app info is synced just before the platform starts; on a first run initAppInfo found none cached
        AppDao.setConfig(IoTCloud.getAuthHandler().getAppInfo(CloudConfig.class));
        AppDao.loadCaches();
        startLocalNetwork();
        // The cloud services are posted to the run handler, so this method returns before the
        // cloud sync starts. Without a signed-in user only the local network runs until a sign-in
        // starts the rest.
        if (IoTAuthHandler.instance().isAuthenticated())
            IoTPlatform.facRunnableHandler().post(this::startCloudServices);
    }

    /**
     * Loads the account's data from the cloud, then connects MQTT (whose connect starts the incremental sync checks).
     */
    private void startCloudServices() {
        getCloudSession().syncAll(new SuccessStatusCallback() {
            @Override
            public void onSuccess() {
                // On success the host device starts first, then MQTT connects, and the app is told
                // to refresh last.
                startHostDevice(true);
                connectMqtt();
                getAppCallback().onRefresh();
            }

            @Override
            public void onFailure(int code, String message) {
                ILogR.D(tag, "syncAll", code, message);
                // MQTT connects even when the full sync fails, so the incremental sync checks
                // still run. The host device is not started and the app gets no refresh.
                connectMqtt();
            }
        });
    }

    @Override
    public boolean isLocalMode() {
        return hasDevIoT();
    }

    @Override
    public void onLocalDataReceived(byte version, byte destUserType, byte srcUserType, byte destCmd,
                                    String srcKey, byte[] msg, int session, int offset) {
        // Local frames take the same path as every other byte message.
        onByteMessage(version, destUserType, srcUserType, destCmd, srcKey, msg, session, offset);
    }

    // ------ account ------------------------------

    public void signInWithUsername(String countryCode, String phoneNo, String password, String verifyCode,
                                   AuthRequestCallback callback) {
        IoTAuthHandler.instance().signInWithUsername(countryCode, phoneNo, password, verifyCode, startAfterSignIn(callback));
    }

    public void signInWithLoginToken(String loginToken, AuthRequestCallback callback) {
        IoTAuthHandler.instance().signInWithLoginToken(loginToken, startAfterSignIn(callback));
    }

    public void signInWithSharingCode(String code, String username, AuthRequestCallback callback) {
        IoTAuthHandler.instance().signInWithSharingCode(code, username, startAfterSignIn(callback));
    }

    /**
     * Wraps the caller's callback. After a sign-in succeeds, the cloud sync starts before the
     * caller hears of it, and failures pass through unchanged. The callback must not be null.
     */
    private AuthRequestCallback startAfterSignIn(AuthRequestCallback callback) {
        return new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                startCloudServices();
                callback.onSuccess();
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        };
    }

    /**
     * Disables the account in the cloud, then signs out here.
     */
    public void disableAccount(SuccessStatusCallback callback) {
        // The local sign-out runs only after the cloud has disabled the account. signOutInternal
        // runs only if the sign-out succeeds. Either failure goes to the callback and leaves this
        // side signed in.
        IoTAuthHandler.instance().disableAccount(new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                IoTAuthHandler.instance().signOut(new AuthRequestCallback() {
                    @Override
                    public void onSuccess() {
                        signOutInternal();
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        callback.onFailure(code, message);
                    }
                });
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    /**
     * Asks the cloud for a share-login code for a Wi-Fi device being set up; the device adds itself with it.
     */
    public void createShareLoginWithDevice(String address, String deviceName, String groupId, RequestCallback<String> callback) {
        IoTCloud.getApiHandler().callApiCreateShareLogin(deviceName, getLocationId(), 100, ControlSource.App.ordinal(),
                getAccountId(), new JSONObject().put("address", address).put("groupId", groupId).toString(), callback);
    }

    // ------ gateways ------------------------------

    public void registerTracker(AckStatusCallback tracker) {
        requestAvailable(0xC2, 0xC0, tracker);
    }

    public void addAckCallback(AckStatusCallback ack) {
        requestAvailable(0xC3, 0xC0, ack);
    }

    public void registerCheckTask(AckStatusCallback ack) {
        requestAvailable(0xC4, 0xC0, ack);
    }

    public void requestIrHubInfo(AckStatusCallback ack) {
        requestAvailable(0xC5, 1, ack);
    }

    /**
     * Synchronized because every frame is built in the one shared builder; two callers must not
     * build at the same time. The frame is sent as a group command, so each gateway in the
     * location may answer under the same sequence id.
     */
    private synchronized void requestAvailable(int type, int cmd, AckStatusCallback ack) {
        sendGroupCommand(49152, newFrame(12, type, cmd, ack).build());
    }

    public boolean startPairing(String uuid, int protocol, int timeout, int value, AckStatusCallback ack) {
        return pairingMode(uuid, protocol, 1, timeout, value, ack);
    }

    public boolean startRfPairingWithFlag(String uuid, int protocol, boolean multiAnswers, int timeout, int value,
                                          AckStatusCallback ack) {
        // Action 2 lets the gateway send many answers; action 1 asks for one.
        return pairingMode(uuid, protocol, multiAnswers ? 2 : 1, timeout, value, ack);
    }

    public void stopPairing(int ackId, int protocol, String uuid) {
        // The ack goes first, so late pairing answers reach nobody. The stop frame carries no ack
        // and goes out as opcode 9.
        unregisterAckById(ackId);
        pairingMode(uuid, protocol, 0, 0, 0, null);
    }

    private synchronized boolean pairingMode(String uuid, int protocol, int action, int timeout, int value,
                                             AckStatusCallback ack) {
        // Returns false, and sends nothing, when the device has no state info.
        int[] addrMap = AppDao.getStateInfo(uuid);
        if (addrMap == null)
            return false;
        // Start frames (action 1 or 2) go as opcode 10 and stop frames (action 0) as 9. The
        // protocol is ORed into the source byte: protocol 3 gives 0xC3, and 4 gives 0xC4.
        newFrame(action > 0 ? 10 : 9, 0xC0 | protocol, 0xC3, ack).setIntValues(action, 0).addIntPair(timeout, value);
        sendFrame(uuid, addrMap);
        return true;
    }

    // ------ IR ------------------------------

    public synchronized void requestLearnIr(String uuid, AckStatusCallback ack) {
        int[] addrMap = AppDao.getStateInfo(uuid);
        if (addrMap != null) {
            newFrame(10, 0xC5, 2, ack);
            sendFrame(uuid, addrMap);
        } else if (ack != null) {
            // No sequence id was taken here, so the failure carries ack id 0 and code 10.
            ack.onStatus(0, IoTAckStatus.RepliedStatusFailure, 10);
        }
    }

    public synchronized void sendIrData(String uuid, String header, String data, AckStatusCallback ack) {
        int[] addrMap = AppDao.getStateInfo(uuid);
        if (addrMap != null) {
            // Without an ack the frame goes as opcode 9. Header and data are added as hex strings.
            newFrame(ack != null ? 10 : 9, 0xC5, 3, ack).addHexString(header).addHexString(data);
            sendFrame(uuid, addrMap);
        } else if (ack != null) {
            ack.onStatus(0, IoTAckStatus.RepliedStatusFailure, 10);
        }
    }
}
