/*
 * Wraps one IoTZigbeeDevice, fixed at construction, so it can travel as a FlaggedValue; nothing
 * stops it being null.
 */
package jalvelix;

import rogo.iot.module.platform.entity.IoTZigbeeDevice;

public class ZigbeeDeviceHolder extends FlaggedValue {
    private final IoTZigbeeDevice device;

    public ZigbeeDeviceHolder(IoTZigbeeDevice device) {
        this.device = device;
    }

    public IoTZigbeeDevice getDevice() {
        return device;
    }
}
