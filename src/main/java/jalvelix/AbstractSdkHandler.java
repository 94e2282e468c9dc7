/*
 * Bridges the SDK handler interface to an internal core service. initV2 picks the production or
 * staging API base, prepares preferences and the DAO, and imports an earlier sign-in if the cloud
 * is not yet authenticated. Once the DAO reports success, it syncs base info and starts the
 * platform service through PlatformStartCallback, which builds the core service and the handler
 * implementations. Connect requests made before then are queued in pendingConnectCallbacks and
 * answered later by notifyConnected or connectService. The anonymous eventListener receives events
 * from both the DAO and the core service and fans each one out to the registered callbacks.
 * Subclasses supply the radio-status, new-device and core-ready hooks.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import rogo.iot.module.cloudapi.IoTCloud;
import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.rogocore.basesdk.utils.IJSONUtil;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkAuthenRequestListener;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkConnectCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkDeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkFeatureCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkOTADeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.descibe.IoTDescAttribute;
import rogo.iot.module.rogocore.sdk.entity.IoTFeatureEntity;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.ConfigIpCameraHandler;
import rogo.iot.module.rogocore.sdk.handler.ControlHandler;
import rogo.iot.module.rogocore.sdk.handler.DeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.FeatureHandler;
import rogo.iot.module.rogocore.sdk.handler.GroupHandler;
import rogo.iot.module.rogocore.sdk.handler.LocationHandler;
import rogo.iot.module.rogocore.sdk.handler.SdkBaseHandler;
import rogo.iot.module.rogocore.sdk.handler.SmartFeatureHandler;
import rogo.iot.module.rogocore.sdk.handler.SmartShareHandler;
import rogo.iot.module.rogocore.sdk.handler.StateHandler;
import rogo.iot.module.rogocore.sdk.handler.ThirdPartyHandler;

/**
 * The handler getters return these fields as they stand, so in the shown code they are null until
 * PlatformStartCallback.onPlatformServiceStarted assigns them.
 */
