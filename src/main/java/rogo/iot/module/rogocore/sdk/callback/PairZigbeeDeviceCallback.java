/*
 * Listener for Zigbee pairing: numeric status updates, a paired device entity, an unrecognised
 * device given only by long id, short id and name, or no device paired.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;

public interface PairZigbeeDeviceCallback {
    void onPairingStatus(int status);
    void onPairedDevice(IoTPairedZigbeeDevice pairedDevice);
    void onPairedUnknownDevice(String longId, String shortId, String name);
    void onNotDevicePaired();
}
