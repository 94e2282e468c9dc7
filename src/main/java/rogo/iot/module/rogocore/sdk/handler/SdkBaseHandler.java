/*
 * Declares the central SDK contract that apps program against. It has two initialisers that throw
 * checked exceptions, connection control for the service, and register and unregister pairs for
 * event, device-state, feature and OTA callbacks. It also covers product-model and label lookups,
 * app location and preference storage, and accessors that return the domain handlers for
 * locations, groups, devices, control, state, sharing and more.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.rogocore.basesdk.utils.IJSONUtil;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkAuthenRequestListener;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkConnectCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkDeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkFeatureCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkOTADeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.descibe.IoTDescAttribute;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;

public interface SdkBaseHandler {
    /**
     * Two initialisers: one takes no arguments, the other takes a base URL and a port, both as
     * Strings; both declare throws Exception.
     */
    void initV2()throws Exception;
    void initV2(String baseUrl, String basePort)throws Exception;
    void setNotificationHandler(NotificationHandler handler);
    HashMap<String, String> getUserInfors();
    /**
     * Connecting reports its outcome through the callback, while closing takes no callback and
     * returns nothing.
     */
    void connectService(SmartSdkConnectCallback callback);
    void closeConnectionService();
    /**
     * Each unregister method takes the same callback type as its register partner, so a caller
     * must keep the registered instance to remove it later.
     */
    void registerEventCallback(SmartSdkEventCallback eventCallback);
    void unregisterEventCallback(SmartSdkEventCallback eventCallback);
    void registerDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallback);
    void unregisterDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallback);
    void registerFeatureCallback(SmartSdkFeatureCallback featureCallback);
    void unregisterFeatureCallback(SmartSdkFeatureCallback featureCallback);
    /**
     * The authentication request listener has a register method but no unregister counterpart in
     * this interface.
     */
    void registerAuthenRequestListener(SmartSdkAuthenRequestListener authenRequestListener);
    void registerOTADeviceStateCallback(SmartSdkOTADeviceStateCallback otaDeviceStateCallback);
    /**
     * These setters take one callback each and have no unregister partner.
     */
    void setServiceEventCallback(SmartSdkEventCallback eventCallback);
    void setServiceDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallback);
    void setServiceOTADeviceStateCallback(SmartSdkOTADeviceStateCallback otaDeviceStateCallback);

    /**
     * Both availability checks return a boolean directly instead of through a callback.
     */
    boolean isMqttAvailable();
    boolean isControlAvailable();

    void unregisterOTADeviceStateCallback(SmartSdkOTADeviceStateCallback otaDeviceStateCallback);

    /**
     * A single product model is looked up by its String id, and getAllProduct returns the whole
     * set as a Collection.
     */
    IoTProductModel getProductModel(String productId);

    Collection<IoTProductModel> getAllProduct();

    void setAppLocation(String location);
    String getAppLocation();
    /**
     * Each accessor returns a separate handler interface, and domain calls go through these
     * objects rather than through this interface.
     */
    LocationHandler locationHandler();
    GroupHandler groupHandler();
    DeviceHandler deviceHandler();
    SmartFeatureHandler smartFeatureHandler();
    ControlHandler controlHandler();
    StateHandler stateHandler();
    ConfigIpCameraHandler ipCameraHandler();
    ThirdPartyHandler thirdPartyHandler();
    SettingDeviceHandler settingDeviceHandler();
    SmartShareHandler smartShareHandler();
    FeatureHandler featureHandler();

    /**
     * The accessor name differs from its return type, LocalDevHandler.
     */
    LocalDevHandler hostDeviceHandler();

    /**
     * Attribute descriptions are keyed by an int id, and labels by a String id.
     */
    IoTDescAttribute getAttributeDesc(int attributeId);

    String getLabel(String labelId);

    IJSONUtil getJsonUtil();

    /**
     * Preference data is a String-to-String store addressed by dataKey.
     */
    String getAppPrefData(String dataKey);
    void setAppPrefData(String dataKey, String value);

    /**
     * Resyncing reports its result asynchronously through SuccessStatusCallback.
     */
    void resyncListModel(SuccessStatusCallback callback);
}
