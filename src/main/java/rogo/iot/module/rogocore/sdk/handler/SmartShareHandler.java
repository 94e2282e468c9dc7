/*
 * Declares device-sharing operations: checking a user account, sharing an access with rights,
 * removing a share entity or a whole user's access, reading access and entity records, and syncing
 * those records.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTShareAccess;
import rogo.iot.module.rogocore.sdk.entity.IoTShareEntity;

public interface SmartShareHandler {
    void checkUserInfo(String userAccount, RequestCallback<String> callback);
    /**
     * Rights are passed as an int array.
     */
    void shareDevice(String accessId, int[] rights, String userId, RequestCallback<IoTShareEntity> callback);
    /**
     * removeShareEntity takes a share access id, while removeShareAccess takes a user id.
     */
    void removeShareEntity(String shareAccessId, SuccessStatusCallback callback);
    void removeShareAccess(String userId, SuccessStatusCallback callback);
    IoTShareAccess getShareAccess(String userId);
    Collection<IoTShareEntity> getShareEntities(String accessId);
    Collection<IoTShareEntity> getAllShareEntities();
    void syncShareEntities(SuccessStatus successStatus);
}
