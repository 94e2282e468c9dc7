/*
 * Serves the host's local device: it returns its id, runs its status check, and adds an external
 * device to the cloud from specs the host already holds. The authentication callback is only
 * stored and handed back.
 */
package jalvelix;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTDeviceSpecs;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.LocalDevHandler;

public class LocalDeviceHandlerImpl implements LocalDevHandler {
    private final String TAG = "LocalDeviceHandlerImpl";
    private RogoSmartService host;
    private AuthRequestCallback authCallback;

    public LocalDeviceHandlerImpl(RogoSmartService host) {
        this.host = host;
    }

    @Override
    public String getDeviceId() {
        return host.getDevIoT().getLocalDevUuid();
    }

    @Override
    public void checkHostStatus() {

        host.getDevIoT().checkDeviceStatus();
    }

    @Override
    public void requestAddZbExternalDevice(String zigbeeExtDevUID,  RequestCallback<IoTDevice> success) {

        // Without specs for the given id, the request fails with -1 and nothing is sent to the
        // cloud.
        IoTDeviceSpecs deviceSpecs = host.getDevIoT().getExtDeviceSpecInfo(zigbeeExtDevUID);
        if (deviceSpecs != null) {
            // The record is built from the specs, then given fixed network address "0001", source
            // address 1, the app's partner id and lower MQTT endpoint, and the host's location.
            DeviceRecord newDevice = DeviceFactory.createDeviceFromSpecs(deviceSpecs);
            newDevice.setExtraInfo(new DeviceDetail());
            newDevice.setPartnerId(AppDao.getAppName());
            newDevice.setEndpoint(AppDao.getLowerMqttEndpoint());
            newDevice.setNwkAddr("0001");
            newDevice.setSrcAddr(1);
            newDevice.setLocationId(host.getLocationId());
            // Used only in the success log line.
            long startTime = System.currentTimeMillis();


            host.getCloudSession().addDevice(newDevice, new ResultCallback<DeviceRecord>() {
                @Override
                public void onResult(DeviceRecord result) {
                    ILogR.D(TAG, "addDevice Usb Zigbee Success ", startTime);
                    // The host learns the new device's mac, uuid and eid before the caller is told
                    // of success.
                    host.getDevIoT().onExtDeviceAdded(result.getMac(), result.getUuid(), result.getEid(), true);
                    success.onSuccess(result);
                }

                @Override
                public void onError(int code, String e) {
                    ILogR.D(TAG, "addDevice Usb Zigbee failure", e);
                    success.onFailure(code, e);
                }
            });
        } else {
            success.onFailure(-1, "not found device specs");
        }
    }


    @Override
    public void requestBleDirectConfig() {

    }

    @Override
    public void registerAuthenticateCallback(AuthRequestCallback callback) {
        // Kept for getAuthenticateCallback; a later call replaces it.
        this.authCallback = callback;
    }

    @Override
    public AuthRequestCallback getAuthenticateCallback() {
        return authCallback;
    }
}
