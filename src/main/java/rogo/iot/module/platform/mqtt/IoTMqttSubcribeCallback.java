/*
 * A callback for MQTT messages that arrive on a topic, and for failed subscriptions to a topic.
 */
package rogo.iot.module.platform.mqtt;

public interface IoTMqttSubcribeCallback {
    void onMqttMsg(String topic, byte[] payload);

    void onSubcribeError(String topic, String msg);
}
