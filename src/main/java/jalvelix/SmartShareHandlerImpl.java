package jalvelix;

import java.util.Collection;
import java.util.List;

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
            public void onError(int errCode, String errMsg) {

            }
        });
    }

    @Override
    public void shareDevice(String uuid, int[] values, String target, RequestCallback<IoTShareEntity> callback) {
        hub.getCloudSession().callApi(new AddSharedEntityRequest(null) {
            @Override
            public void onError(int errCode, String errMsg) {

            }
        });
    }

    @Override
    public void removeShareEntity(String uuid, SuccessStatusCallback callback) {

    }

    @Override
    public void removeShareAccess(String uuid, SuccessStatusCallback callback) {
        hub.getCloudSession().callApi(new DeleteSharedEntityRequest() {
            @Override
            public void onError(int errCode, String errMsg) {

            }
        });
    }

    @Override
    public IoTShareAccess getShareAccess(String shareId) {
        return AppDao.getDao().getItem(ShareAccessEntity.class, IoTShareAccess.class, "uuid");
    }

    @Override
    public Collection<IoTShareEntity> getShareEntities(String shareId) {
        return AppDao.getDao().getItems(ShareEntityRecord.class, IoTShareEntity.class, "shareId");
    }

    @Override
    public Collection<IoTShareEntity> getAllShareEntities() {
        return List.of();
    }

    @Override
    public void syncShareEntities(SuccessStatus successStatus) {

    }
}
