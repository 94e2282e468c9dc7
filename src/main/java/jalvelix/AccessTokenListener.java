/*
 * Callback interface through which an access token string is handed to a listener.
 */
package jalvelix;

public interface AccessTokenListener {
    void onAccessToken(String accessToken);
}
