/*
 * Room-style group kinds, with Underfine as the fallback that getGroupType returns for a null or
 * unmatched name.
 */
package rogo.iot.module.rogocore.sdk.define;

/**
 * Group types
 *
 */
public enum IoTGroupType {
    Underfine,
    LivingRoom,
    Relax,
    BedRoom,
    Kitchen,
    BathRoom,
    DinningRoom,
    FamilyRoom,
    Wc,
    Garage,
    StoreHouse,
    Office,
    Basement,
    HallWay,
    Entryway,
    Attic,
    BackYard,
    FrontYard,
    Other,
    BedRoomMaster,
    BedRoomSlave,
    BedRoomSlave1,
    BedRoomSlave2,
    BathRoomMaster,
    BathRoomSlave;

    public static IoTGroupType getGroupType(String groupType) {
        IoTGroupType type = IoTGroupType.Underfine;
        if (groupType != null) {
            try {
                // valueOf needs the exact, case-sensitive constant name, so an input like
                // "livingroom" throws; the empty catch swallows it and Underfine is kept.
                type = IoTGroupType.valueOf(groupType);
            } catch (Exception e) {
            }
        }
        return type;
    }
}
