package rogo.iot.module.rogocore.sdk;

import java.io.InputStream;

import jalvelix.SmartSdkImpl;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.basesdk.utils.IJSONUtil;
import rogo.iot.module.rogocore.sdk.callback.LocalDeviceEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.handler.Config3rdCameraDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigGatewayDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigIrRemoteDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigMeshDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigRfDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigWileDirectDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigZigbeeDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.DiscoverySmartDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.FeatureHandler;
import rogo.iot.module.rogocore.sdk.handler.LocalDevHandler;
import rogo.iot.module.rogocore.sdk.handler.NotificationHandler;
import rogo.iot.module.rogocore.sdk.handler.SdkBaseHandler;
import rogo.iot.module.rogocore.sdk.handler.SettingDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.SmartFeatureHandler;
import rogo.iot.module.rogocore.sdk.handler.SmartSdkInterface;

/**
 * Smart SDK entry point for using the IoT Cloud
 */
public class SmartSdk extends SdkBase {

    private final String TAG = "SmartSdk";

    /**
     * File containing all the text in the specified region thatd access from abstract class
     * <p>See also:
     * <li>{@link StringAttributeResource} </li>
     */
    public static InputStream streamFileAttributeDesc;

    /**
     * File containing all the details text (name, display ...) of each product model.
     */
    public static InputStream[] streamFileTextResource;

    /**
     * Flag to support BLE GATT
     */
    public static boolean supportBleGatt = true;

    /**
     * This is SmartSDK language.
     * Ex: vn as Vietnamese, en as English, zh..
     * <p>See also:
     * <li>{@link SmartSdk#streamFileAttributeDesc} </li>
     */
    public static String language = "vn";

    /**
     * Returns a new SmartSdkImpl only while no handler is stored. Otherwise it returns null, and
     * initV2 leaves the existing handler in place.
     */
    @Override
    protected SdkBaseHandler initInstance() {
        if (instance == null) {
            try {
                return new SmartSdkImpl();
            } catch (Exception e) {
                // A constructor failure is printed and turned into null. initV2 then returns
                // normally with instance still null.
                System.out.println("initInstance: error = " + e);
                return null;
            }
        }
        return null;
    }

    /**
     * Ask partner to send OTP code to your phone number.
     *
     * @param numberPhone Your phone number
     * @param partnerId  Your partner code (retrieved from request)
     * @param mCallback   Check status OTP result
     */
    public static synchronized void requestOtpPartner(String numberPhone, String partnerId, final SuccessStatusCallback mCallback) {
        ((SmartSdkInterface) instance).requestOtpPartner(numberPhone, partnerId, mCallback);
    }

    /**
     * Verify the OTP entered for the phone number provided.
     * If the OTP entered matches, a login token is returned in RequestCallback. A login token is used
     * to claim an access token on the next step.
     *
     * @param phone       Your phone number
     * @param otpCode  is OTP code
     * @param partnerId  Your partner code (retrieved from request)
     * @param mCallback An object implements the RequestCallback to receive a response
     */
    public static synchronized void getLoginTokenForPartner(String phone, String otpCode, String partnerId, final RequestCallback<String> mCallback) {
        ((SmartSdkInterface) instance).getLoginTokenForPartner(phone, otpCode, partnerId, mCallback);
    }

    /**
     * Claim an access token with a login token.
     *
     * @param loginToken  Your login token (retrieved from request)
     * @param mCallback An object implements the callback to receive a response
     */
    public static synchronized void getAccessTokenByCustomToken(String loginToken, final GetTokenFromLoginTokenCallback mCallback) {
        ((SmartSdkInterface) instance).getAccessTokenByLoginToken(loginToken, mCallback);
    }

    /**
     * Request sharing code from server
     *
     * @param mCallback Response sharing code result
     */
    public static synchronized void requestSharingCode(final RequestCallback<String> mCallback) {
        ((SmartSdkInterface) instance).createSharingUserCode(mCallback);
    }

    /**
     * Sign on with sharing user code
     *
     * @param sharingCode Sharing code have received on owner.
     * @param mCallback   Result return callback
     */
    public static synchronized void signInWithSharingCodeUser(String sharingCode, final AuthRequestCallback mCallback) {
        ((SmartSdkInterface) instance).signInWithSharingUserCode(sharingCode, mCallback);
    }

