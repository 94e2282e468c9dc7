/*
 * Gson-mapped SDK settings: an app SDK version string, a partner id and a list of ApiEndpoint
 * entries. The list getter returns the stored ArrayList itself, and a missing apiEndpoints key
 * leaves it null.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SdkConfig {
    @SerializedName("appSdkVer")
    private String appSdkVer;

    @SerializedName("partnerId")
    private String partnerId;

    @SerializedName("apiEndpoints")
    private ArrayList<ApiEndpoint> apiEndpoints;

    public String getAppSdkVer() {
        return appSdkVer;
    }

    public void setAppSdkVer(String appSdkVer) {
        this.appSdkVer = appSdkVer;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public ArrayList<ApiEndpoint> getApiEndpoints() {
        return apiEndpoints;
    }

    public void setApiEndpoints(ArrayList<ApiEndpoint> apiEndpoints) {
        this.apiEndpoints = apiEndpoints;
    }
}
