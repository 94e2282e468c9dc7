/*
 * Extends the SDK smart schedule with four fields, each under the same name in JSON and in the
 * local DAO table. The two object fields are written to the table through converter classes, while
 * the two strings are stored directly.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartSchedule;

@DaoEntity(tableName = "RogoSmartSchedule")
public class SmartScheduleEntity extends IoTSmartSchedule {

    @SerializedName("endpoint")
    @DaoField("endpoint")
    private String endpoint;

    @SerializedName("partner")
    @DaoField("partner")
    private String partner;

    /**
     * Mapped to a single table column by SmartCmdDataConverter; in JSON it nests as an object with
     * the keys smid and cmds.
     */
    @SerializedName("cmd")
    @DaoField("cmd")
    @DaoFieldConverter(SmartCmdDataConverter.class)
    private SmartCmdData cmd;

    /**
     * Stored in one column through LabelEntityConverter in the same way.
     */
    @SerializedName("extraInfo")
    @DaoField("extraInfo")
    @DaoFieldConverter(LabelEntityConverter.class)
    private LabelEntity extraInfo;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getPartner() {
        return partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    public SmartCmdData getCmd() {
        return cmd;
    }

    public void setCmd(SmartCmdData cmd) {
        this.cmd = cmd;
    }

    public LabelEntity getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(LabelEntity extraInfo) {
        this.extraInfo = extraInfo;
    }
}
