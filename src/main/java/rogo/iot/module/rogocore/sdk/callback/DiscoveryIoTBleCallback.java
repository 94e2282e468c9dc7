/*
 * Listener for BLE scanning: one method receives each found mesh device, and three report a
 * missing permission, disabled Bluetooth or a Bluetooth error.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTBleScanned;

public interface DiscoveryIoTBleCallback {
    void onMeshDeviceFound(IoTBleScanned device);
    void onRequirePermision();
    void onRequireEnableBluetooth();
    void onBluetoothError();
}
