/*
 * Group-to-device membership stored as an IoTGroupMember row in table RogoGroupMember, version 2;
 * the two-argument constructor takes the group id first, then the device id.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.rogocore.sdk.entity.IoTGroupMember;

@DaoEntity(tableName = "RogoGroupMember", version = 2)
public class GroupMemberRecord extends IoTGroupMember {
    public GroupMemberRecord() {

    }

    public GroupMemberRecord(String groupId, String deviceId) {
        super(groupId, deviceId);
    }
}
