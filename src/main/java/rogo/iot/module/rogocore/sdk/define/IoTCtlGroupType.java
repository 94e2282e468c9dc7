package rogo.iot.module.rogocore.sdk.define;

/**
 * Define control type group
 *
 */
public class IoTCtlGroupType {
    /**
     * Values start at 100, so DEFAULT is 100, not 0.
     */
    public static final int DEFAULT = 100;
    public static final int LOCK_CAM = 101;
}
