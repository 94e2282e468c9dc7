/*
 * Extends the SDK smart type with an integer smart id, stored in the local DAO table and in JSON
 * under the key smid, the same key SmartCmdData uses for its smart id.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmart;

@DaoEntity(tableName = "RogoSmart")
public class SmartEntity extends IoTSmart {

    @SerializedName("smid")
    @DaoField("smid")
    private int smartId;

    public int getSmartId() {
        return smartId;
    }

    public void setSmartId(int smartId) {
        this.smartId = smartId;
    }
}
