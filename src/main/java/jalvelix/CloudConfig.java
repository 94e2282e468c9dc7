/*
 * Gson-mapped cloud settings: user and partner ids, an auth API key, an HTTPS certificate string,
 * a product version and an array of CloudServerConfig entries read from mqttHosts. Every accessor
 * passes values straight through, so any key missing from the JSON leaves its field null.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

public class CloudConfig {

    @SerializedName("userId")
    private String userId;

    @SerializedName("authApiKey")
    private String authApiKey;

    @SerializedName("partnerId")
    private String partnerId;

    @SerializedName("httpsCert")
    private String httpsCert;

    /**
     * Kept as a plain array; the getter hands back this same array, so callers share it and can
     * change its entries.
     */
    @SerializedName("mqttHosts")
    private CloudServerConfig[] mqttHosts;

    @SerializedName("productVersion")
    private String productVersion;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAuthApiKey() {
        return authApiKey;
    }

    public void setAuthApiKey(String authApiKey) {
        this.authApiKey = authApiKey;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getHttpsCert() { return httpsCert;
    }

    public void setHttpsCert(String httpsCert) {this.httpsCert = httpsCert;}

    public CloudServerConfig[] getMqttHosts() {
        return mqttHosts;
    }

    public void setMqttHosts(CloudServerConfig[] mqttHosts) {
        this.mqttHosts = mqttHosts;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }
}