public abstract class AbstractSdkHandler implements SdkBaseHandler {
    private final String logTag = "SdkBaseHandler";
    /**
     * Static, so one monitor serializes register and unregister calls across every instance of
     * this class.
     */
    private static final Object lock = new Object();
    /**
     * Set to true only in the DAO init success path of initAppInfo; while it is false,
     * connectService queues its callback instead of answering it.
     */
    private boolean appInitialized = false;
    /**
     * initCloud installs this on AppDao and PlatformStartCallback installs it on the core service,
     * so both sources feed one dispatcher. Most events go first to every callback in the matching
     * id-keyed map, then to the single service callback if one is set.
     */
    AppCallback eventListener = new AppCallback() {

        @Override
        public void onFeatureList(String uuid, ArrayList<IoTFeatureEntity> features) {
            ILogR.D(logTag, "onEventFeatureInfoDeviceList");
            for (SmartSdkFeatureCallback callback : featureCallbacks.values()) {
                callback.onDeviceFeatureEntityList(uuid, features);
            }
        }

        @Override
        public void onDeviceOffline(String uuid) {
        }

        @Override
        public void onClear() {
            ILogR.D(logTag, "onServiceReady");
        }

        @Override
        public void onStatusChanged(boolean connected) {
            for (SmartSdkEventCallback callback : eventCallbacks.values()) {
                callback.onCloudConnectionReady(connected);
            }
            if (serviceEventCallback != null)
                serviceEventCallback.onCloudConnectionReady(connected);
        }

        @Override
        public void onAppEvent(String eventTopic, IoTEventNotify event, boolean fromHub) {
            if (fromHub) {
                for (SmartSdkEventCallback callback : eventCallbacks.values()) {
                    callback.onEventAppAction(event, eventTopic);
                }
                if (serviceEventCallback != null)
                    serviceEventCallback.onEventAppAction(event, eventTopic);
            } else {
                for (SmartSdkEventCallback callback : eventCallbacks.values()) {
                    callback.onEvent(event, eventTopic);
                }
                if (serviceEventCallback != null)
                    serviceEventCallback.onEvent(event, eventTopic);
            }
        }

        @Override
        public void onEntitySynced(int eventType) {
            for (SmartSdkEventCallback callback : eventCallbacks.values()) {
                callback.onEntityDataSynced(eventType);
            }
            if (serviceEventCallback != null)
                serviceEventCallback.onEntityDataSynced(eventType);
        }

        @Override
        public void onRefresh() {
            for (SmartSdkEventCallback callback : eventCallbacks.values()) {
                callback.onAllDataResyned();
            }
            if (serviceEventCallback != null)
                serviceEventCallback.onAllDataResyned();
        }

        @Override
        public void onDeviceRemoved(String uuid) {
            for (SmartSdkDeviceStateCallback callback : deviceStateCallbacks.values()) {
                callback.onDeviceStateUpdated(uuid);
            }
            if (serviceDeviceStateCallback != null)
                serviceDeviceStateCallback.onDeviceStateUpdated(uuid);
        }

        @Override
        public void onStateArray(String uuid, int elm, int[] state) {
            for (SmartSdkDeviceStateCallback callback : deviceStateCallbacks.values()) {
                callback.onEventAttrStateChange(uuid, elm, state);
            }
            if (serviceDeviceStateCallback != null)
                serviceDeviceStateCallback.onEventAttrStateChange(uuid, elm, state);
        }

        @Override
        public void onStateArrayUpdate(String uuid, int elm, int[] state) {
            for (SmartSdkDeviceStateCallback callback : deviceStateCallbacks.values()) {
                callback.onEventAttrStateControl(uuid, elm, state);
            }
            if (serviceDeviceStateCallback != null)
                serviceDeviceStateCallback.onEventAttrStateControl(uuid, elm, state);
        }

        @Override
        public void onLogSensorUpdated(String uuid, int elm, int attr) {
            for (SmartSdkDeviceStateCallback callback : deviceStateCallbacks.values()) {
                callback.onDeviceLogSensorUpdated(uuid, elm, attr);
            }
            if (serviceDeviceStateCallback != null)
                serviceDeviceStateCallback.onDeviceLogSensorUpdated(uuid, elm, attr);
        }

        @Override
        public void onFeatureChanged(String uuid, IoTFeatureEntity feature) {
            for (SmartSdkFeatureCallback callback : featureCallbacks.values()) {
                callback.onDeviceFeatureEntityUpdate(uuid, feature);
            }
        }

        @Override
        public void onFeatureAddonInstalling(String uuid, int feature, boolean onlyOneFeature, int addonType, String addonValue) {
            for (SmartSdkFeatureCallback callback : featureCallbacks.values()) {
                callback.onDeviceFeatureAddonInstallingUpdate(uuid, feature, onlyOneFeature, addonType, addonValue);
            }
        }

        @Override
        public void onFeatureAddonActive(String uuid, int type, boolean state) {
            for (SmartSdkFeatureCallback callback : featureCallbacks.values()) {
                callback.onDeviceFeatureAddonActiveStatus(uuid, type, state);
            }
        }


        @Override
        public void onNetworkStatus(int radioType, boolean status) {
            AbstractSdkHandler.this.onRadioStatusChanged(radioType, status);
        }

        @Override
        public void onNewDevice(int radioType, String uuid) {
            ILogR.D(logTag, "onNewExternalDevice:radioNwkType", radioType, uuid);
            AbstractSdkHandler.this.onNewExternalDevice(radioType, uuid);
        }

        @Override
        public void onOtaState(String uuid, int status, int code) {
            // 0: success, 1: progress, 2: failure, 3: already updated
            if (status == 0) {
                for (SmartSdkOTADeviceStateCallback callback : otaCallbacks.values()) {
                    callback.onSuccess(uuid);
                }
                if (serviceOtaCallback != null)
                    serviceOtaCallback.onSuccess(uuid);
            }
            if (status == 1) {
                // Logs how many OTA callbacks will receive this progress update.
                ILogR.D(logTag, "STATUS_NOTIFY:ota progress ", otaCallbacks.values().size());
                for (SmartSdkOTADeviceStateCallback callback : otaCallbacks.values()) {
                    callback.onOTAProgress(uuid, code);
                }
                if (serviceOtaCallback != null)
                    serviceOtaCallback.onOTAProgress(uuid, code);
            }
            if (status == 2 || status == 3) {
                for (SmartSdkOTADeviceStateCallback callback : otaCallbacks.values()) {
                    callback.onFailure(uuid, code, status == 3 ? "Device has been ota" : "OTA failure");
                }
                if (serviceOtaCallback != null)
                    serviceOtaCallback.onFailure(uuid, code, "OTA failure");
            }
        }

        @Override
        public void onAuthenRequest(String key, String value) {
            if (authenRequestListener != null)
                authenRequestListener.onAuthenRequest(key, value);
        }
    };


