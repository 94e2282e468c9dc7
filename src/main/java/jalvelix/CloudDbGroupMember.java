/*
 * Group member operations against the cloud API, keeping AppDao's member rows and their SyncInfo
 * entries, under type code 9, in step with the server. These calls fire no events and touch no
 * state cache.
 */
package jalvelix;

import java.util.ArrayList;

import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;

public abstract class CloudDbGroupMember extends CloudDbGroup {

    private final String TAG = "CloudDbGroupMember";

    public void addGroupMember(GroupMemberRecord member, ResultCallback<GroupMemberRecord> callback) {
        // Adding goes through ApiUpdateGroupMember. The row stored is the one the server returns,
        // not the caller's member.
        callApiWithParams(new ApiUpdateGroupMember(getJsonHelper().toJson(member)) {
            @Override
            protected void handleResult(GroupMemberRecord groupMemberRecord) {
                AppDao.getDao().insertOrReplace(new SyncInfo(groupMemberRecord.getUuid(), 9, groupMemberRecord.getUpdatedAt()));

                AppDao.getDao().insertOrReplace(groupMemberRecord);

                callback.onResult(groupMemberRecord);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        }, true);
    }

    public void deleteGroupMember(final GroupMemberRecord member, final ResultCallback<GroupMemberRecord> callback) {

        callApiWithParams(new ApiDeleteGroupMember(member.getUuid()) {

            public void onResult(String result) {

                // Deletes the caller's member object as given; the SyncInfo key removed next is
                // (uuid, 9).
                AppDao.getDao().removeItem(member);

                AppDao.getDao().removeItem(SyncInfo.class, DbKeyNames.ENTITY_PK, new Object[]{member.getUuid(), 9});

                callback.onResult(member);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        }, true);
    }

    public void fetchGroupMember(String memberId, ResultCallback<GroupMemberRecord> callback) {
        callApi(new ApiGetGroupMember(memberId) {
            @Override
            protected void handleResult(GroupMemberRecord groupMemberRecord) {
                // Upserts one member. The callback is optional on success.
                AppDao.getDao().insertOrReplace(groupMemberRecord);
                if (callback != null)
                    callback.onResult(groupMemberRecord);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    public void syncGroupMembers(final SuccessStatusCallback callback) {

        callApi(new ApiGetGroupMembers() {

            @Override
            protected void handleResult(ArrayList<GroupMemberRecord> groupMemberRecords) {
                // Full replace from the server list, so members absent from it are dropped
                // locally.
                AppDao.getDao().clearDb(GroupMemberRecord.class);
                for (GroupMemberRecord member : groupMemberRecords) {
                    AppDao.getDao().insertOrReplace(member);

                }
                callback.onSuccess();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onFailure(errorCode, errorMessage);
            }
        });

    }

}
