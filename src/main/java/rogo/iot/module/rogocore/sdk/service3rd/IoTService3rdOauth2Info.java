package rogo.iot.module.rogocore.sdk.service3rd;

/**
 * Oauth2授权信息
 *
 */
public interface IoTService3rdOauth2Info extends IoTService3rdAuthInfo{
}
