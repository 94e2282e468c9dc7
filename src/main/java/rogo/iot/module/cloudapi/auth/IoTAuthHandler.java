/*
 * Keeps the app credentials and the signed-in user's tokens, id and cached info in one file-backed
 * preference store, and runs every account call against the cloud. Each operation goes through
 * call, which wraps an IoTApiRequest and sends it through IoTCloud's API handler, so an IoTCloud
 * must have been constructed first. Sign-in answers go through saveToken into the store, followed
 * by a user-info sync; refreshToken merges concurrent callers into one request; clearAuth drops
 * user data while the app key, secret and app info stay. Getters read the store on every call
 * rather than caching values in fields.
 */
package rogo.iot.module.cloudapi.auth;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.ArrayList;

import rogo.iot.module.cloudapi.IoTCloud;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.cloudapi.http.IoTApiRequest;
import rogo.iot.module.cloudapi.http.IoTHttpRequest;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTPreferenceUtil;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;

/**
 * The app and its signed-in user on the IoT cloud, and the account operations. App key and secret, tokens, user id,
 * app info and user info are kept in the preferences {@value #PREF_NAME}, so a restart stays signed in.
 */
public class IoTAuthHandler {
    private static final String PREF_NAME = "iot_cloud";
    private static final String APP_KEY = "app_key";
    private static final String APP_SECRET = "app_secret";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String USER_ID = "user_id";
    private static final String APP_INFO = "app_info";
    private static final String USER_INFO = "user_info";
    /**
     * Created lazily by the synchronized instance(), so all callers share one handler and one
     * queue of refresh callbacks.
     */
    private static IoTAuthHandler instance;
    private final Gson gson = new Gson();
    /**
     * Callers waiting for the refresh in flight; a non-empty list means a request is already out.
     * Guarded by its own monitor.
     */
    private final ArrayList<GetTokenCallback> refreshCallbacks = new ArrayList<>();

    public static synchronized IoTAuthHandler instance() {
        if (instance == null)
            instance = new IoTAuthHandler();
        return instance;
    }

    /**
     * IoTPlatform caches stores by name, so this returns the same object until setDataDir clears
     * the cache; after that the next call opens the file in the new folder.
     */
    private static IoTPreferenceUtil pref() {
        return IoTPlatform.facPreferenceUtil(PREF_NAME);
    }

    /**
     * Both the access token and the user id are required; a refresh token alone does not count as
     * signed in.
     */
    public boolean isAuthenticated() {
        return getAccessToken() != null && getUserId() != null;
    }

    public String getUserId() {
        return pref().getString(USER_ID, null);
    }

    public String getAccessToken() {
        return pref().getString(ACCESS_TOKEN, null);
    }

    public String getRefreshToken() {
        return pref().getString(REFRESH_TOKEN, null);
    }

    public String getAppKey() {
        return pref().getString(APP_KEY, null);
    }

    public String getAppSecret() {
        return pref().getString(APP_SECRET, null);
    }

    /**
     * Sets the app credentials; a null keeps the stored one.
     */
    public void loadAppKey(String appKey, String appSecret) {
        // Each value is replaced independently; loadAppKey(null, secret) changes only the secret.
        if (appKey != null)
            pref().setString(APP_KEY, appKey);
        if (appSecret != null)
            pref().setString(APP_SECRET, appSecret);
    }

    /**
     * @return the cached app info parsed into cls, null before the first sync
     */
    public <T> T getAppInfo(Class<T> cls) {
        String json = pref().getString(APP_INFO, null);
        // The stored string is the raw body of the last successful app/info answer.
        return json == null ? null : gson.fromJson(json, cls);
    }

    /**
     * @return the cached user info parsed into cls, an empty one before the first sync
     */
    public <T> T getUserExtraInfo(Class<T> cls) {
        // The default of an empty JSON object makes Gson return an instance with default fields
        // instead of null before the first sync.
        return gson.fromJson(pref().getString(USER_INFO, "{}"), cls);
    }

    public void syncAppInfo(SuccessStatus callback) {
        fetch("app/info", APP_INFO, callback);
    }

    public void syncUserInfo(SuccessStatus callback) {
        fetch("user/info", USER_INFO, callback);
    }

