/*
 * Gson-mapped pair of an endpoint URL and a UserEntity read from the extraInfo key, with plain
 * accessors that do no validation.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

public class ApiEndpoint {
    @SerializedName("url")
    private String url;

    @SerializedName("extraInfo")
    private UserEntity extraInfo;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public UserEntity getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(UserEntity extraInfo) {
        this.extraInfo = extraInfo;
    }
}
