/*
 * Integer error codes that can be compared against a numeric API error value. The class has no
 * methods, and codes fall in bands from 0 up to 10000.
 */
package rogo.iot.module.rogocore.sdk.define;

public class IoTApiErrorCode {
    public static final int ERROR_GENERIC = 0;

    public static final int ERROR_OTP_CODE_IS_NOT_VALID = 1108;

    public static final int ERROR_USERNAME_NOT_EXIST = 1201;

    public static final int ERROR_AUTH_EMAIL_NOT_VERIFY = 1202;

    public static final int ERROR_AUTH_USERNAME_ALREADY_EXIST = 1204;

    public static final int ERROR_AUTH_USERNAME_ALREADY_EXIST_2 = 1205;

    public static final int ERROR_AUTH_EMAIL_ALREADY_EXIST = 1206;

    public static final int ERROR_NOT_DEFINE = 5005;

    public static final int ERROR_AUTH_ACCOUNT_IS_DISABLE = 10000;
}
