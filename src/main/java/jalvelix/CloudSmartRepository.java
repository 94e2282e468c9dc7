/*
 * Mirrors smart and smart-command records between the cloud API and the local AppDao store. Each
 * mutating method sends a request through callApiWithParams and, on success, writes a SyncInfo row
 * with the entity's uuid, a fixed kind number and its updatedAt. It then writes or removes the
 * entity, invokes the caller's callback and finally raises an IoTEventNotify event. Fetch methods
 * use callApi and only cache the returned row, while the sync methods replace a whole local table
 * with the cloud list. Smarts use kind number 11 and smart commands use 13, and deletions remove
 * SyncInfo by the same uuid and number pair.
 */
package jalvelix;

import java.util.ArrayList;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;

/**
 * fuction of cloud db for smart module
 *
 * This repository class handle all smart and smart command synchronization from cloud.
 */
public abstract class CloudSmartRepository extends CloudDbLocations {
    /**
     * Log tag passed to the debug lines of deleteSmart, updateSmartCmd and removeSmartCmd.
     */
    private final String smartTag = "CloudDbSmart";

    /**
     * smart part - smart info
     */
    public void addSmart(SmartEntity smartEntity, final ResultCallback<SmartEntity> resultCallback){
        // The request body is the JSON of the whole argument, but what is stored afterwards is the
        // entity from the response, so local values follow the server, not the argument.
        callApiWithParams(new SmartAddRequest(getJsonHelper().toJson(smartEntity)) {
            @Override
            protected void handleResult(SmartEntity smartEntity) {
                // The SyncInfo row and the entity are written before the callback and the event,
                // so anything reacting to ESMC already finds both in the local store.
                AppDao.getDao().insertOrReplace(new SyncInfo(smartEntity.getUuid(), 11, smartEntity.getUpdatedAt()));
                AppDao.getDao().insertOrReplace(smartEntity);
                // resultCallback is dereferenced without a null check, so callers must pass one;
                // the same holds for every method here except deleteSmart.
                resultCallback.onResult(smartEntity);
                onEvent(IoTEventNotify.ESMC, smartEntity.getUuid());
            }

            @Override
            public void onError(int code, String message) {
                resultCallback.onError(code, message);
            }
        }, true);
    }

    public void renameSmart(String smartId, String label, final ResultCallback<SmartEntity> resultCallback){
        // Only uuid and label are set on this request object; the local copy is later replaced by
        // the full entity the server returns, not by this partial one.
        SmartEntity inSmart = new SmartEntity();
        inSmart.setUuid(smartId);
        inSmart.setLabel(label);

        callApiWithParams(new SmartUpdateRequest(getJsonHelper().toJson(inSmart)) {
            @Override
            protected void handleResult(SmartEntity smartEntity) {
                AppDao.getDao().insertOrReplace(new SyncInfo(smartEntity.getUuid(), 11, smartEntity.getUpdatedAt()));
                AppDao.getDao().insertOrReplace(smartEntity);
                resultCallback.onResult(smartEntity);
                onEvent(IoTEventNotify.ESMU, smartEntity.getUuid());
            }

            @Override
            public void onError(int code, String message) {
                resultCallback.onError(code, message);
            }
        }, true);
    }

    /**
     * The callback may be null here, since both the success and the error path check it before
     * use.
     */
    public void deleteSmart(final SmartEntity smartEntity, final ResultCallback<SmartEntity> callback){
        callApiWithParams(new SmartDeleteRequest(smartEntity.getUuid()) {
            @Override
            public void onResult(String result) {
                ILogR.D(smartTag, "deleteSmart", smartEntity.getUuid(), smartEntity.getUpdatedAt());

                // Removes the sync record by its composite key of uuid and 11, the same pair
                // written by addSmart and renameSmart.
                AppDao.getDao().removeItem(SyncInfo.class, DbKeyNames.ENTITY_PK, new Object[]{smartEntity.getUuid(), 11});
                AppDao.getDao().removeItem(smartEntity);
                // Dependent rows go with the smart, matched by field: commands and triggers by
                // smartId, schedules by ownerId.
                AppDao.getDao().removeItem(SmartCmdEntity.class, "smartId", smartEntity.getUuid());
                AppDao.getDao().removeItem(SmartTriggerEntity.class, "smartId", smartEntity.getUuid());
                AppDao.getDao().removeItem(SmartScheduleEntity.class, "ownerId", smartEntity.getUuid());
                if(callback != null){
                    callback.onResult(smartEntity);
                }
                // The event fires after all local removals, whether or not a callback was given.
                onEvent(IoTEventNotify.ESMD, smartEntity.getUuid());
            }

            @Override
            public void onError(int code, String message) {
                if(callback != null){
                    callback.onError(code, message);
                }
            }
        }, true);
    }

