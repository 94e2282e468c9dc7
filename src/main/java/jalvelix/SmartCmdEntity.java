/*
 * Extends the SDK smart command with a string array, stored in the local DAO table and in JSON
 * under the key extra; the table is declared at version 2.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartCmd;

@DaoEntity(tableName = "RogoSmartCmd", version = 2)
public class SmartCmdEntity extends IoTSmartCmd {

    /**
     * Null until set; the getter returns the held array itself.
     */
    @SerializedName("extra")
    @DaoField("extra")
    private String[] extras;

    public String[] getExtras() {
        return extras;
    }

    public void setExtras(String[] extras) {
        this.extras = extras;
    }
}
