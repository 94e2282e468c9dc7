package jalvelix;

import java.util.ArrayList;

import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.entity.IoTFeatureEntity;

public interface AppCallback {

    void onStatusChanged(boolean success);


    void onAppEvent(String eventTopic, IoTEventNotify value, boolean fromHub);

    void onDeviceEvent(int value);

    void onRefresh();


    void onDeviceRemoved(String eid);

    void onStateArray(String eid, int elm, int[] state);

    void onStateArrayUpdate(String eid, int elm, int[] state);

    void onStateValue(String uuId, int elm, int state);

    //update FeatureEntity for eid
    void onFeatureChanged(String eid, IoTFeatureEntity featureChanged);

    void onDeviceInfo(String eid, int version, boolean available, int operationState, String tag);

    void onFeatureList(String eid, ArrayList<IoTFeatureEntity> features);

    void onDeviceState(String uuid, int state, boolean name);

    void onNetworkStatus(int nwkType, boolean isOk);

    void onNewDevice(int nwkType, String s);

    void onStateUpdate(String uuId, int elm, int state);

    void onDeviceOffline(String eid);

    void onClear();

    void onKeyValue(String key, String value);
}
