/*
 * Extends the base SDK contract with account operations and the handlers used to add devices. The
 * operations cover sign-in, sign-up, password reset, partner OTP login, sharing codes and
 * sign-out. The handlers configure gateway, mesh, Zigbee, RF, IR remote and third-party camera
 * devices, and there is also a pair of methods for local device event callbacks.
 */
package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.LocalDeviceEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;

public interface SmartSdkInterface extends SdkBaseHandler {
    //region Auth
    void getAccessTokenByLoginToken(String loginToken, GetTokenFromLoginTokenCallback callback);

    /**
     * Both partner calls take a phone number and a partner string; the second also takes an OTP
     * code and returns a String through its callback.
     */
    void requestOtpPartner(String phoneNumber, String partner, SuccessStatusCallback callback);

    void getLoginTokenForPartner(String phoneNumber, String otpCode, String partner, RequestCallback<String> callback);

    void createSharingUserCode(RequestCallback<String> callback );

    void signInWithSharingUserCode(String sharingUserCode, AuthRequestCallback callback);

    /**
     * This overload adds an accountId to the sharing-code sign-in.
     */
    void signInWithSharingUserCode(String sharingUserCode, String accountId, AuthRequestCallback callback);

    /**
     * Sign-in takes either a single token or a country code, phone number, password and verify
     * code, which are the same parameters signUp uses.
     */
    void signIn(String token, AuthRequestCallback callback);

    void signIn(String countryCode, String phoneNumber, String password, String verifyCode, AuthRequestCallback callback);

    void signUp(String countryCode, String phoneNumber, String password, String verifyCode, AuthRequestCallback callback);

    void disableAccount(SuccessStatusCallback callback);

    void updatePasswordOrVerifyAccount(String verifyCode, String password,  AuthRequestCallback callback);

    void forgot(String phoneNumber,  AuthRequestCallback callback);

    void signOut(AuthRequestCallback callback);

    /**
     * Authentication state is returned directly as a boolean.
     */
    boolean isAuthenticated();

    //endregion
    ConfigGatewayDeviceHandler configGatewayDeviceHandler();

    ConfigMeshDeviceHandler configMeshDeviceHandler();

    ConfigWileDirectDeviceHandler configWileDirectDeviceHandler();

    DiscoverySmartDeviceHandler discoverySmartDeviceHandler();

    ConfigZigbeeDeviceHandler configZigbeeDeviceHandler();

    ConfigRfDeviceHandler configRfDeviceHandler();

    ConfigIrRemoteDeviceHandler configIrRemoteDeviceHandler();

    NotificationHandler notificationHandler();

    Config3rdCameraDeviceHandler config3rdCameraDeviceHandler();

    /**
     * Local device event callbacks are added and removed through matching register and unregister
     * methods.
     */
    void registerLocalDeviceEventCallback(LocalDeviceEventCallback callback);

    void unregisterLocalDeviceEventCallback(LocalDeviceEventCallback callback);
}
