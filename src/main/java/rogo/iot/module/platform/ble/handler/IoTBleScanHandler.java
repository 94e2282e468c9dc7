package rogo.iot.module.platform.ble.handler;

// Skeleton: filled by the platform-network work.
public interface IoTBleScanHandler {
}