    /**
     * Called from eventListener.onNetworkStatus with the radio type and its connected flag.
     */
    protected abstract void onRadioStatusChanged(int radioType, boolean connected);

    /**
     * Called from eventListener.onNewDevice after the event is logged.
     */
    protected abstract void onNewExternalDevice(int radioType, String uuid);

    LocationHandler locationImpl;
    GroupHandler groupImpl;
    DeviceHandler deviceImpl;
    ControlHandler controlImpl;
    StateHandler stateImpl;
    SmartFeatureHandler smartFeatureImpl;
    ConfigIpCameraHandler ipCameraImpl;
    ThirdPartyHandler thirdPartyImpl;
    SmartShareHandler smartShareImpl;
    FeatureHandler featureImpl;
    /**
     * Null until the platform service starts. setAppLocation, getAppLocation and the availability
     * checks test for null, but resyncListModel does not.
     */
    RogoSmartService coreService;


    /**
     * Answers each queued connect callback with the current authentication state, then empties the
     * queue so that no callback is answered twice.
     */
    final void notifyConnected() {
        for (SmartSdkConnectCallback connectCallback : pendingConnectCallbacks) {
            connectCallback.onConnected(IoTAuthHandler.instance().isAuthenticated());
        }
        pendingConnectCallbacks.clear();

    }

    /**
     * Each registration map is keyed by callback.getId(), so a second callback with the same id
     * replaces the first.
     */
    private final ConcurrentHashMap<String, SmartSdkEventCallback> eventCallbacks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, SmartSdkDeviceStateCallback> deviceStateCallbacks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, SmartSdkFeatureCallback> featureCallbacks = new ConcurrentHashMap<>();
    /**
     * A plain list of connect callbacks waiting for the service; it is appended to by
     * connectService and drained by notifyConnected or by connectService once the service has
     * started.
     */
    final ArrayList<SmartSdkConnectCallback> pendingConnectCallbacks = new ArrayList<>();
    private final ConcurrentHashMap<String, SmartSdkOTADeviceStateCallback> otaCallbacks = new ConcurrentHashMap<>();
    private SmartSdkAuthenRequestListener authenRequestListener;

    @Override
    public IoTProductModel getProductModel(String modelId) {
        // Looks up the stored product model row whose "modelId" column equals modelId.
        return AppDao.getDao().getItem(ProductModelEntity.class, IoTProductModel.class, "modelId", modelId);
    }

    @Override
    public Collection<IoTProductModel> getAllProduct() {
        return AppDao.getDao().getAll(ProductModelEntity.class, IoTProductModel.class);
    }

    @Override
    public void setAppLocation(String loc) {
        // Ignored before the core service exists.
        if (coreService != null)
            coreService.setAppLocationId(loc);
    }

    @Override
    public String getAppLocation() {
        // Returns null before the core service exists.
        if (coreService != null)
            return coreService.getLocationId();
        return null;
    }


    @Override
    public LocationHandler locationHandler() {
        return locationImpl;
    }


    @Override
    public GroupHandler groupHandler() {
        return groupImpl;
    }

    @Override
    public DeviceHandler deviceHandler() {
        return deviceImpl;
    }

    @Override
    public ControlHandler controlHandler() {
        return controlImpl;
    }

    @Override
    public StateHandler stateHandler() {
        return stateImpl;
    }

