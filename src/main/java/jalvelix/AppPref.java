/*
 * Gives static access to the SDK's "app_pref" preference store and to the app key and secret held
 * by the cloud auth handler. init must run before any method that reads or removes a property,
 * because prefUtil stays null until then. The key and secret getters go straight to IoTCloud and
 * never touch prefUtil.
 */
package jalvelix;

import rogo.iot.module.cloudapi.IoTCloud;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTPreferenceUtil;

/**
 * The SDK's preferences ("app_pref"). The app key and secret are those the cloud client stored at an earlier start.
 */
public class AppPref {
    private static IoTPreferenceUtil prefUtil;

    public static void init() {
        prefUtil = IoTPlatform.facPreferenceUtil("app_pref");
    }

    public static IoTPreferenceUtil getPrefUtil() {
        return prefUtil;
    }

    public static IoTPreferenceUtil getInstance() {
        return prefUtil;
    }

    public static String getAppKey() {
        return IoTCloud.getAuthHandler().getAppKey();
    }

    public static String getAppKeySecret() {
        return IoTCloud.getAuthHandler().getAppSecret();
    }

    public static String getInUseAppId() {
        return prefUtil.getString("auth_in_use_app_id", null);
    }

    public static int getIntProperty(String key) {
        // -1 is the fallback when the key has no stored value.
        return prefUtil.getInt(key, -1);
    }

    public static void removeProperty(String key) {
        prefUtil.removePropertie(key);
    }

    public static void removeAuthPartnerId() {
        prefUtil.removePropertie("auth_partner_id");
    }
}
