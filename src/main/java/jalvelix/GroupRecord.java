/*
 * Group row for table RogoGroup, built on IoTGroup. It adds link, linkId, an element id and an
 * AccountEntity extra-info object. The plain fields share their JSON and column names, while
 * extraInfo is stored through AccountEntityConverter and is nested JSON for Gson. DeviceRecord and
 * LocationRecord carry the same link and linkId pair.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;

@DaoEntity(tableName = "RogoGroup")
public class GroupRecord extends IoTGroup {
    @SerializedName("link")
    @DaoField("link")
    private int link;

    @SerializedName("linkId")
    @DaoField("linkId")
    private String linkId;

    /**
     * An int field, so it reads 0 until it is set.
     */
    @SerializedName("elementId")
    @DaoField("elementId")
    private int elementId;

    @SerializedName("extraInfo")
    @DaoField("extraInfo")
    @DaoFieldConverter(AccountEntityConverter.class)
    private AccountEntity extraInfo;

    /**
     * Left empty so that the record can be built field by field through setters.
     */
    public GroupRecord() {

    }

    /**
     * Passes the id, name and label to IoTGroup in that order.
     */
    public GroupRecord(String groupId, String groupName, String groupLabel) {
        super(groupId, groupName, groupLabel);
    }

    public int getLink() {
        return link;
    }

    public void setLink(int link) {
        this.link = link;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public int getElementId() {
        return elementId;
    }

    public void setElementId(int elementId) {
        this.elementId = elementId;
    }

    public AccountEntity getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(AccountEntity extraInfo) {
        this.extraInfo = extraInfo;
    }
}