    /**
     * Sign on with sharing user code and strongpin.
     *
     * @param sharingCode Sharing code have received on owner.
     * @param strongpin   Strongpin.
     * @param mCallback   Result return callback
     */
    public static synchronized void signInWithSharingCodeUser(String sharingCode, String strongpin, final AuthRequestCallback mCallback) {
        ((SmartSdkInterface) instance).signInWithSharingUserCode(sharingCode, strongpin, mCallback);
    }

    /**
     * Sign In on server.
     * The account data can be accessed by using the {@link #getUserInformation()} method.
     *
     * @param content  content
     * @param mCallback server callback
     */
    public static synchronized void signIn(String content, final AuthRequestCallback mCallback) {
        ((SmartSdkInterface) instance).signIn(content, mCallback);
    }

    /**
     * Sign In on server.
     * The account data can be accessed by using the {@link #getUserInformation()} method.
     *
     * @param countryCode country code
     * @param phoneNumber phone number
     * @param password pass word
     * @param verifyCode verify code
     * @param mCallback server callback
     */
    public static synchronized void signIn(String countryCode, String phoneNumber, String password, String verifyCode, final AuthRequestCallback mCallback) {
        ((SmartSdkInterface) instance).signIn(countryCode, phoneNumber, password, verifyCode, mCallback);
    }

    /**
     * Allow new User to create account on Server.
     *
     * @param countryCode country code
     * @param phoneNumber phone number
     * @param password  user password
     * @param verifyCode verify code
     * @param mCallback server callback
     */
    public static synchronized void signUp(String countryCode, String phoneNumber, String password, String verifyCode, final AuthRequestCallback mCallback) {
        ((SmartSdkInterface) instance).signUp(countryCode, phoneNumber, password, verifyCode, mCallback);
    }

    /**
     * Request a password reset for the account
     *
     * @param emailid   email id
     * @param mCallback server callback
     */
    public static synchronized void forgot(String emailid, final AuthRequestCallback mCallback) {
        ((SmartSdkInterface) instance).forgot(emailid, mCallback);
    }

    /**
     * Use for update password of account OR verify and active account with token code
     *
     * @param securityCode code
     * @param newPass      new pass
     * @param mCallback    server callback
     */
    public static synchronized void updatePasswordOrVerifyAccount(String securityCode, String newPass, final AuthRequestCallback mCallback) {
        ((SmartSdkInterface) instance).updatePasswordOrVerifyAccount(securityCode, newPass, mCallback);
    }

    /**
     * Log out the user's account.
     *
     * @param mCallback Checking the result of the logout
     */
    public static synchronized void signOut(final AuthRequestCallback mCallback) {
        ((SmartSdkInterface) instance).signOut(mCallback);
    }

    /**
     * Disable account
     *
     * @param mCallback Checking the result of the request
     */
    public static synchronized void disableAccount(final SuccessStatusCallback mCallback) {
        ((SmartSdkInterface) instance).disableAccount(mCallback);
    }

    /**
     * Register a listener for events of the host device.
     *
     * @param eventCallback eventCallback.
     */
    public static synchronized void registerHostDeviceEventCallback(LocalDeviceEventCallback eventCallback) {
        ((SmartSdkInterface) instance).registerLocalDeviceEventCallback(eventCallback);
    }

    /**
     * Remove a listener for events of the host device.
     *
     * @param eventCallback eventCallback.
     */
    public static synchronized void unregisterHostDeviceEventCallback(LocalDeviceEventCallback eventCallback) {
        ((SmartSdkInterface) instance).unregisterLocalDeviceEventCallback(eventCallback);
    }

    /**
     * Get Gateway Device Handler
     *
     * @return gateway device handler
     */
    public static synchronized ConfigGatewayDeviceHandler configGatewayDeviceHandler() {
        // Needs the handler from initInstance to implement SmartSdkInterface; any other handler
        // causes ClassCastException. Before init, the call throws NullPointerException.
        return ((SmartSdkInterface) instance).configGatewayDeviceHandler();
    }

    /**
     * Get Mesh Device Handler
     *
     * @return mesh device handler
     */
    public static synchronized ConfigMeshDeviceHandler configMeshDeviceHandler() {
        // Same cast and init rules as configGatewayDeviceHandler.
        return ((SmartSdkInterface) instance).configMeshDeviceHandler();
    }

    /**
     * Get Wifi Direct Device Handler
     *
     * @return wifi direct handler
     */
    public static synchronized ConfigWileDirectDeviceHandler configWileDirectDeviceHandler() {
        return ((SmartSdkInterface) instance).configWileDirectDeviceHandler();
    }

