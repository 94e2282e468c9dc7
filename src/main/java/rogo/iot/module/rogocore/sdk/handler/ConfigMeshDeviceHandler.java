package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.ConnectMeshDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.DiscoveryIoTBleCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupDeviceMeshCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTBleScanned;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

public interface ConfigMeshDeviceHandler {
    /**
     * Check if a gateway available for this mesh device
     *
     * @param meshType
     * @param callback
     */
    void checkMeshGatewayAvailable(int meshType, CheckListDeviceAvailableCallback callback);

    void cancelCheckMeshGatewayAvailable();

    void discoveryMeshDevice(DiscoveryIoTBleCallback callback);

    void stopDiscovery();



    /**
     * Connect device with given address and identify it
     *
     *
     * @param macAddress
     * @param bleScanned
     * @param callback
     */
    void connectAndIdentifyDevice(String macAddress, IoTBleScanned bleScanned, ConnectMeshDeviceCallback callback);

    void setupDeviceIntoMeshNetwork(SetupDeviceMeshCallback callback);

    void syncDeviceInfoToCloud(String meshDeviceId, String productName, int meshType, RequestCallback<IoTDevice> callback);


    /**
     * Add mesh device in quick way: connect, setup, and sync device info to cloud
     *
     * @param macAddress    mesh device macaddress
     * @param iotBleScanned the scanned ble device
     * @param productName   mesh device product name
     * @param controllerId  the controller id that will handler this mesh device
     * @param meshType      mesh type
     * @param callback      the callback have event quick setup
     */
    void quickSetupAndSyncDeviceToCloud(String macAddress, IoTBleScanned iotBleScanned, String productName, String controllerId, int meshType, QuickSetupDeviceCallback callback);


    /**
     * Cancel current setup mesh device
     */
    void cancelSetupDevice();
}
