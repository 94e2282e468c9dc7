/*
 * Declares per-device feature access: direct lookups of feature entities by device and feature id,
 * plus asynchronous calls that run a named feature method, query state, and install, uninstall,
 * enable or disable feature add-ons, all reporting through a callback.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.feature.IoTFeature;
import rogo.iot.module.rogocore.sdk.callback.FeatureValueRequestCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTFeatureEntity;

public interface FeatureHandler {

    /**
     * Returns the entity directly, unlike the callback-based requests below.
     */
    IoTFeatureEntity getDeviceFeatureEntity(String deviceId, int featureId);

    Collection<IoTFeatureEntity> getDeviceFeatureEntities(String deviceId);

    /**
     * Addressed by logic address rather than device id, as getFeatureState is.
     */
    void pingCheckDeviceFeatureList(String logicAddr, SuccessStatusCallback callback);

    /**
     * The method name and its FeatureValues parameters travel with a caller-supplied request id.
     */
    void runFeatureMethod(boolean clearPreviousRequest, String deviceId,
            int featureId, String methodName, IoTFeature.FeatureValues params, long requestId, FeatureValueRequestCallback callback);

    void getFeatureState(String deviceLogicId, int featureId, SuccessStatusCallback callback);

    /**
     * Request install featureaddon for a device
     *
     * @param deviceId  the device id
     * @param featureId the feature id will be install
     * @param callback  the result install feature
     */
    void requestInstallFeatureAddon(String deviceId, int featureId, boolean startImmediate, SuccessStatusCallback callback);

    void requestUninstallFeatureAddon(String deviceId, int featureId, SuccessStatusCallback callback);

    void requestEnableFeatureAddon(String deviceId, int featureId, SuccessStatusCallback callback);

    void requestDisableFeatureAddon(String deviceId, int featureId, SuccessStatusCallback callback);
}
