/*
 * Lists the device configuration steps in declaration order, with helpers that return a fresh copy
 * of that order and parse a step from its exact constant name.
 */
package jalvelix;

public enum ConfigStep {
    CONFIG_SSID_PWD,
    CONFIG_API_URL,
    CONFIG_HTTPS_CERT,
    CONFIG_MQTT_URL,
    CONFIG_MQTT_CERT,
    CONFIG_BLE_MESH_KEY,
    CONFIG_OTA_INFO,
    SYNCING_DEVICE_INFO,
    CONFIG_DEVICE_IDENTIFY;

    public static ConfigStep[] copyValues() {
        return ConfigStep.values().clone();
    }

    public static ConfigStep parse(String src) {
        return ConfigStep.valueOf(ConfigStep.class, src);
    }
}
