package rogo.iot.module.rogocore.sdk.service3rd.callback;

import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTLinking;

/**
 * 三方服务通知回调接口
 *
 */
public interface IoTService3rdCallback {
    /**
     * 连接状态更新
     *
     * @param linking 服务信息
     * @param isOnline 是否在线
     */
    void onStatus(IoTLinking linking, boolean isOnline);

    /**
     * 三方服务设备添加通知
     *
     * @param linking 服务信息
     * @param device 设备信息
     * @param successStatusCallback 回调
     */
    void onDeviceAdded(IoTLinking linking, IoTDevice device, SuccessStatusCallback successStatusCallback);

    /**
     * 三方服务设备删除通知
     *
     * @param linking 服务信息
     * @param deviceId 设备id
     */
    void onDeviceRemoved(IoTLinking linking, String deviceId);
}
