/*
 * Plain holder pairing a label id with an icon string; IoTDescValueInput uses it as the per-value
 * entry in its desc map.
 */
package rogo.iot.module.rogocore.sdk.descibe;

/**
 * Chanel Message Node Helper
 *
 */
public class IoTDescValue {

    private String labelId;
    private String icon;

    public String getLabelId() {
        return labelId;
    }

    public void setLabelId(String labelId) {
        this.labelId = labelId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
