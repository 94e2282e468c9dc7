/*
 * Wraps one IoTPairedRfDevice as a FlaggedValue; the device is fixed at construction, and
 * getDevice returns that same reference.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;

public class PairedRfDeviceHolder extends FlaggedValue {
    private final IoTPairedRfDevice device;

    public PairedRfDeviceHolder(IoTPairedRfDevice device) {
        this.device = device;
    }

    public IoTPairedRfDevice getDevice() {
        return device;
    }
}
