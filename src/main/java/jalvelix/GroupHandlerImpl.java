/*
 * Manages groups and their device members for the host's current location by pairing cloud-session
 * calls with reads from the local AppDao store. Writes go to the cloud first; on success the group
 * is read back from the local store by uuid, so callers get whatever that store holds at that
 * moment. Type 100 marks control groups, which getAll and getGroupRooms leave out and getGroupCtls
 * selects. Member removal and group deletion run as chained asynchronous cloud calls, and binding
 * picks one of two host paths by the device's protocol value.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTGroupMember;
import rogo.iot.module.rogocore.sdk.handler.GroupHandler;

public class GroupHandlerImpl implements GroupHandler {
    private final String TAG = "GroupHandler";
    private final RogoSmartService host;

    public GroupHandlerImpl(RogoSmartService host) {
        this.host = host;
    }

    @Override
    public void createGroup(String label, String desc, RequestCallback<IoTGroup> callback) {
        // The overloads fill in type 0 and the host's current location wherever they are not
        // given.
        createGroup(label, desc, 0, host.getLocationId(), callback);
    }

    @Override
    public void createGroup(String label, String desc, String locationId, RequestCallback<IoTGroup> callback) {
        createGroup(label, desc, 0, locationId, callback);
    }

    @Override
    public void createGroup(String label, String desc, int type, RequestCallback<IoTGroup> callback) {
        createGroup(label, desc, type, host.getLocationId(), callback);
    }

    @Override
    public void createGroup(String label, String desc, int type, String locationId, RequestCallback<IoTGroup> callback) {
        GroupRecord group = new GroupRecord();
        group.setLocationId(locationId);
        group.setLabel(label);
        group.setDesc(desc);
        group.setType(type);
        host.getCloudSession().addGroup(group, new ResultCallback<GroupRecord>() {
            @Override
            public void onError(int code, String msg) {
                callback.onFailure(code, msg);
            }

            @Override
            public void onResult(GroupRecord group) {
                // The cloud reply supplies only the uuid; the IoTGroup handed back comes from the
                // local store.
                callback.onSuccess(findGroupByUuid(group.getUuid()));
            }
        });
    }

    @Override
    public void createGroupCtl(String label, RequestCallback<IoTGroup> callback) {

        // Control groups use type 100 with an empty description.
        createGroup(label, "", 100, host.getLocationId(), callback);
    }


    @Override
    public void updateGroup(String uuid, String label, String desc, RequestCallback<IoTGroup> success) {
        host.getCloudSession().updateGroup(uuid, label, desc, new ResultCallback<GroupRecord>() {
            @Override
            public void onError(int code, String msg) {
                success.onFailure(code, msg);
            }

            @Override
            public void onResult(GroupRecord record) {
                success.onSuccess(findGroupByUuid(record.getUuid()));
            }
        });
    }

    public IoTGroup findGroupByUuid(String uuid) {
        return AppDao.getDao().getItem(GroupRecord.class, IoTGroup.class, "uuid", uuid);
    }

    @Override
    public Collection<IoTGroup> getAll() {
        Collection<IoTGroup> items = AppDao.getDao().getItems(GroupRecord.class, IoTGroup.class, "locationId", host.getLocationId());
        ArrayList<IoTGroup> out = new ArrayList<>();
        // Keeps only types below 100, so control groups (type 100) are dropped.
        for (IoTGroup i : items)
            if (i.getType() < 100)
                out.add(i);
        return out;
    }


    @Override
    public Collection<IoTGroup> getGroupRooms() {
        Collection<IoTGroup> all = getAll();
        ArrayList<IoTGroup> out = new ArrayList<>();
        // Starts from getAll, so only types below 100 reach this filter.
        for (IoTGroup i : all)
            if (i.getType() != 100)
                out.add(i);
        return out;
    }

    @Override
    public Collection<IoTGroup> getGroupCtls() {
        // Composite-key lookup with values in the order type, then location.
        return AppDao.getDao().getItems(GroupRecord.class, IoTGroup.class, DbKeyNames.TYPE_LOCATION_PK, new Object[]{100, host.getLocationId()});
    }

    @Override
    public void delete(String uuid, RequestCallback<Boolean> success) {
        // A group is deleted only if it has no members or every member points at a device missing
        // from the local device table.
        Collection<IoTGroupMember> objects = AppDao.getDao().getItems(GroupMemberRecord.class, IoTGroupMember.class, "groupId", uuid);
        if (objects.isEmpty()) {
            host.getCloudSession().deleteGroup(uuid, new ResultCallback<GroupRecord>() {
                @Override
                public void onError(int code, String msg) {
                    success.onFailure(code, msg);
                }

                @Override
                public void onResult(GroupRecord groupRecord) {
                    success.onSuccess(true);
                }
            });
        } else {
            // Turns false once any member's device still exists; for example, members A (device
            // gone) and B (device present) give false, so the request fails at once without any
            // cloud call.
            boolean onlyStaleMembers = true;
            ArrayList<IoTGroupMember> list = new ArrayList<>();
            for (IoTGroupMember i : objects) {
                IoTDevice device = AppDao.getDao().getItem(DeviceRecord.class, IoTDevice.class, "uuid", i.getDeviceId());
                onlyStaleMembers = onlyStaleMembers && device == null;
                list.add(i);
            }
            if (onlyStaleMembers)
                removeMembersFrom(0, list, ok -> {
                    if (ok) {
                        host.getCloudSession().deleteGroup(uuid, new DeleteGroupCallback(this, success));
                    } else {
                        success.onFailure(-99, "the group still has device(s)");
                    }
                });
            else
                success.onFailure(-99, "the group still has device(s)");
        }
    }


    @Override
    public void unboundGroupCtlMember(String groupId, String deviceId, SuccessStatus success) {

        DeviceRecord rogoDevice = AppDao.getDao().getItem(DeviceRecord.class, "uuid", deviceId);
        GroupRecord rogoGroup = AppDao.getDao().getItem(GroupRecord.class, "uuid", groupId);
        if (rogoDevice != null && rogoGroup != null) {
            // The host's boolean outcome is passed straight through to the caller.
            host.unbindGroupMember(rogoDevice, rogoGroup, ok -> {
                if (ok) {
                    success.onStatus(true);
                } else {
                    success.onStatus(false);
                }
            });
        } else {

            ILogR.D(TAG, "unboundGroupCtlMember failure by reason", "rogoDevice == null", rogoDevice == null, "rogoGroup == null", rogoGroup == null);
            success.onStatus( false);
        }
    }


    @Override
    public IoTGroupMember getGroupCtlMember(String id) {
        return AppDao.getDao().getItem(GroupMemberRecord.class, IoTGroupMember.class, "uuid", id);
    }

    @Override
    public IoTGroupMember getGroupCtlMember(String id, String devId) {
        // The key array is {devId, id}; bindGroupCtlMember passes the device id as id and the
        // group id as devId, which gives {groupId, deviceId}, the same order that
        // removeMembersFrom uses.
        return AppDao.getDao().getItem(GroupMemberRecord.class, IoTGroupMember.class, DbKeyNames.GROUP_DEVICE_PK, new Object[]{devId, id});
    }

    @Override
    public Collection<IoTGroupMember> getGroupCtlMembersByDevice(String deviceId) {
        return AppDao.getDao().getItems(GroupMemberRecord.class, IoTGroupMember.class, "deviceId", deviceId);
    }

    @Override
    public Collection<IoTGroupMember> getGroupCtlMembers(String groupId) {
        return AppDao.getDao().getItems(GroupMemberRecord.class, IoTGroupMember.class, "groupId", groupId);
    }

    @Override
    public void bindGroupCtlMember(String groupId, String deviceId, int[] endpointIds, RequestCallback<IoTGroupMember> success) {
        DeviceRecord rogoDevice = AppDao.getDao().getItem(DeviceRecord.class, "uuid", deviceId);


        GroupRecord rogoGroup = AppDao.getDao().getItem(GroupRecord.class, "uuid", groupId);

        if (rogoDevice != null && rogoGroup != null) {
            // Devices with protocol value 239, 0xF1 or 0xF0 bind through bindGroupMembers; any
            // other value goes through bindGroupCtlMember.
            if (rogoDevice.getProtocolCtl() == 239 || rogoDevice.getProtocolCtl() == 0x00f1
                    || rogoDevice.getProtocolCtl() == 0x00f0) {
                host.bindGroupMembers(rogoGroup, rogoDevice, endpointIds, ok -> {
                    ILogR.D("bindGroupCtlMember ", "service.updateGroupMember ", ok, rogoDevice.getLabel(), Arrays.toString(endpointIds), rogoGroup.getLabel());
                    if (ok) {
                        // After a successful bind, the member is read back from the local store by
                        // group and device.
                        IoTGroupMember member = getGroupCtlMember(deviceId, groupId);
                        success.onSuccess(member);
                    } else {
                        success.onFailure(-1, "failure by reason unknown");
                    }
                });
            } else {
                host.bindGroupCtlMember(rogoDevice, endpointIds, rogoGroup, ok -> {
                    ILogR.D("bindGroupCtlMember ", "service.bindGroupMember ", ok, rogoDevice.getLabel(), Arrays.toString(endpointIds), rogoGroup.getLabel());
                    if (ok) {
                        IoTGroupMember member = getGroupCtlMember(deviceId, groupId);
                        success.onSuccess(member);
                    } else {
                        success.onFailure(-1, "failure by reason unknown");
                    }
                });
            }
        } else {

            ILogR.D(TAG, "unboundGroupCtlMember failure by reason", "rogoDevice == null", rogoDevice == null, "rogoGroup == null", rogoGroup == null);
            // Reports -1 without contacting the host when either the device or the group is
            // missing locally.
            success.onFailure(-1, "not found group or device in database");
        }


    }


    /**
     * Deletes members in list order, one cloud call at a time, starting at index i; each success
     * recurses with i + 1 from inside the callback. Example with two members: i = 0 deletes the
     * first, i = 1 deletes the second, and i = 2 reaches the size and reports true. The first
     * error reports false and stops, leaving earlier deletions in place. An empty list reports
     * true at once.
     */
    public void removeMembersFrom(final int i, final ArrayList<IoTGroupMember> members, SuccessStatus status) {
        if (i >= members.size()) {
            ILogR.D(TAG, "removeLinkedDevice: success ");
            status.onStatus(true);
            return;
        }
        IoTGroupMember member = members.get(i);
        // The stored GroupMemberRecord is looked up by {groupId, deviceId} so the cloud call
        // receives the record type rather than the IoTGroupMember view.
        GroupMemberRecord item = AppDao.getDao().getItem(GroupMemberRecord.class, DbKeyNames.GROUP_DEVICE_PK, new Object[]{member.getGroupId(), member.getDeviceId()});
        host.getCloudSession().deleteGroupMember(item, new ResultCallback<GroupMemberRecord>() {
            @Override
            public void onResult(GroupMemberRecord record) {
                removeMembersFrom(i + 1, members, status);
            }

            @Override
            public void onError(int code, String msg) {
                status.onStatus(false);
            }
        });
    }

    @Override
    public Collection<IoTGroup> getCtlGroupByDevice(String deviceId) {
        Collection<IoTGroupMember> groupCtlMembersByDevice = this.getGroupCtlMembersByDevice(deviceId);

        Collection<IoTGroup> ret = new ArrayList<>();
        if (groupCtlMembersByDevice != null) {
            for (IoTGroupMember member : groupCtlMembersByDevice) {
                IoTGroup group = this.findGroupByUuid(member.getGroupId());
                // Members whose group is not in the local store are skipped, so the result can be
                // shorter than the member list.
                if (group != null)
                    ret.add(group);
            }
        }
        return ret;
    }

    @Override
    public IoTGroup get(String groupId) {
        return findGroupByUuid(groupId);
    }

}
