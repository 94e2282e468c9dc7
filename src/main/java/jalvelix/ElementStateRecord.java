/*
 * Element state row for table RogoElementState, built on IoTElmStateBlock. It is keyed by the
 * element id eid and tagged with a location id. The table is declared as version 4 with
 * allowUpdate set to false.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.utils.ByteUtil;

@DaoEntity(tableName = "RogoElementState", version = 4, allowUpdate = false)
public class ElementStateRecord extends IoTElmStateBlock {
    @SerializedName("eid")
    @DaoField("eid")
    @DaoPrimary
    private int eid;

    @SerializedName("locId")
    @DaoField("locId")
    private String locId;

    public ElementStateRecord() {

    }

    /**
     * The state id passed to the parent is the short hex of eid followed by the short hex of elm,
     * joined into one string.
     */
    public ElementStateRecord(int eid, int elm, int type) {
        super(ByteUtil.getShortHex(eid) + ByteUtil.getShortHex(elm), elm, type);
        this.eid = eid;
    }

    /**
     * Sets eid, then takes sid, elm, type and the states object from the given block through the
     * setters; locId is left as it was.
     */
    public void restoreFromBlock(int eid, IoTElmStateBlock block) {
        this.eid = eid;
        this.setSid(block.getSid());
        this.setElm(block.getElm());
        this.setType(block.getType());
        this.setStates(block.getStates());
    }

    public int getEid() {
        return eid;
    }

    public void setEid(int eid) {
        this.eid = eid;
    }

    public String getLocId() {
        return locId;
    }

    public void setLocId(String locId) {
        this.locId = locId;
    }
}
