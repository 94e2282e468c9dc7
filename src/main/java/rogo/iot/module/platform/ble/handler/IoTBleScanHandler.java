package rogo.iot.module.platform.ble.handler;

import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;

/**
 * The radio's scanner: advertisements found after scan() reach the added callbacks until stop().
 */
public interface IoTBleScanHandler {
    void addCallback(IoTBleScanCallback callback);

    void scan();

    void stop();
}
