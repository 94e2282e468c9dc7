/*
 * Listener for RF pairing that receives each paired device and a notice when pairing finishes.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;

public interface PairRfDeviceCallback {
    void onPairedDevice(IoTPairedRfDevice deviceInfo);
    void onPairingFinished();
}
