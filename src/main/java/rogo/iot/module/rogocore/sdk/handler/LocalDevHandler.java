package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

/**
 * Local phone identity and host actions. getDeviceId is documented as available only once the
 * phone is registered to a gateway.
 */
public interface LocalDevHandler {
    /**
     * Retrieve local device master identifier
     *
     * @return the phone identifier (available once mobile was registered to gateway)
     */
    String getDeviceId();

    /***
     * Perform check host status
     */
    void checkHostStatus();

    /**
     * Request add zigbee external device, may be kit was used with android with OTG API
     *
     * @param macAddress the zbx macaddress
     * @param callback   the callback have result when the zbx added to cloud
     */
    void requestAddZbExternalDevice(String macAddress, RequestCallback<IoTDevice> callback);

    /**
     * Complete check current phone that have direct ble for android
     */
    void requestBleDirectConfig();

    /**
     * Stores the callback that getAuthenticateCallback returns.
     */
    void registerAuthenticateCallback(AuthRequestCallback callback);

    /**
     * Counterpart of registerAuthenticateCallback.
     */
    AuthRequestCallback getAuthenticateCallback();
}
