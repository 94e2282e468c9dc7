/*
 * BLE server implementation of DirectConnection. The constructor fetches the platform's BLE server
 * handler, and connect registers the inner server callback and signals readiness. Incoming write
 * requests are forwarded as frames to the ConnectionCallback, and outgoing bytes go out as
 * notifications on the command write characteristic for the device's MAC. connect must run before
 * write, because write uses deviceInfo and only connect sets it.
 */
package jalvelix;

import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTContext;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.utils.ByteUtil;

public class BleDirectConnection implements DirectConnection {
    private final String TAG = "WileDirectBleServerConnection";
    IoTContext context;
    IoTBleServerHandler bleServerHandler;
    ConnectionCallback callback;
    IoTDirectDeviceInfo deviceInfo;
    private IoTBleServerCallback serverCallback = new IoTBleServerCallback() {
        public void onConnecting(String address) { }
        public void onConnected(String address) { }
        public void onDisconnecting(String address) { }
        public void onDisconnected(String address) { }
        public void onNotificationSent() { }
        public void onNotificationEnableStatus(String s, UUID uuid, boolean flag) { }
        public byte[] getResponseReadRequest(UUID uuid, int offset, byte[] data) {
            return new byte[0];
        }
        public boolean onWriteRequestStatus(UUID uuid, int n, byte[] bytes) {
            // A write request that passes the length check is acknowledged with true.
            if (bytes.length < 5) return false; // shorter than a frame header
            // Bytes 0 to 2 are passed as header fields and the type argument is fixed at 0x0e. No
            // hex payload is given, -1 stands where the LAN transport passes a port, and the final
            // offset 5 matches the minimum length checked above.
            BleDirectConnection.this.callback.onDataReceived(bytes[0], bytes[1], bytes[2], (byte) 0x0e, null, bytes, -1, 5);
            return true;
        }
    };

    @Override
    public void connect(IoTDirectDeviceInfo deviceInfo, ConnectionCallback connectionCallback) {
        // If the platform returned no handler, connect does nothing: no callback is stored and
        // onReady never fires.
        if (this.bleServerHandler != null) {
            this.deviceInfo = deviceInfo;
            this.bleServerHandler.addCallback(this.serverCallback);
            this.callback = connectionCallback;
            // onReady is called synchronously, before connect returns.
            this.callback.onReady();
        }
    }

    public BleDirectConnection(IoTContext app){
        this.context = app;
        this.bleServerHandler = IoTPlatform.getBleServerHandler();
    }

    @Override
    public void write(byte[] bytes) {
        ILogR.D(TAG, "sendMsg", ByteUtil.bytesToHex(bytes));
        // notify to characteristic
        this.bleServerHandler.notifyToCharacteristic(this.deviceInfo.getMac(), BleUuids.commandWriteCharUuid, bytes);
    }

    @Override
    public boolean isReady() {
        // Reports ready unconditionally, even if connect found no handler.
        return true;
    }

    @Override
    public int getPayloadSize() {
        // Fixed payload size of 128 bytes for this transport.
        return 128;
    }

    @Override
    public void close() {
        return;
    }
}
