/*
 * Contract for a device link: connect with callbacks, write bytes, check readiness, close, and
 * report payload size.
 */
package jalvelix;

import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;

public interface DirectConnection {

    void connect(IoTDirectDeviceInfo ioTDirectDeviceInfo, ConnectionCallback listener);

    void write(byte[] data);

    boolean isReady();

    void close();

    int getPayloadSize() ;
}
