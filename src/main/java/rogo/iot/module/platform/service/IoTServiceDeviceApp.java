/*
 * Callbacks the host uses in device mode. The host reports service start and stop, radio network
 * status, new USB accessories and state changes. It also asks for ZbPaired records, eids, device
 * ids, labels and sharing-code authentication.
 */
package rogo.iot.module.platform.service;

import java.util.Collection;

import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.ZbPaired;

/**
 * What the host device asks of and reports to the SDK in device mode.
 */
public interface IoTServiceDeviceApp {
    void onDevIoTStarted(String cfgUri, int eidLocal);

    void onLocalDeviceStopped(String cfgUri, int eid);

    void updateZbPairedToCloud(int eidDev, ZbPaired paired, SuccessStatus status);

    Collection<ZbPaired> getZbPaired(int eidDev);

    int getEidDevice(String mac);

    String getDevId(String mac);

    String getDevLabel(String id);

    void requestAuthenBySharingCode(String key, String value, SuccessStatus status);

    void onRadioNwkStatus(boolean isUsb, int nwkType, int success);

    void onNewAccessoryUsbDevice(IoTAccessoryUsbDevice device);

    void onStateChange(int eidElement, int[] attrValues, boolean fromApi, boolean notify);
}
