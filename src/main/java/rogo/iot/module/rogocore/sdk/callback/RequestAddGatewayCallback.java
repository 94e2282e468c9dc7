/*
 * Listener for adding a gateway that receives a verification code, countdown ticks of time left,
 * and the outcome: the added device, a failure code and message, or cancellation.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

public interface RequestAddGatewayCallback {
    void onVerifyCodeGenerated(String verifyCode);
    void onTimeCountDown(int timeLeft);
    void onSuccess(IoTDevice device);
    void onFailure(int code, String message);
    void onCancelled();
}
