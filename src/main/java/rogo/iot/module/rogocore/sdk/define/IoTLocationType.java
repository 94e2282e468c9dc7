/*
 * Location kinds; ordinals follow declaration order, so inserting a constant shifts every later
 * ordinal.
 */
package rogo.iot.module.rogocore.sdk.define;

/**
 * Location types
 *
 */
public enum IoTLocationType {
    Underfine,
    Home,
    Apartment,
    Hotel,
    Motel,
    Homestay,
    Restaurant,
    Office,
    Room,
    Floor,
    Other,

    //sub
    MotelRoom,
    PentHouses,

    //new
    Shop,
    Building,
    Company
}
