package rogo.iot.module.rogocore.sdk.descibe;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * The description of a device attribute, read from the app's attribute file.
 */
public class IoTDescAttribute {
    @DaoPrimary
    private int attribute;
}
