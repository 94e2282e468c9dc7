package rogo.iot.module.rogocore.sdk.define;

//enum Device status for update latest device

public enum IoTWileDirectDeviceStatus {
    /**
     * MIX is a constant of its own, not a combination of the BLE and LAN values.
     */
    NONE,
    BLE,
    LAN,
    MIX
}
