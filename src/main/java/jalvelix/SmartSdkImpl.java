/*
 * Serves as the SDK entry point. Account calls such as sign-in, sign-up, password reset, sign-out
 * and partner OTP login are forwarded to the shared auth handler, the core service, or raw cloud
 * requests. Per-technology device handlers are created together when the superclass reports the
 * core service ready, and the getters hand them out. Registered local-device listeners are kept by
 * id, and radio status and new external device events from the superclass are fanned out to all of
 * them.
 */
package jalvelix;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.json.JSONObject;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.cloudapi.http.IoTApiRequest;
import rogo.iot.module.cloudapi.http.IoTHttpRequest;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.LocalDeviceEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkConnectCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.handler.Config3rdCameraDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigGatewayDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigIrRemoteDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigMeshDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigRfDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigWileDirectDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigZigbeeDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.DiscoverySmartDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.LocalDevHandler;
import rogo.iot.module.rogocore.sdk.handler.NotificationHandler;
import rogo.iot.module.rogocore.sdk.handler.SettingDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.SmartSdkInterface;

public class SmartSdkImpl extends AbstractSdkHandler implements SmartSdkInterface {
    private final String TAG = "SmartSdkImpl";

    //sub handlers of each type, for requests regarding to device action
    private ConfigGatewayDeviceHandler gatewayHandler;
    private ConfigMeshDeviceHandler meshHandler;
    private ConfigWileDirectDeviceHandler wifiDirectHandler;
    private ConfigZigbeeDeviceHandler zigbeeHandler;
    private ConfigRfDeviceHandler rfHandler;
    private ConfigIrRemoteDeviceHandler irRemoteHandler;
    private DiscoverySmartDeviceHandler discoveryHandler;
    private NotificationHandler notificationHandler;
    private SettingDeviceHandler settingHandler;
    private Config3rdCameraDeviceHandler camera3rdHandler;
    private LocalDevHandler hostHandler;

    /**
     * Keyed by each callback's id, so registering a second callback with the same id replaces the
     * first.
     */
    final private HashMap<String, LocalDeviceEventCallback> localEventCallbacks = new HashMap<String, LocalDeviceEventCallback>();
    @Override
    public void setNotificationHandler(NotificationHandler notificationHandler) {
       this.notificationHandler =  notificationHandler;
    }

    /**
     * Reads the "code" field from the cloud reply; a reply that is not JSON or has no such field
     * becomes onFailure(-1, message).
     */
    @Override
    public void createSharingUserCode(RequestCallback<String> callback) {
        getCoreService().getCloudSession().callApi(new IoTApiRequest() {
            @Override
            public void onResult(String message) {
                try {
                    callback.onSuccess(new JSONObject(message).getString("code"));
                } catch (Exception ex) {
                    callback.onFailure(-1, ex.getMessage());
                }
            }

            @Override
            public void onError(int iError, String sError) {
                callback.onFailure(iError, sError);
            }
        }.addPath("auth/sharing/create?key=default"));
    }

    @Override
    public void getAccessTokenByLoginToken(String ssoToken, GetTokenFromLoginTokenCallback callBack) {
        IoTAuthHandler.instance().getAccessTokenByLoginToken(ssoToken, callBack);
    }
    @Override
    public void signInWithSharingUserCode(String verifyKey, AuthRequestCallback callback) {
        signInWithSharingUserCode(verifyKey, getIdsUsername(), callback);
    }

    @Override
    public void signInWithSharingUserCode(String verifyKey, String username, AuthRequestCallback callback) {       
        getCoreService().signInWithSharingCode(verifyKey, username, callback);
    }

    @Override
    public void signIn(String verifyKey, AuthRequestCallback callback) {
        getCoreService().signInWithLoginToken(verifyKey, callback);
    }

    @Override
    public void signIn(String countryCode, String phoneNo, String password, String verifyCode, AuthRequestCallback callback) {
        getCoreService().signInWithUsername(countryCode, phoneNo, password, verifyCode, callback);
    }

    @Override
    public void signUp(String countryCode, String phoneNo, String password, String verifyCode, AuthRequestCallback callback) {
        IoTAuthHandler.instance().signUp(countryCode, phoneNo, password, verifyCode, callback);
    }

