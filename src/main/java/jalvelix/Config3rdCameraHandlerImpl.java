/*
 * Adds third-party cameras to the user's devices and fetches their streaming credentials, choosing
 * a path by the vendor string. For VENDOR_EZVIZ, startConfig first fetches account credentials
 * through requestCamInfo, then addEzvizDevice builds a DeviceRecord and posts it to the cloud. For
 * VENDOR_FPT it syncs account linkings and adds a device built from the stored linking. Every
 * outcome reaches the caller asynchronously through its RequestCallback, with code -1 for local
 * failures such as an unsupported vendor. The shared RogoSmartService supplies the cloud session,
 * location id and account key used throughout.
 */
package jalvelix;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.basesdk.define.IoTProductId;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.handler.Config3rdCameraDeviceHandler;

public class Config3rdCameraHandlerImpl implements Config3rdCameraDeviceHandler {

    private static final String TAG = "Config3rdCameraHandlerImpl";
    /**
     * Vendors are matched case-sensitively with equals, so an upper-case variant of either
     * constant falls through to the unsupported branch.
     */
    private final static String VENDOR_EZVIZ = "ezviz";
    private final static String VENDOR_FPT = "fpt";
    private RogoSmartService deviceManager;

    /**
     * Preference key under which the raw reply of the credentials request is stored.
     */
    private final String userInfoKey = "ezviz_user_info";

