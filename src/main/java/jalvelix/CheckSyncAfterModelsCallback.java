package jalvelix;

import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;

/**
 * checkSync: once the product models are synced, compares the cloud with the local store.
 */
class CheckSyncAfterModelsCallback implements SuccessStatusCallback {
    private final CloudCoreApi api;
    private final CloudCoreApi.SyncDoneCallback callback;

    CheckSyncAfterModelsCallback(CloudCoreApi api, CloudCoreApi.SyncDoneCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    /**
     * The cloud/local comparison starts only after the models synced, and the caller's callback is
     * passed on to it.
     */
    @Override
    public void onSuccess() {
        api.startCheckSyncInternal(callback);
    }

    @Override
    public void onFailure(int code, String message) {
        // A failed model sync ends checkSync here; the comparison never starts.
        callback.onFailure(code, message);
    }
}
