package jalvelix;

import java.util.ArrayList;
import java.util.LinkedList;

import rogo.iot.module.platform.callback.CompleteTaskCallback;

/**
 * The sync queue: when one changed entity is fetched (or the full recheck is done) it records the item as synced,
 * or as pending when it failed, and goes on with the next item.
 */
@SuppressWarnings("rawtypes")
class SyncQueueItemCallback implements ResultCallback, CloudCoreApi.SyncDoneCallback {
    private final CloudCoreApi api;
    private final SyncInfo item;
    private final LinkedList<SyncInfo> syncLists;
    private final ArrayList<SyncInfo> completeList;
    private final LinkedList<SyncInfo> pendingStatus;
    private final CompleteTaskCallback completeTaskCallback;

    SyncQueueItemCallback(CloudCoreApi api, SyncInfo item, LinkedList<SyncInfo> syncLists, ArrayList<SyncInfo> completeList,
               LinkedList<SyncInfo> pendingStatus, CompleteTaskCallback completeTaskCallback) {
        this.api = api;
        this.item = item;
        this.syncLists = syncLists;
        this.completeList = completeList;
        this.pendingStatus = pendingStatus;
        this.completeTaskCallback = completeTaskCallback;
    }

    @Override
    public void onResult(Object entity) {
        // The item is stored and counted as complete before the queue moves on.
        AppDao.getDao().insertOrReplace(item);
        completeList.add(item);
        Helper.notifyEntitySynced(item.getEntity());
        // Success and failure both carry on with the queue, so one failing item does not stop the
        // rest.
        api.syncChangeQueue(syncLists, completeList, pendingStatus, completeTaskCallback);
    }

    @Override
    public void onError(int code, String message) {
        pendingStatus.add(item);
        api.syncChangeQueue(syncLists, completeList, pendingStatus, completeTaskCallback);
    }

    @Override
    public void onComplete(boolean status) {
        // A finished recheck counts as synced whatever status it reports.
        onResult(null);
    }

    @Override
    public void onFailure(int code, String message) {
        // Failures from either kind of callback land in pendingStatus.
        onError(code, message);
    }
}
