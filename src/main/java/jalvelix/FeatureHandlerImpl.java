/*
 * Implements the feature handler. Stored feature entities are read from the local DAO, and every
 * other call passes to the service unchanged, except that enable and disable map onto one service
 * call with a boolean. Results of the forwarded calls reach the caller only through the callbacks
 * it passes.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import rogo.iot.module.platform.feature.IoTFeature;
import rogo.iot.module.rogocore.sdk.callback.FeatureValueRequestCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTFeatureEntity;
import rogo.iot.module.rogocore.sdk.handler.FeatureHandler;

public class FeatureHandlerImpl implements FeatureHandler {
    RogoSmartService manager;

    public FeatureHandlerImpl(RogoSmartService service) {
        super();
        this.manager = service;
    }

    @Override
    public IoTFeatureEntity getDeviceFeatureEntity(String deviceUuid, int featureId) {
        // Looks up by the composite key named in DbKeyNames.DEV_ID_PK, with the device uuid and
        // then the feature id as its values, in that order.
        return AppDao.getDao().getItem(FeatureEntityRecord.class, DbKeyNames.DEV_ID_PK, new Object[]{deviceUuid, featureId});
    }

    @Override
    public Collection<IoTFeatureEntity> getDeviceFeatureEntities(String deviceUuid) {
        // Gets all stored entities of one device by the devId column and copies them into a new
        // list typed by the interface.
        Collection<FeatureEntityRecord> raw = AppDao.getDao().getItems(FeatureEntityRecord.class, "devId", deviceUuid);
        Collection<IoTFeatureEntity> data = new ArrayList<>();
        Iterator<FeatureEntityRecord> iter = raw.iterator();
        while (iter.hasNext()) {
            data.add(iter.next());
        }
        return data;
    }

    @Override
    public void pingCheckDeviceFeatureList(String devUuid, SuccessStatusCallback callback) {
        manager.refreshCurrentFeatures(devUuid,callback);
    }

    @Override
    public void runFeatureMethod(boolean isLocal, String deviceUuid, int maxAge, String method, IoTFeature.FeatureValues param, long timeout, FeatureValueRequestCallback callback) {
        manager.runFeatureMethod(isLocal, deviceUuid, maxAge, method, param, timeout, callback);
    }

    @Override
    public void getFeatureState(String deviceUuid, int maxAge, SuccessStatusCallback callback) {
        manager.getFeatureState(deviceUuid, maxAge,callback);
    }

    @Override
    public void requestInstallFeatureAddon(String devUuid, int featureId, boolean isCustom, SuccessStatusCallback callback) {
        manager.installFeatureAddon(devUuid, featureId, isCustom, callback);
    }

    @Override
    public void requestUninstallFeatureAddon(String devUuid, int featureId, SuccessStatusCallback callback) {
        manager.uninstallFeatureAddon(devUuid, featureId, callback);
    }

    @Override
    public void requestEnableFeatureAddon(String devUuid, int featureId, SuccessStatusCallback callback) {
        // Enable and disable share one service method and differ only in the flag.
        manager.setFeatureAddonEnabled(devUuid, featureId, true,callback);
    }

    @Override
    public void requestDisableFeatureAddon(String devUuid, int featureId, SuccessStatusCallback callback) {
        manager.setFeatureAddonEnabled(devUuid, featureId, false,callback);
    }
}
