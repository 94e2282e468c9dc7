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

/**
 * Zigbee flow: check for a gateway, startPairZigbeeDevice, then syncDeviceToCloud with the paired
 * device. quickPairZigbeeAndSyncDeviceToCloud does both. Its first argument is named controller,
 * and it also takes a protocol.
 */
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
    void checkGatewayAvailable(int timeoutSeconds, CheckListDeviceAvailableCallback callback);

    /**
     * Takes no argument, so it cancels the availability check currently running.
     */
    void cancelCheckZigbeeGatewayAvailable();

    /**
     * timeoutSeconds is in seconds. productSubType selects what is paired, and the paired device
     * is reported through PairZigbeeDeviceCallback.
     */
    void startPairZigbeeDevice(String gatewayId, int timeoutSeconds, int productSubType, PairZigbeeDeviceCallback callback);

    /**
     * Pass the same gatewayId given to startPairZigbeeDevice.
     */
    void stopPairZigbeeDevice(String gatewayId);

    /**
     * This takes the paired device from startPairZigbeeDevice. The argument order is gatewayId,
     * paired device, label, groupId, which differs from the RF syncDeviceToCloud.
     */
    void syncDeviceToCloud(String gatewayId, IoTPairedZigbeeDevice pairedDevice, String label, String groupId, int deviceSubType,
            RequestCallback<IoTDevice> callback);



    /**
     * Pair zigbee device in quick way: pair, and sync device info to cloud
     *
     * @param controller the controller that will handler this zigbee device
     * @param protocol   the pairing protocol
     * @param timeoutSeconds the timeout for pairing
     * @param label      the device label
     * @param groupId    the group of the device
     * @param productSubType the product sub type to pair
     * @param callback   the callback have event quick setup
     */
    void quickPairZigbeeAndSyncDeviceToCloud(String controller, int protocol, int timeoutSeconds, String label, String groupId, int productSubType,QuickSetupDeviceCallback callback);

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
