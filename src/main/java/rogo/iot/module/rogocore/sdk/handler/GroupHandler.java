package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTGroupMember;

/**
 * Rooms and group controllers are both IoTGroup. The createGroup overloads split by the third
 * argument's type. createGroup(n, "a", "b", cb) takes bizElement and iconName, while
 * createGroup(n, "a", 5, cb) takes widgetType and productId.
 */
public interface GroupHandler extends BaseItemHandler<IoTGroup> {

    /**
     * Retrieve list of rooms as group
     */
    Collection<IoTGroup> getGroupRooms();

    /**
     * Retrieve list of group controllers
     */
    Collection<IoTGroup> getGroupCtls();

    /**
     * Create group room
     *
     * @param name     the group name
     * @param iconName the group icon
     * @param callback the callback have result group was created
     */
    void createGroup(String name, String iconName, RequestCallback<IoTGroup> callback);

    /**
     * Create group room
     *
     * @param name       the group name
     * @param bizElement the group bussiness element
     * @param iconName   the group icon
     * @param callback   the callback have result group was created
     */
    void createGroup(String name, String bizElement, String iconName, RequestCallback<IoTGroup> callback);

    /**
     * Create group room
     *
     * @param name        the group name
     * @param widgetType  the group type
     * @param productId the group bussiness element
     * @param callback    the callback have result group was created
     */
    void createGroup(String name, String widgetType, int productId, RequestCallback<IoTGroup> callback);

    /**
     * Create group room
     *
     * @param name        the group name
     * @param widgetType  the group type
     * @param productId the group bussiness element
     * @param fieldValue  the field value
     * @param callback    the callback have result group was created
     */
    void createGroup(String name, String widgetType, int productId, String fieldValue, RequestCallback<IoTGroup> callback);

    /**
     * Create group controller (work as RF)
     *
     * @param name     the new group controller name
     * @param callback the callback have result when group controller was created
     */
    void createGroupCtl(String name, RequestCallback<IoTGroup> callback);

    /**
     * Update a group, can change group name and group icon
     *
     * @param groupId    the group id
     * @param name       the group name
     * @param iconName   the group icon
     * @param callback   the callback have result group was updated successful
     */
    void updateGroup(String groupId, String name, String iconName, RequestCallback<IoTGroup> callback);

    /**
     * Retrieve a group controller member by member ID
     *
     * @param memberId the member ID
     * @return member instance stored locally or null if not had record
     */
    IoTGroupMember getGroupCtlMember(String memberId);

    /**
     * Retrieve a group controller member bound a group ctl
     *
     * @param deviceId  the device id
     * @param controlId the controller id
     * @return member instance stored locally or null if not had record
     */
    IoTGroupMember getGroupCtlMember(String deviceId, String controlId);

    /**
     * Retrieve a collection groups was bound after a group
     *
     * @param deviceId the device id
     * @return Set group instances of bound group
     */
    Collection<IoTGroupMember> getGroupCtlMembersByDevice(String deviceId);

    /**
     * Retrieve collection of members bound group controller
     *
     * @param groupId the group controller id
     * @return Set member instances of bound group
     */
    Collection<IoTGroupMember> getGroupCtlMembers(String groupId);

    /**
     * Bind a device to a group controller, in this case, a member object can returned for subsequent request or local processing
     *
     * @param groupId    the group controller id
     * @param deviceId   the device id
     * @param elementIds the array a elements want to bind
     * @param callback   the callback have result bound info
     */
    void bindGroupCtlMember(String groupId, String deviceId, int[] elementIds, RequestCallback<IoTGroupMember> callback);

    /**
     * Unbound a group controller device, the next step after is the local group
     *
     * @param groupId  the group controller id
     * @param deviceId the device is bound in this group
     * @param callback the callback have result unbound member
     */
    void unboundGroupCtlMember(String groupId, String deviceId, SuccessStatus callback);

    /**
     * Retrieve group controllers belonging to a device host
     *
     * @param deviceHostGatewayId the device host id
     */

    Collection<IoTGroup> getCtlGroupByDevice(String deviceHostGatewayId);
}
