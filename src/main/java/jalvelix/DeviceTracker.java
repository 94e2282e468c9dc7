/*
 * Collects the devices named in results that arrive while an acknowledged request runs, then hands
 * the whole set to the subclass through notifyDevices when the request's status reports Timeout. A
 * result whose name the SDK's device handler does not know is dropped.
 */
package jalvelix;

import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

public abstract class DeviceTracker extends TypedAckStatusCallback {
    /**
     * Filled by onResult and read by onStatus. A later result for the same key replaces the
     * earlier device.
     */
    HashMap<String, IoTDevice> devices = new HashMap<>();

    public DeviceTracker(long timeout) {
        super(timeout);
    }

    public DeviceTracker(long timeout, int max) {
        super(timeout, max);
    }

    @Override
    public void onResult(FlaggedValue value) {
        // Count results are keyed by the name they carry, while code-value results are keyed by
        // the looked-up device's uuid.
        if (value instanceof NamedCount) {
            NamedCount data = ((NamedCount) value);
            IoTDevice device = SmartSdk.deviceHandler().get(data.getName());
            if (device != null)
                devices.put(data.getName(), device);
        } else if (value instanceof NamedCodeValue) {
            NamedCodeValue data = (NamedCodeValue) value;
            IoTDevice device = SmartSdk.deviceHandler().get(data.getName());
            if (device != null)
                devices.put(device.getUuid(), device);
        }
    }

    @Override
    public void onStatus(int seq, IoTAckStatus status, int timeout) {
        // Only Timeout hands the set over; every other status leaves the map as it is.
        if (status == IoTAckStatus.Timeout) {
            notifyDevices(devices.values());
        }
    }

    protected abstract void notifyDevices(Collection<IoTDevice> devices);
}
