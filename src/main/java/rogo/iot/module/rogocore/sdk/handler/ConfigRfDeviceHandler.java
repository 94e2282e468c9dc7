package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.rogocore.sdk.callback.CheckDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.PairRfDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;

/**
 * RF pairing and sync. startPairingRf takes (timeout, type) while quickPairRfDevice takes (type,
 * timeout). Both are ints, so swapping them still compiles. For example, quickPairRfDevice(id, 60,
 * 433, cb) passes 60 as the type.
 */
public interface ConfigRfDeviceHandler {
    /**
     * This form has no timeout and reports one device through CheckDeviceAvailableCallback.
     * checkGatewayAvailable below takes a timeout and reports a list.
     */
    void checkRfGatewayAvailable(CheckDeviceAvailableCallback callback);

    /**
     * Check if a gateway available for this RF device
     *
     * @param timeoutSeconds
     * @param callback
     */
    void checkGatewayAvailable(int timeoutSeconds, final CheckListDeviceAvailableCallback callback);

    /**
     * Cancels a running gateway availability check. It takes no argument, so it acts on the
     * current one.
     */
    void cancelCheckRfGatewayAvailable();



    /**
     * Start pairing RF
     *
     *
     * @param gatewayId the gatewayId
     * @param timeout   the timeout for waiting the device pair to gateway
     * @param type      the object RF will be parsed to use, ex 315Mhz, 433Mhz
     * @param callback  event handler
     */
    void startPairingRfDeprecated(final String gatewayId, int timeout, int type, final PairRfDeviceCallback callback);

    /**
     * Start pairing RF
     *
     *
     * @param gatewayId the gatewayId
     * @param timeout   the timeout for waiting the device pair to gateway
     * @param type      the object RF will be parsed to use, ex 315Mhz, 433Mhz
     * @param multiAnswers keep pairing after the first device, until the timeout
     * @param callback  event handler
     */
    void startPairingRf(final String gatewayId, int timeout, int type, boolean multiAnswers, final PairRfDeviceCallback callback);


    /**
     * Stop the RF pairing, if stop pairing, callback will call
     */
    void stopPairingRf(String gatewayId);


    /**
     * Remove RF device from gateway
     *
     * @param deviceId
     */
    void unpairRfDevice(String deviceId, int address, RequestCallback<IoTDevice> callback);

    /**
     * This takes the paired-device record from RF pairing. The argument order is gatewayId, name,
     * groupId, then the record, which differs from the Zigbee syncDeviceToCloud.
     */
    void syncDeviceToCloud(String gatewayId, String name, String groupId, IoTPairedRfDevice iotPaired,
            RequestCallback<IoTDevice> callback);

    /**
     * Cancel setup device that have in pairing progress
     */
    void cancelSetupDevice();

    /**
     * Quick pair RF device to gateway, and will call callback in case ok
     *
     * @param controllerId the gatewayId
     * @param type         the object RF will be parsed to use, ex 315Mhz, 433Mhz
     * @param timeout      the timeout for waiting the device pair to gateway
     * @param callback     event handler
     */
    void quickPairRfDevice(String controllerId, int type, int timeout, RequestCallback<IoTElementInfo> callback);
}
