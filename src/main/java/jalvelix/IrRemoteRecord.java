/*
 * IR remote row for table RogoIrRemote, adding a uuid primary key and an owner user id to
 * IoTIrRemote. The ircs string has a JSON name but is marked @DaoIgnore for the table.
 * getRemoteKey returns the uuid, which links a remote to its IrDataRecord rows.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoIgnore;
import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;

@DaoEntity(tableName = "RogoIrRemote")
public class IrRemoteRecord extends IoTIrRemote {
    /**
     * Declared here as the primary key; getRemoteKey returns this same value.
     */
    @SerializedName("uuid")
    @DaoField("uuid")
    @DaoPrimary
    private String uuid;

    @SerializedName("ircs")
    @DaoIgnore
    private String ircs;

    @SerializedName("userId")
    @DaoField("userId")
    private String userId;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /** A remote's IR data records are stored under its uuid. */
    public String getRemoteKey() {
        return uuid;
    }

    public String getIrcs() {
        return ircs;
    }

    public void setIrcs(String ircs) {
        this.ircs = ircs;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