    public Config3rdCameraHandlerImpl(RogoSmartService deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Override
    public void startConfig(String vendor, String serial, String validateCode, String verifyCode, String label, IoTGroup group, final RequestCallback<IoTDevice> callback) {
        // vendor must be non-null because equals is called on it; any value other than the two
        // constants ends in onFailure(-1, ...).
        if (vendor.equals(VENDOR_EZVIZ)) {
            // No device exists yet, so null is passed as serial; only the accountId of the
            // returned credentials is used when registering.
            loadEzvizCamInfo(null, new RequestCallback<IoT3rdCameraInfo>() {

                public void onCamInfo(IoT3rdCameraInfo info) {
                    ILogR.D(TAG, "getEzvizCamInfo ", info.getAccountId());
                    addEzvizDevice(serial, validateCode, verifyCode, label, group, info, callback);
                }

                @Override
                public void onFailure(int errorCode, String error) {
                    ILogR.D(TAG, "getEzvizCamInfo  onFailure", errorCode, error);
                    callback.onFailure(errorCode, error);
                }

                @Override
                public void onSuccess(IoT3rdCameraInfo data) {
                    onCamInfo(data);
                }
            });
        } else if (vendor.equals(VENDOR_FPT)) {
            // The linking lookup below runs only after the sync succeeds, so it reads freshly
            // synced records; a failed sync goes straight to the caller.
            deviceManager.getCloudSession().syncLinkings(new SuccessStatusCallback() {
                @Override
                public void onSuccess() {
                    LinkingRecord linking = AppDao.getDao().getItem(LinkingRecord.class, "providerId", "fptcamera");
                    // Without a linking no device can be built, so the call fails with -1 before
                    // anything is added.
                    if (linking == null) {
                        callback.onFailure(-1, "No linked fpt camera account");
                        return;
                    }
                    IoTDevice camera = new IoTDevice(serial);
                    camera.setLabel(label);
                    DeviceRecord device = FptCameraDevices.createDevice(camera, linking);
                    // group is optional; with null the device is added without a group id.
                    if (group != null) {
                        device.setGroupId(group.getUuid());
                    }
                    deviceManager.addDevice(device, 0, new RequestCallback<DeviceRecord>() {
                        @Override
                        public void onSuccess(DeviceRecord added) {
                            callback.onSuccess(added);
                        }

                        @Override
                        public void onFailure(int errorCode, String error) {
                            callback.onFailure(errorCode, error);
                        }
                    });
                }

                @Override
                public void onFailure(int errorCode, String error) {
                    callback.onFailure(errorCode, error);
                }
            });
        } else {
            callback.onFailure(-1, "Does not support this manufacturer");
        }


    }

    /**
     * VENDOR_EZVIZ credentials come from requestCamInfo, VENDOR_FPT is delegated to SmartSdk's
     * control handler, and any other vendor fails with -1.
     */
    @Override
    public void getStreamingInfo(String vendor, String serial, RequestCallback<IoT3rdCameraInfo> callback) {
        if (vendor.equals(VENDOR_EZVIZ)) {
            loadEzvizCamInfo(serial, callback);
        } else if (vendor.equals(VENDOR_FPT)) {
            SmartSdk.controlHandler().get3rdCameraInfo(serial, callback);
        } else {
            callback.onFailure(-1, "Does not support this manufacturer");
        }

    }

    /**
     * Expects a reply shaped as {"info": {...}}; returns null on a missing or malformed key, or
     * when expireTime is already behind the current time in milliseconds, e.g. expireTime 1000 at
     * time 2000 gives null.
     */
    private IoT3rdCameraInfo parseCameraInfo(String rs) {
        ILogR.D(TAG, "getEzvizCamInfo abcd");
        try {
            JSONObject jObject = new JSONObject(rs);
            JSONObject jinfo = jObject.getJSONObject("info");
            long expire = jinfo.getLong("expireTime");
            if (System.currentTimeMillis() > expire) {
                return null;
            }
            IoT3rdCameraInfo info = new IoT3rdCameraInfo(
                    jinfo.getString("accessToken"),
                    jinfo.getString("accountId"),
                    jinfo.getString("appKey")
            );
            return info;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private void requestCamInfo(String serial, RequestCallback<IoT3rdCameraInfo> callback) {
        // Looked up before the request so the device's stored verify code can be attached to the
        // credentials; serial is matched against the uuid column.
        final DeviceRecord device = AppDao.getDao().getItem(DeviceRecord.class, "uuid", serial);
        deviceManager.getCloudSession().callApi(new UserExtraInfoRequest("ezviz") {
            @Override
            public void onResult(final String rs) {
                ILogR.D(TAG, " RESULT: ", rs == null ? 0 : rs.length());
                // The raw reply is saved before parsing, so even a reply that fails to parse
                // replaces the stored value.
                AppPref.getPrefUtil().setString(userInfoKey, rs);

                IoT3rdCameraInfo info = parseCameraInfo(rs);
                // Expired or malformed credentials both arrive here as null and become failure -1.
                if (info == null) {
                    callback.onFailure(-1, "parse info failure!");
                    return;
                }

                if (device != null) {
                    info.setVerifyCode(device.getExtraInfo().getVerifyCode());
                }

                ILogR.D(TAG, "requestEzvizCamInfo ", info.getVerifyCode());
                callback.onSuccess(info);
            }

            @Override
            public void onError(int errorCode, String err) {
                ILogR.D(TAG, " ERROR: ", errorCode, err);
                callback.onFailure(errorCode, err);
            }
        });


    }

    /**
     * Results always come from the cloud request in requestCamInfo.
     */
    private void loadEzvizCamInfo(String serial, RequestCallback<IoT3rdCameraInfo> callback) {
        AppPref.getPrefUtil().getString(userInfoKey);
        requestCamInfo(serial, callback);
    }

    /**
     * Builds the local device description with fixed camera defaults and registers it through the
     * cloud; info contributes only its accountId.
     */
    private void addEzvizDevice(String serial, String validateCode, String verifyCode, String label, IoTGroup
            group, IoT3rdCameraInfo info, final RequestCallback<IoTDevice> callback) {
        final DeviceRecord device = new DeviceRecord();

        device.setLabel(label);
        if (group != null) {
            device.setGroupId(group.getUuid());
        }
        // The MAC is a fixed prefix followed by the serial, so one serial always maps to one MAC,
        // which onDeviceAdded relies on to clear an older local copy.
        device.setMac(String.format("EZVIZ-%s", serial));
        device.setFirmVer("001");

        device.setFirmCode(0);
        device.setSrcAddr(2);
        device.setNwkAddr("0002");
        device.setCdev(CdevType.CAMERA);
        device.setProductId(IoTProductId.RGCMIP000D0001.name());

        device.setElementIds(new int[]{2});

        device.setPartnerId(AppPref.getPrefUtil().getString("app_partner_id", "RG"));
        device.setUserId(AppDao.getAppKey());
        device.setProtocolCtl(240);
        device.setLocationId(deviceManager.getLocationId());
        device.setProductInfos(new int[]{214, 13, 0});
        device.setElementInfos(new HashMap<>());
        device.setUserId(deviceManager.getAccountKey());

        // The verify code is stored in the device's extra info, where requestCamInfo later copies
        // it into the streaming credentials.
        DeviceDetail extra = new DeviceDetail();
        extra.setVerifyCode(verifyCode);
        device.setExtraInfo(extra);
        device.setFeatures(new int[]{23, 22});

        ILogR.D(TAG, "mac ezviz ", String.format("EZVIZ-%s", serial));

        // Request body: serial, validate code, the account id from info, and the whole
        // DeviceRecord serialized with Gson.
        JsonObject jobj = new JsonObject();
        jobj.addProperty("deviceSerial", serial);
        jobj.addProperty("validateCode", validateCode);
        jobj.addProperty("isCamera", false);
        jobj.addProperty("accountId", info.getAccountId());
        jobj.add("device", new Gson().toJsonTree(device));
        ILogR.D(TAG, "configEzvizCamera ", jobj.toString());
        deviceManager.getCloudSession().callApiWithParams(new DeviceAddRequest(jobj.toString(), VENDOR_EZVIZ) {
            @Override
            protected void onDeviceAdded(DeviceRecord dr) {
                ILogR.D(TAG, "Add device success ", new GsonJsonUtil().toJson(device));
                // Any local record with the same MAC is removed before the server's record is
                // stored, so re-adding a camera leaves no stale entry; dr, not the locally built
                // device, is cached and returned.
                deviceManager.getCloudSession().removeDeviceLocal(AppDao.getDao().getRemoveItem(DeviceRecord.class, "mac", dr.getMac()), false);

                AppDao.getDao().insertOrReplace(dr);
                AppDao.cacheObjState(dr);
                callback.onSuccess(dr);
            }

            @Override
            public void onError(int errorCode, String err) {
                callback.onFailure(errorCode, err);
            }
        }, true);
    }

    /**
     * Empty: no gateway discovery is performed.
     */
    @Override
    public void discovery3rdIpDeviceViaGateway(String gatewayIp) {

    }

    /**
     * Empty: the callback is never invoked.
     */
    @Override
    public void checkAvailableGatewaySupport3rd(int type, CheckListDeviceAvailableCallback callback) {

    }
}