    /**
     * Get Discovery Smart Device Handler
     *
     * @return discovery smart device
     */
    public static synchronized DiscoverySmartDeviceHandler discoverySmartDeviceHandler() {
        return ((SmartSdkInterface) instance).discoverySmartDeviceHandler();
    }

    /**
     * Get 3rd Camera Handler
     *
     * @return Config 3rd Camera Device Handler
     */
    public static synchronized Config3rdCameraDeviceHandler config3rdCameraDeviceHandler() {
        return ((SmartSdkInterface) instance).config3rdCameraDeviceHandler();
    }

    /**
     * return notification handler
     *
     * @return notification handler
     */
    @SuppressWarnings("WeakerAccess")
    public static synchronized NotificationHandler notificationHandler() {
        // Reads through SmartSdkInterface, so it needs the same cast and a completed init as the
        // other config accessors.
        return ((SmartSdkInterface) instance).notificationHandler();
    }

    /**
     * Get Zigbee Device Handler
     *
     * @return ZigBee device handler
     */
    public static synchronized ConfigZigbeeDeviceHandler configZigbeeDeviceHandler() {
        return ((SmartSdkInterface) instance).configZigbeeDeviceHandler();
    }

    /**
     * Get RF Device Handler
     *
     * @return RF device handler
     */
    public static synchronized ConfigRfDeviceHandler configRfDeviceHandler() {
        return ((SmartSdkInterface) instance).configRfDeviceHandler();
    }


    /**
     * Get Ir Remote Device Handler
     *
     * @return Ir Remote Device Handler
     */
    public static synchronized ConfigIrRemoteDeviceHandler configIrRemoteDeviceHandler() {
        return ((SmartSdkInterface) instance).configIrRemoteDeviceHandler();
    }

    /**
     * Get SmartFeature handler - set up feature
     *
     * @return SmartFeature Handler of feature
     */
    public static synchronized SmartFeatureHandler smartFeatureHandler() {
        // Calls SdkBaseHandler directly without the SmartSdkInterface cast, so only a completed
        // init is required.
        return instance.smartFeatureHandler();
    }

    /**
     * Get SettingDevice handler - setting feature
     *
     * @return SettingDevice of setting feature
     */
    public static synchronized SettingDeviceHandler settingDeviceHandler() {
        return instance.settingDeviceHandler();
    }

    /**
     * Get Feature handler
     *
     * @return Feature Handler of feature
     */
    public static synchronized FeatureHandler featureHandler() {
        return instance.featureHandler();
    }

    /**
     * Returns the host device handler from the shared instance. Like the other accessors, it
     * throws NullPointerException before init.
     */
    public static synchronized LocalDevHandler hostDeviceHandler() {
        return instance.hostDeviceHandler();
    }

    /**
     * Get json util
     *
     * @return IJSONUtil
     */
    public static synchronized IJSONUtil getJsonUtil() {
        // The JSON helper comes from the handler, so JSON conversion through this accessor is only
        // available after init.
        return instance.getJsonUtil();
    }

    /**
     * Get pref data
     * @param key input key
     * @return pref data of input key
     */
    public static synchronized String getAppPrefData(String key) {
        // Reads through the handler. It cannot be used to check stored values before init.
        return instance.getAppPrefData(key);
    }

    /**
     * Set pref data
     * @param key input key
     * @param data input data of key
     */
    public static synchronized void setAppPrefData(String key, String data) {
        instance.setAppPrefData(key, data);
    }

    /**
     * Check authenticated
     *
     * @return true if is authenticated, otherwise return false
     */
    public static synchronized boolean isAuthenticated() {
        // Before init this throws NullPointerException instead of returning false.
        return ((SmartSdkInterface) instance).isAuthenticated();
    }


    /**
     * Get label text
     *
     * @param labelId input key
     * @return label text data of input key
     */
    public static synchronized String getLabel(String labelId) {
        return instance.getLabel(labelId);
    }

    /**
     * Resync ProductModel list
     *
     * @param statusCallback success status callback
     */
    public static synchronized void resyncListModel(SuccessStatusCallback statusCallback) {
        // The outcome is reported only through statusCallback.
        instance.resyncListModel(statusCallback);
    }

    /**
     * A fixed label, separate from SDK_VERSION and APP_VERSION. Changing one does not change the
     * others.
     */
    public static String version() {
        return "1.1.0-alpha";
    }

}
