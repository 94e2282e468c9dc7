package rogo.iot.module.platform.localnwk.callback;

// Skeleton: filled by the platform-network work.
public interface IoTMDnsDiscoveryCallback {
}
