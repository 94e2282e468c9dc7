/*
 * Firmware-upgrade progress codes; only 0 means success, while 2 and 3 are both failures.
 */
package rogo.iot.module.rogocore.sdk.define;

/**
 * Status of upgrade Firmware progress.
 *
 */
public class IoTOTAStatus {
    public static final int SUCCESS = 0;
    public static final int ON_PROGRESS = 1;
    public static final int FAILURE = 2;
    public static final int FAILURE_BY_SAME_VER = 3;
}
