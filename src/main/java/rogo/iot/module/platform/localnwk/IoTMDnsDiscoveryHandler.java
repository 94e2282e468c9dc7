package rogo.iot.module.platform.localnwk;

// Skeleton: filled by the platform-network work.
public class IoTMDnsDiscoveryHandler {
}