    @Override
    public ConfigIpCameraHandler ipCameraHandler() {
        return ipCameraImpl;
    }

    @Override
    public SmartFeatureHandler smartFeatureHandler() {
        return smartFeatureImpl;
    }

    @Override
    public ThirdPartyHandler thirdPartyHandler() {
        return thirdPartyImpl;
    }

    @Override
    public SmartShareHandler smartShareHandler() {
        return smartShareImpl;
    }


    @Override
    public FeatureHandler featureHandler() {
        return featureImpl;
    }

    /**
     * Resolves the production flag: a forced production build always wins; otherwise staging is
     * used only when isForceStagingSvr is set. For example, if both force flags are true,
     * production is used. AppPref.init runs before checkUpgradeAuth because that method may read
     * stored app keys. IoTCloud is constructed before checkUpgradeAuth because that method goes
     * through IoTCloud.getAuthHandler().
     */
    private void initCloud(String appKey, String appKeySecret) {
        String AUTH_URL;
        if (SmartSdk.isForceProduction) {
            SmartSdk.isProductionVersion = true;
        } else {
            if (SmartSdk.isForceStagingSvr) {
                SmartSdk.isProductionVersion = false;
            } else {
                SmartSdk.isProductionVersion = true;
            }
        }
        if (SmartSdk.isProductionVersion) {
            AUTH_URL = "https://openapi.iot-vendor.example/api/v1/";
        } else {
            AUTH_URL = "https://staging.openapi.iot-vendor.example/api/v1/";
        }
        ILogR.setEnablePrint(true);
        ILogR.D(logTag, "init openapi url to platform success for production", SmartSdk.isProductionVersion);

        AppPref.init();
        AppDao.setControlListener(eventListener);

        ILogR.D(logTag, "init cloud");
        new IoTCloud(AUTH_URL, appKey, appKeySecret);
        checkUpgradeAuth(appKey, appKeySecret);
    }

    @Override
    public void initV2() throws Exception {
        System.out.println("SdkBaseHandler initV2:requireStartService1:");
        initCloud(null, null);
    }

    @Override
    public void initV2(String appKey, String appKeySecret) throws Exception {
        if (appKey == null || appKeySecret == null) {
            return;
        }
        System.out.println("SdkBaseHandler initV2:requireStartService2:");
        initCloud(appKey, appKeySecret);
    }

    /**
     * Imports the auth data of an earlier sign-in if the cloud is not yet authenticated, then inits App Info
     */
    private void checkUpgradeAuth(String appKey, String appKeySecret) {
        ILogR.D(logTag, "checkUpgradeAuthAndInitRogoAppTo2027");
        // Explicit keys take precedence over the stored ones. For example, initV2() with stored
        // keys imports using the stored pair. The earlier sign-in is signed out only when the
        // import succeeds. initAppInfo runs on both paths, so initialization continues even after
        // a failed import.
        final DefaultAuthManager authManager = new DefaultAuthManager();
        if (!IoTCloud.getAuthHandler().isAuthenticated() && authManager.isSignedIn()) {
            ILogR.D(logTag, "checkUpgradeAuthAndInitRogoApp:true");
            String key = appKey != null ? appKey : AppPref.getAppKey();
            String secret = appKeySecret != null ? appKeySecret : AppPref.getAppKeySecret();
            IoTCloud.getAuthHandler().importAuthData(authManager.getUserId(),
                    authManager.getAccessToken(), authManager.getRefreshToken(),
                    authManager.getGoogleApiKey(), "default", key, secret, success -> {
                        ILogR.D(logTag, "checkUpgradeAuthAndInitRogoApp:result", success);
                        if (success) {
                            authManager.signOut(null);
                        }
                        initAppInfo();
                    });
        } else {
            ILogR.D(logTag, "checkUpgradeAuthAndInitRogoApp:false");
            IoTCloud.getAuthHandler().loadAppKey(appKey, appKeySecret);
            initAppInfo();
        }
    }

