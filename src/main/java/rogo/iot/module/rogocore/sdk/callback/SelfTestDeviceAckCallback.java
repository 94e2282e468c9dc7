/*
 * Listener for a device self-test acknowledgement, reporting success or a failure code and
 * message.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface SelfTestDeviceAckCallback {
    void onReplyAckSuccess();
    void onFailure(int code, String message);

}
