/*
 * Mapping-type codes, plus one mapping's type, target string, and input and output attribute
 * values.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTMappingControl {

    public static final int MAP_CONTROL_LOCATION = 1;
    public static final int MAP_CONTROL_GROUP = 2;
    public static final int MAP_CONTROL_DEVICE = 3;
    /**
     * Shares the value 3 with MAP_CONTROL_DEVICE, as MAP_ACTIVE_SMART shares 4 with
     * MAP_ENTER_MODE_CONTROL_ATTR, so one value matches two names.
     */
    public static final int MAP_CONTROL_BY_ENTER_MODE = 3;
    public static final int MAP_ENTER_MODE_CONTROL_ATTR = 4;
    public static final int MAP_ACTIVE_SMART = 4;

    private int mapType;
    private String mapTo;
    private int[] attrValueIn;
    private int[] attrValueOut;
}