    private void initAppInfo() {
        // The cloud app info is handed to AppDao as its config before AppDao.init, which depends
        // on it.
        AppDao.setConfig((CloudConfig) IoTCloud.getAuthHandler().getAppInfo(CloudConfig.class));
        AppDao.init(new SuccessStatusCallback() {

            @Override
            public void onSuccess() {
                System.out.println("SdkBaseHandler RogoApp.init 2 : onSuccess");
                // appInitialized is set before startPlatformService, so a connectService call
                // arriving from now on queues into pendingConnectCallbacks for notifyConnected
                // rather than waiting on initialization.
                AbstractSdkHandler.this.appInitialized = true;
                AbstractSdkHandler.this.startPlatformService();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                System.out.println("SdkBaseHandler RogoApp.init : Failure 2 " + message);
                // On DAO init failure the connection service is closed, and appInitialized stays
                // false.
                closeConnectionService();
            }
        });
    }

    /**
     * Set to true by PlatformStartCallback after the pending callbacks are notified, and set back
     * to false on a platform disconnect or destroy.
     */
    boolean serviceStarted = false;

    @Override
    public void connectService(SmartSdkConnectCallback connectCallBack) {
        ILogR.D(logTag, "connectService", appInitialized, serviceStarted);
        authenRequestListener = null;
        eventCallbacks.clear();
        deviceStateCallbacks.clear();
        if (!appInitialized) {
            this.pendingConnectCallbacks.add(connectCallBack);
            return;
        }
        if (serviceStarted) {
            boolean connected = IoTAuthHandler.instance().isAuthenticated();
            connectCallBack.onConnected(connected);
            for (SmartSdkConnectCallback smartSdkConnectCallback : this.pendingConnectCallbacks) {
                smartSdkConnectCallback.onConnected(connected);
            }
            pendingConnectCallbacks.clear();
            coreService.keepConnectionAlive();
        } else {
            this.pendingConnectCallbacks.add(connectCallBack);
        }
    }


    private void startPlatformService() {
        // Stores the "service_start" flag before starting. The platform service starts only after
        // syncBaseInfo calls back, whatever success value it reports.
        AppPref.getPrefUtil().setBoolean("service_start", true);
        IoTAuthHandler.instance().syncBaseInfo(success -> IoTPlatform.startPlatformService(new PlatformStartCallback(AbstractSdkHandler.this)));
    }


    protected abstract void onCoreServiceReady(RogoSmartService coreService);

    @Override
    public IoTDescAttribute getAttributeDesc(int attr) {
        // Looks up the attribute description row whose "attribute" column equals attr.
        return AppDao.getDao().getItem(DescAttributeEntity.class, "attribute", attr);
    }

    private static final String[] labelQueryKeys = {"labelId", "locate"};

    @Override
    public String getLabel(String labelId) {
        // The row is matched on both labelId and the current SmartSdk.language. An empty string is
        // returned when no row matches.
        DescLabelEntity desc = AppDao.getDao().getItem(DescLabelEntity.class, labelQueryKeys, new Object[]{labelId, SmartSdk.language});
        return desc != null ? desc.getText() : "";
    }

    @Override
    public IJSONUtil getJsonUtil() {
        // Returns a new GsonJsonUtil on every call.
        return new GsonJsonUtil();
    }

    @Override
    public String getAppPrefData(String key) {
        // The "AppPref_" prefix keeps app-supplied keys in their own namespace within the shared
        // preference store; setAppPrefData uses the same prefix.
        return AppPref.getPrefUtil().getString("AppPref_" + key);
    }

    @Override
    public void setAppPrefData(String key, String value) {
        AppPref.getPrefUtil().setString("AppPref_" + key, value);
    }

    @Override
    public void resyncListModel(SuccessStatusCallback callback) {
        // Requires the platform service to have started, because coreService is used here without
        // a null check.
        coreService.getCloudSession().syncModels(callback);
    }

    @Override
    public void registerEventCallback(SmartSdkEventCallback callback) {
        // The callback must be non-null because its id is read. When the user is not
        // authenticated, the registration is dropped; only this method logs the refusal, and the
        // other register methods drop it silently.
        if (IoTAuthHandler.instance().isAuthenticated()) {
            synchronized (lock) {
                eventCallbacks.put(callback.getId(), callback);
            }
        } else {
            ILogR.D("SdkBaseHandler", "registerEventCallback failure by not authenticated");
        }
    }

