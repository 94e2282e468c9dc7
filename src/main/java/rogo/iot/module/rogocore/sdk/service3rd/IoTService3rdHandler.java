/*
 * Declares what a third-party service handler exposes: its authorization info, identifiers and
 * type, a connection call and a device sync, with results delivered through callbacks rather than
 * return values.
 */
package rogo.iot.module.rogocore.sdk.service3rd;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.service3rd.callback.IoTService3rdCallback;

/**
 * 三方操作
 *
 */
public interface IoTService3rdHandler {
    /**
     * @return 返回该Handler需要操作的三方服务授权信息
     */
    IoTService3rdAuthInfo getService3rdAuthInfo();

    String getService3rdId();

    /**
     * Status changes and device add or remove events come back later through the callback's
     * onStatus, onDeviceAdded and onDeviceRemoved.
     */
    void connect(IoTService3rdCallback callback);

    /**
     * The synced devices are handed to the request callback as a collection.
     */
    void syncDevices(RequestCallback<Collection<IoTDevice>> callback);

    int getService3rdType();

    String getUserServiceId();
}
