/*
 * Three states an MQTT connection can report: connected, lost or reconnecting.
 */
package rogo.iot.module.platform.mqtt;

public enum IoTMqttStatus {
    Connected,
    ConnectionLost,
    Reconnecting
}
