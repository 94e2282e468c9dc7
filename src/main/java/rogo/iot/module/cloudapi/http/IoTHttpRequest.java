package rogo.iot.module.cloudapi.http;

/**
 * An HTTP request: to an absolute URL ({@link #addUrl}) or to a path under the IoT cloud's base URL ({@link #addPath}).
 * It is a POST when a body was added, else a GET. The answer comes to {@link #onResult} (2xx) or {@link #onError}
 * (the HTTP status, or -1 when the request could not be made).
 */
public abstract class IoTHttpRequest {
    private String url;
    private String path;
    private String body;
    private String bearerToken;

    public IoTHttpRequest addUrl(String url) {
        this.url = url;
        return this;
    }

    public IoTHttpRequest addPath(String path) {
        this.path = path;
        return this;
    }

    public IoTHttpRequest addPostBody(String body) {
        this.body = body;
        return this;
    }

    public IoTHttpRequest addBearerToken(String token) {
        this.bearerToken = token;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getBody() {
        return body;
    }

    public String getBearerToken() {
        return bearerToken;
    }

    public abstract void onResult(String result);

    public abstract void onError(int code, String message);
}
