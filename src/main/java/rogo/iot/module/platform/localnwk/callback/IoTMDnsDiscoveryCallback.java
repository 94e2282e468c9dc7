/*
 * Receives each mDNS instance found once resolved and each one lost.
 */
package rogo.iot.module.platform.localnwk.callback;

import rogo.iot.module.platform.entity.IoTMDnsServiceInfo;

public interface IoTMDnsDiscoveryCallback {
    void onServiceFound(IoTMDnsServiceInfo info);

    void onServiceLost(IoTMDnsServiceInfo info);
}