    public void fetchSmart(String smartId, final ResultCallback<SmartEntity> callback){
        callApi(new SmartGetRequest(smartId){

            @Override
            protected void handleResult(SmartEntity smartEntity) {
                // Unlike add and rename, fetching caches the entity without a SyncInfo row and
                // raises no event.
                AppDao.getDao().insertOrReplace(smartEntity);
                callback.onResult(smartEntity);
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    public void syncAllSmarts(final SuccessStatusCallback callback){
        callApi(new SmartListRequest() {
            @Override
            protected void handleResult(ArrayList<SmartEntity> smartEntities) {
                // The table is cleared before inserting, so smarts absent from the cloud list
                // disappear locally; an empty list leaves the table empty. SyncInfo rows are left
                // as they are.
                AppDao.getDao().clearDb(SmartEntity.class);

                for(SmartEntity smartEntity : smartEntities){
                    AppDao.getDao().insertOrReplace(smartEntity);
                }
                // Success is reported once, after all inserts, with no per-item event.
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    public void fetchSmartList(String groupId, final ResultCallback<SmartEntity> callback){
        callApi(new SmartListByGroupRequest(groupId) {
            @Override
            protected void handleResult(ArrayList<SmartEntity> smartEntities) {

            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    /**
     * smart part - smart command
     */
    public void addSmartCmd(final SmartCmdEntity smartCmd, final ResultCallback<SmartCmdEntity> callback){
        callApiWithParams(new SmartCmdAddRequest(getJsonHelper().toJson(smartCmd)) {
            @Override
            protected void handleResult(SmartCmdEntity smartCmdEntity) {
                // Smart commands use kind number 13 in their sync record; removeSmartCmd deletes
                // by the same uuid and 13 pair.
                AppDao.getDao().insertOrReplace(new SyncInfo(smartCmdEntity.getUuid(), 13, smartCmdEntity.getUpdatedAt()));
                AppDao.getDao().insertOrReplace(smartCmdEntity);
                callback.onResult(smartCmdEntity);
                onEvent(IoTEventNotify.ESMCC, smartCmdEntity.getUuid());
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        }, true);
    }

    public void updateSmartCmd(SmartCmdEntity inUpdatedSmartCmd, final ResultCallback<SmartCmdEntity> callback){
        // The whole argument is sent as JSON, and the local copy is replaced by the command the
        // server returns.
        callApiWithParams(new UpdateSmartCommandRequest(getJsonHelper().toJson(inUpdatedSmartCmd)) {
            @Override
            protected void handleResult(SmartCmdEntity smartCmdEntity) {
                ILogR.D(smartTag, "updateSmartCmd", smartCmdEntity.getUuid(), smartCmdEntity.getUpdatedAt());
                AppDao.getDao().insertOrReplace(new SyncInfo(smartCmdEntity.getUuid(), 13, smartCmdEntity.getUpdatedAt()));
                AppDao.getDao().insertOrReplace(smartCmdEntity);
                callback.onResult(smartCmdEntity);
                onEvent(IoTEventNotify.ESMCU, smartCmdEntity.getUuid());
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        }, true);
    }

    public void removeSmartCmd(final SmartCmdEntity smartCmdEntity, final ResultCallback<SmartCmdEntity> callback){
        callApiWithParams(new SmartCmdDeleteRequest(smartCmdEntity.getUuid()) {
            @Override
            public void onResult(String result) {
                ILogR.D(smartTag, "removeSmartCmd", smartCmdEntity.getUuid(), smartCmdEntity.getUpdatedAt());
                // Unlike deleteSmart, only the sync record and the command row are removed;
                // nothing else is cleared along with it.
                AppDao.getDao().removeItem(SyncInfo.class, DbKeyNames.ENTITY_PK, new Object[]{smartCmdEntity.getUuid(), 13});
                AppDao.getDao().removeItem(smartCmdEntity);
                ILogR.D(smartTag, "removeSmartCmdSuccess", smartCmdEntity.getUuid(), smartCmdEntity.getUpdatedAt());

                callback.onResult(smartCmdEntity);
                onEvent(IoTEventNotify.ESMCD, smartCmdEntity.getUuid());
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        }, true);
    }

    public void fetchSmartCmd(String cmdId, final ResultCallback<SmartCmdEntity> callback) {
        callApi(new SmartCmdGetRequest(cmdId){

            @Override
            protected void handleResult(SmartCmdEntity smartCmdEntity) {
                // Caches the fetched command without a SyncInfo row or event, as fetchSmart does.
                AppDao.getDao().insertOrReplace(smartCmdEntity);
                callback.onResult(smartCmdEntity);
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    public void syncSmartCmds(final SuccessStatusCallback callback){
        callApi(new GetSmartCommandsRequest() {
            @Override
            protected void handleResult(ArrayList<SmartCmdEntity> smartCmdEntities) {
                // Same replace-all pattern as syncAllSmarts: clear, reinsert each returned
                // command, then report success.
                AppDao.getDao().clearDb(SmartCmdEntity.class);

                for(SmartCmdEntity smartCmdEntity : smartCmdEntities){
                    AppDao.getDao().insertOrReplace(smartCmdEntity);
                }

                callback.onSuccess();
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }
}
