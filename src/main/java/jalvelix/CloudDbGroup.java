/*
 * Group operations against the cloud API that mirror each successful result into AppDao and keep
 * the group state cache in step. The add, delete and update calls fire EGC, EGD or EGU events.
 * Group SyncInfo rows use type code 2.
 */
package jalvelix;

import java.util.ArrayList;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;

public abstract class CloudDbGroup extends CloudDbDevice {

    private final String TAG = "CloudDbGroup";

    public void addGroup(final GroupRecord group, final ResultCallback<GroupRecord> callback) {
        callApiWithParams(new ApiAddGroup(getJsonHelper().toJson(group)) {
            @Override
            protected void handleResult(GroupRecord groupRecord) {
                // Type code 2 marks group rows; deleteGroup removes the same (uuid, 2) pair.
                AppDao.getDao().insertOrReplace(new SyncInfo(groupRecord.getUuid(), 2, groupRecord.getUpdatedAt()));

                AppDao.cacheGroupState(groupRecord);

                AppDao.getDao().insertOrReplace(groupRecord);

                callback.onResult(groupRecord);

                onEvent(IoTEventNotify.EGC, groupRecord.getUuid());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        }, true);
    }

    public void deleteGroup(final String uuid, final ResultCallback<GroupRecord> callback) {

        callApiWithParams(new ApiDeleteGroup(uuid) {

            // The 404 branch also runs this. The SyncInfo row is deleted even when no local group
            // existed, and the callback may then receive null.
            public void onResult(String result) {
                GroupRecord groupRecord =  AppDao.getDao().getRemoveItem(GroupRecord.class, "uuid", uuid);

                AppDao.getDao().removeItem(SyncInfo.class, DbKeyNames.ENTITY_PK, new Object[]{uuid, 2});

                if (groupRecord != null)
                    AppDao.removeGroupState(groupRecord);

                callback.onResult(groupRecord);

                onEvent(IoTEventNotify.EGD, uuid);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // A 404 means the group is already gone on the server, so local cleanup still
                // runs.
                if (errorCode == 404) {
                    onResult(null);
                }
                else
                    callback.onError(errorCode, errorMessage);
            }
        }, true);
    }

    public void updateGroup(String uuid, String label, String desc,  final ResultCallback<GroupRecord> callback) {
        final GroupRecord group = AppDao.getDao().getItem(GroupRecord.class, "uuid", uuid);
        if (group != null) {
            // Sends a partial GroupRecord of uuid, label and desc. The local copy changes only
            // after success.
            callApiWithParams(new ApiUpdateGroup(getJsonHelper().toJson(new GroupRecord(uuid, label, desc))) {

                public void onResult(String result) {
                    group.setLabel(label);

                    group.setDesc(desc);

                    group.setUpdatedAt(getCurrentUtcTime());

                    AppDao.getDao().insertOrReplace(new SyncInfo(group.getUuid(), 2, group.getUpdatedAt()));

                    AppDao.getDao().insertOrReplace(group);

                    callback.onResult(group);

                    // Passes cdev 16, one of the values checkNeedRequestSyncAssistant acts on,
                    // with the group's own uuid as the group id.
                    checkNeedRequestSyncAssistant(16, group.getLocationId(), group.getUuid());

                    onEvent(IoTEventNotify.EGU, group.getUuid());
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(errorCode, errorMessage);
                }
            }, true);
        }
        else
            callback.onError(-1, "updateGroup:error:group not exist in Db:" + uuid);
    }

    public void syncGroups(final SuccessStatusCallback callback) {

        ILogR.D("CloudDbGroup", "syncGroups");

        callApi(new ApiGetGroups() {
            @Override
            protected void handleResult(ArrayList<GroupRecord> groupRecords) {
                // Full replace: the group table is emptied and refilled from the server list, and
                // each group's state cache entry is rewritten.
                AppDao.getDao().clearDb(GroupRecord.class);
                for (GroupRecord group : groupRecords) {
                    AppDao.getDao().insertOrReplace(group);

                    AppDao.cacheGroupState(group);
                }


                callback.onSuccess();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onFailure(errorCode, errorMessage);
            }
        });

    }

    public void fetchGroup(String groupId, final ResultCallback<GroupRecord> callback) {
        callApi(new ApiGetGroup(groupId) {
            @Override
            protected void handleResult(GroupRecord groupRecord) {
                // Upserts one group without clearing others. The callback is optional on success.
                AppDao.getDao().insertOrReplace(groupRecord);
                AppDao.cacheGroupState(groupRecord);
                if (callback != null)
                    callback.onResult(groupRecord);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }
}
