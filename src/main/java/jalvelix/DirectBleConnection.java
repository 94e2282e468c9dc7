/*
 * Drives one BLE link through a numeric state machine fed by platform callbacks: connect() sets
 * state 1, connection-state code 2 moves it to 2 and requests a 517-byte MTU, the MTU reply sets
 * the payload size, moves to 10 and starts service discovery, and code 11 sets state 11, captures
 * the characteristic used by write() and enables a descriptor. The listener gets onReady only when
 * that descriptor write comes back as {0x01, 0x00}. Codes 20 and 21 close and retry the same
 * device, code 4 ends the link, and incoming data reaches the listener as header bytes.
 */
package jalvelix;

import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTContext;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleConnectionCallback;
import rogo.iot.module.platform.ble.gatt.IoTBleGattCharacteristic;
import rogo.iot.module.platform.ble.handler.IoTBleConnectionHandler;
import rogo.iot.module.platform.entity.IoTBleDevice;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.utils.ByteUtil;

public class DirectBleConnection implements DirectConnection {
    private final String TAG = "WileDirectBleConnection";
    private IoTContext context;
    protected IoTBleConnectionHandler bleHandler;
    /**
     * Progress marker: 1 while connecting, then 2, 10 and 11 as setup advances, and 0 after code 4
     * or a final failure; isReady() is true only at 11.
     */
    private int state = 0;
    private ConnectionCallback listener;
    private int retryCount = 0;
    private IoTBleDevice device;
    /**
     * MTU minus 4, set when the MTU reply arrives in state 2; it stays 0 until then.
     */
    private int payloadSize = 0 ;

    private IoTBleConnectionCallback connectionCallback = new IoTBleConnectionCallback() {
        @Override
        public void onDataReceived(UUID characteristic, int status, byte[] data) {

            ILogR.D(new Object[]{TAG, "onDataReceived: ", characteristic.toString(), ByteUtil.bytesToHex(data)});
            if (data.length < 5) return; // shorter than a frame header
            // Bytes 0 to 2 become type, sub and tag; status is fixed at 0x0E, the sender is null,
            // and -1 and 5 are passed as offset and length.
            listener.onDataReceived(data[0], data[1], data[2], (byte) 0x0E, null, data, -1, 5);
        }

        @Override
        public void onCharacteristicChanged(UUID characteristic, int status) {
        }

        @Override
        public void onDescriptorWritten(UUID uuid, byte[] value) {
            if(value!=null&&value.length==2&&value[0]==0x01&&value[1] == 0x00){
                bleHandler.enableCharacteristicNotify( BleUuids.dataServiceUuid, BleUuids.commandWriteCharUuid, true);
                listener.onReady();
            }
        }

        @Override
        public void onDataSent(UUID characteristic, int status, byte[] value) {

        }

        @Override
        public void onConnectionStateChange(int newState) {
            ILogR.D(new Object[]{TAG, "onConnectionStatus:1", newState});
            switch (newState) {
                case 4:
                    setState(4);
                    // state ends at 0, so a later code-2 event is ignored until connect() sets 1
                    // again.
                    state = 0;
                    listener.onDisconnected();
                    break;
                case 2:
                    // Acts only while in state 1, so a repeated code-2 event does not request the
                    // MTU a second time.
                    if (state == 1) {
                        setState(2);
                        bleHandler.requestMtu(517);
                    }
                    break;
                case 20:
                case 21:
                        // Five failures in a row end the attempt: failures one to four close and
                        // reconnect with the same callback, and the fifth reports onConnectFailed.
                        // retryCount resets only in connect().
                        retryCount++;
                        bleHandler.close();
                        if (retryCount < 5) {
                            bleHandler.connect(device, connectionCallback);
                        } else {
                            setState(4);
                            state = 0;
                            listener.onConnectFailed();
                        }
                    break;
                case 11:
                    setState(11);
                    characteristic = bleHandler.getBleCharacteristics(BleUuids.dataServiceUuid, BleUuids.commandNotifyCharUuid);
                    bleHandler.enableDescriptor(BleUuids.dataServiceUuid, BleUuids.commandWriteCharUuid, BleUuids.descriptorConfigUuid, true);
            }
        }

        @Override
        public void onMtuSize(int mtu) {
            ILogR.D(new Object[]{TAG, "onMtuSize", mtu});
            if (state == 2) {
                // Example: an MTU of 517 gives payloadSize 513.
                payloadSize = mtu-4;
                setState(10);
                bleHandler.discoveryService();
            }
        }

        @Override
        public void onRemoteRssi(int rssi, int status) {

            ILogR.D(new Object[]{TAG, "onRemoteRssi", rssi});
        }
    };
    private IoTBleGattCharacteristic characteristic;


    public DirectBleConnection(IoTContext context) {
        this.context = context;

    }

    @Override
    public void connect(IoTDirectDeviceInfo deviceInfo, ConnectionCallback listener) {
        device = new IoTBleDevice(deviceInfo.getMac(), deviceInfo.getRssi());
        this.listener = listener;
        state = 1;
        retryCount = 0;
        bleHandler = IoTPlatform.facBleConnectionHandler();
        bleHandler.connect(device, connectionCallback);
    }

    private void setState(int state) {
        this.state = state;
    }

    @Override
    public void write(byte[] data) {
        // characteristic is set only when state 11 is reached, so writes belong after setup.
        bleHandler.write(characteristic, data);
    }

    @Override
    public boolean isReady() {
        return state == 11;
    }

    @Override
    public void close() {
        bleHandler.close();
    }

    @Override
    public int getPayloadSize() {
        // Takes 11 more bytes off payloadSize; with MTU 517 this is 513 - 3 - 8 = 502, and before
        // any MTU reply it is -11.
        return payloadSize - 3-8;
    }




}
