package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.ConnectMeshDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.DiscoveryIoTBleCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupDeviceMeshCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTBleScanned;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

/**
 * Mesh setup order: check for a gateway, discover BLE devices, connectAndIdentifyDevice,
 * setupDeviceIntoMeshNetwork, then syncDeviceInfoToCloud. quickSetupAndSyncDeviceToCloud runs the
 * last three as one call.
 */
public interface ConfigMeshDeviceHandler {
    /**
     * Check if a gateway available for this mesh device
     *
     * @param timeoutSeconds
     * @param callback
     */
    void checkMeshGatewayAvailable(int timeoutSeconds, CheckListDeviceAvailableCallback callback);

    /**
     * Stops a running checkMeshGatewayAvailable. It takes no id, so it acts on the current check.
     */
    void cancelCheckMeshGatewayAvailable();

    /**
     * Found devices arrive as IoTBleScanned through the callback. Pass one of them to
     * connectAndIdentifyDevice.
     */
    void discoveryMeshDevice(DiscoveryIoTBleCallback callback);

    /**
     * Ends a discovery started by discoveryMeshDevice.
     */
    void stopDiscovery();



    /**
     * Connect device with given address and identify it
     *
     *
     * @param gatewayId
     * @param bleScanned
     * @param callback
     */
    void connectAndIdentifyDevice(String gatewayId, IoTBleScanned bleScanned, ConnectMeshDeviceCallback callback);

    /**
     * This takes no device argument, so it acts on the device picked by the last
     * connectAndIdentifyDevice. That call has to come first.
     */
    void setupDeviceIntoMeshNetwork(SetupDeviceMeshCallback callback);

    /**
     * This is the final step of the mesh flow. The quick setup documents deviceSubType 0 as
     * keeping the model's sub type, and this method takes the same parameter.
     */
    void syncDeviceInfoToCloud(String label, String groupId, int deviceSubType, RequestCallback<IoTDevice> callback);


    /**
     * Add mesh device in quick way: connect, setup, and sync device info to cloud
     *
     * @param gatewayId     the gateway that will handle this mesh device
     * @param iotBleScanned the scanned ble device
     * @param label         the device label
     * @param groupId       the group of the device
     * @param deviceSubType the device sub type (0 keeps the model's)
     * @param callback      the callback have event quick setup
     */
    void quickSetupAndSyncDeviceToCloud(String gatewayId, IoTBleScanned iotBleScanned, String label, String groupId, int deviceSubType, QuickSetupDeviceCallback callback);


    /**
     * Cancel current setup mesh device
     */
    void cancelSetupDevice();
}
