/*
 * A read-only attribute description keyed by its attribute number, with a label id and a list of
 * value inputs.
 */
package rogo.iot.module.rogocore.sdk.descibe;

import java.util.ArrayList;

import jalvelix.DescValueListConverter;
import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * The description of a device attribute, read from the app's attribute file.
 */
public class IoTDescAttribute {
    @DaoPrimary
    private int attribute;
    private String labelId;
    /**
     * The DAO layer reads and writes this list through DescValueListConverter, not as a plain
     * column.
     */
    @DaoFieldConverter(DescValueListConverter.class)
    private ArrayList<IoTDescValueInput> valueInputs;

    public int getAttribute() {
        return attribute;
    }

    public String getLabelId() {
        return labelId;
    }

    public ArrayList<IoTDescValueInput> getValueInputs() {
        return valueInputs;
    }
}