    /**
     * Syncs the app info and, when signed in, the user info; always calls back.
     */
    public void syncBaseInfo(SuccessStatus callback) {
        // User info is requested only after app info succeeded and while signed in; if app info
        // fails, the callback gets false and user info is not requested.
        syncAppInfo(success -> {
            if (success && isAuthenticated())
                syncUserInfo(callback);
            else
                callback.onStatus(success);
        });
    }

    public <T> void removeUserExtraData(String key, Class<T> cls, RequestCallback<T> callback) {
        call("user/extrainfo/remove", new JSONObject().put("key", key), new RequestCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The cloud's answer replaces the whole cached user info before it is parsed into
                // cls for the caller.
                pref().setString(USER_INFO, result);
                callback.onSuccess(gson.fromJson(result, cls));
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    /**
     * Takes over the tokens of an earlier sign-in and checks them by syncing the user info.
     */
    public void importAuthData(String userId, String accessToken, String refreshToken, String googleApiKey, String keyName,
                               String appKey, String appSecret, SuccessStatus callback) {
        // Credentials and tokens are stored before the sync so that request carries them; the
        // callback reports only the sync result, and the tokens stay stored even if it fails.
        loadAppKey(appKey, appSecret);
        saveAuth(userId, accessToken, refreshToken);
        syncUserInfo(callback);
    }

    /**
     * Signs in with a login token; the callback gets the access token.
     */
    public void getAccessTokenByLoginToken(String loginToken, GetTokenFromLoginTokenCallback callback) {
        // Same sign-in as signInWithLoginToken, but the callback receives the new access token.
        signIn("auth/token", new JSONObject().put("loginToken", loginToken), callback);
    }

    public void signInWithLoginToken(String loginToken, AuthRequestCallback callback) {
        signIn("auth/token", new JSONObject().put("loginToken", loginToken), done(callback));
    }

    public void signInWithUsername(String countryCode, String phoneNo, String password, String verifyCode, AuthRequestCallback callback) {
        signIn("auth/signin", account(countryCode, phoneNo, password, verifyCode), done(callback));
    }

    public void signInWithSharingCode(String code, String username, AuthRequestCallback callback) {
        signIn("auth/sharing", new JSONObject().put("code", code).put("username", username), done(callback));
    }

    public void signUp(String countryCode, String phoneNo, String password, String verifyCode, AuthRequestCallback callback) {
        // Uses call, not signIn, so no tokens are stored and the user is not signed in afterwards.
        call("auth/signup", account(countryCode, phoneNo, password, verifyCode), done(callback));
    }

    public void forgot(String account, AuthRequestCallback callback) {
        call("auth/forgot", new JSONObject().put("account", account), done(callback));
    }

    public void updatePasswordOrVerifyAccount(String code, String password, AuthRequestCallback callback) {
        call("auth/password", new JSONObject().put("code", code).put("password", password), done(callback));
    }

    public void disableAccount(AuthRequestCallback callback) {
        // An empty JSON object is still a body, so the call goes out as a POST.
        call("auth/disable", new JSONObject(), done(callback));
    }

    /**
     * Tells the cloud, then forgets the user (the app credentials and app info stay); always succeeds.
     */
    public void signOut(AuthRequestCallback callback) {
        // Both branches end in a local sign-out: onFailure calls onSuccess, so tokens are cleared
        // and success is reported even when the cloud refused or could not be reached.
        call("auth/signout", new JSONObject(), done(new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                clearAuth();
                callback.onSuccess();
            }

            @Override
            public void onFailure(int code, String message) {
                onSuccess();
            }
        }));
    }

    /**
     * Gets new tokens with the refresh token (one request for concurrent callers); signs out locally when the cloud refuses.
     */
    public void refreshToken(GetTokenCallback callback) {
        // The first caller adds itself and sends the request; callers arriving while it is in
        // flight only join the list and return. Example: three simultaneous 401s cause one
        // auth/refresh request and three callbacks.
        synchronized (refreshCallbacks) {
            refreshCallbacks.add(callback);
            if (refreshCallbacks.size() > 1)
                return;
        }
        // The path starts with auth/refresh, so IoTApiHandler does not try to refresh again on a
        // 401 from this call.
        call("auth/refresh", new JSONObject().put("refresh_token", getRefreshToken()), new RequestCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // A non-JSON answer or one without access_token throws here and is routed to
                    // onFailure with -1, which keeps the stored tokens.
                    saveToken(result);
                } catch (Exception e) {
                    onFailure(-1, e.getMessage());
                    return;
                }
                for (GetTokenCallback cb : takeRefreshCallbacks())
                    cb.onSuccess(getAccessToken());
            }

