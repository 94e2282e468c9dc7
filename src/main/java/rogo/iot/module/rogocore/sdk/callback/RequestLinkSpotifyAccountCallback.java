/*
 * Listener for linking a Spotify account that receives a pairing code and countdown ticks, and the
 * outcome: timeout, success with service info, failure with code and message, or cancellation.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.platform.entity.IoTSpotifyServiceInfo;

public interface RequestLinkSpotifyAccountCallback {
    void onPairingCode(String pairingCode);
    void onTimeCountDown(int timeLeft);
    void onTimeOut();
    void onSuccess(IoTSpotifyServiceInfo serviceInfo);
    void onFailure(int code, String message);
    void onCancelled();

}
