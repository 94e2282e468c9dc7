package rogo.iot.module.platform.entity;

// Skeleton: filled by the platform-network work.
public class IoTMDnsServiceInfo {
}
