package rogo.iot.module.platform.mqtt;

// Skeleton: filled by the platform-network work.
public class IoTMqttHandler {
}
