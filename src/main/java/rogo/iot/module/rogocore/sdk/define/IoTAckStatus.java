package rogo.iot.module.rogocore.sdk.define;

/**
 * Ack status used to make sure publish are received by devices.
 *
 */
public enum IoTAckStatus {
    /**
     * Ordinals follow declaration order, so inserting a status shifts the ordinal of every later
     * one.
     */
    AckIdAssigned,
    Sent,
    Delivered,
    RepliedStatusSuccess,
    RepliedStatusFailure,
    Timeout,
    Retry,
    FailureByInput
}
