package rogo.iot.module.rogocore.sdk.descibe;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * The text of a label in one language, read from the app's text resources.
 */
public class IoTDescLabel {
    @DaoPrimary
    private String labelId;
    @DaoPrimary
    private String locate;
    private String text;

    public String getLabelId() {
        return labelId;
    }

    public String getLocate() {
        return locate;
    }

    public String getText() {
        return text;
    }
}
