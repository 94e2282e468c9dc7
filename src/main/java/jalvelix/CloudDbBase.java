/*
 * Keeps the session-level state that the device, group and member layers share. This state is the
 * selected app location id, the user's extra info from the auth handler, a cached access token for
 * Home Graph requests and a fallback endpoint. getHomeGraphAccessToken either answers from the
 * cached token or fetches, stores and then answers, so disconnectGoogleAssistant issues its HTTP
 * call only once a token is known. User extra info is read at construction, refreshed by
 * fetchUserExtraInfo and getUserExtraInfo, and scanned by checkNeedRequestSyncAssistant after
 * device and group changes.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rogo.iot.module.cloudapi.IoTCloud;
import rogo.iot.module.cloudapi.http.IoTHttpRequest;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;

public abstract class CloudDbBase extends CloudApiBase {

    private final String TAG = "CloudDbBase";

    /**
     * Selected location id. setAppLocationId mirrors it to the "app_location_id" preference, and
     * the constructor restores it from there.
     */
    private String appLocationId;

    /**
     * Last token from HomeGraphSyncRequest. Its timestamp is set locally, in milliseconds, when
     * the token arrives.
     */
    private AccessToken homeGraphToken;

    /**
     * Snapshot of the auth handler's extra info, decoded as UserInfo. Each refresh replaces it
     * wholesale rather than merging.
     */
    private UserInfo userExtraInfo = null;

    /**
     * Used only when AppDao has no lower MQTT endpoint. It is stored with hyphens removed.
     */
    private String endpoint = null;

    private GsonJsonUtil jsonHelper = new GsonJsonUtil();

    public CloudDbBase() {

        appLocationId = AppPref.getPrefUtil().getString("app_location_id", null);
        userExtraInfo = IoTCloud.getAuthHandler().getUserExtraInfo(UserInfo.class);
    }

    public void getHomeGraphAccessToken(AccessTokenListener listener) {

        // A new token is fetched when none is cached, or once TimeUtil.getSecondsFromTime of the
        // stored timestamp reaches expiresIn. With expiresIn 3600, a value of 3599 reuses the
        // cache and 3600 triggers a request.
        if (homeGraphToken == null || TimeUtil.getSecondsFromTime(homeGraphToken.getTimestamp()) >= homeGraphToken.getExpiresIn()) {
            callApi(new HomeGraphSyncRequest() {
                @Override
                protected void handleResult(AccessToken token) {
                    // The cache is updated before the listener runs, so a call made from inside
                    // the listener sees the new token.
                    homeGraphToken = token;
                    homeGraphToken.setTimestamp(new Date().getTime());
                    ILogR.D("CloudDbBase", "homegraph Token");
                    // The token is also persisted as JSON under the "homegrap_token" key.
                    AppPref.getPrefUtil().setString("homegrap_token", jsonHelper.toJson(token));
                    listener.onAccessToken(token.getAccessToken());
                }

                @Override
                public void onError(int code, String msg) {
                    // Failure is reported as a null token, which disconnectGoogleAssistant treats
                    // as an error.
                    listener.onAccessToken(null);
                }
            });
        }
        else {
            listener.onAccessToken(homeGraphToken.getAccessToken());
        }
    }

    /**
     * A null array or null key gives false. Matching uses String.equals, so null entries in the
     * array never match.
     */
    private boolean containsString(String[] array, String key) {
        if (array != null && key != null) {
            for (String value : array) {
                if (key.equals(value))
                    return true;
            }
        }
        return false;
    }

    public void checkNeedRequestSyncAssistant(int cdev, String locId, String groupId) {

        ILogR.D("CloudDbBase", "checkNeedRequestSyncAssistant ", new GsonJsonUtil().toJson(userExtraInfo.getExtraInfo()));

        // Only the listed cdev values start the sync check. Every other value falls to default and
        // does nothing.
        switch (cdev) {
            case 2:
            case 3:
            case 4:
            case 16:
            case 18:
            case 19:
        {
            // No extra info, or no location id, means nothing to sync. locId is only checked for
            // null; it does not filter the entries.
            if (userExtraInfo.getExtraInfo() == null) {
            } else if (locId == null) {
            } else {
                List<String> aggregates = new ArrayList<>();

                HashMap<String, Integer> locationExtraInfo = new HashMap<>();

                ILogR.D("CloudDbBase", "checkNeedRequestSyncAssistant ", new GsonJsonUtil().toJson(userExtraInfo.getExtraInfo()));

                // Collects every extra-info entry of type 1 as key to linking value. For example,
                // {"a": type 1 linking 1, "b": type 2} yields {"a": 1}.
                for (Map.Entry<String, ExtraInfoItem> entry : userExtraInfo.getExtraInfo().entrySet()) {
                    ExtraInfoItem item = entry.getValue();
                    if (item.getType() == 1)
                        locationExtraInfo.put(entry.getKey(), item.getLinking());
                }

                // An empty map skips the request entirely.
                if (locationExtraInfo.size() > 0)
                    requestSyncToAssistant(locationExtraInfo);
            }
        }
        default:
            break;
        }

    }

    private void requestSyncToAssistant(HashMap<String, Integer> locationExtraInfo) {
        ILogR.D("CloudDbBase", "requestSyncToAssistant ", AssistantSyncRequest.toJsonBody(locationExtraInfo));


    }

    public void disconnectGoogleAssistant(String locationId, SuccessStatus status) {
        // A token is obtained first. Without one, the status is false and no HTTP call is made.
        getHomeGraphAccessToken(token -> {
            if (token == null) {
                status.onStatus(false);
                return;
            }

            // The agent user id is the app key and the location id joined by a hyphen. Key "k1"
            // and location "L9" give agentUsers/k1-L9.
            callApi(new IoTHttpRequest() {
                @Override
                public void onResult(String result) {
                    // Once the server call succeeds, the location's extra-info entry is removed.
                    // The status is true whether or not that removal succeeds.
                    removeUserExtraInfo(locationId, new SuccessStatusCallback() {
                        @Override
                        public void onSuccess() {
                            status.onStatus(true);
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage) {
                            status.onStatus(true);
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    ILogR.D("CloudDbBase", "requestDisconnectGoogleAssistant:error", errorCode, errorMessage);
                    // A 404 is treated as already disconnected and goes down the success path
                    // through onResult.
                    if (errorCode == 404) {
                        onResult("");
                    }
                    else
                        status.onStatus(false);
                }
            }.addBearerToken(token).addUrl(String.format("https://homegraph.googleapis.com/v1/agentUsers/%s",
                    AppDao.getAppKey()+"-"+locationId)));
        });


    }

    public String getCurrentUtcTime() {
        // Formats the current time in UTC. Subclasses use it as the local updatedAt after
        // successful edits.
        return TimeUtil.getTimeString(new Date(), "UTC");
    }

    public String getEndpoint() {
        // A non-null MQTT endpoint from AppDao always takes precedence over the stored field.
        String mqttEndpoint = AppDao.getLowerMqttEndpoint();
        if (mqttEndpoint != null) {
            return mqttEndpoint;
        }
        return endpoint;
    }

    private void setEndpoint(String endpoint) {
        if (endpoint != null) {
            // Hyphens are stripped, so "ab-cd" is stored as "abcd". A null argument leaves the
            // previous value in place.
            this.endpoint = endpoint.replace("-", "");
            ILogR.D("CloudDbBase", "setEndpoint", this.endpoint);
        }
    }

    public String getAppLocationId() {
        ILogR.D("CloudDbBase", "getAppLocationId", appLocationId);

        return appLocationId;
    }

    public void setAppLocationId(String locationId) {
        this.appLocationId = locationId;

        // The id is persisted before the ELS event fires, so listeners that read the preference
        // see the new id.
        AppPref.getPrefUtil().setString("app_location_id", locationId);

        ILogR.D("CloudDbBase", "setAppLocationId", locationId, AppPref.getPrefUtil().getString("app_location_id"));

        onEvent(IoTEventNotify.ELS, locationId);
    }

    public void logout() {
        // Clears the in-memory location id, then everything AppDao holds, then all preferences.
        this.appLocationId = null;
        AppDao.clearAll();
        AppPref.getPrefUtil().clearPref();
    }



    /**
     * Refreshes extra info and hands the refreshed field to the callback, turning a status-style
     * callback into a result-style one.
     */
    protected void syncUserExtraInfo(final ResultCallback<UserInfo> callback) {
        ILogR.D("CloudDbBase", "syncUserExtraInfo:1");

        fetchUserExtraInfo(new SuccessStatusCallback() {
            @Override
            public void onSuccess() {
                callback.onResult(userExtraInfo);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    public void fetchUserExtraInfo(final SuccessStatusCallback callback) {
        ILogR.D("CloudDbBase", "syncUserExtraInfo:2");

        // The field is replaced only on a successful sync. On failure the previous snapshot stays
        // and the callback gets code -1.
        IoTCloud.getAuthHandler().syncUserInfo(result -> {
            if (result) {
                userExtraInfo = IoTCloud.getAuthHandler().getUserExtraInfo(UserInfo.class);

                callback.onSuccess();
            }
            else
                callback.onFailure(-1, "sync user etraxinfo failure");
        });

    }

    public UserInfo getUserExtraInfo() {
        // Rereads from the auth handler on every call, which also refreshes the cached field.
        userExtraInfo = IoTCloud.getAuthHandler().getUserExtraInfo(UserInfo.class);
        return userExtraInfo;
    }

    private void checkExtraInfoEntries() {
        if (userExtraInfo == null) {
            return;
        }
        if (userExtraInfo.getExtraInfo() == null) {
            return;
        }
        for (Map.Entry<String, ExtraInfoItem> entry : userExtraInfo.getExtraInfo().entrySet()) {
            ExtraInfoItem savedItem = entry.getValue();
            // no action is taken for any entry type
            if (savedItem.getType() != 1 && savedItem.getType() == 2) {
            }
        }
    }

    public void removeUserExtraInfo(String key, final SuccessStatusCallback callback) {
        IoTCloud.getAuthHandler().removeUserExtraData(key, UserInfo.class, new RequestCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                // Keeps the local snapshot in step with the server by dropping the same key,
                // without refetching.
                userExtraInfo.getExtraInfo().remove(key);
                callback.onSuccess();
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                callback.onFailure(errorCode, errorMessage);
            }
        });
    }

    public GsonJsonUtil getJsonHelper() {
        return jsonHelper;
    }

    public int getExtraInfoVersion() {
        // Returns the utc value of the loaded info, or -1 when none has been loaded.
        return userExtraInfo != null ? userExtraInfo.getUtc() : -1;
    }
}
