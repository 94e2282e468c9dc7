package rogo.iot.module.rogocore.sdk;

import java.util.HashMap;

import jalvelix.AppConstants;

import rogo.iot.module.rogocore.sdk.callback.SmartSdkAuthenRequestListener;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkConnectCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkDeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkFeatureCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkOTADeviceStateCallback;
import rogo.iot.module.rogocore.sdk.descibe.IoTDescAttribute;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.ConfigIpCameraHandler;
import rogo.iot.module.rogocore.sdk.handler.ControlHandler;
import rogo.iot.module.rogocore.sdk.handler.DeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.GroupHandler;
import rogo.iot.module.rogocore.sdk.handler.LocationHandler;
import rogo.iot.module.rogocore.sdk.handler.NotificationHandler;
import rogo.iot.module.rogocore.sdk.handler.SdkBaseHandler;
import rogo.iot.module.rogocore.sdk.handler.SmartShareHandler;
import rogo.iot.module.rogocore.sdk.handler.StateHandler;
import rogo.iot.module.rogocore.sdk.handler.ThirdPartyHandler;

/**
 * Abstract of Base SmartSdk.
 */
public abstract class SdkBase {

    /**
     * Version of SDK.
     */
    public static int SDK_VERSION = 2;

    /**
     * Version of APP.
     */
    public static int APP_VERSION = 0;

    /**
     * Flag: to store production server or devolopment server info.
     */
    public static boolean isProductionVersion = false;

    /**
     * Flag: to choose forcly staging environment to connect.
     */
    public static boolean isForceStagingSvr = false;

    /**
     * Flag: to choose forcly production environment to connect.
     */
    public static boolean isForceProduction = false;

    /**
     * Flag: new version 2 of ble configuration character service
     */
    public static boolean isV2DeviceBleConfig = false;

    /**
     * Flag: support develop control panle for product model
     */
    public static boolean isSupportModelDevelopment = false;

    /**
     * Flag: support description info of attributes
     */
    public static boolean isSupportDescInfo = true;

    /**
     * Time count before loading DataApp data
     */
    public static long timeBeforeLoadDataApp = 0;

    /**
     * Instance of the SDK handler
     */
    protected static SdkBaseHandler instance;

    /**
     * True once an initV2 call has stored a handler. Stays false if initInstance returned null.
     */
    public static synchronized boolean isAlreadyInit() {
        return instance != null;
    }

    /**
     * Disable smarthome local feature
     */
    public static synchronized void disableLocalControl() {
        // Only writes a global flag and does not touch the handler, so it can run before or after
        // init.
        AppConstants.featureOn = false;
    }

    public synchronized void initV2() throws Exception {
        initV2(null);
    }

    /**
     * Creates the shared handler only while none is stored. Later calls do nothing, and their
     * notificationHandler is ignored; use setNotificationHandler to replace it.
     */
    public synchronized void initV2(NotificationHandler notificationHandler) throws Exception {
        if (instance == null) {
            // If initInstance returns null, instance stays null and no exception is raised. Check
            // isAlreadyInit to know whether init took effect.
            instance = initInstance();
            if (instance != null) {
                try {
                    instance.initV2();
                } catch (Exception e) {
                    // Clearing instance before rethrowing lets a later initV2 try again instead of
                    // keeping a handler whose init failed.
                    instance = null;
                    throw e;
                }
                // The notification handler is attached only after the handler's own initV2 has
                // returned normally.
                instance.setNotificationHandler(notificationHandler);
            }
        }
    }

    public synchronized void initV2(String license, String appId) throws Exception {
        initV2(license, appId, null);
    }

    /**
     * Same flow as initV2(NotificationHandler), but the license and appId are passed to the
     * handler's initV2.
     */
    public synchronized void initV2(String license, String appId, NotificationHandler notificationHandler) throws Exception {
        if (instance == null) {
            instance = initInstance();
            if (instance != null) {
                try {
                    instance.initV2(license, appId);
                } catch (Exception e) {
                    instance = null;
                    throw e;
                }
                instance.setNotificationHandler(notificationHandler);
            }
        }
    }

    /**
     * Does nothing before init. The handler given here is not kept for a later initV2.
     */
    public synchronized void setNotificationHandler(NotificationHandler notificationHandler) {
        if (instance != null) {
            instance.setNotificationHandler(notificationHandler);
        }
    }

    /**
     * Create the handler that backs the SDK.
     *
     * @return the handler, or null if it could not be created
     */
    protected abstract SdkBaseHandler initInstance();

    /**
     * Connect to service
     *
     * @param connectLisenter Use this callback to get result of connection
     *                        @see {@link SmartSdkConnectCallback}.
     */
    public static synchronized void connectService(SmartSdkConnectCallback connectLisenter) {
        // This and every static accessor below dereference instance directly. Calling one before a
        // successful initV2 throws NullPointerException.
        instance.connectService(connectLisenter);
    }

    /**
     * Close connect service listener
     */
    public static synchronized void closeConnectionService() {
        instance.closeConnectionService();
    }

    /**
     * Check MQTT is available?
     *
     * @return is available
     */
    public static boolean isMqttAvailable() {
        return instance.isMqttAvailable();
    }

    /**
     * Check Control is available?
     *
     * @return is available
     */
    public static boolean isControlAvailable() {
        return instance.isControlAvailable();
    }

