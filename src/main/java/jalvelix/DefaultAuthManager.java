/*
 * Keeps the signed-in session as a JSON token object, parsed from the stored auth_token preference
 * when the manager is built, and answers sign-in and token queries from that object. isSignedIn is
 * true only while the object is non-null. The token getters read id_token and refresh_token from
 * it and return null when the object or the key is missing. signOut removes the stored token and
 * the API keys and then clears the object, so a manager built afterwards finds no token.
 * getInstance returns one shared instance, but the public constructor can create more.
 */
package jalvelix;

import java.util.ArrayList;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPreferenceUtil;

@Deprecated
public class DefaultAuthManager {

  private final String logTag = "RogoDefaultAuth";
  private final String idTokenKey = "id_token";
  private final String refreshTokenKey = "refresh_token";
  private static volatile DefaultAuthManager instance;
  private static final Object instanceLock = new Object();
  private final Object lock = new Object();
  private volatile JSONObject tokenJson;
  private final ArrayList<GetTokenCallback> tokenCallbacks;
  private IoTPreferenceUtil preferences;

  /**
   * Creates the shared instance on the first call, holding both the class monitor and
   * instanceLock. Every later call returns that same object.
   */
  public static synchronized DefaultAuthManager getInstance() {
    synchronized (instanceLock) {
      if (instance == null) {
        instance = new DefaultAuthManager();
      }
      return instance;
    }
  }

  public DefaultAuthManager() {
    // Reads the stored token first. A string is parsed only if it is non-null and longer than 10
    // characters after trimming, so shorter values leave tokenJson null and the manager signed
    // out.
    String token = AppPref.getPrefUtil().getString("auth_token", null);
    tokenCallbacks = new ArrayList<>();
    ILogR.E(logTag, ":auth refresh failure check:" + AppPref.getPrefUtil().getString("auth_token_refresh_failure", null));
    // check token if valid
    if (token != null && token.trim().length() > 10) {
      parseTokenJson(token);
    } else {
      ILogR.E(logTag, ":requireSignIn by tokenJson not valid:" + token);
    }
  }

  public String getGoogleApiKey() {
    // prefer the in-use app id, otherwise fall back to the stored key
    String inUseAppId = AppPref.getInUseAppId();
    if (inUseAppId != null) {
      return inUseAppId;
    } else {
      return AppPref.getPrefUtil().getString("auth_google_api_key", null);
    }
  }

  public boolean isSignedIn() {
    return tokenJson != null;
  }

  /**
   * A null tokenJson throws NullPointerException and a missing key throws JSONException. Both are
   * caught here and reported as a null token.
   */
  public String getAccessToken() {
    try {
      String idToken = tokenJson.getString(idTokenKey);
      ILogR.D(logTag, "getAccessToken ");
      return idToken;
    } catch (Exception e) {
      ILogR.E(logTag, "getAccessToken failure", e);
      return null;
    }
  }

  public String getRefreshToken() {
    try {
      String refreshToken = tokenJson.getString(refreshTokenKey);
      ILogR.D(logTag, "getRefreshToken ");
      return refreshToken;
    } catch (Exception e) {
      ILogR.E(logTag, "getRefreshToken ", e);
      return null;
    }
  }

  /**
   * Text that isn't valid JSON is logged, and the session is left signed out rather than the error
   * being thrown to the constructor.
   */
  private void parseTokenJson(String tokenStr) {
    try {
      if (tokenStr != null) {
        tokenJson = new JSONObject(tokenStr);
      } else {
        tokenJson = null;
      }
    } catch (Exception e) {
      ILogR.D(logTag, e);
      tokenJson = null;
    }
  }

  public String getUserId() {
    return AppPref.getPrefUtil().getString("auth_user_id", null);
  }

  /**
   * Once the stored values are cleared, a non-null callback always gets onSuccess. Nothing shown
   * here can report a failure.
   */
  public void signOut(AuthRequestCallback authRequestCallback) {
    ILogR.E(logTag, "signOut");
    AppPref.removeProperty("auth_token");
    AppPref.removeProperty("auth_google_api_key");
    AppPref.removeProperty("auth_rogo_api_key");
    AppPref.removeAuthPartnerId();
    tokenJson = null;
    parseTokenJson(null);
    if (authRequestCallback != null) {
      authRequestCallback.onSuccess();
    }
  }

}
