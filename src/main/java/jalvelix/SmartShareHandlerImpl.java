/*
 * Manages device sharing. Cloud API calls create and delete shares, and the local AppDao store
 * mirrors them in two tables: share entities keyed by uuid, and share accesses keyed by the
 * shareId they belong to. Every cloud success updates the local tables before the caller's
 * callback runs, and every cloud error is passed on with no local change. Reads such as
 * getShareEntities and getAllShareEntities come only from the local store, so they show the last
 * successful share, removal or sync.
 */
package jalvelix;

import org.json.JSONObject;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTShareAccess;
import rogo.iot.module.rogocore.sdk.entity.IoTShareEntity;
import rogo.iot.module.rogocore.sdk.handler.SmartShareHandler;

public class SmartShareHandlerImpl implements SmartShareHandler {
    SmartHubService hub;

    public SmartShareHandlerImpl(SmartHubService hub) {
        this.hub = hub;
    }

    @Override
    public void checkUserInfo(String username, RequestCallback<String> callback) {
        hub.getCloudSession().callApi(new ResultApiRequest() {
            @Override
            public void onResult(String result) {
                // The response body is parsed as a UserInfo, and only its userId reaches the
                // caller.
                callback.onSuccess(new GsonJsonUtil().fromJson(result, UserInfo.class).getUserId());
            }

            @Override
            public void onError(int errCode, String errMsg) {
                callback.onFailure(errCode, errMsg);
            }
        }.addPath("user/check?key=default").addPostBody(new JSONObject().put("account", username).toString()));
    }

    @Override
    public void shareDevice(String uuid, int[] values, String target, RequestCallback<IoTShareEntity> callback) {
        // The request body names the receiving account as shareId and the shared device as
        // deviceId, and carries the rights array as given.
        String json = new JSONObject().put("shareId", target).put("deviceId", uuid).put("rights", values).toString();
        hub.getCloudSession().callApi(new AddSharedEntityRequest(json) {
            @Override
            public void onResult(String result) {
                ShareEntityRecord share = new GsonJsonUtil().fromJson(result, ShareEntityRecord.class);
                // The share is saved before the callback, so a getShareEntities call made from
                // onSuccess already sees it.
                save(share);
                callback.onSuccess(share);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                callback.onFailure(errCode, errMsg);
            }
        });
    }

    /** Keeps a share and the access of its user. */
    private void save(ShareEntityRecord share) {
        ShareAccessEntity access = new ShareAccessEntity();
        // Each share creates or replaces one access row under its shareId, so several shares to
        // the same target leave a single access row.
        access.setUuid(share.getShareId());
        AppDao.getDao().insertOrReplace(access);
        AppDao.getDao().insertOrReplace(share);
    }

    @Override
    public void removeShareEntity(String uuid, SuccessStatusCallback callback) {
        hub.getCloudSession().callApi(new DeleteSharedEntityRequest(new JSONObject().put("uuid", uuid).toString()) {
            @Override
            public void onResult(String result) {
                ShareEntityRecord share = AppDao.getDao().getRemoveItem(ShareEntityRecord.class, "uuid", uuid);
                // The access row is dropped only when getShareEntities finds no share left under
                // the same shareId. If no local record comes back for the uuid, the access table
                // is not touched and success is still reported.
                if (share != null && getShareEntities(share.getShareId()).isEmpty())
                    AppDao.getDao().removeItem(ShareAccessEntity.class, "uuid", share.getShareId());
                callback.onSuccess();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                callback.onFailure(errCode, errMsg);
            }
        });
    }

    @Override
    public void removeShareAccess(String uuid, SuccessStatusCallback callback) {
        hub.getCloudSession().callApi(new DeleteSharedEntityRequest(new JSONObject().put("shareId", uuid).toString()) {
            @Override
            public void onResult(String result) {
                // Removes every share entity under this shareId together with its access row, so
                // the target loses all its shares at once.
                AppDao.getDao().removeItem(ShareEntityRecord.class, "shareId", uuid);
                AppDao.getDao().removeItem(ShareAccessEntity.class, "uuid", uuid);
                callback.onSuccess();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                callback.onFailure(errCode, errMsg);
            }
        });
    }

    @Override
    public IoTShareAccess getShareAccess(String shareId) {
        return AppDao.getDao().getItem(ShareAccessEntity.class, IoTShareAccess.class, "uuid", shareId);
    }

    @Override
    public Collection<IoTShareEntity> getShareEntities(String shareId) {
        return AppDao.getDao().getItems(ShareEntityRecord.class, IoTShareEntity.class, "shareId", shareId);
    }

    @Override
    public Collection<IoTShareEntity> getAllShareEntities() {
        return AppDao.getDao().getAll(ShareEntityRecord.class, IoTShareEntity.class);
    }

    @Override
    public void syncShareEntities(SuccessStatus successStatus) {
        hub.getCloudSession().callApi(new ResultApiRequest() {
            @Override
            public void onResult(String result) {
                // Both tables are emptied and rebuilt from the response array, so shares deleted
                // elsewhere disappear locally. On error both tables keep their old contents.
                AppDao.getDao().clearDb(ShareEntityRecord.class);
                AppDao.getDao().clearDb(ShareAccessEntity.class);
                for (ShareEntityRecord share : new GsonJsonUtil().fromJson(result, ShareEntityRecord[].class))
                    save(share);
                successStatus.onStatus(true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                successStatus.onStatus(false);
            }
        }.addPath("share/get?key=default"));
    }
}