            @Override
            public void onFailure(int code, String message) {
                // Only a real HTTP status (code above 0) signs the user out locally; a -1 network
                // or parse failure keeps the tokens for a later attempt.
                if (code > 0)
                    clearAuth();
                for (GetTokenCallback cb : takeRefreshCallbacks())
                    cb.onFailure(code, message);
            }
        });
    }

    /**
     * Copies and empties the list under the lock, then the callers are run outside it, so a
     * callback that asks for a new refresh starts a fresh request instead of joining the finished
     * one.
     */
    private ArrayList<GetTokenCallback> takeRefreshCallbacks() {
        synchronized (refreshCallbacks) {
            ArrayList<GetTokenCallback> callbacks = new ArrayList<>(refreshCallbacks);
            refreshCallbacks.clear();
            return callbacks;
        }
    }

    private void signIn(String path, JSONObject body, RequestCallback<String> callback) {
        call(path, body, new RequestCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    saveToken(result);
                } catch (Exception e) {
                    callback.onFailure(-1, e.getMessage());
                    return;
                }
                // The callback succeeds once tokens are saved, whether or not the user-info sync
                // worked; its status is ignored.
                syncUserInfo(success -> callback.onSuccess(getAccessToken()));
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    private void fetch(String path, String key, SuccessStatus callback) {
        // A null body makes this a GET; the raw answer is cached under key as is.
        call(path, null, new RequestCallback<String>() {
            @Override
            public void onSuccess(String result) {
                pref().setString(key, result);
                callback.onStatus(true);
            }

            @Override
            public void onFailure(int code, String message) {
                // A failure leaves the previously cached value untouched.
                callback.onStatus(false);
            }
        });
    }

    private void call(String path, JSONObject body, RequestCallback<String> callback) {
        // Every path gets ?key=default appended here, so callers pass bare paths such as
        // auth/signin.
        IoTHttpRequest request = new IoTApiRequest() {
            @Override
            public void onResult(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }
        }.addPath(path + "?key=default");
        if (body != null)
            request.addPostBody(body.toString());
        IoTCloud.getApiHandler().callHttpRequest(request);
    }

    /**
     * The phone number goes out under the JSON field phone.
     */
    private static JSONObject account(String countryCode, String phoneNo, String password, String verifyCode) {
        return new JSONObject().put("countryCode", countryCode).put("phone", phoneNo).put("password", password).put("verifyCode", verifyCode);
    }

    /**
     * Adapts a string callback to AuthRequestCallback, dropping the answer body on success.
     */
    private static RequestCallback<String> done(AuthRequestCallback callback) {
        return new RequestCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess();
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        };
    }

    /** Stores the answer of a sign-in or refresh: {"userId","access_token","refresh_token","expires_in","token_type"}. */
    private void saveToken(String json) {
        // JSONObject throws on non-JSON and getString throws when access_token is missing; an
        // answer without userId or refresh_token keeps the stored ones through the optString
        // fallbacks.
        JSONObject token = new JSONObject(json);
        saveAuth(token.optString("userId", getUserId()), token.getString("access_token"), token.optString("refresh_token", getRefreshToken()));
    }

    private void saveAuth(String userId, String accessToken, String refreshToken) {
        // All three values are always written together, so a sign-in never leaves tokens from two
        // different sessions.
        pref().setString(USER_ID, userId);
        pref().setString(ACCESS_TOKEN, accessToken);
        pref().setString(REFRESH_TOKEN, refreshToken);
    }

    private void clearAuth() {
        saveAuth(null, null, null);
        // Removing the cached user info makes getUserExtraInfo fall back to an empty object.
        pref().removePropertie(USER_INFO);
    }
}