    @Override
    public void unregisterEventCallback(SmartSdkEventCallback callback) {
        // A null callback is ignored, and an unknown id leaves the map unchanged; the other
        // unregister methods behave the same way.
        if (callback != null) {
            synchronized (lock) {
                eventCallbacks.remove(callback.getId());
            }
        }
    }

    @Override
    public void registerDeviceStateCallback(SmartSdkDeviceStateCallback callback) {
        if (IoTAuthHandler.instance().isAuthenticated()) {
            synchronized (lock) {
                deviceStateCallbacks.put(callback.getId(), callback);
            }
        }
    }

    @Override
    public void unregisterDeviceStateCallback(SmartSdkDeviceStateCallback callback) {
        if (callback != null) {
            synchronized (lock) {
                deviceStateCallbacks.remove(callback.getId());
            }
        }
    }

    @Override
    public void registerFeatureCallback(SmartSdkFeatureCallback callback) {
        if (IoTAuthHandler.instance().isAuthenticated()) {
            synchronized (lock) {
                featureCallbacks.put(callback.getId(), callback);
            }
        }
    }

    @Override
    public void unregisterFeatureCallback(SmartSdkFeatureCallback callback) {
        if (callback != null) {
            synchronized (lock) {
                featureCallbacks.remove(callback.getId());
            }
        }
    }

    @Override
    public void registerAuthenRequestListener(SmartSdkAuthenRequestListener authenRequestListener) {
        // Holds a single listener, so a new one replaces the previous one, and null clears it.
        this.authenRequestListener = authenRequestListener;
    }

    @Override
    public void registerOTADeviceStateCallback(SmartSdkOTADeviceStateCallback callback) {
        if (IoTAuthHandler.instance().isAuthenticated()) {
            synchronized (lock) {
                otaCallbacks.put(callback.getId(), callback);
            }
        }
    }

    /**
     * Single service-level slots that receive each matching event in addition to the registered
     * maps; connectService does not clear them.
     */
    SmartSdkEventCallback serviceEventCallback;
    SmartSdkDeviceStateCallback serviceDeviceStateCallback;
    SmartSdkOTADeviceStateCallback serviceOtaCallback;


    @Override
    public void setServiceEventCallback(SmartSdkEventCallback callback) {
        ILogR.D(logTag, "setServiceEventCallback");
        this.serviceEventCallback = callback;
    }


    @Override
    public void setServiceDeviceStateCallback(SmartSdkDeviceStateCallback callback) {
        this.serviceDeviceStateCallback = callback;
    }

    @Override
    public void setServiceOTADeviceStateCallback(SmartSdkOTADeviceStateCallback callback) {
        this.serviceOtaCallback = callback;
    }


    @Override
    public void unregisterOTADeviceStateCallback(SmartSdkOTADeviceStateCallback callback) {
        if (callback != null) {
            synchronized (lock) {
                otaCallbacks.remove(callback.getId());
            }
        }
    }

    @Override
    public boolean isMqttAvailable() {
        // isControlAvailable uses the same test, so the two always agree.
        return coreService != null && coreService.isConnected();
    }

    @Override
    public boolean isControlAvailable() {
        return coreService != null && coreService.isConnected();
    }


    protected RogoSmartService getCoreService() {
        return coreService;
    }

    /**
     * These static endpoint and name getters are for subclasses; the update-password address
     * carries a %s placeholder for a key filled in by String.format.
     */
    protected static String getOtpUrl() {
        return "https://partner.iot-vendor.example/api/v1/client/get-otp";
    }

    protected static String getVerifyOtpUrl() {
        return "https://partner.iot-vendor.example/api/v1/client/verify-otp";
    }

    protected static String getUpdatePwdUrl() {
        return "https://partner.iot-vendor.example/api/v1/client/update-pwd?key=%s";
    }

    protected static String getIdsUsername() {
        return "IDSUSR";
    }
}
