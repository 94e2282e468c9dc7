/*
 * Groups setup rules for one device by its id: each integer key of elementSetups maps to an array
 * of IoTSetupElementControl entries. Both fields start null and are only stored and returned, with
 * no checks.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.HashMap;

public class IoTSetupDeviceControl {
    private String deviceId;
    private HashMap<Integer, IoTSetupElementControl[]> elementSetups;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public HashMap<Integer, IoTSetupElementControl[]> getElementSetups() {
        return elementSetups;
    }

    public void setElementSetups(HashMap<Integer, IoTSetupElementControl[]> elementSetups) {
        this.elementSetups = elementSetups;
    }
}
