package rogo.iot.module.platform.entity;

import java.util.HashMap;

/**
 * The extra information of a product model (cloud JSON "extraInfo").
 */
public class IoTModelExtraInfo {
    private int[] attrs;
    private int[] eventAttrs;
    private HashMap<Integer, int[]> settings;
    private int[][] switchLayout;
    private HashMap<Integer, IoTElementInfo> elmInfos;

    public int[] getAttrs() {
        return attrs;
    }

    public int[] getEventAttrs() {
        return eventAttrs;
    }

    /**
     * @return the settings of an element, empty when it has none.
     */
    public int[] getSettings(int elm) {
        int[] values = settings != null ? settings.get(elm) : null;
        return values != null ? values : new int[0];
    }

    public int[][] getSwitchLayout() {
        return switchLayout;
    }

    public HashMap<Integer, IoTElementInfo> getElmInfos() {
        return elmInfos;
    }
}
