/*
 * Finishes a product model sync. On success it saves the schema version and the cloud product
 * version in preferences, so syncModels can skip an unchanged sync next time. It then calls the
 * wrapped callback, while failures pass straight through without saving anything.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;

class SyncModelCallback implements SuccessStatusCallback {
    private final CloudCoreApi api;
    private final SuccessStatusCallback callback;
    private final CloudConfig appInfo;
    private final int version;

    SyncModelCallback(CloudCoreApi api, int version, CloudConfig appInfo, SuccessStatusCallback callback) {
        this.api = api;
        this.version = version;
        this.appInfo = appInfo;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        AppPref.getPrefUtil().setInt("model_version", version);
        AppPref.getPrefUtil().setString("sync_model_time", appInfo.getProductVersion());
        callback.onSuccess();
    }

    @Override
    public void onFailure(int error_code, String msg) {
        callback.onFailure(error_code, msg);
    }
}
