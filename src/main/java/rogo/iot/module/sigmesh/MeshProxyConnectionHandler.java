package rogo.iot.module.sigmesh;

import java.util.UUID;

import jalvelix.BleUuids;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleConnectionCallback;
import rogo.iot.module.platform.ble.handler.IoTBleConnectionHandler;
import rogo.iot.module.platform.entity.IoTBleDevice;

/**
 * Carries mesh PDUs to one node over the installed radio's GATT client: an unprovisioned node on the mesh
 * provisioning service (0x1827: writes to 0x2ADB, notifications on 0x2ADC), a provisioned one on the mesh proxy
 * service (0x1828: writes to 0x2ADD, notifications on 0x2ADE). One PDU is one write or one notification.
 * The link opens as the radio's: connect, MTU 517, service discovery, notifications enabled through the 0x2902
 * descriptor; then the callback gets state 31 (provisioning service) or 30 (proxy service).
 * Without an installed radio the link fails at once (state 20).
 */
public class MeshProxyConnectionHandler {
    public static final UUID PROVISIONING_SERVICE = uuid16(0x1827);
    public static final UUID PROVISIONING_DATA_IN = uuid16(0x2ADB);
    public static final UUID PROVISIONING_DATA_OUT = uuid16(0x2ADC);
    public static final UUID PROXY_SERVICE = uuid16(0x1828);
    public static final UUID PROXY_DATA_IN = uuid16(0x2ADD);
    public static final UUID PROXY_DATA_OUT = uuid16(0x2ADE);
    private final String tag = "MeshProxyConnection";

    public interface MeshProxyCallback {
        /** 31/30 link open (provisioning/proxy service), 4 closed, 20/21 not opened. */
        void onMeshConnectionStateChange(int state);

        void onPduReceived(byte[] pdu);
    }

    /**
     * Volatile because the radio's callbacks compare against it on their own thread. Events from a
     * replaced or closed handler fail that check and are dropped.
     */
    private volatile IoTBleConnectionHandler ble;
    private UUID service;
    private UUID dataIn;

    private static UUID uuid16(int id) {
        // A 16-bit id is placed into the Bluetooth base UUID. For example, 0x1827 gives
        // 00001827-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    /** Opens a link to the node, closing the one open before (whose events are no longer reported). */
    public void connect(IoTBleDevice device, boolean provisioned, MeshProxyCallback callback) {
        // The old link is closed first. Once ble points to the new handler, the old handler's late
        // events are ignored.
        disconnect();
        service = provisioned ? PROXY_SERVICE : PROVISIONING_SERVICE;
        dataIn = provisioned ? PROXY_DATA_IN : PROVISIONING_DATA_IN;
        UUID dataOut = provisioned ? PROXY_DATA_OUT : PROVISIONING_DATA_OUT;
        int readyState = provisioned ? 30 : 31;
        IoTBleConnectionHandler handler = IoTPlatform.facBleConnectionHandler();
        // ble is set before the null check, so with no radio it stays null and send does nothing.
        ble = handler;
        if (handler == null) {
            callback.onMeshConnectionStateChange(20); // no radio installed
            return;
        }
        handler.connect(device, new IoTBleConnectionCallback() {
            @Override
            public void onConnectionStateChange(int state) {
                if (ble != handler) return;
                ILogR.D(tag, "onConnectionStateChange", state);
                switch (state) {
                    case 2:
                        // The open runs in a chain. State 2 asks for MTU 517, the MTU answer
                        // starts service discovery, and state 11 enables the descriptor.
                        handler.requestMtu(517);
                        break;
                    case 11:
                        handler.enableDescriptor(service, dataOut, BleUuids.descriptorConfigUuid, true);
                        break;
                    default:
                        // Every other state, including 4 and the failure codes, reaches the
                        // callback unchanged.
                        callback.onMeshConnectionStateChange(state);
                }
            }

            @Override
            public void onMtuSize(int mtu) {
                if (ble == handler) handler.discoveryService();
            }

            @Override
            public void onDescriptorWritten(UUID descriptor, byte[] value) {
                if (ble != handler) return;
                // Ready is reported right after asking for notifications, without waiting for an
                // answer.
                handler.enableCharacteristicNotify(service, dataOut, true);
                callback.onMeshConnectionStateChange(readyState);
            }

            @Override
            public void onDataReceived(UUID characteristic, int status, byte[] data) {
                if (ble == handler) callback.onPduReceived(data);
            }

            @Override
            public void onDataSent(UUID characteristic, int status, byte[] data) {
            }

            @Override
            public void onCharacteristicChanged(UUID characteristic, int status) {
            }

            @Override
            public void onRemoteRssi(int rssi, int status) {
            }
        });
    }

    public void send(byte[] pdu) {
        IoTBleConnectionHandler handler = ble;
        // Does nothing when no link is open. Otherwise it writes to the data-in characteristic
        // chosen at connect.
        if (handler != null) handler.write(handler.getBleCharacteristics(service, dataIn), pdu);
    }

    public void disconnect() {
        IoTBleConnectionHandler handler = ble;
        // ble is cleared before close, so events raised by the close itself are ignored.
        ble = null;
        if (handler != null) handler.close();
    }
}
