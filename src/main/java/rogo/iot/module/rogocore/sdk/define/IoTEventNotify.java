package rogo.iot.module.rogocore.sdk.define;

/**
 * Event notify From DEVICE
 *
 */
public enum IoTEventNotify {
    //LIGHT EVENT
    EDC, // - Light to   on
    /**
     * Ordinals follow declaration order, so a new code added anywhere but the end shifts every
     * later ordinal. Enum.valueOf matches these short names exactly and case-sensitively, and
     * throws IllegalArgumentException for any other text.
     */
    EDU, // *  Light is on
    EDD, // - Light to   off
    EDSC,// - Light is sleep mode
    EGC, // - Gateway send to device group on
    EGU, // - Gateway send to device group off
    EGD, // - Gateway send to device group update
    EMGU,// *  Group is on
    EMGD,// *  Group is off
    ELC, // - Led of curtain on
    ELU, // *  Led of curtain is on
    ELD, // *  Device is off
    ELS, // *  Set led color for curtain is sleep mode
    ESMC,// - Set device on with sequency
    ESMU,// *  Group device on is complete
    ESMD,// *  Group device off is complete
    ESMCC,// - Set device on with sequency
    ESMCU,// *  Set device on is complete
    ESMCD,// *  Set device off is complete
    ESTEC,// *  Set device on with effect
    ESTEU,// *  Set device on with effect is complete
    ESTED,// *  Set device off with effect is complete
    ESCC,// - Set device on with loop sequency
    ESCU,// *  Set device on with loop sequency is complete
    ESCD,// *  Set device off with loop sequency is complete
    ELIEC,//  - Set device to schedule mode
    ELIEU,// *  Set device schedule is completed
    ELIED,// *  Set device schedule is off
    ESHC,// - Set device schedule
    ESHU,// *  Set device schedule is completed
    ESHD,// *  Set device schedule is off
    EUXU,// *  User Preference update
    ECLDU,// *  Cloud Device Event

    //IR
    EIRC,
    EIRU,
    EIRD,

    //SUPPORT FUNCTION
    ESF,// - Set device schedule function for control AC
    ESC,// - Set device schedule control for control AC
    ESU,// *  Set device schedule control complete for control AC
    ESD,// *  Set device schedule off for control AC
    EAC, // - Add new acessory
    EAU, // *  Add new acessory done
    EAD  // *  Add new acessory maybe is incorrect
}
