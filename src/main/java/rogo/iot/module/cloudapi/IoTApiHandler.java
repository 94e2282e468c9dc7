/*
 * Turns IoTHttpRequest objects into asynchronous OkHttp calls and delivers each answer to the
 * request's onResult or onError on an OkHttp callback thread. send builds the URL from an absolute
 * URL or from the base URL plus path, rewrites it through resolveUrl, adds a JSON POST body when
 * one is set, and for IoTApiRequest instances adds the app key, app secret and stored access token
 * taken from IoTAuthHandler. A 401 on such a request may trigger one token refresh and a single
 * resend. callApiCreateShareLogin is one request built inline on this path.
 */
package rogo.iot.module.cloudapi;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.cloudapi.http.IoTApiRequest;
import rogo.iot.module.cloudapi.http.IoTHttpRequest;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;

/**
 * Sends the requests of the SDK over OkHttp, asynchronously.
 */
public class IoTApiHandler {
    private static final String TAG = "IoTApiHandler";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client per handler, so all requests share its connection pool and dispatcher threads.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final String baseUrl;

    public IoTApiHandler(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Public entry for every request; retry starts true, so a 401 can lead to at most one refresh
     * and resend.
     */
    public void callHttpRequest(IoTHttpRequest request) {
        send(request, true);
    }

    /**
     * Asks the cloud for a share-login code (answer {@code {"code":"..."}}), which a gateway being set up then shows as its desc.
     */
    public void callApiCreateShareLogin(String desc, String locationId, int expireIn, int source, String userId, String extra, RequestCallback<String> callback) {
        // A missing extra is written as JSONObject.NULL because JSONObject.put with a Java null
        // removes the key instead, and the field would then be absent from the body.
        String body = new JSONObject().put("desc", desc).put("locationId", locationId).put("expireIn", expireIn)
                .put("source", source).put("userId", userId).put("extra", extra != null ? extra : JSONObject.NULL).toString();
        callHttpRequest(new IoTApiRequest() {
            @Override
            public void onResult(String result) {
                try {
                    // A body that is not JSON or has no code field lands in the catch and reaches
                    // the caller as failure -1 with the parse message.
                    callback.onSuccess(new JSONObject(result).getString("code"));
                } catch (Exception e) {
                    callback.onFailure(-1, e.getMessage());
                }
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }
        }.addPath("sharelogin/create?key=default").addPostBody(body));
    }

    /**
     * The setting: with the system property {@code rogo.cloud} (e.g. {@code http://127.0.0.1:8080}) every request keeps
     * its path and query and goes to that scheme, host and port.
     */
    static String resolveUrl(String url) {
        // Without the property, or with it empty, the URL is returned unchanged; a malformed
        // property or URL makes HttpUrl.get throw before any call is queued.
        String cloud = System.getProperty("rogo.cloud");
        if (cloud == null || cloud.isEmpty())
            return url;
        HttpUrl target = HttpUrl.get(cloud);
        return HttpUrl.get(url).newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build().toString();
    }

    private void send(IoTHttpRequest request, boolean retry) {
        // Only API requests get app credentials, the stored token and the 401 retry; other
        // requests carry just their own bearer token.
        boolean api = request instanceof IoTApiRequest;
        IoTAuthHandler auth = api ? IoTAuthHandler.instance() : null;
        // An absolute URL wins over the path; the path is appended to baseUrl as is, so baseUrl
        // must end with a slash because paths such as smart/add have none.
        String url = resolveUrl(request.getUrl() != null ? request.getUrl() : baseUrl + request.getPath());
        Request.Builder builder = new Request.Builder().url(url);
        // A set body makes the call a JSON POST; otherwise the builder's default method, GET, is
        // used.
        if (request.getBody() != null)
            builder.post(RequestBody.create(request.getBody(), JSON));
        // A token set on the request itself takes precedence over the stored access token.
        String token = request.getBearerToken();
        if (api) {
            if (auth.getAppKey() != null)
                builder.header("X-App-Key", auth.getAppKey());
            if (auth.getAppSecret() != null)
                builder.header("X-App-Secret", auth.getAppSecret());
            if (token == null)
                token = auth.getAccessToken();
        }
        if (token != null)
            builder.header("Authorization", "Bearer " + token);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network or connection failure: the request sees code -1 with the exception
                // message.
                ILogR.D(TAG, url, e.getMessage());
                request.onError(-1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                // The body is read once, then try-with-resources closes the response and frees its
                // connection; the string is reused for the success and error paths.
                try (response) {
                    body = response.body().string();
                }
                ILogR.D(TAG, url, response.code());
                if (response.isSuccessful()) {
                    request.onResult(body);
                } else if (response.code() == 401 && retry && api && auth.getRefreshToken() != null
                        && !String.valueOf(request.getPath()).startsWith("auth/refresh")) {
                    // Reached only on a first 401 of an API request with a stored refresh token
                    // that is not itself an auth/refresh call, which prevents a refresh from
                    // recursing; concurrent 401s share one refresh inside IoTAuthHandler.
                    auth.refreshToken(new GetTokenCallback() {
                        @Override
                        public void onSuccess(String accessToken) {
                            // The resend rebuilds the call and so picks up the new stored access
                            // token; retry false means a second 401 goes straight to onError.
                            send(request, false);
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            // A failed refresh reports the original 401 body to the request, not
                            // the refresh error.
                            request.onError(401, body);
                        }
                    });
                } else {
                    request.onError(response.code(), body);
                }
            }
        });
    }
}
