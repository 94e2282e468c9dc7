// Stands in for the host's Bluetooth LE radio (scanner, GATT client, GATT server) and the devices in its range.
package standin;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import rogo.iot.module.platform.ble.callback.IoTBleConnectionCallback;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;
import rogo.iot.module.platform.ble.gatt.IoTBleGattCharacteristic;
import rogo.iot.module.platform.ble.handler.IoTBleConnectionHandler;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.platform.entity.IoTBleDevice;

/**
 * Installed with {@code IoTPlatform.setBleRadio(radio::scanHandler, radio::connectionHandler, radio.serverHandler())};
 * simulated {@link Device}s come in range with {@link #add} and leave it (power off) with {@link #remove}.
 * Every event reaches the SDK on the radio's one thread, in order, as a host radio's callbacks do:
 * <ul>
 * <li>a scan reports each device's advertising data (raw AD structures) every 100 ms until stopped;</li>
 * <li>a GATT link opens as connect → state 2, requestMtu → onMtuSize (517 at most), discoveryService → state 11,
 * enableDescriptor → onDescriptorWritten ([01 00] enabled, [00 00] disabled); writes reach the device and its
 * notifications come back as onDataReceived; the device dropping the link or leaving range gives state 4; a connect
 * to a device out of range, or already linked, gives state 20; close() ends the link without a callback;</li>
 * <li>the GATT server: what the SDK notifies to an address reaches that device's {@link Device#onWrite}; what a device
 * with no link sends reaches the server's callbacks as a write.</li>
 * </ul>
 */
public class BleRadio {
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ble-radio");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final List<IoTBleServerCallback> serverCallbacks = new CopyOnWriteArrayList<>();

    /** A simulated device; its methods run on the radio's thread. */
    public abstract static class Device {
        protected final String address;
        private BleRadio radio;
        private volatile Gatt link;

        protected Device(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        /** Whether a central holds a GATT link to it. */
        public boolean isLinked() {
            return link != null;
        }

        protected abstract String name();

        /** The advertising data sent now; null when not advertising. */
        protected abstract byte[] advertisement();

        /** The GATT services served now. */
        protected abstract Set<UUID> services();

        /** A central (or the host's server) wrote data to a characteristic. */
        protected abstract void onWrite(UUID characteristic, byte[] data);

        /** The link closed, by the central or by the device. */
        protected void onDisconnected() {
        }

        /** Notifies the linked central (without a link: writes to the host's GATT server). */
        protected void notify(UUID characteristic, byte[] data) {
            radio.post(() -> {
                if (link != null) {
                    link.callback.onDataReceived(characteristic, 0, data);
                } else {
                    for (IoTBleServerCallback cb : radio.serverCallbacks) cb.onWriteRequestStatus(characteristic, 0, data);
                }
            });
        }

        /** Drops the link: the central gets state 4. */
        protected void disconnect() {
            radio.post(() -> {
                Gatt g = link;
                if (g == null) return;
                link = null;
                g.device = null;
                onDisconnected();
                g.callback.onConnectionStateChange(4);
            });
        }

        /** Leaves range (powers off): its link drops. */
        protected void powerOff() {
            radio.remove(this);
        }

        /** Runs work on the radio's thread after what is queued (the device's own time passing). */
        protected void later(Runnable work) {
            radio.post(work);
        }
    }

    /** One AD structure: [length][type][data]. */
    public static byte[] ad(int type, byte... data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(data.length + 1);
        b.write(type);
        b.writeBytes(data);
        return b.toByteArray();
    }

    public void add(Device device) {
        device.radio = this;
        devices.put(device.address, device);
    }

    /** The device leaves range (or powers off): its link drops. */
    public void remove(Device device) {
        devices.remove(device.address);
        device.disconnect();
    }

    public IoTBleScanHandler scanHandler() {
        return new Scanner();
    }

    public IoTBleConnectionHandler connectionHandler() {
        return new Gatt();
    }

    public IoTBleServerHandler serverHandler() {
        return new IoTBleServerHandler() {
            @Override
            public void addCallback(IoTBleServerCallback callback) {
                serverCallbacks.add(callback);
            }

            @Override
            public void notifyToCharacteristic(String address, UUID characteristic, byte[] data) {
                post(() -> {
                    Device d = devices.get(address);
                    if (d != null) d.onWrite(characteristic, data);
                });
            }
        };
    }

    private void post(Runnable work) {
        air.execute(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    private final class Scanner implements IoTBleScanHandler {
        private final List<IoTBleScanCallback> callbacks = new CopyOnWriteArrayList<>();
        private volatile ScheduledFuture<?> scanning;

        @Override
        public void addCallback(IoTBleScanCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public synchronized void scan() {
            if (scanning == null) scanning = air.scheduleWithFixedDelay(() -> post(this::report), 0, 100, TimeUnit.MILLISECONDS);
        }

        @Override
        public synchronized void stop() {
            if (scanning == null) return;
            scanning.cancel(false);
            scanning = null;
            post(() -> callbacks.forEach(IoTBleScanCallback::onScanStop));
        }

        private void report() {
            for (Device d : devices.values()) {
                byte[] adv = d.advertisement();
                for (IoTBleScanCallback cb : callbacks) {
                    if (scanning == null) return;
                    if (adv != null) cb.onBleDeviceFound(d.address, (byte) 0, d.name(), -50, adv);
                }
            }
        }
    }

    private final class Gatt implements IoTBleConnectionHandler {
        private IoTBleConnectionCallback callback;
        private volatile Device device;

        @Override
        public void connect(IoTBleDevice target, IoTBleConnectionCallback cb) {
            post(() -> {
                callback = cb;
                Device d = devices.get(target.getMac());
                if (d == null || d.link != null) {
                    cb.onConnectionStateChange(20);
                    return;
                }
                device = d;
                d.link = this;
                cb.onConnectionStateChange(2);
            });
        }

        @Override
        public void close() {
            post(() -> {
                Device d = device;
                device = null;
                if (d != null && d.link == this) {
                    d.link = null;
                    d.onDisconnected();
                }
            });
        }

        @Override
        public void requestMtu(int mtu) {
            post(() -> {
                if (device != null) callback.onMtuSize(Math.min(mtu, 517));
            });
        }

        @Override
        public void discoveryService() {
            post(() -> {
                if (device != null) callback.onConnectionStateChange(11);
            });
        }

        @Override
        public IoTBleGattCharacteristic getBleCharacteristics(UUID service, UUID characteristic) {
            Device d = device;
            return d != null && d.services().contains(service) ? new IoTBleGattCharacteristic(service, characteristic) : null;
        }

        @Override
        public void enableDescriptor(UUID service, UUID characteristic, UUID descriptor, boolean enable) {
            post(() -> {
                if (device != null) callback.onDescriptorWritten(descriptor, new byte[]{(byte) (enable ? 1 : 0), 0});
            });
        }

        @Override
        public void enableCharacteristicNotify(UUID service, UUID characteristic, boolean enable) {
        }

        @Override
        public void write(IoTBleGattCharacteristic characteristic, byte[] data) {
            if (characteristic == null) return;
            post(() -> {
                Device d = device;
                if (d == null) return;
                callback.onDataSent(characteristic.getUuid(), 0, data);
                d.onWrite(characteristic.getUuid(), data);
            });
        }
    }
}
