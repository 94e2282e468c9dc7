package rogo.iot.module.rogocore.sdk.service3rd;

/**
 * 三方服务授权信息
 *
 */
public interface IoTService3rdAuthInfo {
}
