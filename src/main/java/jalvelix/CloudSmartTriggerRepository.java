/*
 * Keeps smart triggers in the local AppDao store in step with the cloud, reusing the request
 * plumbing inherited from CloudSmartRepository. Add, update and remove send requests through
 * callApiWithParams and, on success, record or delete a SyncInfo row with kind number 12, store or
 * remove the trigger, call back and then raise an ESTE event. Single fetches and the full sync use
 * callApi, and syncSmartTriggers replaces the whole local trigger table with the cloud list.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Arrays;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;

/**
 * fuction of cloud db for smart trigger
 *
 * This repository class handle all smart trigger synchronization from cloud.
 */
public abstract class CloudSmartTriggerRepository extends CloudSmartRepository {
    private final String smartTriggerTag = "CloudDbSmartTrigger";

    public void addSmartTrigger(final SmartTriggerEntity smartTriggerEntity, final ResultCallback<SmartTriggerEntity> callback) {
        callApiWithParams(new AddSmartTriggerRequest(getJsonHelper().toJson(smartTriggerEntity)) {
            @Override
            protected void handleResult(SmartTriggerEntity smartTrigger) {
                // The SyncInfo uuid and updatedAt come from the argument, while the stored row,
                // the callback and the event use the trigger returned by the server.
                AppDao.getDao().insertOrReplace(new SyncInfo(smartTriggerEntity.getUuid(), 12, smartTriggerEntity.getUpdatedAt()));
                AppDao.getDao().insertOrReplace(smartTrigger);
                callback.onResult(smartTrigger);
                onEvent(IoTEventNotify.ESTEC, smartTrigger.getUuid());
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        }, true);
    }

    /**
     * update a smart trigger on cloud
     *
     * @param smartTriggerEntity  value to trigger
     * @param callback call back function.
     */
    public void updateSmartTrigger(final SmartTriggerEntity smartTriggerEntity, final ResultCallback<SmartTriggerEntity> callback){
        ILogR.D("updateSmartTrigger ", new GsonJsonUtil().toJson(smartTriggerEntity));
        callApiWithParams(new UpdateSmartTriggerRequest(getJsonHelper().toJson(smartTriggerEntity)) {
            @Override
            public void onResult(String result) {
                smartTriggerEntity.setUpdatedAt(getCurrentUtcTime());
                AppDao.getDao().insertOrReplace(new SyncInfo(smartTriggerEntity.getUuid(), 12, smartTriggerEntity.getUpdatedAt()));
                AppDao.getDao().insertOrReplace(smartTriggerEntity);
                // The callback receives the same object the caller passed in, now carrying the new
                // updatedAt.
                callback.onResult(smartTriggerEntity);

                ILogR.D("updateSmartTrigger ", result, Arrays.toString(smartTriggerEntity.getTimeCfg()));
                onEvent(IoTEventNotify.ESTEU, smartTriggerEntity.getUuid());
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        }, true);
    }

    /**
     * Only a uuid is given, so the trigger handed to the callback is read back from the local
     * store.
     */
    public void removeSmartTrigger(final String uuid, final ResultCallback<SmartTriggerEntity> callback){
        callApiWithParams(new DeleteSmartTriggerRequest(uuid) {
            @Override
            public void onResult(String result) {
                // The sync record is removed before the lookup, so it goes even when no local
                // trigger row exists.
                AppDao.getDao().removeItem(SyncInfo.class, DbKeyNames.ENTITY_PK, new Object[]{uuid, 12});
                SmartTriggerEntity smartTriggerEntity = AppDao.getDao().getItem(SmartTriggerEntity.class, "uuid", uuid);
                // When no local row is found, neither the callback nor the ESTED event fires, so
                // the caller gets no result on that path.
                if(smartTriggerEntity != null) {
                    AppDao.getDao().removeItem(smartTriggerEntity);
                    if (callback != null) {
                        callback.onResult(smartTriggerEntity);
                    }

                    onEvent(IoTEventNotify.ESTED, uuid);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }
        }, true);
    }

    public void fetchSmartTrigger(final String triggerId, final ResultCallback<SmartTriggerEntity> callback){
        callApi(new GetSmartTriggerRequest(triggerId) {
            @Override
            protected void handleResult(SmartTriggerEntity smartTriggerEntity) {
                // Caches the fetched trigger without a SyncInfo row or event.
                AppDao.getDao().insertOrReplace(smartTriggerEntity);
                callback.onResult(smartTriggerEntity);
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    public void syncSmartTriggers(final SuccessStatusCallback callback){
        callApi(new GetAllSmartTriggersRequest() {
            @Override
            protected void handleResult(ArrayList<SmartTriggerEntity> smartTriggerEntities) {

                // Clearing first means triggers missing from the cloud list vanish locally; an
                // empty list empties the table, and SyncInfo rows are untouched.
                AppDao.getDao().clearDb(SmartTriggerEntity.class);

                for(SmartTriggerEntity smartTriggerEntity : smartTriggerEntities){
                    AppDao.getDao().insertOrReplace(smartTriggerEntity);
                }
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    public void fetchSmartTriggerList(String deviceID, final SuccessStatusCallback callback){
        callApi(new GetSmartTriggersByDeviceRequest(deviceID) {
            @Override
            protected void handleResult(ArrayList<SmartTriggerEntity> smartTriggerEntities) {

            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }
}
