/*
 * Lists and manages third-party linkings and runs the Spotify pairing flow for a device. Linkings
 * come from the stored LinkingRecord table plus entries in the cloud user's extra info, and
 * linking, refreshing and disconnecting go through the hub's cloud session. Spotify pairing sends
 * a random pairing code to the device through the hub and counts down once a second on the
 * platform runnable handler. The countdown, the hub reply and cancellation all share
 * pendingCallback, and whichever first finds it set clears it and reports the single final result.
 */
package jalvelix;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTRunnableHandler;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTSpotifyServiceInfo;
import rogo.iot.module.rogocore.sdk.callback.RequestLinkSpotifyAccountCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLinking;
import rogo.iot.module.rogocore.sdk.handler.ThirdPartyHandler;
import rogo.iot.module.rogocore.sdk.service3rd.IoTService3rdHandler;
import rogo.iot.module.utils.ByteUtil;

public class ThirdPartyHandlerImpl implements ThirdPartyHandler {
    private final String tag = "ThirdPartyHandlerImpl";

    SmartHubService hub;
    /**
     * Holds the caller of the pairing in progress. Null means no pairing is waiting, and the
     * countdown task then stops on its next tick.
     */
    RequestLinkSpotifyAccountCallback pendingCallback;
    /**
     * Seconds left in the pairing countdown, decremented by countdownTask.
     */
    int countdown;
    IoTRunnableHandler runnableHandler;
    /**
     * Device of the latest pairing request, kept so that cancellation can clear that device's
     * Spotify binding.
     */
    private String spotifyDeviceUuid;

    /**
     * For a countdownTime of 3, the caller sees 3 at the start, then 2, 1 and 0 one second apart.
     * onTimeOut follows on the fourth tick, when countdown reaches -1.
     */
    Runnable countdownTask = () -> {
        if (pendingCallback != null) {
            countdown--;
            if (countdown > -1) {
                pendingCallback.onTimeCountDown(countdown);
                scheduleCountDown();
            } else {
                // The field is cleared before onTimeOut, so a hub reply or cancel arriving later
                // finds no pending caller and reports nothing.
                RequestLinkSpotifyAccountCallback cb = pendingCallback;
                pendingCallback = null;
                cb.onTimeOut();
            }
        }
    };

    public ThirdPartyHandlerImpl(SmartHubService hub) {
        this.hub = hub;
        runnableHandler = IoTPlatform.facRunnableHandler();
    }

    @Override
    public void register3rdHandler(IoTService3rdHandler ioTService3rdHandler) {

    }

    @Override
    public void unregister3rdHandler(String uuid) {

    }

    @Override
    public Collection<IoTLinking> get3rdLinkings() {
        ArrayList<IoTLinking> linkings = new ArrayList<>();
        Collection<IoTLinking> all = AppDao.getDao().getAll(LinkingRecord.class, IoTLinking.class);
        UserInfo userInfo = hub.getCloudSession().getUserExtraInfo();
        // Each extra-info entry of type 1 becomes a linking with service 1 and the entry's key as
        // its uuid. Stored linkings follow these in the returned list.
        if (userInfo.getExtraInfo() != null) {
            for (Map.Entry<String, ExtraInfoItem> entry : userInfo.getExtraInfo().entrySet()) {
                if (entry.getValue().getType() == 1) {
                    IoTLinking linking = new IoTLinking();
                    linking.setUuid(entry.getKey());
                    linking.setService(1);
                    linkings.add(linking);
                }
            }
        }
        linkings.addAll(all);
        return linkings;
    }

    @Override
    public void disconnect(IoTLinking linking, SuccessStatus status) {
        // Service 64 is removed with deleteLinking, and its result is mapped to true or false.
        // Every other service goes to disconnectGoogleAssistant, with the caller's status passed
        // straight through.
        if (linking.getService() == 64) {
            hub.getCloudSession().deleteLinking(linking.getUuid(), new SuccessStatusCallback() {
                @Override
                public void onSuccess() {
                    status.onStatus(true);
                }

                @Override
                public void onFailure(int errorCode, String description) {
                    status.onStatus(false);
                    ILogR.D(tag, "Disconnect linking failure by errcode and message: ", errorCode, description);
                }
            });
        } else {
            hub.getCloudSession().disconnectGoogleAssistant(linking.getUuid(), status);
        }
    }

    @Override
    public void startLinking(IoTService3rdHandler ioTService3rdHandler, String authCode, RequestCallback<IoTLinking> callback) {
        // Fails with code 1 before any cloud call when the handler has no service id or the code
        // is null. Otherwise the handler's service type is what gets linked.
        if (ioTService3rdHandler.getService3rdId() == null || authCode == null) {
            callback.onFailure(1, "service id or authentication code is not valid");
            return;
        }

        ILogR.D(tag, "startLinking: ", authCode);
        startLinkingNativeService(ioTService3rdHandler.getService3rdType(), authCode, callback);
    }

    @Override
    public void startLinkingNativeService(int service, String authCode, RequestCallback<IoTLinking> rqcb) {
        // The cloud record is handed to the caller as the IoTLinking result, and nothing is stored
        // here.
        hub.getCloudSession().addLinkingByAuthCode(null, service, authCode , new ResultCallback<LinkingRecord>() {
            @Override
            public void onResult(LinkingRecord result) {
                ILogR.D(tag,"startLinkingNativeService success");
                rqcb.onSuccess(result);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                ILogR.D(tag,"startLinkingNativeService failure", errMsg);
                rqcb.onFailure(errCode, errMsg);
            }
        });
    }

