/*
 * Stored and Gson-mapped sync record for one entity, identified by an entity id and an entity kind
 * number. It also holds the updatedAt string and a separate timeSync value. getEntityClass maps
 * the kind number to a record class, and the two isUpdatedAtDifferent overloads decide whether two
 * updatedAt values count as changed while tolerating a small gap.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.utils.TimeUtil;

@DaoEntity(tableName = "SyncInfo", version = 4)
public class SyncInfo {

    @SerializedName("entityId")
    @DaoField("entityId")
    @DaoPrimary
    private String entityId;

    @SerializedName("entity")
    @DaoField("entity")
    @DaoPrimary
    private int entity;

    @SerializedName("updatedAt")
    @DaoField("updatedAt")
    private String updatedAt;

    /**
     * None of the constructors sets this field, so it stays 0 until setTimeSync is called.
     */
    @SerializedName("timeSync")
    @DaoField("timeSync")
    private long timeSync;

    public SyncInfo() {
    }

    public SyncInfo(String entityId, int entity) {
        this.entityId = entityId;
        this.entity = entity;
    }

    public SyncInfo(String entityId, int entity, String updatedAt) {
        this.entityId = entityId;
        this.entity = entity;
        this.updatedAt = updatedAt;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public int getEntity() {
        return entity;
    }

    public void setEntity(int entity) {
        this.entity = entity;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getTimeSync() {
        return timeSync;
    }

    public void setTimeSync(long timeSync) {
        this.timeSync = timeSync;
    }

    //return true if the two updatedAt times differ by more than 2000
    public boolean isUpdatedAtDifferent(SyncInfo syncInfo) {
        // Both strings are converted by TimeUtil.getUnixTime and compared in its units: values
        // 1500 apart count as equal and values 2500 apart as different. A null syncInfo throws
        // NullPointerException before any conversion.
        long time1 = TimeUtil.getUnixTime(updatedAt);
        long time2 = TimeUtil.getUnixTime(syncInfo.getUpdatedAt());
        long diff = Math.abs(time1 - time2);
        return diff > 2000L;
    }

    //return true if the two updatedAt times differ by more than 2000
    public boolean isUpdatedAtDifferent(String updatedAtToCompare) {
        // Same tolerance as the overload above, applied to a raw string instead of another
        // SyncInfo.
        long time1 = TimeUtil.getUnixTime(updatedAt);
        long time2 = TimeUtil.getUnixTime(updatedAtToCompare);
        long diff = Math.abs(time1 - time2);
        return diff > 2000L;
    }

    /**
     * Kinds not listed in the switch, such as 4, 6 or 7, leave clz null, so callers receive null
     * for them.
     */
    public Class getEntityClass() {
        Class clz = null;
        // For example, entity 5 returns LocationRecord.class and entity 20 returns
        // GroupMemberRecord.class.
        switch (entity) {
            case 1:
                clz = DeviceRecord.class;
                break;
            case 2:
                clz = GroupRecord.class;
                break;
            case 3:
                clz = LinkingRecord.class;
                break;
            case 5:
                clz = LocationRecord.class;
                break;
            case 8:
                clz = SmartCmdEntity.class;
                break;
            case 9:
                clz = SmartTriggerEntity.class;
                break;
            case 11:
                clz = SmartEntity.class;
                break;
            case 12:
                clz = SmartScheduleEntity.class;
                break;
            case 13:
                clz = IrRemoteRecord.class;
                break;
            case 20:
                clz = GroupMemberRecord.class;
                break;
        }
        return clz;
    }
}
