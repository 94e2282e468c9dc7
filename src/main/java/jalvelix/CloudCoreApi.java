/*
 * Keeps the local database in step with the cloud and reports each outcome to the SyncListener
 * given at construction. handleEvent routes pushed change codes to per-type handlers, most of
 * which either remove the local row on a delete or refetch the item. checkSync compares cloud sync
 * info with local rows on a low-priority thread and fills the shared syncLists queue.
 * syncDataChangeFromCloud then drains that queue one entry at a time, each on a new thread,
 * through syncChangeQueue. syncAll instead stores every sync row and then syncs whole entity types
 * in a fixed order through chained callbacks.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;

import rogo.iot.module.cloudapi.IoTCloud;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.CompleteTaskCallback;
import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.entity.IoTBaseEntity;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;

public class CloudCoreApi extends CloudDbLinking {
    private final String TAG = "CloudCoreApi";
    /**
     * Epoch millis of the last checkSync that passed its gates; 0 means no check has run yet,
     * which turns the five-minute throttle off.
     */
    private long lastCheckTime = 0;
    private final SyncListener listener;
    /**
     * Holds the sync entries that are missing locally or whose cloud updatedAt differs from the
     * local copy. checkSyncCloudAndLocal clears and refills it, and syncChangeQueue removes
     * entries from its head.
     */
    LinkedList<SyncInfo> syncLists = new LinkedList<>();

    public CloudCoreApi(SyncListener syncListener) {
        this.listener = syncListener;
    }


    @Override
    protected void onDeviceRemoved(DeviceRecord device, boolean deleted) {
        listener.onDeviceRemoved(device, deleted);
    }

    /**
     * Routes by event code group, and each handler gets the entity id, the exact code and the
     * sender id. Codes not listed reach the empty default and are ignored.
     */
    public void handleEvent(EventNotifyMessage data) {
        String entityId = data.getId();
        IoTEventNotify ev = data.getEvent();

        switch (ev) {
            case EDD:
            case EDU:
            case EDC: handleDeviceEvent(entityId, ev, data.getFromId());
                break;
            case EGD:
            case EGC:
            case EGU:
                handleGroupEvent(entityId, ev, data.getFromId());
                break;
            case EMGU:
            case EMGD:
                handleMeshGroupEvent(entityId, ev, data.getFromId());
                break;
            case ELC:
            case ELU:
            case ELD:
                handleLocationEvent(entityId, ev, data.getFromId());
                break;
            case ESCD:
            case ESCC:
            case ESCU:
                handleSceneEvent(entityId, ev, data.getFromId());
                break;
            case EIRD:
            case EIRC:
            case EIRU:
                handleInfraredEvent(entityId, ev, data.getFromId());
                break;
            case ESMC:
            case ESMU:
            case ESMD: handleSmartEvent(entityId, ev, data.getFromId());
                break;
            case ESMCC:
            case ESMCU:
            case ESMCD: handleSmartCommandEvent(entityId,ev, data.getFromId());
                break;
            case ESTEC:
            case ESTEU:
            case ESTED: handleSmartTriggerEvent(entityId, ev, data.getFromId());
                break;
            // User extra info has no per-item handler. It is fetched whole and dispatched under
            // the signed-in user's id, and a failure is only logged.
            case EUXU:
                fetchUserExtraInfo(new SuccessStatusCallback() {
                    @Override
                    public void onSuccess() {
                        dispatchEvent(IoTEventNotify.EUXU, IoTCloud.getAuthHandler().getUserId(), getUserExtraInfo());
                    }

                    @Override
                    public void onFailure(int error_code, String msg) {
                        ILogR.D(TAG, "syncUserExtraData failure", error_code, msg);
                    }
                });
                break;
            case ELIEC:
            case ELIED:
            case ELIEU: handleLinkingEvent(entityId, ev, data.getFromId());
                break;
            default:
        }
    }

    /**
     * A delete removes the device row and any matching IR remote row before notifying. Every other
     * device event refetches the device through syncDevice with 0 as its second argument.
     */
    private void handleDeviceEvent(String itemId, IoTEventNotify ev, String fromId) {

        if (ev == IoTEventNotify.EDD) {
            // getRemoveItem returns the removed row; null means the device was not stored locally,
            // and then nothing is dispatched.
            DeviceRecord rItem = AppDao.getDao().getRemoveItem(DeviceRecord.class, "uuid", itemId);
            if (rItem != null) {

                removeDeviceLocal(rItem, true);
                // A device with cdev 11 or protocolCtl 10 may own an IR remote row under the same
                // uuid, which is removed only if it exists.
                if ((rItem.getCdev() == 11 || rItem.getProtocolCtl() == 10) &&
                        AppDao.getDao().getItem(IrRemoteRecord.class,"uuid", itemId) != null)
                    AppDao.getDao().removeItem(IrRemoteRecord.class, "uuid", itemId);

                dispatchEvent(ev, itemId, rItem);
            }

        } else {
            syncDevice(itemId, 0, new ResultCallback<DeviceRecord>() {
                @Override
                public void onResult(DeviceRecord item) {
                    dispatchEvent(ev, itemId, item);
                    // Only a desc of exactly six characters is passed on as a changed key; a null
                    // desc or any other length is ignored.
                    if (item.getDesc() != null && item.getDesc().length() == 6)
                        listener.onKeyChanged(item.getUuid(), item.getDesc());
                }

                @Override
                public void onError(int error_code, String msg) {
                    ILogR.E(TAG,error_code + ":checkSyncDevice:error:" + msg);
                }
            });
        }
    }

    /**
     * A delete removes the group row and its stored group state, and dispatches only when a row
     * existed. Create and update refetch the group and dispatch the fresh record, while fetch
     * errors are dropped without any notification.
     */
    private void handleGroupEvent(String itemId, IoTEventNotify ev, String fromId) {

        if (ev == IoTEventNotify.EGD) {
            GroupRecord rItem = AppDao.getDao().getRemoveItem(GroupRecord.class, "uuid", itemId);
            if (rItem != null) {
                AppDao.removeGroupState(rItem);
                dispatchEvent(ev, itemId, rItem);

            }
        } else {
            fetchGroup(itemId, new ResultCallback<GroupRecord>() {
                @Override
                public void onResult(GroupRecord item) {
                    dispatchEvent(ev, itemId, item);
                }

                @Override
                public void onError(int error_code, String msg) {
                }
            });
        }
    }

    /**
     * A delete dispatches only when a row was actually removed; every other location event
     * refetches the location and dispatches the result.
     */
    private void handleLocationEvent(String itemId, IoTEventNotify ev, String fromId) {

        if (ev == IoTEventNotify.ELD) {
            LocationRecord rItem = AppDao.getDao().getRemoveItem(LocationRecord.class, "uuid", itemId);
            if (rItem != null) {
                dispatchEvent(ev, itemId, rItem);
            }
        } else {
            ILogR.D(TAG, "handlerLocationEventMessage");
            fetchLocation(itemId, new ResultCallback<LocationRecord>() {
                @Override
                public void onResult(LocationRecord item) {
                    dispatchEvent(ev, itemId, item);
                }

                @Override
                public void onError(int error_code, String msg) {

                }
            });
        }
    }

    /**
     * Every scene code, delete included, goes through syncScene, so the listener receives whatever
     * syncScene returns under the original code.
     */
    protected void handleSceneEvent(String itemId, IoTEventNotify ev, String fromId) {
        syncScene(itemId, new ResultCallback<SmartScheduleEntity>() {
            @Override
            public void onResult(SmartScheduleEntity mRaw) {
                dispatchEvent(ev, itemId, mRaw);

            }

            @Override
            public void onError(int error_code, String msg) {

            }
        });
    }

    /**
     * Unlike device, group and location deletes, this dispatches even when no row existed, so the
     * listener can receive null data.
     */
    protected void handleMeshGroupEvent(String itemId, IoTEventNotify ev,String fromId) {
        if (ev == IoTEventNotify.EMGD) {
            dispatchEvent(ev, itemId, AppDao.getDao().getRemoveItem(GroupMemberRecord.class, "uuid", itemId));
        } else {
            fetchGroupMember(itemId, new ResultCallback<GroupMemberRecord>() {
                @Override
                public void onResult(GroupMemberRecord item) {
                    dispatchEvent(ev, itemId, item);
                }

                @Override
                public void onError(int error_code, String msg) {

                }
            });

        }
    }

    /**
     * Deleting a smart first removes its triggers and commands by smartId and its schedules by
     * ownerId, so no child row is left behind. The smart itself is then removed and dispatched,
     * null if it was not stored.
     */
    protected void handleSmartEvent(String itemId, IoTEventNotify ev,String fromId) {
        if (ev == IoTEventNotify.ESMD) {
            AppDao.getDao().removeItem(SmartTriggerEntity.class, "smartId", itemId);
            AppDao.getDao().removeItem(SmartCmdEntity.class, "smartId", itemId);
            AppDao.getDao().removeItem(SmartScheduleEntity.class, "ownerId", itemId);
            dispatchEvent(ev, itemId, AppDao.getDao().getRemoveItem(SmartEntity.class, "uuid", itemId));
        } else {
            fetchSmart(itemId, new ResultCallback<SmartEntity>() {
                @Override
                public void onResult(SmartEntity item) {
                    dispatchEvent(ev, itemId, item);
                }

                @Override
                public void onError(int error_code, String msg) {

                }
            });

        }
    }

    /**
     * A delete dispatches the removed trigger row, which may be null; create and update refetch
     * the trigger.
     */
    protected void handleSmartTriggerEvent(String itemId, IoTEventNotify ev,String fromId) {
        if (ev == IoTEventNotify.ESTED) {
            dispatchEvent(ev, itemId, AppDao.getDao().getRemoveItem(SmartTriggerEntity.class, "uuid",itemId));
        } else {
            fetchSmartTrigger(itemId, new ResultCallback<SmartTriggerEntity>() {
                @Override
                public void onResult(SmartTriggerEntity mRaw) {
                    dispatchEvent(ev, itemId, mRaw);
                }

                @Override
                public void onError(int error_code, String msg) {

                }
            });
        }
    }

    /**
     * A delete dispatches the removed command row, which may be null; create and update refetch
     * the command.
     */
    protected void handleSmartCommandEvent(String itemId, IoTEventNotify ev,String fromId) {
        if (ev == IoTEventNotify.ESMCD) {
            dispatchEvent(ev, itemId, AppDao.getDao().getRemoveItem(SmartCmdEntity.class, "uuid",itemId));
        } else {
            fetchSmartCmd(itemId, new ResultCallback<SmartCmdEntity>() {
                @Override
                public void onResult(SmartCmdEntity mRaw) {
                    dispatchEvent(ev, itemId, mRaw);

                }

                @Override
                public void onError(int error_code, String msg) {

                }
            });
        }
    }

    /**
     * Create and update resync all linkings rather than the single item and only log the outcome,
     * so no event is dispatched on that path.
     */
    protected void handleLinkingEvent(String itemId, IoTEventNotify ev,String fromId) {
        if (ev == IoTEventNotify.ELIED) {
            dispatchEvent(ev, itemId, AppDao.getDao().getRemoveItem(LinkingRecord.class, "uuid",itemId));
        } else {
            syncLinkings(new SuccessStatusCallback() {
                @Override
                public void onSuccess() {
                    ILogR.D(TAG,"Sync linking status");
                }

                @Override
                public void onFailure(int error_code, String msg) {
                    ILogR.D(TAG,"Sync linking error by ",error_code,msg);
                }
            });
        }
    }

    protected void handleInfraredEvent(String itemId, IoTEventNotify ev,String fromId) {
        if (ev == IoTEventNotify.EIRD) {
        }
    }

    /**
     * Looks up a row of the given class by uuid and returns it typed as IoTBaseEntity; a null
     * class gives null.
     */
    private IoTBaseEntity getEntity(Class classItem, String itemId) {
        if (classItem == null)
            return null;
        return AppDao.getDao().getItem(classItem, IoTBaseEntity.class, "uuid", itemId);
    }

    /**
     * When itemId is absent from jIds, removes entityItem locally and raises an event without
     * data. For entity 12 whose mixValue is 0, it also asks the cloud to remove the trigger. The
     * entity check comes before the cast, so the cast is reached only for type 12.
     */
    private void removeEntityItemIfNeeded(HashSet<String> jIds, String itemId, int entity, Object entityItem, IoTEventNotify ev) {
        if (!jIds.contains(itemId)) {  // not contained on received list
            AppDao.getDao().removeItem(entityItem);
            onEvent(ev, itemId);

            if (entity == 12 && (entityItem != null) && ((SmartTriggerEntity) entityItem).getMixValue() == 0)
                removeSmartTrigger(itemId, new ResultCallback<SmartTriggerEntity>() {
                    @Override
                    public void onResult(SmartTriggerEntity mRaw) {
                        ILogR.D(TAG, "removeEntityItemIfNeeded:removeSmartTrigger:success");
                    }

                    @Override
                    public void onError(int error_code, String msg) {
                        ILogR.D(TAG, "removeEntityItemIfNeeded:removeSmartTrigger:failure", error_code, msg);
                    }
                });
        }

    }

    /**
     * Models are refetched only when something changed. Success is reported at once when the
     * stored sync_model_time equals the cloud product version and the stored model_version equals
     * the annotation version. A mismatch in either, or no stored time, runs syncProductModels.
     */
    public void syncModels(final SuccessStatusCallback callback) {
        // This is the schema version declared in ProductModelEntity's DaoEntity annotation; the
        // stored default of -1 below means no model sync has been recorded.
        final int version = ProductModelEntity.class.getAnnotation(DaoEntity.class).version();
        final int app_version = AppPref.getPrefUtil().getInt("model_version", -1);
        final String sync_model_time = AppPref.getPrefUtil().getString("sync_model_time", null);

        // App info is resynced first because the cloud config carries the product version being
        // compared, and that config is also stored through AppDao.setConfig.
        IoTCloud.getAuthHandler().syncAppInfo(success -> {
            if (success) {
                CloudConfig cloudConfig = (CloudConfig) IoTCloud.getAuthHandler().getAppInfo(CloudConfig.class);
                AppDao.setConfig(cloudConfig);
                if (sync_model_time != null && sync_model_time.equals(cloudConfig.getProductVersion()) && version == app_version)
                    callback.onSuccess();
                else {
                    ILogR.D(TAG,"syncModels by check condition true");
                    // SyncModelCallback saves both the version and the product version only after
                    // the model sync succeeds, so a failed sync is retried on the next call.
                    syncProductModels(SmartSdk.isSupportModelDevelopment, new SyncModelCallback(this, version, cloudConfig, callback));
                }
            } else {
                callback.onFailure(-1, "Resync AppInfo failure");
            }
        });
    }

    /**
     * Drains the queue left by the last check, starting with fresh complete and pending lists; the
     * callback only logs the final status.
     */
    public void syncDataChangeFromCloud(){
        ILogR.D(TAG, "syncDataChangeFromCloud", syncLists.size());
        if (syncLists.size() > 0) {
            ILogR.D(TAG,"syncDataChangeFromCloud is starting in thread");
            // syncLists/ completeList/ pendingStatus
            syncChangeQueue(syncLists, new ArrayList<>(), new LinkedList<>(), new CompleteTaskCallback() {
                @Override
                public void onCompleteStatus(boolean status) {
                    ILogR.D(TAG,"syncDataChangeFromCloud completing status = ",status);
                }
            });
        } else {
            ILogR.D(TAG, "syncDataChangeFromCloud but no data change from cloud");
        }
    }



    public void checkSync(final SyncDoneCallback callback, final boolean requireCheckSyncProduct,final boolean isMatchTimeRequirementForCheck) {
        long currTime = new Date().getTime();
        // This is true when a previous check ran less than 300000 ms ago. For example, a last
        // check at t and a current time of t+120000 gives true, while a current time of t+400000
        // gives false.
        final boolean isNotMatchTimeRequirementForCheck = lastCheckTime > 0 && currTime - lastCheckTime < 5 * 60 * 1000;
        ILogR.D(TAG, "checkSync:with requireCheckSyncProduct", requireCheckSyncProduct, "isNotMatchTimeRequirementForCheck", isNotMatchTimeRequirementForCheck);
        // With isMatchTimeRequirementForCheck set, a check inside the five-minute window ends at
        // once with onComplete(false). Without it, the window only matters when syncLists is
        // non-empty.
        if (isMatchTimeRequirementForCheck && isNotMatchTimeRequirementForCheck) {
            ILogR.D(TAG, "stop check cause lastCheckSync < 5minute");
            callback.onComplete(false);
            return;
        }

        if (syncLists.size() > 0) {
            // An unfinished queue blocks the check only inside the window. Outside it, the caller
            // receives onComplete(false) here and the check still runs below.
            if (isNotMatchTimeRequirementForCheck) {
                ILogR.D(TAG, "syncLists size > 0 but isNotMatchTimeRequirementForCheck so do not allow checkSync");
                callback.onComplete(false);
                return;
            }
            ILogR.D(TAG, "syncLists size > 0 but isMatchTimeRequirementForCheck so stop sync data change from cloud process, and checksync");
            callback.onComplete(false);
        } else {
            ILogR.D(TAG, "syncLists== 0 and isMatchTimeRequirementForCheck so start checksync");
        }
        // This is recorded before the thread starts, so a second call within five minutes sees the
        // throttle even while this check is still running.
        lastCheckTime = currTime;
        Thread checkThread = new Thread(() -> {
            ILogR.D(TAG, "checkSync:is starting in thread", Thread.currentThread().getName());
            // When product models must be synced first, the caller's callback is handed to
            // CheckSyncAfterModelsCallback and the comparison is not started here.
            if (requireCheckSyncProduct) {
                ILogR.D(TAG, "checkSync:start sync product");
                syncModels(new CheckSyncAfterModelsCallback(this, callback));
                return;
            }
            ILogR.D(TAG, "checkSync:start sync cloud and local");
            startCheckSyncInternal(callback);
        });
        checkThread.setPriority(Thread.MIN_PRIORITY);
        checkThread.start();
    }



    /**
     * Runs the cloud-versus-local comparison on its own low-priority thread with the callback
     * wrapped in CheckSyncDoneCallback. The queue also calls this for entity 10, passing a
     * SyncQueueItemCallback.
     */
    void startCheckSyncInternal(final SyncDoneCallback callback) {
        ILogR.D(TAG, "startCheckSyncInternal:");
          Thread checkThread = new Thread(()-> checkSyncCloudAndLocal(new CheckSyncDoneCallback(this, callback)));
          checkThread.setPriority(Thread.MIN_PRIORITY);
          checkThread.start();


    }

    /**
     * Compares the cloud's sync info with the local one: queues in syncLists what changed and removes locally what the
     * cloud no longer has. The queue is worked off by syncDataChangeFromCloud, or by the queue that asked for this recheck.
     */
    private void checkSyncCloudAndLocal(final SyncDoneCallback callback) {
        callApi(new GetSyncInfoRequest() {
            @Override
            protected void onItemResponse(ArrayList<SyncInfo> syncs) {
                HashSet<String> ids = new HashSet<>();
                // The queue is cleared only once a response arrives, so a failed request leaves
                // the previous queue untouched.
                syncLists.clear();
                for (SyncInfo s : syncs) {
                    if (s.getUpdatedAt() == null)
                        continue; // deleted in the cloud
                    // Each key joins the entity type and id, so type 1 with id "abc" gives
                    // "1:abc", and equal ids of different types stay distinct.
                    ids.add(s.getEntity() + ":" + s.getEntityId());
                    // The local row is looked up by the composite key of entity id and then entity
                    // type.
                    SyncInfo local = AppDao.getDao().getItem(SyncInfo.class, DbKeyNames.ENTITY_PK, new Object[]{s.getEntityId(), s.getEntity()});
                    if (local == null || s.isUpdatedAtDifferent(local))
                        syncLists.add(s);
                }
                // Any local sync row whose key was not seen is deleted together with its entity,
                // including rows whose cloud entry was skipped for having no updatedAt.
                for (SyncInfo local : AppDao.getDao().getAll(SyncInfo.class)) {
                    if (!ids.contains(local.getEntity() + ":" + local.getEntityId())) {
                        AppDao.getDao().removeItem(local);
                        removeEntityByType(local.getEntity(), local.getEntityId());
                    }
                }
                callback.onComplete(true);
            }

            @Override
            public void onError(int error_code, String msg) {
                callback.onFailure(error_code, msg);
            }
        });
    }


    /**
     * Maps a numeric entity type to its record class and delete code, using the same codes that
     * handleEvent receives. Devices and scenes dispatch only when a row was removed, the other
     * types dispatch even with null data, and unknown types do nothing.
     */
    private void removeEntityByType(int entity, String entityId) {
        switch (entity) {
            case 3: {
                dispatchEvent(IoTEventNotify.ELD, entityId, AppDao.getDao().getRemoveItem(LocationRecord.class, "uuid", entityId));
                break;
            }
            case 2: {
                dispatchEvent(IoTEventNotify.EGD, entityId, AppDao.getDao().getRemoveItem(GroupRecord.class, "uuid", entityId));
                break;
            }
            case 9: {
                dispatchEvent(IoTEventNotify.EMGD, entityId, AppDao.getDao().getRemoveItem(GroupMemberRecord.class, "uuid", entityId));
                break;
            }
            case 1: {
                DeviceRecord exist = AppDao.getDao().getRemoveItem(DeviceRecord.class, "uuid", entityId);
                if (exist != null) {
                    // A device also gets the parent class's local device cleanup before its
                    // listener event, as in handleDeviceEvent.
                    removeDeviceLocal(exist, true);
                    dispatchEvent(IoTEventNotify.EDD, entityId, exist);
                }
                break;
            }
            case 5: {
                SmartScheduleEntity mRaw = AppDao.getDao().getRemoveItem(SmartScheduleEntity.class, "uuid", entityId);
                if (mRaw != null) {
                    dispatchEvent(IoTEventNotify.ESCD, entityId, mRaw);
                }
                break;
            }
            case 20: {
                dispatchEvent(IoTEventNotify.ELIED, entityId, AppDao.getDao().getRemoveItem(LinkingRecord.class, "uuid", entityId));
                break;
            }
            case 11: {
                dispatchEvent(IoTEventNotify.ESMD, entityId, AppDao.getDao().getRemoveItem(SmartEntity.class, "uuid", entityId));
                break;
            }
            case 13: {
                dispatchEvent(IoTEventNotify.ESMCD, entityId, AppDao.getDao().getRemoveItem(SmartCmdEntity.class, "uuid", entityId));
                break;
            }
            case 12: {
                dispatchEvent(IoTEventNotify.ESTED, entityId, AppDao.getDao().getRemoveItem(SmartTriggerEntity.class, "uuid", entityId));
                break;
            }
            case 8: {
                ILogR.D(TAG, "entityId", entityId);
                dispatchEvent(IoTEventNotify.EIRD, entityId, AppDao.getDao().getRemoveItem(IrRemoteRecord.class, "uuid", entityId));
                break;
            }
        }
    }

    /**
     * Works the queue one entry at a time. Each call takes the head on a new low-priority thread
     * and starts that entry's fetch with a SyncQueueItemCallback holding the same lists and the
     * same completion callback. Entries that are skipped call this method again directly on the
     * current thread.
     */
    void syncChangeQueue(LinkedList<SyncInfo> syncLists, ArrayList<SyncInfo> completeList, LinkedList<SyncInfo> pendingStatus, CompleteTaskCallback completeTaskCallback) {
        if (syncLists.size() > 0) {
            Thread syncDataChange = new Thread(() -> {
                // The entry leaves the list before its fetch starts, so the list holds only
                // entries that have not yet been started.
                final SyncInfo item = syncLists.removeFirst();
                ILogR.D(TAG, "syncDataFromCloud for entity", item.getEntity(), item.getEntityId());

                SyncQueueItemCallback completeCallback = new SyncQueueItemCallback(this, item, syncLists, completeList, pendingStatus, completeTaskCallback);
                switch (item.getEntity()) {
                    case 1: {
                        syncDevice(item.getEntityId(), 0, completeCallback);
                        break;
                    }
                    case 2: {
                        fetchGroup(item.getEntityId(), completeCallback);
                        break;
                    }
                    case 3: {
                        fetchLocation(item.getEntityId(),completeCallback);
                        break;
                    }
                    case 5: {
                        syncScene(item.getEntityId(), completeCallback);
                        break;
                    }
                    case 8: {
                        // An IR remote is rebuilt from the stored address, manufacturer, type and
                        // creation time of the device with the same uuid, plus the cloud's
                        // updatedAt. When that device is not stored, the entry is skipped.
                        DeviceRecord deviceRecord = AppDao.getDao().getItem(DeviceRecord.class,"uuid",item.getEntityId());
                        if (deviceRecord != null)
                            createIrRemote(item.getEntityId(), deviceRecord.getNwkAddrValue(), deviceRecord.getManufacturer()
                                    , deviceRecord.getDevType(), deviceRecord.getCreatedAt(), item.getUpdatedAt(),
                                    completeCallback);
                        else
                            syncChangeQueue(syncLists, completeList, pendingStatus, completeTaskCallback);

                        break;
                    }
                    case 9: {
                        fetchGroupMember(item.getEntityId(), completeCallback);
                        break;
                    }
                    case 10: {
                        // Type 10 runs a full cloud-versus-local recheck instead of fetching a
                        // single item.
                        startCheckSyncInternal(completeCallback);
                        break;
                    }
                    case 11: {
                        fetchSmart(item.getEntityId(), completeCallback);
                        break;
                    }
                    case 12: {
                        fetchSmartTrigger(item.getEntityId(), completeCallback);
                        break;
                    }
                    case 13: {
                        fetchSmartCmd(item.getEntityId(), completeCallback);
                        break;
                    }
                    default: {
                        syncChangeQueue(syncLists, completeList, pendingStatus, completeTaskCallback);
                        break;
                    }

                }

            });
            syncDataChange.setPriority(Thread.MIN_PRIORITY);
            syncDataChange.start();
        } else {
            // When the queue is empty, completion is reported first. The synced entries are then
            // either sent back to the cloud for a recheck whose reply is only logged, or, if
            // nothing was synced, pendingStatus is worked off.
            if (completeTaskCallback != null) {
                completeTaskCallback.onCompleteStatus(true);
            }
            if (completeList.size() > 0) {
                // recheck the synced entries against the cloud sync info
                RecheckSyncInfoRequest recheck = new RecheckSyncInfoRequest(getJsonHelper().toJson(completeList)) {
                    @Override
                    protected void onItemResponse(ArrayList<SyncInfo> items) {
                        ILogR.D(TAG, "RecheckSynInfo", items.size());
                    }

                    @Override
                    public void onError(int error_code, String msg) {
                    }
                };
                callApi(recheck);
            } else {
                processPendingChanges(pendingStatus);
            }
        }
    }

    /**
     * Works through pendingStatus from the head and recurses on both result and error, so one
     * failure does not stop the rest. Only devices and scenes are refetched, and any other type is
     * simply dropped.
     */
    private void processPendingChanges(LinkedList<SyncInfo> pendingStatus) {
        if (pendingStatus.size() > 0) {
            SyncInfo pendingItem = pendingStatus.removeFirst();
            switch (pendingItem.getEntity()) {
                case 1: {
                    syncDevice(pendingItem.getEntityId(), 0, new ResultCallback<DeviceRecord>() {
                        @Override
                        public void onResult(DeviceRecord item) {
                            processPendingChanges(pendingStatus);
                        }

                        @Override
                        public void onError(int error_code, String msg) {
                            processPendingChanges(pendingStatus);
                        }
                    });
                    break;
                }
                case 5: {
                    syncScene(pendingItem.getEntityId(), new ResultCallback<SmartScheduleEntity>() {
                        @Override
                        public void onResult(SmartScheduleEntity item) {
                            processPendingChanges(pendingStatus);
                        }

                        @Override
                        public void onError(int error_code, String msg) {
                            processPendingChanges(pendingStatus);
                        }
                    });
                    break;
                }
                default: {
                    processPendingChanges(pendingStatus);
                    break;
                }
            }
        }
    }


    /**
     * Runs a full sync: every sync row that has an updatedAt is stored locally before any entity
     * is fetched, and then the entity types below are synced one after another.
     */
    public void syncAll(final SuccessStatusCallback callback) {
        ILogR.D(TAG, "syncAll");
        callApi(new GetSyncInfoRequest() {
            @Override
            protected void onItemResponse(ArrayList<SyncInfo> syncs) {
                ILogR.D(TAG, "syncAll:onItemResponse:rogoSyncInfos");
                for (SyncInfo s : syncs)
                    if (s.getUpdatedAt() != null) // rows of entities deleted in the cloud have none
                        AppDao.getDao().insertOrReplace(s);

                // Product models (255) come first, then locations, groups and group members before
                // devices, scenes, smarts, commands, triggers and linkings. The first failure ends
                // the chain and goes straight to callback.
                syncEntitiesInOrder(new int[]{
                        255,
                        3,
                        2,
                        9,
                        1,
                        5,
                        11,
                        13,
                        12,
                        20
                }, 0, callback);
            }

            @Override
            public void onError(int error_code, String msg) {

                callback.onFailure(error_code, msg);
            }

        });

    }

    /**
     * Each step runs on the previous step's success, tells Helper.notifyEntitySynced which type
     * just finished and moves the index on by one. With ten types, index 10 equals the array
     * length, so the chain ends with callback.onSuccess.
     */
    private void syncEntitiesInOrder(final int[] entities, final int index, final SuccessStatusCallback callback) {
        SuccessStatusCallback step = new SuccessStatusCallback() {
            @Override
            public void onSuccess() {
                Helper.notifyEntitySynced(entities[index]);
                syncEntitiesInOrder(entities, index + 1, callback);
            }

            @Override
            public void onFailure(int error_code, String msg) {
                callback.onFailure(error_code, msg);
            }
        };
        if (index < entities.length) {
            syncEntity(entities[index], step);
        } else {
            ILogR.D(TAG, "syncEntity Compeleted");
            callback.onSuccess();
        }
    }

    /**
     * Sends one entity type to its bulk sync method, and each listed type passes callback through
     * unchanged.
     */
    private void syncEntity(int entity, final SuccessStatusCallback callback) {
        ILogR.D(TAG, "syncEntity", entity);
        switch (entity) {
            case 9: {
                syncGroupMembers(callback);
                break;
            }
            case 255: {
                syncProductModels(SmartSdk.isSupportModelDevelopment, callback);
                break;
            }
            case 2: {
                syncGroups(callback);
                break;
            }
            case 1: {
                syncDevices(callback);
                break;
            }
            case 5: {
                syncScenes(callback);
                break;
            }
            case 11: {
                syncAllSmarts(callback);
                break;
            }
            case 13: {
                syncSmartCmds(callback);
                break;
            }
            case 12: {
                syncSmartTriggers(callback);
                break;
            }
            case 3: {
                syncLocations(callback);
                break;
            }
            case 20: {
                syncLinkings(callback);
                break;
            }
            default: {
                break;
            }

        }
    }



    /**
     * The signed-in account: the cloud user id.
     */
    public String getAccountId() {
        return IoTCloud.getAuthHandler().getUserId();
    }

    /**
     * All data-carrying notifications pass through here, and the data is null on some delete
     * paths.
     */
    public void dispatchEvent(IoTEventNotify evAction, String itemId, Object entityItem) {
        listener.onEventWithData(itemId, evAction, entityItem);
    }

    /**
     * Data-less notification required by CloudApiBase, forwarded to the listener with the id and
     * code order swapped.
     */
    @Override
    public void onEvent(IoTEventNotify evAction, String itemId) {
        listener.onEvent(itemId, evAction);
    }

    /**
     * Receives every sync outcome and is supplied once, in the constructor.
     */
    public interface SyncListener {
        void onDeviceRemoved(DeviceRecord item, boolean deleted);

        void onKeyChanged(String itemId, String key);

        void onEventWithData(String itemId, IoTEventNotify action, Object data);

        void onEvent(String itemId, IoTEventNotify action);
    }

    /**
     * onComplete(false) is used when a check is throttled or held back by a queue;
     * onComplete(true) follows a finished comparison.
     */
    public interface SyncDoneCallback {
        void onComplete(boolean status);
        void onFailure(int code, String msg);
    }


}