    @Override
    public void linkingDeviceSpotifyAccountByConnect(String deviceId, int countdownTime,
                                                     RequestLinkSpotifyAccountCallback callback) {
        // A new pairing replaces any earlier one. The earlier callback loses pendingCallback
        // without onCancelled and gets no further reports.
        spotifyDeviceUuid = deviceId;
        pendingCallback = callback;
        // nextInt(Integer.MAX_VALUE) gives a non-negative value, which goes to the device as hex
        // and to the caller through onPairingCode.
        byte[] bytes = ByteUtil.intToBytes(new SecureRandom().nextInt(Integer.MAX_VALUE));
        String activeCode = ByteUtil.bytesToHex(bytes);
        callback.onPairingCode(activeCode);
        callback.onTimeCountDown(countdownTime);
        countdown = countdownTime;
        // Removing any queued tick first keeps a single countdown chain running when a pairing is
        // restarted.
        runnableHandler.removeCallbacks(countdownTask);
        scheduleCountDown();
        hub.requestSpotifyInfo(deviceId, activeCode, countdownTime, new RequestCallback<IoTSpotifyServiceInfo>() {
            @Override
            public void onSuccess(IoTSpotifyServiceInfo result) {
                RequestLinkSpotifyAccountCallback cb = pendingCallback;
                // Only this request's callback may finish here. A reply after a timeout, cancel or
                // newer pairing finds a different or null pendingCallback and is dropped.
                if (cb == callback) {
                    pendingCallback = null;
                    runnableHandler.removeCallbacks(countdownTask);
                    cb.onSuccess(result);
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                if (pendingCallback == callback) {
                    pendingCallback = null;
                    runnableHandler.removeCallbacks(countdownTask);
                    callback.onFailure(errCode, errMsg);
                }
            }
        });
    }

    private void scheduleCountDown() {
        runnableHandler.postDelayed(countdownTask, 1000);
    }

    @Override
    public void cancelLinkingDeviceSpotifyAccountByConnect() {
        // The pending caller is taken and cleared first, so a late hub reply finds nothing to
        // report.
        RequestLinkSpotifyAccountCallback cb = pendingCallback;
        pendingCallback = null;
        countdown = 0;
        runnableHandler.removeCallbacks(countdownTask);
        // The binding is cleared for the device of the latest pairing even when no pairing is
        // pending. The field is then reset, so a second cancel does not clear it again.
        if (this.spotifyDeviceUuid != null) {
            hub.clearSpotifyBinding(spotifyDeviceUuid);
            this.spotifyDeviceUuid = null;
        }
        if (cb != null)
            cb.onCancelled();
    }

    @Override
    public void unlinkSpotifyAccount(String deviceId, SuccessStatus status) {
        hub.unbindSpotify(deviceId, status);
    }

    @Override
    public IoTSpotifyServiceInfo getSpotifyServiceInfoOnDevice(String deviceId) {
        DeviceRecord item = AppDao.getDao().getItem(DeviceRecord.class, "uuid", deviceId);
        // A device counts as linked to Spotify only when its stored record carries a linking
        // Spotify id.
        if (item != null && item.getExtraInfo().getLinkingSpotifyId() != null) {
            IoTSpotifyServiceInfo info = new IoTSpotifyServiceInfo();
            info.setSpotifyId(item.getExtraInfo().getLinkingSpotifyId());
            info.setSpotifyName(item.getExtraInfo().getLinkingSpotifyName());
            return info;
        }
        else
            return null;
    }

    @Override
    public IoTLinking get(int i) {
        return AppDao.getDao().getItem(LinkingRecord.class, IoTLinking.class, "service", i);
    }

    @Override
    public IoTLinking get(String uuid) {
        return AppDao.getDao().getItem(LinkingRecord.class, IoTLinking.class,"uuid", uuid);
    }

    @Override
    public IoTLinking getLinkingSpotifyByDevice(String deviceId) {
        DeviceRecord item = AppDao.getDao().getItem(DeviceRecord.class, "uuid", deviceId);
        if (item != null && item.getExtraInfo().getLinkingSpotifyId() != null) {
            // The Spotify id stored on the device is used as the uuid of a stored linking, so null
            // comes back when that linking is not stored locally.
            return get(item.getExtraInfo().getLinkingSpotifyId());
        }
        else
            return null;
    }

    @Override
    public void refresh(String uuid, RequestCallback<IoTLinking> callback) {
        // A null uuid fails with code 1 before any cloud call.
        if (uuid == null) {
            callback.onFailure(1, "linking uuid not valid");
            return;
        }

        hub.getCloudSession().refreshLinkingToken(uuid, new ResultCallback<IoTLinking>() {
            @Override
            public void onResult(IoTLinking result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                callback.onFailure(errCode, errMsg);
            }
        });
    }

    @Override
    public void reload(IoTLinking linking) {
        if (linking == null) {
            ILogR.D(tag,"reload linking: IoTLinking is null");
            return;
        }
    }
}
