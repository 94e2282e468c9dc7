/*
 * Receives each cloud MQTT connection status change.
 */
package rogo.iot.module.platform.mqtt;

public interface IoTMqttConnectionCallback {
    void onMqttStatus(IoTMqttStatus status);
}
