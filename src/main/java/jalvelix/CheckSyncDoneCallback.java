package jalvelix;

/**
 * checkSync: hands the end of the cloud/local comparison to the caller.
 */
class BoClosure6 implements CloudCoreApi.SyncDoneCallback {
    private final CloudCoreApi.SyncDoneCallback callback;

    BoClosure6(CloudCoreApi api, CloudCoreApi.SyncDoneCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onComplete(boolean status) {
        callback.onComplete(status);
    }

    @Override
    public void onError2(int code, String message) {
        callback.onError2(code, message);
    }
}
