/*
 * Lets a host device plug into the SDK. One instance sits in a static field that callers read
 * through getDevIoT. Subclasses implement starting and stopping the service, reporting the local
 * MAC and uuid, and controlling devices, groups and locations. The host gets its SDK-side
 * counterpart, an IoTServiceDeviceApp, through setDeviceApp.
 */
package rogo.iot.module.platform.service;

import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTDeviceSpecs;
import rogo.iot.module.platform.localnwk.callback.IoTMDnsDiscoveryCallback;

/**
 * The host device the SDK runs inside (device mode). None on a plain JVM: {@link #getDevIoT()} is null (app mode)
 * until a host installs itself with {@link #setDevIoT(IoTServiceDevice)}.
 */
public abstract class IoTServiceDevice {
    /**
     * Exposes only the host's OS type, as an int.
     */
    public interface DeviceConfiguration {
        int getOsType();
    }

    /**
     * The field is volatile, so a host that setDevIoT installs on one thread is visible to
     * getDevIoT on any other thread. Nothing stops the host from being replaced or cleared, and
     * passing null returns the SDK to app mode.
     */
    private static volatile IoTServiceDevice devIoT;

    public static IoTServiceDevice getDevIoT() {
        return devIoT;
    }

    public static void setDevIoT(IoTServiceDevice device) {
        devIoT = device;
    }

    public abstract void setDeviceApp(IoTServiceDeviceApp deviceApp);

    public abstract void registerMdnsDiscoveryCallback(IoTMDnsDiscoveryCallback callback);

    public abstract void startService();

    public abstract void startService(String uuid, String locationId, String groupId, int eid, String label,
                                      String partnerId, String endpoint, String meshUuid, String[] netKeys,
                                      String[] appKeys, SuccessStatus status);

    public abstract void signOut();

    public abstract String getLocalDevMac();

    public abstract String getLocalDevUuid();

    public abstract String getDeviceMacExt(int num);

    public abstract boolean hasEidDevice(int eid);

    public abstract DeviceConfiguration getDeviceConfiguration();

    public abstract void controlDevice(int eid, int nwkAddr, int[] elements, int[] states);

    public abstract void controlGroup(int groupAddr, int[] states, int controlCode);

    public abstract void controlLocation(int[] states, int controlCode);

    public abstract void unloadSmartSchedule(String uuid, int smartId);

    public abstract void activeSmart(int smartId, String accountId, SuccessStatus status);

    public abstract void checkDeviceStatus();

    public abstract IoTDeviceSpecs getExtDeviceSpecInfo(String extDeviceId);

    public abstract void onExtDeviceAdded(String mac, String uuid, int eid, boolean success);
}
