/*
 * Holds one device element's label, device type and attribute ids, and answers temperature-range,
 * mode and fan-speed queries by looking up a tagged row in the private attribute list. Only the
 * constructors fill the attribute fields.
 */
package rogo.iot.module.platform.entity;

import java.util.List;

/**
 * What one element of a device is: its label, device type and attributes. Private attributes are rows whose [0] is
 * the attribute id and the rest its allowed values (20: temperature range, 17: modes, 19: fan speeds).
 */
public class IoTElementInfo {
    private String label;
    private int devType;
    private boolean device;
    private int[] attrs;
    private List<int[]> attrsPrivate;
    private int[] fanAllowIn;
    private int[] tempAllowIn;

    public IoTElementInfo() {
    }

    public IoTElementInfo(int[] features) {
        this.attrs = features;
    }

    public IoTElementInfo(int[] features, List<int[]> attrsPrivate) {
        this.attrs = features;
        this.attrsPrivate = attrsPrivate;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public void setDevice(boolean device) {
        this.device = device;
    }

    public int[] getAttrs() {
        return attrs;
    }

    public void setAttrs(int[] attrs) {
        this.attrs = attrs;
    }

    /**
     * Scans the rows in list order and returns the first one whose [0] equals attr, as a new array
     * without that tag; for example, row {20, 16, 30} yields {16, 30}. A row holding only the tag
     * yields an empty array. It returns null when the list is null or no row matches.
     */
    private int[] privateValues(int attr) {
        if (attrsPrivate != null) {
            for (int[] row : attrsPrivate) {
                if (row != null && row.length > 0 && row[0] == attr) {
                    int[] values = new int[row.length - 1];
                    System.arraycopy(row, 1, values, 0, values.length);
                    return values;
                }
            }
        }
        return null;
    }

    public int[] getTempRange() {
        return privateValues(20);
    }

    public int[] getModes() {
        return privateValues(17);
    }

    public int[] getFans() {
        return privateValues(19);
    }

    public int[] getFanAllowIn() {
        return fanAllowIn;
    }

    public int[] getTempAllowIn() {
        return tempAllowIn;
    }
}
