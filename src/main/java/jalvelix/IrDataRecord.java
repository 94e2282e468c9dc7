/*
 * One IR data entry for table RogoIrData, holding an ird string and the owning user id. Its key is
 * the pair of a remote uuid and an integer key, and both fields are marked primary, matching
 * DbKeyNames.IR_DATA_PK.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoPrimary;

@DaoEntity(tableName = "RogoIrData")
public class IrDataRecord {
    @SerializedName("uuid")
    @DaoField("uuid")
    @DaoPrimary
    private String uuid;

    /**
     * The second half of the composite key, so one uuid can appear in many rows, one per key
     * value.
     */
    @SerializedName("key")
    @DaoField("key")
    @DaoPrimary
    private int key;

    @DaoField("ird")
    @SerializedName("ird")
    private String ird;

    @DaoField("userId")
    @SerializedName("userId")
    private String userId;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getIrd() {
        return ird;
    }

    public void setIrd(String ird) {
        this.ird = ird;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
