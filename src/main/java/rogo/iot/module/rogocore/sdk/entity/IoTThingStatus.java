/*
 * Declares no fields or methods.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTThingStatus {
}
