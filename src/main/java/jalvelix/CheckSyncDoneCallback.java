package jalvelix;

/**
 * checkSync: hands the end of the cloud/local comparison to the caller.
 */
class CheckSyncDoneCallback implements CloudCoreApi.SyncDoneCallback {
    private final CloudCoreApi.SyncDoneCallback callback;

    CheckSyncDoneCallback(CloudCoreApi api, CloudCoreApi.SyncDoneCallback callback) {
        this.callback = callback;
    }

    /**
     * Both outcomes are passed on unchanged to the caller's callback.
     */
    @Override
    public void onComplete(boolean status) {
        callback.onComplete(status);
    }

    @Override
    public void onFailure(int code, String message) {
        callback.onFailure(code, message);
    }
}
