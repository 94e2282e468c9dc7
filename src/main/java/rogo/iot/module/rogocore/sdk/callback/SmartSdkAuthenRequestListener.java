/*
 * Listener that receives an authentication request as a keyword plus the sending device's id.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface SmartSdkAuthenRequestListener {
    void onAuthenRequest(String keyword, String senderDeviceId);
}
