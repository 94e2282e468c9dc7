package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.rogocore.sdk.callback.CheckDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.PairZigbeeDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;

public interface ConfigZigbeeDeviceHandler {
    /**
     * Check if a gateway available for this Zigbee device
     *
     * @param callback
     */
    void checkZigbeeGatewayAvailable(CheckDeviceAvailableCallback callback);
    /**
     * Check if a gateway available for this Zigbee device
     *
     * @param callback
     */
    void checkGatewayAvailable(int zigbeeType, CheckListDeviceAvailableCallback callback);

    void cancelCheckZigbeeGatewayAvailable();

    void startPairZigbeeDevice(String IP_gateway, int time, int deviceID, PairZigbeeDeviceCallback callback);

    void stopPairZigbeeDevice(String IP_gateway);

    void syncDeviceToCloud(String type, IoTPairedZigbeeDevice addr, String name, String roomID, int zigbeeEnable,
            RequestCallback<IoTDevice> callback);



    /**
     * Pair zigbee device in quick way: pair, and sync device info to cloud
     *
     * @param controller the controller that will handler this zigbee device
     * @param timeout    the timeout for pairing
     * @param productId  the product id
     * @param username
     * @param password
     * @param type
     * @param callback   the callback have event quick setup
     */
    void quickPairZigbeeAndSyncDeviceToCloud(String controller, int timeout, int productId, String username, String password, int type,QuickSetupDeviceCallback callback);

    /**
     * Cancel current setup zigbe device
     */
    void cancelSetupDevice();


    /**
     * Add asynchronous zigbee usb device to the local dev/gateway
     *
     * @param gatewayId
     * @param usbDevice
     */
    void addUsbDongleZigbeeDevice(String gatewayId, IoTAccessoryUsbDevice usbDevice, RequestCallback<IoTDevice> callback);

	/**
	 * Get list type of Zigbee devices should be supported by a gateway (zigbee)
	 * Will return a collection of zigbee device type
	 * 
	 * @param peripheral
	 *            the gateway device address
	 */
	Collection<Integer> getListIotProductSupport(String peripheral);
}
