package rogo.iot.module.cloudapi;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;

/**
 * Entry of the cloud client: created once with the API base URL and the app credentials (null: the stored ones).
 */
public class IoTCloud {
    private static IoTApiHandler apiHandler;

    public IoTCloud(String baseUrl, String appKey, String appSecret) {
        apiHandler = new IoTApiHandler(baseUrl);
        IoTAuthHandler.instance().loadAppKey(appKey, appSecret);
    }

    public static IoTApiHandler getApiHandler() {
        return apiHandler;
    }

    public static IoTAuthHandler getAuthHandler() {
        return IoTAuthHandler.instance();
    }
}
