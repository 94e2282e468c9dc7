/*
 * Gson-mapped holder for an access-token response: the token string, its type, the lifetime read
 * from expires_in and a long timestamp. The getters and setters pass values straight through with
 * no checks.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

public class AccessToken {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("expires_in")
    private int expiresIn;

    @SerializedName("token_type")
    private String tokenType;

    /**
     * The JSON key for this field is getTime, not timestamp, so renaming the field must keep this
     * annotation for the same data to be read and written.
     */
    @SerializedName("getTime")
    private long timestamp;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
