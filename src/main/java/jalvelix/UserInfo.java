/*
 * Gson-mapped user record extending IoTBaseEntity: a user id, uuid, code, user mode, endpoint, an
 * int utc value, a sync id, and a map of ExtraInfoItem entries keyed by string. It has no logic,
 * and its getters return the stored references.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import rogo.iot.module.platform.entity.IoTBaseEntity;

public class UserInfo extends IoTBaseEntity {

    @SerializedName("userId")
    private String userId;

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("code")
    private String code;

    /**
     * Int fields default to 0 when the JSON omits them, so a missing value can't be told apart
     * from 0.
     */
    @SerializedName("userMode")
    private int userMode;

    @SerializedName("endpoint")
    private String endpoint;

    @SerializedName("utc")
    private int utc;

    /**
     * Gson builds a HashMap whose ExtraInfoItem values read their own keys, such as grps, from
     * that class's annotations. The field is null when extraInfo is absent.
     */
    @SerializedName("extraInfo")
    private HashMap<String, ExtraInfoItem> extraInfo;

    @SerializedName("syncId")
    private String syncId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getUserMode() {
        return userMode;
    }

    public void setUserMode(int userMode) {
        this.userMode = userMode;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public int getUtc() {
        return utc;
    }

    public void setUtc(int utc) {
        this.utc = utc;
    }

    /**
     * Returns the live map, so a caller's edits change this record.
     */
    public HashMap<String, ExtraInfoItem> getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(HashMap<String, ExtraInfoItem> extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }
}
