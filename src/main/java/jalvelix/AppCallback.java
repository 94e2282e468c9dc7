/*
 * Listener methods that the service layer calls to report connection, event, device state,
 * feature, network and OTA changes; AppServiceBase stores one implementation through
 * setAppCallback and calls it from its event and device handlers.
 */
package jalvelix;

import java.util.ArrayList;

import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.entity.IoTFeatureEntity;

public interface AppCallback {

    void onStatusChanged(boolean connected);


    /**
     * fromHub is true when AppServiceBase forwards through onEvent and false when it forwards
     * through onEventWithData.
     */
    void onAppEvent(String eventTopic, IoTEventNotify value, boolean fromHub);

    void onEntitySynced(int entity);

    void onRefresh();


    void onDeviceRemoved(String uuid);

    void onStateArray(String uuid, int elm, int[] state);

    void onStateArrayUpdate(String uuid, int elm, int[] state);

    void onLogSensorUpdated(String uuId, int elm, int attr);

    //update FeatureEntity for a device
    void onFeatureChanged(String uuid, IoTFeatureEntity featureChanged);

    void onFeatureAddonInstalling(String uuid, int feature, boolean onlyOneFeature, int addonType, String addonValue);

    void onFeatureList(String uuid, ArrayList<IoTFeatureEntity> features);

    void onFeatureAddonActive(String uuid, int eid, boolean active);

    /**
     * AppServiceBase passes isOk as true only when the radio network status code equals 1.
     */
    void onNetworkStatus(int nwkType, boolean isOk);

    void onNewDevice(int nwkType, String uuid);

    void onOtaState(String uuId, int status, int code);

    void onDeviceOffline(String uuid);

    void onClear();

    void onAuthenRequest(String key, String value);
}