    /**
     * Add new callback when connect service
     *
     * @param eventCallback eventCallback
     */
    public static synchronized void registerEventCallback(SmartSdkEventCallback eventCallback) {
        instance.registerEventCallback(eventCallback);
    }

    /**
     * Add a device state callback
     *
     * @param deviceStateCallback deviceStateCallback
     */
    public static synchronized void registerDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallback) {
        instance.registerDeviceStateCallback(deviceStateCallback);
    }

    /**
     * Add a feature callback
     *
     * @param featureCallback featureCallback
     */
    public static synchronized void registerFeatureCallback(SmartSdkFeatureCallback featureCallback) {
        instance.registerFeatureCallback(featureCallback);
    }

    /**
     * Add an authentication request listener
     *
     * @param listener listener
     */
    public static synchronized void registerAuthenRequestListener(SmartSdkAuthenRequestListener listener) {
        instance.registerAuthenRequestListener(listener);
    }

    /**
     * This is private callback
     * Set service event callback.
     *
     * @param eventCallback eventCallback
     */
    public static synchronized void setServiceEventCallback(SmartSdkEventCallback eventCallback) {
        instance.setServiceEventCallback(eventCallback);
    }

    /**
     * This is private callback
     * @param deviceStateCallback deviceStateCallback
     */
    public static synchronized void setServiceDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallback) {
        instance.setServiceDeviceStateCallback(deviceStateCallback);
    }

    /**
     * remove callback from register
     *
     * @param eventCallback eventCallback
     */
    public static synchronized void unregisterEventCallback(SmartSdkEventCallback eventCallback) {
        instance.unregisterEventCallback(eventCallback);
    }

    /**
     * Remove a device state callback
     *
     * @param deviceStateCallback deviceStateCallback
     */
    public static synchronized void unregisterDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallback) {
        instance.unregisterDeviceStateCallback(deviceStateCallback);
    }

    /**
     * Remove a feature callback
     *
     * @param featureCallback featureCallback
     */
    public static synchronized void unregisterFeatureCallback(SmartSdkFeatureCallback featureCallback) {
        instance.unregisterFeatureCallback(featureCallback);
    }

    /**
     * Add an OTA device state callback
     *
     * @param deviceStateCallback deviceStateCallback
     */
    public static synchronized void registerOTADeviceStateCallback(SmartSdkOTADeviceStateCallback deviceStateCallback) {
        instance.registerOTADeviceStateCallback(deviceStateCallback);
    }

    /**
     * Remove an OTA device state callback
     *
     * @param deviceStateCallback deviceStateCallback
     */
    public static synchronized void unregisterOTADeviceStateCallback(SmartSdkOTADeviceStateCallback deviceStateCallback) {
        instance.unregisterOTADeviceStateCallback(deviceStateCallback);
    }

    /**
     * Get information of User.
     *
     * @return map value information.
     */
    public static HashMap<String, String> getUserInformation() {
        return instance.getUserInfors();
    }

    /**
     * Get location row data value
     * @return locationsString
     */
    public static synchronized String getAppLocation() {
        return instance.getAppLocation();
    }

    /**
     * Set location row data value
     * @param location locationsString
     */
    public static synchronized void setAppLocation(String location) {
        instance.setAppLocation(location);
    }

    /**
     * Get LocationHandler to manage Location services.
     * @return LocationHandler
     */
    public static synchronized LocationHandler locationHandler() {
        return instance.locationHandler();
    }

    /**
     * Get GroupHandler to manage Group of devices.
     * @return GroupHandler
     */
    public static synchronized GroupHandler groupHandler() {
        return instance.groupHandler();
    }

    /**
     * Get DeviceHandler to manage services of Device.
     * @return DeviceHandler
     */
    public static synchronized DeviceHandler deviceHandler() {
        return instance.deviceHandler();
    }

    /**
     * Get ControlHandler to manage Control devices.
     * @return ControlHandler
     */
    public static synchronized ControlHandler controlHandler() {
        return instance.controlHandler();
    }

    /**
     * Get StateHandler
     * @return StateHandler
     */
    public static synchronized StateHandler stateHandler() {
        return instance.stateHandler();
    }

    /**
     * Get ConfigIpCameraHandler
     * @return ConfigIpCameraHandler
     */
    public static synchronized ConfigIpCameraHandler ipCameraHandler() {
        return instance.ipCameraHandler();
    }

    /**
     * Get ThirdPartyHandler
     * @return ThirdPartyHandler
     */
    public static synchronized ThirdPartyHandler thirdPartyHandler() {
        return instance.thirdPartyHandler();
    }

    /**
     * Get SmartShareHandler
     * @return SmartShareHandler
     */
    public static synchronized SmartShareHandler smartShareHandler() {
        return instance.smartShareHandler();
    }

    /**
     * Get product model by product id
     * @param productId productId from device info
     * @return IoTProductModel model of devices
     */
    public static synchronized IoTProductModel getProductModel(String productId) {
        return instance.getProductModel(productId);
    }

    /**
     * Get attribute description by attribute id
     *
     * @param attributeId id of attribute
     * @return IoTDescAttribute
     */
    public static synchronized IoTDescAttribute getAttributeDesc(int attributeId) {
        return instance.getAttributeDesc(attributeId);
    }

}