    @Override
    public void forgot(String account, AuthRequestCallback callback) {
        IoTAuthHandler.instance().forgot(account, new AuthRequestCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(int code, String message) {
                    callback.onFailure(code, message);
                }
            });
    }

    @Override
    public void updatePasswordOrVerifyAccount(String verifyKey, String password, AuthRequestCallback callback) {
        // The key is uppercased before it is sent, so callers may pass it in any case.
        verifyKey = verifyKey.toUpperCase();
        IoTAuthHandler.instance().updatePasswordOrVerifyAccount(verifyKey, password, callback);
    }

    @Override
    public void signOut(AuthRequestCallback callback) {
        ILogR.D(TAG, "signOut: successCallback");
        // Local sign-out state is cleared only after the cloud sign-out succeeds; on failure the
        // session stays as it was.
        IoTAuthHandler.instance().signOut(new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                getCoreService().signOutInternal();
                callback.onSuccess();
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    @Override
    public void disableAccount(final SuccessStatusCallback callback) {
        getCoreService().disableAccount(callback);
    }

    @Override
    public HashMap<String, String> getUserInfors() {
        // Flattens the user's extra info into strings. The primitive "abc" becomes abc, the object
        // {"a":1} keeps its JSON text, and a JSON null becomes "null".
        HashMap<String, String> infors = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : IoTAuthHandler.instance().getUserExtraInfo(JsonObject.class).entrySet())
            infors.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        return infors;
    }

    //-----------ConfigGatewayDeviceHandler----------------------------

    @Override
    public ConfigGatewayDeviceHandler configGatewayDeviceHandler() {
        // Each handler getter returns null until onCoreServiceReady has created the handlers.
        return gatewayHandler;
    }

    //-----------ConfigMeshDeviceHandler-------------------------------

    @Override
    public ConfigMeshDeviceHandler configMeshDeviceHandler() {
        return meshHandler;
    }

    //-----------ConfigWileDirectDeviceHandler-------------------------
    @Override
    public ConfigWileDirectDeviceHandler configWileDirectDeviceHandler() {
        return wifiDirectHandler;
    }

    //-----------DiscoverySmartDeviceHandler-------------------------
    @Override
    public DiscoverySmartDeviceHandler discoverySmartDeviceHandler () {
        return discoveryHandler;
    }

    //-----------ConfigZigbeeDeviceHandler-------------------------
    @Override
    public ConfigZigbeeDeviceHandler configZigbeeDeviceHandler() {
        return zigbeeHandler;
    }

    @Override
    public ConfigRfDeviceHandler configRfDeviceHandler() {
        return rfHandler;
    }
    
    @Override
    public ConfigIrRemoteDeviceHandler configIrRemoteDeviceHandler() {
        return irRemoteHandler;
    }

    @Override
    public NotificationHandler notificationHandler() {
         return notificationHandler;
    }

    @Override
	public Config3rdCameraDeviceHandler config3rdCameraDeviceHandler() {
		return camera3rdHandler;
	}

    @Override
    public SettingDeviceHandler settingDeviceHandler() {
        return settingHandler;
    }

    @Override
    public LocalDevHandler hostDeviceHandler() {
        return hostHandler;
    }

    @Override
    public void requestOtpPartner(String phoneNo, String partner, SuccessStatusCallback callback) {
        // Only the one partner string compared below is served; any other value, including null,
        // fails with -1.
        if(partner != null) {
            if(partner.equals("FPT")) {
                // The phone number is JSON-quoted into the body, so 0912 gives {"phone":"0912" }.
                // Any result counts as success, and its content is ignored.
                getCoreService().getCloudSession().callApi(new IoTHttpRequest() {
                    @Override
                    public void onResult(String message) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(int iError, String sError) {
                        callback.onFailure(iError, sError);
                    }
                }.addUrl(getOtpUrl()).addPostBody(String.format("{\"phone\":%s }", JSONObject.quote(phoneNo))));
            }
            else
                callback.onFailure(-1, "Not support this partner " + partner);
        } else
            callback.onFailure(-1, "Not support this partner " + partner);
    }

    @Override
    public void getLoginTokenForPartner(String phoneNo, String otpCode, String partner, RequestCallback<String> callback) {
        if(partner != null) {
            if(partner.equals("FPT")) {
                getCoreService().getCloudSession().callApi(new IoTHttpRequest() {
                    @Override
                    public void onResult(String message) {
                        try {
                            final JSONObject jsonObject = new JSONObject(message);
                            // Only the "loginToken" field is returned; a missing field or a reply
                            // that is not JSON becomes onFailure(-1, message).
                            callback.onSuccess(jsonObject.getString("loginToken"));
                        } catch (Exception ex) {
                            callback.onFailure(-1, ex.getMessage());
                        }
                    }

                    @Override
                    public void onError(int iError, String sError) {
                        callback.onFailure(iError, sError);
                    }
                }.addUrl(getVerifyOtpUrl()).addPostBody(String.format("{\"phone\":%s, \"otp_code\":%s }", JSONObject.quote(phoneNo), JSONObject.quote(otpCode))));
            }
            else
                callback.onFailure(-1, "Not support this partner " + partner);
        } else
            callback.onFailure(-1, "Not support this partner " + partner);
    }


    /**
     * Every handler shares the ready service. A repeat call replaces them with new instances, and
     * the getters return the new ones from then on.
     */
    @Override
    protected void onCoreServiceReady(RogoSmartService service) {
        ILogR.D(TAG, "onRogoServiceConnected");
        gatewayHandler = new GatewayDeviceHandlerImpl(service);
        meshHandler = new MeshConfigHandler(service);
        zigbeeHandler =  new ZigbeeDeviceConfigurator(service);
        rfHandler =  new RfDeviceConfigurator(service);
        irRemoteHandler = new LearnIrDeviceHandler(service);
        wifiDirectHandler = new WileDirectConfigurator(service);
        hostHandler = new LocalDeviceHandlerImpl(service);
        camera3rdHandler = new Config3rdCameraHandlerImpl(service);
        discoveryHandler = new DiscoverySmartDeviceHandlerImpl(service);
        settingHandler = new SettingDeviceHandlerImpl(service);
    }

    @Override
    public void registerLocalDeviceEventCallback(LocalDeviceEventCallback callback) {
        // A null callback is only logged, never stored.
        if( localEventCallbacks != null && callback != null ) {
            ILogR.D("SmartSdkImpl" ,"hostDeviceEventCallbacks != null");
            localEventCallbacks.put(callback.getId(), callback);
        }
        else
            ILogR.D("SmartSdkImpl", "hostDeviceEventCallbacks == null", localEventCallbacks == null);
    }

    /**
     * Guards removal from the callback map.
     */
    private final Object callbackLock = new Object();
    @Override
    public void unregisterLocalDeviceEventCallback(LocalDeviceEventCallback callback) {
        // callbacks are keyed by id, so remove by id
        synchronized (callbackLock) {
            // Removal is by the callback's id, so any registered callback with that id is removed;
            // exceptions here are ignored.
            try {
                if (localEventCallbacks != null && callback != null)
                    localEventCallbacks.remove(callback.getId());
            }
            catch(Exception ex) {}
        }
   }

   @Override
   protected void onRadioStatusChanged(int type, boolean ready) {
       // Type 1 is reported as mesh readiness and type 3 as Zigbee readiness; other types reach no
       // listener.
       switch (type) {
           case 1: {
               for( LocalDeviceEventCallback callback: localEventCallbacks.values())
                   callback.onMeshReady(ready);
               break;
           }
           case 3: {
               for( LocalDeviceEventCallback callback: localEventCallbacks.values())
                    callback.onZigbeeReady(ready);
               break;
           }
       }

   }

    //----------------for Smart Host----------------------------

    @Override
    protected void onNewExternalDevice(int type, String sourceId) {
        // Only type 3 is forwarded, as a new Zigbee external device with its source id.
        switch(type) {
            case 3: {
                for(LocalDeviceEventCallback callback: localEventCallbacks.values())
                    callback.onNewZbExternalDevice(sourceId);
                break;
            }
        }
    }

    /**
     * Every pending connect callback is told it is disconnected, then the pending set is emptied
     * so none is told twice.
     */
    @Override
    public synchronized void closeConnectionService() {
        for (SmartSdkConnectCallback callback : pendingConnectCallbacks) {
            callback.onDisconnected();
        }
        pendingConnectCallbacks.clear();
    }

    @Override
    public boolean isAuthenticated() {
        // Reflects only the auth handler's state, not whether the core service is ready.
        return IoTAuthHandler.instance().isAuthenticated();
    }

}
